/*
 * Runs SafeDeleteWorker jobs on the default scheduler as a two-step exchange: a POST builds a
 * worker from the file, algorithm and retry count in the input, schedules it and answers 201
 * Created with a Location holding the session id, and a GET on that id returns the
 * SafeDeleteResponseModel or an error status. Errors use the same mapping as the encryption
 * services, with header texts from ErrorHeaders.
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

import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SafeDeleteWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides functionality related to safe deleting of files
 * with the requested algorithm.
 *
 */
@Path(value = "delete")
public final class SafeDelete {

	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SafeDelete.class);

	/**
	 * Injected per request by the JAX-RS runtime; read only by scheduleDelete.
	 */
	@Context
	UriInfo uriInfo;

	@POST
	public Response scheduleDelete(SafeDeleteInputModel input) {
		logger.info("scheduleDelete()");
		SafeDeleteWorker worker = new SafeDeleteWorker(input.getFile(),
													   input.getAlgorithm(),
													   input.getNrRetries());
		String session = SchedulerManager.getDefault().scheduleWorker(worker);
		// For session abc the Location is .../delete/abc on the request's host and port, which
		// getDeleteResult serves.
		UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder().replacePath("delete").path(session);
		URI uri = uriBuilder.build();
		return Response.created(uri).build();
	}

	@GET
	@Path(value = "{sessionId}")
	public Response getDeleteResult(@PathParam("sessionId") String sessionId) {
		logger.info("getDeleteResult()");
		// Gives 400 with error headers on OperationFailedException, 401 on InvalidPinException,
		// and 409 when getResult throws ClassCastException.
		try {
			SafeDeleteResponseModel result = SchedulerManager.getDefault().getResult(sessionId, SafeDeleteResponseModel.class);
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
