package md.cts.moldsign.clientcardmanager.server.services;

import iaik.asn1.DerInputException;
import iaik.cms.CMSParsingException;
import iaik.cms.EnvelopedData;
import iaik.cms.RecipientInfo;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.transferobjects.models.CertificateListModel;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a set of services related to managing certificates.
 *
 */
@Path(value = "certificates")
public final class Certificates {

    private static final Logger logger = LoggerFactory.getLogger(Certificates.class);

    @OPTIONS
    public Response getCertificatesOptions() {
        return Response.ok().build();
    }

    /**
     * Get the available certificates.
     *
     * @param headers      http headers
     * @param privateOnlyS return only certificates with private key
     * @param validOnlyS   return only valid certificates
     * @return the {@link CertificateListModel CertificateListModel}
     */
    @GET
    @Produces(value = {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getCertificates(@Context HttpHeaders headers,
                                    @DefaultValue("1") @QueryParam("private_only") String privateOnlyS,
                                    @DefaultValue("1") @QueryParam("validated") String validOnlyS) {
        logger.info("getCertificates()");

        boolean webSiteAuthorized = false;
		/*
		 * Check if we have an 'Origin' header that matches our already white-listed
		 * sites. If we have such a header simply let the request be served, otherwise
		 * check if we have a special header telling that the request was made from the
		 * local client application. If either verification step succeeds, certificates
		 * can be sent to the client software.
		 */
        String originHeader = headers.getRequestHeaders().getFirst("Origin");
        if (originHeader != null) {
            final List<String> allowedUrlList = AllowedSites.getAllowedUrlList();
            if (allowedUrlList != null) {
                for (final String allowedUrl : allowedUrlList) {
                    if (originHeader.matches(allowedUrl)) {
                        webSiteAuthorized = true;
                        break;
                    }
                }
            }
        } else {
            String clientHeader = headers.getRequestHeaders().getFirst("moldSign");
            if ("DesktopSuiteClient".equals(clientHeader)) {
                webSiteAuthorized = true;
            }
        }
        ResponseBuilder responseBuilder;
        if (webSiteAuthorized) {
            boolean privateOnly = "1".equals(privateOnlyS) || "true".equalsIgnoreCase(privateOnlyS);
            boolean validOnly = "1".equals(validOnlyS) || "true".equalsIgnoreCase(validOnlyS);

            logger.info("GET Certificates: validOnly: {} privateOnly {}", validOnly, privateOnly);

            List<CertificateModel> result = GlobalCertificateProvider.get().getCertificates(privateOnly);
            logger.info("cert to show: {}", result.size());

            List<CertificateModel> removeCert = new ArrayList<>();
            for (CertificateModel currentModel : result) {
                if (validOnly && currentModel.getVerified() != 0) {
                    removeCert.add(currentModel);
                    continue;
                }
                currentModel.setCertificateName(currentModel.toString());
            }
            if (!removeCert.isEmpty()) {
                result.removeAll(removeCert);
            }
            logger.info("cert to show remain: {}", result.size());

            CertificateListModel cm = new CertificateListModel(result);
            responseBuilder = Response.ok().entity(cm);
        } else {
            logger.warn("Web site not authorized");
            responseBuilder = Response.status(Status.UNAUTHORIZED)
                    .header("error", "Web site not authorized");
        }
        return responseBuilder.build();
    }

    @POST
    @Path(value = "chain")
    @Produces(value = {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<CertificateModel> getChain(CertificateModel model) {
        logger.info("getChain()");
        return GlobalCertificateProvider.get().getCertificateChain(model);
    }

    /**
     * Get the certificates list for the provider with the specified id.
     *
     * @param providerId   the provider id
     * @param privateOnlyS (optional) return only certificates with private keys
     * @return {@link Collection Collection&lt;CertificateModel&gt;}
     */
    @GET
    @Path(value = "{providerId}")
    @Produces(value = {MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Collection<CertificateModel> getCertificatesForCard(@Context HttpHeaders headers, @PathParam("providerId") String providerId,
                                                               @DefaultValue("false") @QueryParam("privateOnly") String privateOnlyS) {
        logger.info("getCertificatesForCard()");
        authorize(headers);
        boolean privateOnly = "1".equals(privateOnlyS) || "true".equalsIgnoreCase(privateOnlyS);
        return GlobalCertificateProvider.get().getCertificatesForProvider(providerId, privateOnly);
    }

    @POST
    @Path(value = "fileChecker")
    public Response getFileCertificate(@Context HttpHeaders headers, String filePath) {
        logger.info("getFileCertificate()");
        authorize(headers);
/*
 Take the certificate list
 Open the file and parse the list of recipients
 Compare the certificate recipients against the certificate list
 If a certificate is a recipient send its Certificate Model to the UI,
 otherwise the response has no entity
 */
        try (InputStream is = Files.newInputStream(Paths.get(filePath))) {
            try {
                EnvelopedData ed = new EnvelopedData(is);
                RecipientInfo[] infos = ed.getRecipientInfos();
                List<CertificateModel> availableCertificatesList = GlobalCertificateProvider.get().getCertificates(true);
                CertificateModel currentFileCM = null;

                for (CertificateModel certificate : availableCertificatesList) {
                    //Checking certificate recipient against the file only if is not legacy (MSCSP) implementation
                    if (!"MSCSP".equals(certificate.getProviderId())) {
                        for (RecipientInfo recipientInfo : infos) {
                            if (recipientInfo.isRecipientInfoFor(certificate.getCertificate()) != null) {
                                currentFileCM = certificate;
                                break;
                            }
                        }

                        if (currentFileCM != null) {
                            break;
                        }
                    }
                }

                if (currentFileCM == null) {
                    //Certificate not found in regular card list so we check the MSCSP list
                    for (CertificateModel certificate : availableCertificatesList) {
                        //Checking certificate recipient against the file only for the legacy (MSCSP) implementation
                        if ("MSCSP".equals(certificate.getProviderId())) {
                            for (RecipientInfo recipientInfo : infos) {
                                if (recipientInfo.isRecipientInfoFor(certificate.getCertificate()) != null) {
                                    currentFileCM = certificate;
                                    break;
                                }
                            }

                            if (currentFileCM != null) {
                                break;
                            }
                        }
                    }
                }

                return Response.ok().entity(currentFileCM).build();
            } catch (DerInputException ex) {
                logger.error("", ex);
                return Response.status(Status.UNSUPPORTED_MEDIA_TYPE).build();
            } catch (IOException ex) {
                logger.error("", ex);
                return Response.status(Status.BAD_REQUEST).build();
            } catch (CMSParsingException ex) {
                logger.error("", ex);
            }
        } catch (IOException ex) {
            logger.error("", ex);
        }
        return Response.status(Status.UNAUTHORIZED).build();
    }

    @POST
    @Path(value = "refresh")
    public Response refreshCertificates() {
        logger.info("refreshCertificates()");
        GlobalCertificateProvider.get().refreshProviderCertificates();
        return Response.ok().build();
    }

    /**
     * Refuses the request unless it passes the rule of getCertificates: an allowed site's Origin,
     * or, with no Origin, the local client's header.
     */
    private static void authorize(HttpHeaders headers) {
        String originHeader = headers.getRequestHeaders().getFirst("Origin");
        boolean webSiteAuthorized = originHeader != null ? AllowedSites.isAllowed(originHeader)
                : "DesktopSuiteClient".equals(headers.getRequestHeaders().getFirst("moldSign"));
        if (!webSiteAuthorized) {
            logger.warn("Web site not authorized");
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED)
                    .header("error", "Web site not authorized").build());
        }
    }

}
