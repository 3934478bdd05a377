package md.cts.moldsign.clientcardmanager.server.services;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple 'Hello world' service. Go there to verify your local deployment works.
 */
@Path(value = "hello")
public final class HelloWorld {

    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(HelloWorld.class);

    @GET
    @Produces(value = MediaType.TEXT_PLAIN)
    public Response hello() {
        logger.info("hello()");
        return Response.ok().entity("Hello world").build();
    }

}
