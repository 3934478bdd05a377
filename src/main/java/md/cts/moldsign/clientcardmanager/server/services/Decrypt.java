/*
 * Exposes CMS file decryption as a two-step job over REST: a POST builds a decryption worker from
 * the request model, hands it to a scheduler and answers 201 Created with a Location naming the
 * session, and a GET on that location fetches the worker's EncryptDecryptFileResponseModel.
 * Password-based (symmetric) jobs run on the default scheduler, certificate-based (asymmetric)
 * jobs on the scheduler named PKCS11, and each GET reads from the same scheduler its POST wrote
 * to. Failures from the result lookup are mapped to status codes, with header texts built by
 * ErrorHeaders.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.DecryptCMSAsymmetricWorker;
import md.cts.pkcs11.providers.workers.DecryptCMSSymmetricWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(value = "decrypt")
public final class Decrypt {

    /**
     * The logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(Decrypt.class);
    /**
     * Injected per request by the JAX-RS runtime; used only to build the Location URIs of
     * scheduled jobs.
     */
    @Context
    UriInfo uriInfo;

    @POST
    @Path(value = "symmetric")
    public Response scheduleDecryption(EncryptDecryptFileSymmetricInputModel input) {
        logger.info("scheduleDecryption()");

        DecryptCMSSymmetricWorker worker = new DecryptCMSSymmetricWorker(input.getFilePath(),
                input.getSaveFileTo(),
                input.getPassword().toCharArray());
        Scheduler scheduler = SchedulerManager.getDefault();
        String session = scheduler.scheduleWorker(worker);
        // replacePath keeps the scheme, host and port of the request but swaps its path, so
        // session abc gives .../decrypt/symmetric/abc, the route served by
        // getDecryptedFileSymmetric.
        UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder().replacePath("decrypt/symmetric").path(session);
        URI uri = uriBuilder.build();
        return Response.created(uri).build();
    }

    @GET
    @Path(value = "symmetric/{sessionId}")
    public Response getDecryptedFileSymmetric(@PathParam("sessionId") String sessionId) {
        logger.info("getDecryptedFileSymmetric()");
        final Scheduler scheduler = SchedulerManager.getDefault();
        // OperationFailedException becomes 400 with the localized text in the error header and the
        // raw key in error-code; InvalidPinException becomes 401 with no body; a
        // ClassCastException thrown by getResult becomes 409 Conflict.
        try {
            EncryptDecryptFileResponseModel result
                    = scheduler.getResult(sessionId, EncryptDecryptFileResponseModel.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Status.UNAUTHORIZED).build();
        } catch (final ClassCastException ex) {
            return Response.status(Status.CONFLICT).build();
        }
    }

    @POST
    @Path(value = "asymmetric")
    public Response scheduleAsymmetricDecryption(DecryptFileAsymmetricInputModel input) {
        logger.info("scheduleAsymmetricDecryption()");
        // The pin stays null when the request has none, and that null is passed on to the worker.
        char[] pin = null;
        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }
        CertificateModel certificate = input.getCertificate();
        // The provider that will decrypt is chosen from the certificate's providerId, not from any
        // path parameter.
        DecryptCMSAsymmetricWorker worker = new DecryptCMSAsymmetricWorker(
                SecurityOperationsProviderManager.getProvider(certificate.getProviderId()),
                input.getFilePath(), input.getSaveFileTo(), certificate, pin);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String session = scheduler.scheduleWorker(worker);
        // The fixed PKCS11 segment fills the {providerId} slot of the GET route, e.g.
        // .../decrypt/asymmetric/PKCS11/abc.
        UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder().replacePath("decrypt/asymmetric").path("PKCS11").path(session);
        URI uri = uriBuilder.build();
        return Response.created(uri).build();
    }

    @GET
    @Path(value = "asymmetric/{providerId}/{sessionId}")
    public Response getDecryptedFileAsymmetric(@PathParam("providerId") String providerId,
                                               @PathParam("sessionId") String sessionId) {
        logger.info("getDecryptedFileAsymmetric()");
        // The providerId path segment is not read; the lookup goes to the PKCS11 scheduler, which
        // is where scheduleAsymmetricDecryption put the job.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            EncryptDecryptFileResponseModel result
                    = scheduler.getResult(sessionId, EncryptDecryptFileResponseModel.class);
            return Response.ok().entity(result).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Status.UNAUTHORIZED).build();
        } catch (final ClassCastException ex) {
            return Response.status(Status.CONFLICT).build();
        }
    }

}
