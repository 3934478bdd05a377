/*
 * Turns HTTP requests under the sign path into asynchronous signing, verification, signature-info
 * and signature-deletion jobs. Most POST methods build a worker from the request body and hand it
 * to a scheduler: the PKCS11 one for signing and the default one otherwise. They answer 201
 * Created with a URI that embeds the session id returned by the scheduler, and the matching GET
 * passes that id to scheduler.getResult and maps the result, or its exception, to a status and
 * error headers. The data endpoints also check the Origin header against AllowedSites and move the
 * payload through numbered temp files, which the GET reads, Base64-encodes and deletes. PIN
 * sessions from PinDistributor can supply a PIN when a job is submitted, and are cleared on fetch
 * unless keep_pin_session is 1.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import iaik.x509.X509Certificate;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import md.cts.cryptography.pdf.PdfIntegrityFailure;
import md.cts.cryptography.pdf.PdfSignatureFailure;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.PinBlockedDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.PukBlockedDialog;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.SignDataInputModel;
import md.cts.moldsign.transferobjects.models.SignDataResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataInputModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.workers.DeleteSignatureWorker;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;
import md.cts.pkcs11.providers.workers.signatures.XadesSignatureFailure;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Web Service
 */
@Path("sign")
public final class Signature {

    private final static Logger logger = LoggerFactory.getLogger(Signature.class);
    /**
     * Shared by all requests so that each authorized signDataString call gets its own index for
     * its signData_<n>_src.tmp and signData_<n>_dst.tmp pair. It starts at 1001, so the first pair
     * is signData_1001_src.tmp and signData_1001_dst.tmp. getAndIncrement is atomic, so concurrent
     * requests receive different indices.
     */
    private static final AtomicInteger safeCounter = new AtomicInteger(1001);
    
    /**
     * Injected by the JAX-RS runtime. The scheduling POST methods call getAbsolutePathBuilder on
     * it to build the Location URI of the job they create.
     */
    @Context
    public UriInfo uriInfo;

    /**
     * Writes the whole byte array to sourceFile, creating or truncating the file, and closes the
     * stream through try-with-resources. An IOException from write or flush is logged and rethrown
     * by the inner catch, then logged and rethrown again by the outer catch, which also covers
     * failures to open or close the file. The caller, signDataString, turns the exception into a
     * 400 reply.
     */
    private static void saveToDisk(File sourceFile, byte[] fileContent) throws IOException {
        try (FileOutputStream sourceStream = new FileOutputStream(sourceFile)) {
            try {
                sourceStream.write(fileContent);
                sourceStream.flush();
            } catch (IOException ex) {
                logger.error("", ex);
                throw ex;
            }
        } catch (IOException ex) {
            logger.error("", ex);
            throw ex;
        }
    }

    /**
     * Post a signature request on base64 data
     *
     * sign/data
     */
    @OPTIONS
    @Path("data")
    public Response postDataOptions() {
        // Answers CORS preflight requests for sign/data with an empty 200 and adds no headers
        // itself.
        logger.info("postDataOptions()");
        return Response.ok().build();
    }
    /**
     * Starts a signature of Base64 data sent from an allowed web origin. PAdES and PAdES-T formats
     * schedule a SignPDFWorker and every other format schedules a SignXAdESWorker, both on the
     * PKCS11 scheduler. The 201 reply points to sign/data/PKCS11/{sessionId}/{type}, where type is
     * pdf or XAdES and tells getSignedData which result class to read.
     */
    @POST
    @Path("data")
    public Response signDataString(@Context HttpHeaders headers, SignDataInputModel sdim, @DefaultValue("") @QueryParam("use_pin_session") String pinSessionId) {
        Response.ResponseBuilder response;
        logger.info("POST signDataString(use_pin_session:{})", pinSessionId);
        
        boolean isAuthorizedRequest = false;
        // getFirst returns null when the header is absent, which leaves the request unauthorized
        // and produces the 401 reply at the end.
        String origin = headers.getRequestHeaders().getFirst("Origin");
        if (origin != null) {
            List<String> urls = AllowedSites.getAllowedUrlList();
            if (urls != null) {
                for (String url : urls) {
                    // String.matches requires the whole header to match the regex, so an allowed
                    // pattern has to cover the full origin string, not just part of it.
                    if (origin.matches(url)) {
                        isAuthorizedRequest = true;
                        // The matched origin is recorded as requester on the input model before
                        // the model is passed to the worker input constructors below.
                        sdim.setRequester(origin);
                        break;
                    }
                }
            }
        }
        logger.info("Algorithm={}",sdim.getAlgorithm());
        
        if (isAuthorizedRequest) {
            // The index is taken only after authorization succeeds, so rejected requests do not
            // consume counter values.
            int safeIndex = Signature.safeCounter.getAndIncrement();
            /**
             * Save to disk original file
             */
            File sourceFile
                    = new File(Single.appTempDir
                                    + File.separator
                                    + "signData_"
                                    + safeIndex
                                    + "_src.tmp");
            logger.info("sourceFile={}", sourceFile.getPath());
            try {
                // The basic Base64 decoder is used. Malformed data throws
                // IllegalArgumentException, which the catch below reports as a 400 with the header
                // Invalid API usage.
                byte[] rawContent = Base64.getDecoder().decode(sdim.getData());
                Signature.saveToDisk(sourceFile, rawContent);

                /**
                 * Prepare destinationFile
                 */
                String destinationFile
                        = Single.appTempDir + File.separator + "signData_" + safeIndex + "_dst.tmp";
                // The destination shares its index with the source and differs only in the
                // _dst.tmp suffix. getSignedData relies on this when it derives the source name
                // for cleanup.
                logger.info("destinationFile={}", destinationFile);
                String type;
                logger.info("contentType={}", sdim.getContentType());
                // A null signFormat throws NullPointerException at equalsIgnoreCase and ends in
                // the generic 400 reply.
                String format = sdim.getSignFormat();
                logger.info("signFormat={}",format);
                String sessionId = null;
                // The comparison is case-insensitive, so pades-t also selects the PDF path. Any
                // other value, including an empty string, goes to the XAdES branch.
                if ((format.equalsIgnoreCase("PAdES")) || (format.equalsIgnoreCase("PAdES-T"))) {
                    type = "pdf";
                    SignPdfInputModel input=new SignPdfInputModel(sdim,sourceFile.getAbsolutePath(), destinationFile);
                    // Card checks run only when the MSCSP option is off. Then a missing card, a
                    // locked PUK or a locked PIN stops the request before any worker is scheduled.
                    // PUK is checked first, so with both locked only the PUK dialog appears and
                    // the reply header is Puk Locked.
                    if (!PropertiesLoader.useMscsp()) {
                        CertificateModel currentCert=input.getCertificate();
                        X509Certificate certificate = currentCert.getCertificate();
                        // A null card means no card was found for the requested certificate; the
                        // request ends with the generic 400.
                        Card current = CardReaderManager.get().getCardByCertificate(certificate);
                        if (current == null) {
                            logger.warn("card not found");
                            throw new Exception("card not found");
                        } else {
                            boolean pinBlocked = current.isPinLocked();
                            boolean pukBlocked = current.isPukLocked();
                            if(pukBlocked){
                                new PukBlockedDialog().init();
                                logger.warn("Invalid Puk");
                                // The messages invalid puk and invalid pin are compared exactly
                                // with Objects.equals in the catch below. Editing either string
                                // turns the reply into the generic Invalid API usage error.
                                throw new Exception("invalid puk");
                            }
                            if(pinBlocked){
                                new PinBlockedDialog().init();
                                logger.warn("Invalid Pin");
                                throw new Exception("invalid pin");
                            }
                        }
                    }
                    // The preview and appearance flags are read from the drivers configuration
                    // panel when the request arrives, so the worker uses whatever is set at that
                    // moment.
                    boolean signatureUserPreview = DriversConfigurationPanel.getUsePdfPreview();
                    boolean signatureAppearance = DriversConfigurationPanel.getSignatureAppearance();
                    SignPDFWorker worker = new SignPDFWorker(input,signatureUserPreview,signatureAppearance); 
                    // The returned session id is what the client later passes to getSignedData,
                    // which reads from the same PKCS11 scheduler.
                    sessionId = SchedulerManager
                            .get("PKCS11")
                            .scheduleWorker(worker);
                } else {
                    type = "XAdES";
                    SignFileInputModel input=new SignFileInputModel(sdim,
                                                sourceFile.getAbsolutePath(),
                                                destinationFile) ; 
                    /**
                     * The source file is used as signature file when "contentType" is "XAdES"
                     */
                    if ("XAdES".equalsIgnoreCase(sdim.getContentType())) {
                        input.setSignatureFile(sourceFile.getAbsolutePath());
                    }
                    // Unlike signFile and signPdf, an unknown PIN session is not an error here: a
                    // null PIN leaves the input as built from the request. A PIN found in the
                    // session is set even if the input already carries one.
                    if (pinSessionId != null && !pinSessionId.isEmpty()) {
                        char[] pin = PinDistributor.getPinForSession(pinSessionId);
                        if (pin != null) {
                            input.setPin(new String(pin));
                        }
                    }
                    SignXAdESWorker worker = new SignXAdESWorker(input);
                    sessionId = SchedulerManager
                            .get("PKCS11")
                            .scheduleWorker(worker);
                    
                }
                logger.info("sessionId={}", sessionId);
                if ((sdim.getHttpCallBackID() != null) && (sdim.getHttpCallBackURL() != null)) {
                    logger.info("http callback\n id= {}\n url= {}", sdim.getHttpCallBackID(), sdim.getHttpCallBackURL());
                }
                // replacePath discards the request path and each path call appends one segment.
                // Session abc with type pdf therefore yields sign/data/PKCS11/abc/pdf on the
                // request's scheme, host and port.
                UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
                URI uri = uriBuilder.replacePath("sign/data/")
                        .path("PKCS11")
                        .path(sessionId)
                        .path(type)
                        .build();
                // The session id is sent in a sessionId header as well as inside the Location URI.
                response = Response.created(uri).header("sessionId", sessionId);
            } catch (Exception ex) {
                if(Objects.equals(ex.getMessage(), "invalid pin")){
                    response =Response.status(Response.Status.BAD_REQUEST).header("error", "Pin Locked");
                }else if(Objects.equals(ex.getMessage(), "invalid puk")){
                    response =Response.status(Response.Status.BAD_REQUEST).header("error", "Puk Locked");
                }else{
                   response =Response.status(Response.Status.BAD_REQUEST).header("error", "Invalid API usage");
                }
            }

        } else {
            // Reached when Origin is missing, the allowed list is null, or no pattern matches.
            response = Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }
        logger.info("signDataString done");
        return response.build();
    }

    /**
     * Preflight for the result URL of sign/data; the path parameters are not read.
     */
    @OPTIONS
    @Path("data/{providerId}/{sessionId}/{type}")
    public Response getDataOptions() {
        logger.info("getDataOptions()");
        return Response.ok().build();
    }

    /**
     * Fetches the result of a signDataString job and returns the signed file Base64-encoded in a
     * SignDataResponseModel. The temp source and destination files are deleted once the content
     * has been read.
     */
    @GET
    @Path("data/{providerId}/{sessionId}/{type}")
    @Produces({"application/xml", "application/json"})
    public Response getSignedData(@Context HttpHeaders headers, @PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId, @PathParam("type") String type, @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        logger.info("GET getSignedData(providerId:{},type:{},keep_pin_session:{}\n sessionId:{})",
                providerId, type, keepPinSession, sessionId);
        
        // Unlike signDataString, a request without an Origin header is accepted here; only an
        // Origin that is present must match an allowed pattern.
        boolean isAuthorizedRequest = false;
        
        Response.ResponseBuilder response = null;
        // The PKCS11 scheduler is used whatever providerId says; providerId is only logged.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
	String destinationFilePath=null;
        
        String origin = headers.getRequestHeaders().getFirst("Origin");
        if (origin != null) {
            List<String> urls = AllowedSites.getAllowedUrlList();
            if (urls != null) {
                for (String url : urls) {
                    if (origin.matches(url)) {
                        isAuthorizedRequest = true;
                        break;
                    }
                }
            }
        }else{
            isAuthorizedRequest = true;
        }
        

        if (isAuthorizedRequest) {
            // type comes from the URL built by signDataString: pdf for PAdES jobs, while any other
            // value is read as a XAdES result container.
            if(type.equalsIgnoreCase("pdf")){
                try { 
                    // A failed job's OperationFailedException becomes a 400 with error and
                    // error-code headers. InvalidPinException and ClassCastException become a 400
                    // whose error header carries the exception message.
                    SignPdfResponseModel signedData = scheduler.getResult(sessionId, SignPdfResponseModel.class);
                    destinationFilePath = signedData.getSaveToPath();
                    logger.info("2 destinationFilePath= {}",destinationFilePath);
                } catch (OperationFailedException ex) {
                    String message = ErrorHeaders.message(ex);
                    logger.error("Operation failed", ex);
                    response = Response.status(Response.Status.BAD_REQUEST).header("error", message).header("error-code", ErrorHeaders.code(ex));
                } catch (InvalidPinException | ClassCastException ex) {
                    logger.error("Invalid pin", ex.getCause());
                    response =Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                }finally {
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.clearPinSession(sessionId);
                    }
                }
            }else{
                try {
                    XadesSignatureModelContainer model = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);
                    destinationFilePath = model.getFileLocation();
                    logger.info("1 destinationFilePath= {}",destinationFilePath); 
                } catch (OperationFailedException ex) {
                    logger.error("Operation failed", ex);
                    String message = ErrorHeaders.message(ex);
                    response = Response.status(Response.Status.BAD_REQUEST).header("error", message).header("error-code", ErrorHeaders.code(ex));
                } catch (InvalidPinException | ClassCastException ex) {
                    logger.error("Invalid pin", ex);
                    response =Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                }finally{
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.clearPinSession(sessionId);
                    }
                }
                
            }
            // The path is non-null only when getResult succeeded and the result held a path. On
            // the error paths the builder set in the catch blocks is kept.
            if(destinationFilePath!=null){
                try {
                    java.nio.file.Path destinationPath= Paths.get(destinationFilePath);
                    // The whole signed file is read into memory before it is encoded.
                    byte[] fileData = Files.readAllBytes(destinationPath);
                    String encodedDataString=Base64.getEncoder().encodeToString(fileData);
                    SignDataResponseModel sdrm = new SignDataResponseModel(encodedDataString);
                    // Both temp files are removed after the content is held in memory. The replace
                    // call derives the source name written by signDataString, so
                    // signData_1001_dst.tmp becomes signData_1001_src.tmp. File.delete returns
                    // false instead of throwing, so a failed delete does not change the reply.
                    new File(destinationFilePath).delete();
                    new File(destinationFilePath.replace("_dst.tmp", "_src.tmp")).delete();
                    response = Response.ok().entity(sdrm);
                } catch (IOException ex) {
                    logger.error("Operation failed", ex);
                    response =Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                }
            }else{logger.error("destinationFilePath is null");}
           
        } else {
            response = Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }
        // A null builder here means the job finished without an exception but reported no file
        // path; the client then gets a 500.
        if(response==null){
            logger.error("builder is null");
            response = Response.serverError();
        }
        return response.build();
    }

    /**
     * Post a simple data signature request (not implemented)
     *
     * sign
     */
    @POST
    public Response signData(SignSimpleDataInputModel body) {
        // Answers 501 Not Implemented without reading the body.
        logger.info("POST signData()");
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }

    /**
     * Post a XAdES signature request on a file sign/file
     */
    
    @POST
    @Path("file")
    public Response signFile(SignFileInputModel input,@QueryParam("use_pin_session") String pinSessionId) {
        logger.info("POST signFile(use_pin_session:{})", pinSessionId);
        SignXAdESWorker worker = new SignXAdESWorker(input); 
        // A named PIN session that no longer yields a PIN ends the request with 410 Gone before
        // anything is scheduled. A PIN from the session is applied only when the body's PIN is
        // null or blank, so a PIN sent in the body takes precedence.
        if (pinSessionId != null && !pinSessionId.isEmpty()) {
            char[] pin = PinDistributor.getPinForSession(pinSessionId);
            if (pin == null) {
                return Response.status(Response.Status.GONE).build();
            }
            if ((input.getPin() == null) || (input.getPin().trim().isEmpty())) {
                input.setPin(new String(pin));
            }
        }
        
        // The job runs on the PKCS11 scheduler, and its result is read by getSignedFile through
        // sign/file/PKCS11/{sessionId}.
        String sessionId = SchedulerManager
                            .get("PKCS11")
                            .scheduleWorker(worker);
        UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
        URI uri = uriBuilder
                .replacePath("sign/file")
                .path("PKCS11")
                .path(sessionId)
                .build();
        return Response.created(uri).header("sessionId", sessionId).build();
    }

    // File signature information

    @OPTIONS
    @Path("file/info")
    public Response getFileInfoOptions() {
        logger.info("getFileInfoOptions()");
        return Response.ok().build();
    }

    /**
     * Schedules reading the signature information of the given XAdES signature file, using the
     * default security provider and the default scheduler. The Location is
     * sign/file/info/{sessionId}, with no provider segment and no sessionId header.
     */
    @POST
    @Path("file/info")
    public Response getFileInfo(GetSignatureFileInputModel input) {
        logger.info("POST getFileInfo()");
        XAdESSignatureInfoWorker worker
                = new XAdESSignatureInfoWorker(
                        SecurityOperationsProviderManager.getDefault(),
                        input.getSignatureFile());
        String sessionId
                = SchedulerManager
                .getDefault()
                .scheduleWorker(worker);
        UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
        URI uri = uriBuilder
                .replacePath("sign/file/info")
                .path(sessionId)
                .build();
        return Response.created(uri).build();
    }

    @OPTIONS
    @Path("file/info/{sessionId}")
    public Response getFileInfoResultOptions() {
        logger.info("getFileInfoResultOptions()");
        return Response.ok().build();
    }

    /**
     * Returns the info job's XadesSignatureModelContainer. Errors follow the mapping used by most
     * result endpoints here: OperationFailedException becomes a 400 with error and error-code
     * headers, InvalidPinException becomes a 401, and ClassCastException becomes a 409.
     */
    @GET
    @Path("file/info/{sessionId}")
    public Response getFileInfoResult(@PathParam("sessionId") String sessionId) {

        logger.info("GET getFileInfoResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            XadesSignatureModelContainer model
                    = scheduler
                    .getResult(sessionId, XadesSignatureModelContainer.class);
            return Response.ok().entity(model).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * sign/file/verify
     */
    @OPTIONS
    @Path("file/verify")
    public Response getFileVerifyOptions() {
        logger.info("getFileVerifyOptions()");
        return Response.ok().build();
    }
    
    /**
     * Passes the signature, the signed files and the signature id to a VerifySignedFileWorker on
     * the default scheduler. The result is fetched from sign/file/verify/{sessionId}.
     */
    @POST
    @Path("file/verify")
    public Response verifyFile(VerifySignedFileInputModel body) {
        logger.info("POST verifyFile()");
        VerifySignedFileWorker worker
                = new VerifySignedFileWorker(
                        SecurityOperationsProviderManager.getDefault(),
                        body.getSignature(),
                        body.getSignedFiles(),
                        body.getSignatureId());
        String sessionId
                = SchedulerManager
                .getDefault()
                .scheduleWorker(worker);
        UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
        URI uri = uriBuilder
                .replacePath("sign/file/verify")
                .path(sessionId)
                .build();
        return Response.created(uri).build();
    }

    @OPTIONS
    @Path("file/verify/{sessionId}")
    public Response getFileVerificationResultOptions() {
        logger.info("getFileVerificationResultOptions()");
        return Response.ok().build();
    }

    @GET
    @Path("file/verify/{sessionId}")
    public Response getSignedFileVerificationResult(@PathParam("sessionId") String sessionId) {
        logger.info("GET getSignedFileVerificationResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            VerifySignedFileResponseModel model
                    = scheduler
                    .getResult(sessionId, VerifySignedFileResponseModel.class);
            return Response.ok().entity(model).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            // Verification failures go through xadesVerificationFailure, which localizes the
            // message and adds per-signature headers, instead of using the shared error headers.
            return xadesVerificationFailure(ex, ClientCardManager.exceptionBundle);
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Builds the 400 reply for a failed XAdES verification and treats the exception message as a
     * resource key; error-code keeps the raw key. For a counter-signature failure, the localized
     * counter-signature text and a colon go in front, so prefix P and message M give "P: M". The
     * failing signature id and any detail are URL-encoded in UTF-8, turning spaces into + and
     * non-ASCII characters into percent escapes, so they fit in header values.
     */
    static Response xadesVerificationFailure(OperationFailedException ex, ResourceBundle bundle) {
        String code = ex.getMessage();
        String message = localized(bundle, code);
        boolean counterSignature = XadesSignatureFailure.isCounterSignature(ex);
        if (counterSignature) {
            message = localized(bundle,
                    "exception.signatures.verification.counter_signature_invalid") + ": " + message;
        }
        Response.ResponseBuilder response = Response
                .status(Response.Status.BAD_REQUEST)
                .header("error", message)
                .header("error-code", code);
        String signatureId = XadesSignatureFailure.find(ex);
        if (signatureId != null) {
            response = response.header("error-signature", URLEncoder.encode(signatureId, StandardCharsets.UTF_8));
        }
        String detail = XadesSignatureFailure.detail(ex);
        if (detail != null) {
            response = response.header("error-detail", URLEncoder.encode(detail, StandardCharsets.UTF_8));
        }
        return response.build();
    }

    /**
     * Returns code unchanged when it is null or empty, or when the bundle has no entry for it, so
     * callers get either the translation or the key itself. The bundle is consulted only for a
     * non-empty code.
     */
    private static String localized(ResourceBundle bundle, String code) {
        if ((code == null) || (code.isEmpty())) {
            return code;
        }
        try {
            return bundle.getString(code);
        } catch (MissingResourceException ex) {
            logger.warn("No message for error key {}", code);
            return code;
        }
    }
    /**
     * sign/pdf/verify
     */

    @POST
    @Path("pdf/verify")
    public Response verifyPdf(VerifyPdfInputModel body) {
        logger.info("POST verifyPdf()");
        // Scheduled on the default scheduler; the VerifyPdfResponseModel is then read from
        // sign/pdf/verify/{sessionId}.
        VerifyPDFWorker worker = new VerifyPDFWorker(body);
        String sessionId
                = SchedulerManager
                .getDefault()
                .scheduleWorker(worker);
        UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
        URI uri = uriBuilder
                .replacePath("sign/pdf/verify")
                .path(sessionId)
                .build();
        return Response.created(uri).build();
    }

    @GET
    @Path("pdf/verify/{sessionId}")
    public Response getPdfVerificationResult(@PathParam("sessionId") String sessionId) {
        logger.info("GET getPdfVerificationResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            VerifyPdfResponseModel model
                    = scheduler
                    .getResult(sessionId, VerifyPdfResponseModel.class);
            // Each signature code and the integrity code get a localized message set next to them,
            // while the codes themselves stay in the model. Entries without a code are left
            // unchanged.
            if ((model != null) && (model.getSignatures() != null)) {
                for (PdfSignatureResultModel signature : model.getSignatures()) {
                    if (signature.getCode() != null) {
                        signature.setMessage(localized(ClientCardManager.exceptionBundle, signature.getCode()));
                    }
                }
                if(model.getIntegrityCode()!=null){
                    model.setIntegrityMessage(localized(ClientCardManager.exceptionBundle, model.getIntegrityCode()));
                }
            }
            return Response.ok().entity(model).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            // Same lookup as localized, written inline: an empty or unknown code is used as the
            // message itself.
            String code = ex.getMessage();
            String message = code;
            if ((code != null) && !code.isEmpty()) {
                try {
                    message = ClientCardManager.exceptionBundle.getString(code);
                } catch (MissingResourceException missingEx) {
                    logger.warn("No message for error key {}", code);
                }
            }
            Response.ResponseBuilder response = Response
                    .status(Response.Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", code);
            // The failing signature name and the integrity detail are pulled from the exception by
            // the PDF failure helpers and URL-encoded as in xadesVerificationFailure.
            String signatureName = PdfSignatureFailure.find(ex);
            if (signatureName != null) {
                response = response.header("error-signature", URLEncoder.encode(signatureName, StandardCharsets.UTF_8));
            }
            String detail = PdfIntegrityFailure.find(ex);
            if (detail != null) {
                response = response.header("error-detail", URLEncoder.encode(detail, StandardCharsets.UTF_8));
            }
            return response.build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    @POST
    @Path("file/delete")
    public Response deleteSignatureFromFile(DeleteSignatureInputModel input) {
        logger.info("POST deleteSignatureFromFile()");
        // Deletion runs as a job on the default scheduler with the default security provider. Its
        // result container is read from sign/file/delete/{sessionId}.
        DeleteSignatureWorker deleteSignatureWorker
                = new DeleteSignatureWorker(
                        SecurityOperationsProviderManager.getDefault(),
                        input);
        String sessionId
                = SchedulerManager
                .getDefault()
                .scheduleWorker(deleteSignatureWorker);
        UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
        URI uri = uriBuilder
                .replacePath("sign/file/delete")
                .path(sessionId)
                .build();
        return Response.created(uri).build();
    }

    @GET
    @Path("file/delete/{sessionId}")
    public Response getSignatureDeleteResult(@PathParam("sessionId") String sessionId) {
        logger.info("GET getSignatureDeleteResult(sessionId:{})", sessionId);
        Scheduler scheduler = SchedulerManager.getDefault();
        try {
            XadesSignatureModelContainer model
                    = scheduler
                    .getResult(sessionId, XadesSignatureModelContainer.class);
            return Response.ok().entity(model).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * GET signed data from file
     *
     * @param providerId
     * @param sessionId
     * @param keepPinSession
     * @return response [OK], [NOK] [BAD_REQUEST]
     */
    @GET
    @Path("file/{providerId}/{sessionId}")
    public Response getSignedFile(
            @PathParam("providerId") String providerId,
            @PathParam("sessionId") String sessionId,
            @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        logger.info("GET getSignedFile(providerId:{},sessionId:{},keep_pin_session:{})",
                providerId, sessionId, keepPinSession);

        // Reads from the PKCS11 scheduler, the one signFile uses; providerId is only logged.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            XadesSignatureModelContainer model = scheduler
                    .getResult(sessionId, XadesSignatureModelContainer.class);
            Response.ResponseBuilder response = Response
                    .ok()
                    .entity(model);
            // keep_pin_session is trimmed here, so " 1 " keeps the session, and any other value,
            // including the default 0, clears it. The clearing happens only after a successful
            // fetch, because an exception from getResult skips this step.
            if (!"1".equals(keepPinSession.trim())) {
                PinDistributor.clearPinSession(sessionId);
            }
            return response.build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * GET signed data
     *
     * @param providerId
     * @param sessionId
     * @return response
     */
    @GET
    @Path("{providerId}/{sessionId}")
    public Response getSignedDataBase64(
            @PathParam("providerId") String providerId,
            @PathParam("sessionId") String sessionId) {
        logger.info("GET getSignedDataBase64(providerId:{},sessionId:{})", providerId, sessionId);

        // Default context
        Scheduler scheduler = SchedulerManager.getDefault();
        // The session id is looked up in the default scheduler, not in the PKCS11 scheduler that
        // the signing endpoints use.
        try {
            SignSimpleDataResponseModel model
                    = scheduler
                    .getResult(sessionId, SignSimpleDataResponseModel.class);
            return Response.ok().entity(model).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();

        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Post a PADES signature request on a file sign/pdf
     */
    @OPTIONS
    @Path("pdf")
    public Response postPdfOptions() {
        logger.info("postPdfOptions()");
        return Response.ok().build();
    }

    /**
     * Returns 400 when the body or its certificate is missing. Otherwise it fills a missing PIN
     * from the PIN session as signFile does, returning 410 when the session yields no PIN. It then
     * schedules a SignPDFWorker on the PKCS11 scheduler with the current preview and appearance
     * settings.
     */
    @POST
    @Path("pdf")
    public Response signPdf(SignPdfInputModel input, @QueryParam("use_pin_session") String pinSessionId) {
        logger.info("POST signPdf(use_pin_session:{})", pinSessionId);

        if (input == null) {
            logger.warn("input == null");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        logger.info("getOriginalFile={}", input.getOriginalFile());
        CertificateModel cer=input.getCertificate();
        if (cer == null) {
            logger.warn("cer == null");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        
        logger.info("getCertificate={}", cer);
        boolean signatureUserPreview = DriversConfigurationPanel.getUsePdfPreview();
        boolean signatureAppearance = DriversConfigurationPanel.getSignatureAppearance();
        /* auto complete pin if pin not given in input */
        if (pinSessionId != null && !pinSessionId.isEmpty())
        {
            char[] pin = PinDistributor.getPinForSession(pinSessionId);
            if (pin == null) {
                return Response.status(Response.Status.GONE).build();
            }
            if ((input.getPin() == null) || (input.getPin().trim().isEmpty())) {
                input.setPin(new String(pin));
            }
        }
        SignPDFWorker worker = new SignPDFWorker(input,signatureUserPreview,signatureAppearance);                            
        String sessionId = SchedulerManager
                .get("PKCS11")
                .scheduleWorker(worker);
        logger.info("schedule work sessionId={}", sessionId);
        
        UriBuilder uriBuilder = this.uriInfo.getAbsolutePathBuilder();
        URI uri = uriBuilder
                .replacePath("sign/pdf")
                .path("PKCS11")
                .path(sessionId)
                .build();
        logger.info("uri={}", uri);
        return Response.created(uri).header("sessionId", sessionId).build();
    }
    
    /**
     * Returns the SignPdfResponseModel of a signPdf job from the PKCS11 scheduler. As in
     * getSignedFile, the PIN session is cleared only after a successful fetch and only when
     * keep_pin_session does not trim to 1.
     */
    @GET
    @Path("pdf/{providerId}/{sessionId}")
    @Produces({"application/xml", "application/json"})
    public Response getSignedPdf(
            @PathParam("providerId") String providerId,
            @PathParam("sessionId") String sessionId,
            @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        logger.info("GET getSignedPdf(providerId:{},sessionId:{},keep_pin_session:{})",
                providerId, sessionId, keepPinSession);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        try {
            SignPdfResponseModel model
                    = scheduler
                    .getResult(sessionId, SignPdfResponseModel.class);
            if (!"1".equals(keepPinSession.trim())) {
                PinDistributor.clearPinSession(sessionId);
            }
            return Response.ok().entity(model).build();
        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = ErrorHeaders.message(ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .header("error", message)
                    .header("error-code", ErrorHeaders.code(ex))
                    .build();
        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();

        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }
}
