/*
 * Stand-in for a time-stamp authority (RFC 3161), which these machines lack: serves POST
 * application/timestamp-query on 127.0.0.1:PORT, signing with its own freshly generated key and a
 * self-signed certificate with the timeStamping extended key usage. Not a real authority.
 */
package tsa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TimeStampServer {

    private TimeStampServer() {
    }

    public static HttpServer start(int port) throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        // A fresh key pair and a self-signed certificate are made on each start, so tokens from
        // one run verify only against that run's certificate, whereas a real authority keeps a
        // certificate issued by a CA.
        KeyPair pair = keys.generateKeyPair();
        X500Name name = new X500Name("CN=Test Time-Stamp Authority,O=Test");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withRSA");
        X509CertificateHolder cert = builder.build(signer.build(pair.getPrivate()));
        var digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSignerInfoGeneratorBuilder(digests).build(signer.build(pair.getPrivate()), cert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(List.of(cert)));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        // Serial numbers restart at 1 on each start, so they are unique only within one run,
        // whereas RFC 3161 expects every token from an authority to have its own serial number.
        AtomicLong serial = new AtomicLong();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every method, path and content type reaches this handler, whereas RFC 3161 over HTTP
        // expects a POST with the application/timestamp-query type.
        server.createContext("/", exchange -> {
            try (exchange) {
                byte[] body;
                try {
                    body = responses.generate(new TimeStampRequest(exchange.getRequestBody()),
                            BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
                } catch (IOException | TSPException ex) {
                    // A body that cannot be handled gets a bare 400 with no content, whereas RFC
                    // 3161 reports failures in a TimeStampResp that carries a rejection status.
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8318);
        System.out.println("time-stamp stand-in listening on 127.0.0.1");
    }
}
