/*
 * Creates, reads, writes and inspects signature container documents. A new container has only the
 * ASiC root, and signing adds ds:Signature children to it. Counter-signatures sit deeper, inside a
 * xades:CounterSignature property of their parent signature. The lookups treat the two
 * differently: signatures takes only the root's direct children, and find searches all depths.
 * describe uses own, so a signature's certificate and signing time are never taken from a nested
 * counter-signature.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.properties.QualifyingProperty;
import xades4j.utils.DOMHelper;

/**
 * A signature file: an ASiC XAdESSignatures element whose children are XAdES signatures, each
 * detached over the signed files, which its references name by file name.
 */
public final class XadesContainer {

    private static final String ASIC = "http://uri.etsi.org/02918/v1.2.1#";
    private static final String DS = Constants.SignatureSpecNS;
    private static final String XADES = QualifyingProperty.XADES_XMLNS;

    private XadesContainer() {
    }

    public static Document create() throws OperationFailedException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().newDocument();
            // The DOM adds no namespace declaration by itself, so xmlns:asic is set explicitly to
            // make the written root declare its prefix.
            Element root = doc.createElementNS(ASIC, "asic:XAdESSignatures");
            root.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:asic", ASIC);
            doc.appendChild(root);
            return doc;
        } catch (ParserConfigurationException ex) {
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        }
    }

    /** Reads a signature file, its Id attributes registered as XML ids. */
    public static Document read(String path) throws OperationFailedException {
        try {
            Document doc = XMLUtils.read(new File(path), true);
            // Marking every Id attribute as an XML ID lets same-document references find their
            // elements by Id.
            NodeList all = doc.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < all.getLength(); i++) {
                DOMHelper.useIdAsXmlId((Element) all.item(i));
            }
            return doc;
        } catch (Exception ex) {
            // Any parse or I/O failure is reported as file_invalid.
            throw new OperationFailedException("exception.signatures.file_invalid", ex);
        }
    }

    public static void write(Document doc, String path) throws OperationFailedException {
        // An existing file at path is truncated and replaced.
        try (OutputStream out = new FileOutputStream(path)) {
            XMLUtils.outputDOM(doc, out, true);
        } catch (IOException ex) {
            throw new OperationFailedException("exception.signatures.file_not_saved", ex);
        }
    }

    /** The signatures that are children of the root, not counter-signatures. */
    public static List<Element> signatures(Document doc) {
        return DOMHelper.getChildElementsByTagNameNS(doc.getDocumentElement(), DS, "Signature");
    }

    /** Any signature of the file, counter-signatures included, by its Id. */
    public static Element find(Document doc, String id) throws OperationFailedException {
        // Searches the whole document in order, so a counter-signature can be matched; the first
        // element with an equal Id wins.
        NodeList all = doc.getElementsByTagNameNS(DS, "Signature");
        for (int i = 0; i < all.getLength(); i++) {
            Element signature = (Element) all.item(i);
            if (signature.getAttribute("Id").equals(id)) {
                return signature;
            }
        }
        throw new OperationFailedException("exception.signatures.not_found");
    }

    /**
     * Only top-level signatures are listed; their counter-signatures appear nested inside each
     * model.
     */
    public static XadesSignatureModelContainer model(Document doc, String location) throws OperationFailedException {
        XadesSignatureModelContainer container = new XadesSignatureModelContainer();
        container.setFileLocation(location);
        for (Element signature : signatures(doc)) {
            container.getSignatures().add(describe(signature));
        }
        return container;
    }

    public static XadesSignatureModel describe(Element signature) throws OperationFailedException {
        // Only the first own certificate and the first own signing time are used; any further
        // KeyInfo certificates are ignored.
        List<Element> certificates = own(signature, DS, "X509Certificate");
        List<Element> times = own(signature, XADES, "SigningTime");
        String signer = null;
        if (!certificates.isEmpty()) {
            try {
                // The element holds base64 DER; a malformed value fails with file_invalid.
                X509Certificate cert = new X509Certificate(XMLUtils.decode(certificates.get(0).getTextContent()));
                signer = ((Name) cert.getSubjectDN()).getRDN(ObjectID.commonName);
            } catch (CertificateException | IllegalArgumentException ex) {
                throw new OperationFailedException("exception.signatures.file_invalid", ex);
            }
        }
        // Signer and time stay null when the signature carries no certificate or no signing time.
        XadesSignatureModel model = new XadesSignatureModel(signature.getAttribute("Id"), signer,
                times.isEmpty() ? null : times.get(0).getTextContent().trim());
        for (Element counter : own(signature, XADES, "CounterSignature")) {
            // Recurses, so counter-signatures of counter-signatures are nested to any depth.
            for (Element inner : DOMHelper.getChildElementsByTagNameNS(counter, DS, "Signature")) {
                model.getCounterSignatures().add(describe(inner));
            }
        }
        return model;
    }

    /** Removes a signature; a counter-signature goes with its CounterSignature property. */
    public static void remove(Element signature) {
        // For a counter-signature the parent is its xades:CounterSignature wrapper, and removing
        // the wrapper instead leaves no empty property behind. A top-level signature is removed
        // from the root.
        Node parent = signature.getParentNode();
        if (XADES.equals(parent.getNamespaceURI()) && "CounterSignature".equals(parent.getLocalName())) {
            signature = (Element) parent;
            parent = parent.getParentNode();
        }
        parent.removeChild(signature);
    }

    /** The descendants of the signature that are not inside one of its counter-signatures. */
    private static List<Element> own(Element signature, String ns, String localName) {
        List<Element> found = new ArrayList<>();
        NodeList all = signature.getElementsByTagNameNS(ns, localName);
        for (int i = 0; i < all.getLength(); i++) {
            // Climbs to the nearest enclosing ds:Signature; the loop stops at the signature itself
            // at the latest. Example: a certificate in a counter-signature's KeyInfo first meets
            // the inner Signature, so it is not counted for the outer one.
            Node up = all.item(i).getParentNode();
            while (!(DS.equals(up.getNamespaceURI()) && "Signature".equals(up.getLocalName()))) {
                up = up.getParentNode();
            }
            if (up == signature) {
                found.add((Element) all.item(i));
            }
        }
        return found;
    }
}
