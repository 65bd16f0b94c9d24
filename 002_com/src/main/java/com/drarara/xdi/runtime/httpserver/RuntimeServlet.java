/*
 * Serves runtime method calls over HTTP. GET and POST both read a JSON request, gzip-decoded when
 * the body is marked as gzip. They resolve a remote session from a header, the client host and the
 * authenticated principal, then pass the request and session to the invoker. The JSON result is
 * written back, gzip-compressed when the client asks for it. Failures become HTTP errors through
 * the shared error handler: privilege failures give 403 and all others give 400. The response
 * buffer is flushed whether the call succeeded or not.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.common.security.PrivilegeException;
import com.zenriza.engine.remote.RemoteSessionManagement;
import com.zenriza.engine.wsdl.HttpRuntimeInvoker;
import com.zenriza.runtime.json.JsonNode;
import com.drarara.xdi.engine.common.IRemoteSessionV01;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

public class RuntimeServlet extends HttpServlet {

    protected final transient Log logger = LogFactory.getLog(getClass());

    private transient HttpRuntimeInvoker invoker = new HttpRuntimeInvoker();

    private transient HttpErrorHandler errorHandler = new HttpErrorHandler();

    protected void doHandleError(int httpErrorCode, String message, Exception t, HttpServletResponse resp) {

        Consumer<String> errorConsumer = errorMessage -> {
            try {
                // sendError throws a checked IOException that a Consumer cannot declare, so it is
                // rethrown unchecked.
                resp.sendError(httpErrorCode, errorMessage);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };

        errorHandler.handleError(message, t, errorConsumer);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String paramsInHeader = req.getHeader("Params-In-Header");
            String contentEncoding = req.getHeader("Content-Encoding");
            // Only an exact value of "gzip" counts; a header such as "gzip, deflate" leaves the
            // body read as plain bytes.
            boolean inputGzip = contentEncoding != null && contentEncoding.equals("gzip");
            String acceptEncoding = req.getHeader("Accept-Encoding");
            // Same exact match, so a typical "gzip, deflate" Accept-Encoding produces an
            // uncompressed response.
            boolean outputGzip = acceptEncoding != null && acceptEncoding.equals("gzip");

            InputStream requestJsonStream = req.getInputStream();
            if (inputGzip) {
                requestJsonStream = new GZIPInputStream(requestJsonStream);
            }
            InputStream dataStream = null;

            // - Input parameters in header.
            // When present, the header holds the request parameters and the body is passed on as data.
            if (paramsInHeader != null) {
                // The body, already wrapped for gzip if needed, becomes the data stream, and the
                // header text takes its place as the JSON request.
                dataStream = requestJsonStream;
                byte[] bytes = paramsInHeader.getBytes(StandardCharsets.UTF_8);
                requestJsonStream =  new ByteArrayInputStream(bytes);
            }

            //Extract the principal provided by spring security if any
            String principal = getPrincipal(req);

            String sessionID = req.getHeader("com.zenriza.engine.common.EngineFactory.sessionId");
            // The principal may be null for anonymous requests; the session is looked up from the
            // header id, the remote host and that principal.
            IRemoteSessionV01 remoteSession = RemoteSessionManagement.INSTANCE.getRemote(sessionID, req.getRemoteHost(), principal);
            Object invocationResult = invoker.invokeRuntimeMethod(requestJsonStream, dataStream, remoteSession);

            // got result, process output
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (outputGzip) {
                GZIPOutputStream gos = new GZIPOutputStream(baos);
                JsonNode.serialize(invocationResult, gos, StandardCharsets.UTF_8.name());
                // finish writes the gzip trailer into baos; without it toByteArray would return a
                // truncated stream.
                gos.finish();
                resp.setHeader("Content-Encoding", "gzip");
            } else {
                JsonNode.serialize(invocationResult, baos, StandardCharsets.UTF_8.name());
            }

            byte[] bytes = baos.toByteArray();
            // The status and body are written only after serialization succeeds, so a
            // serialization failure still reaches handleError before anything is committed.
            resp.setStatus(HttpStatus.OK.value());
            resp.getOutputStream().write(bytes);

        } catch (Exception t) {
            handleError(t, resp);
        } finally {
        	// Flushing in finally commits either the result or the error response set by
        	// handleError.
        	resp.flushBuffer();
        }
    }

    /**
     * Extract the principal from the provided request
     *
     * @param req the request
     * @return nullable string
     */
    private String getPrincipal(HttpServletRequest req) {
        try {
            Principal p = req.getUserPrincipal();
            if (p == null) {
                return null;
            }
            return p.getName();
        } catch (Exception ex) {
            // A failure to read the principal is logged and treated like an anonymous request.
            logger.error(ex);
        }
        return null;
    }

    private void handleError(Exception t, HttpServletResponse resp) throws IOException {

        // Catch exceptions and return error code to client.
        if (t instanceof InvocationTargetException) {
            // The invoker can surface the target's exception wrapped; unwrapping lets a
            // PrivilegeException reach the 403 branch. Non-Exception targets such as Errors keep
            // the wrapper and end up as 400.
            InvocationTargetException e = (InvocationTargetException) t;
            Throwable targetException = e.getTargetException();
            if (targetException instanceof Exception) {
                Exception e1 = (Exception) targetException;
                t = e1;
            }
        }

        try {
            // Rethrowing lets the catch clauses dispatch on the exception's type.
            throw t;
        } catch(PrivilegeException ex){
            doHandleError(HttpStatus.FORBIDDEN.value(), "Execution grants required ", ex, resp);
        } catch (Exception ex) {
            doHandleError(HttpStatus.BAD_REQUEST.value(), "Internal Error", ex, resp);
        }

    }

}
