/*
 * Runs a small embedded Jetty server that catches a browser's OAuth redirect and hands its query
 * parameters to a waiting caller. The calls go in order: construct, optionally set the callback
 * path, startServer, read getRedirectUri or getPort, block in waitForResponse, then stop. The
 * inner handler and the waiting caller share one CompletableFuture; the handler completes it with
 * the parameters and waitForResponse reads it. A response carrying an error parameter becomes an
 * IOException, and a cancelled or interrupted wait becomes a TimeoutException.
 */
package com.vallalor.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericOAuthReceiver {

    public static final Logger LOGGER = LoggerFactory.getLogger(GenericOAuthReceiver.class);

    protected String m_host;
    protected int m_port;
    protected String m_callbackPath;
    protected Server m_server;
    protected CompletableFuture<Map<String, String>> m_future;
    /**
     * Set from the response's error parameter or by stop, and reused as the TimeoutException
     * message.
     */
    private String m_error;

    public GenericOAuthReceiver() {
        this("localhost");
    }

    public GenericOAuthReceiver(String host) {
        this(host, -1);
    }

    /**
     * A port of -1 means no fixed port, so startServer lets the system pick a free one.
     */
    public GenericOAuthReceiver(String host, int port) {
        m_host = host;
        m_port = port;
        m_callbackPath = "/";
    }

    public String getRedirectUri() {
        return "http://" + m_host + ":" + m_port + m_callbackPath;
    }

    /**
     * The handler compares this exactly against the request target, so "/Callback" does not match
     * "/Callback/".
     */
    public void setCallbackPath(String path) {
        m_callbackPath = path;
    }

    public void startServer() throws IOException {
        // Build a server on initialization, specifying the port to use and the host IP address to bind to.
        if (m_port == -1) {
            // Port 0 asks the system for any free port; the bound port is read back after start.
            m_server = new Server(0);
        } else {
            m_server = new Server(m_port);
        }
        // Binds each connector to m_host, so the server listens only on that host's address.
        for (Connector c : m_server.getConnectors()) {
            c.setHost(m_host);
        }

        // A new future on each start, so a restarted receiver does not see an earlier result or
        // cancellation.
        m_future = new CompletableFuture<>();

        m_server.addHandler(new GenericCallbackHandler());

        try {
            m_server.start();
            // Replaces -1 or the requested port with the port actually bound, which is known only
            // once the server has started.
            m_port = m_server.getConnectors()[0].getLocalPort();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return m_port;
    }

    /**
     * Requires startServer first. The timeout is in milliseconds, and a TimeoutException from get
     * passes straight out. If stop cancels the wait first, the CancellationException turns into a
     * TimeoutException carrying "Stopping server...".
     */
    public Map<String, String> waitForResponse(long timeoutPeriod) throws TimeoutException, IOException {
        try {
            LOGGER.debug("Called into waitForResponse, waiting for: " + timeoutPeriod);
            Map<String, String> response = m_future.get(timeoutPeriod, TimeUnit.MILLISECONDS);
            LOGGER.debug("Response was received from the authorization code request.");
            // Any response with an error parameter fails, even if it also holds a code.
            m_error = response.get(OAuthConstants.HTTP_RESPONSE_ERROR);
            if (m_error != null) {
                String errorMsg = String.format(ErrorMessageStrings.USER_AUTH_FAILED_FORMAT, m_error);
                LOGGER.error("Error received while waiting for auth tokens {}." , errorMsg);
                throw new IOException(errorMsg);
            } else {
                LOGGER.debug("No error message was received, returning the response map.");
                return response;
            }
        } catch (InterruptedException | CancellationException e) {
            LOGGER.warn(ErrorMessageStrings.OPERATION_INTERRUPTED_TIMEOUT);
            throw new TimeoutException(m_error);
        } catch (ExecutionException e) {
            LOGGER.error("Unexpected ExecutionException thrown. {}" , e);
            throw new IOException(e);
        }
    }

    public void stop() throws IOException {
        // Ensure that if we have a timeout that occurs without any other death event, we stop the server.
        if (m_error == null) {
            m_error = ErrorMessageStrings.STOPPING_SERVER_MSG;
        }
        LOGGER.debug("Stopping the receiver and cancelling any running requests.");
        // Passing false does not interrupt; this only makes a pending get throw
        // CancellationException, and it has no effect once a response has arrived.
        m_future.cancel(false);
        if (m_server != null) {
            try {
                m_server.stop();
            } catch (Exception e) {
                throw new IOException(e);
            }
            // Cleared so a second stop skips stopping the server.
            m_server = null;
        }
    }

    public class GenericCallbackHandler extends AbstractHandler {

        public GenericCallbackHandler() {
        }

        @Override
        public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException {
            // Requests for other paths stay unhandled and leave the future pending.
            if (!m_callbackPath.equals(target)) {
                return;
            }

            // The page is written and flushed before completing the future, so the browser gets it
            // even if the waiter stops the server at once.
            writeLandingHtml(response);
            response.flushBuffer();

            ((Request) request).setHandled(true);
            // Keeps only the first value of each parameter and skips empty arrays; for example,
            // ?code=abc&state=x gives {code=abc, state=x}.
            Map<String, String> responseResults = new HashMap<>();
            Map<String, String[]> results = request.getParameterMap();
            for (String result : results.keySet()) {
                String[] arr = results.get(result);
                if (arr != null && arr.length != 0)
                    responseResults.put(result, results.get(result)[0]);
            }

            // Only the first completion counts, so later hits on the callback path are ignored.
            m_future.complete(responseResults);
        }

        /**
         * Sends a 200 HTML page with the done message. Its scripts strip the query from the
         * address bar and try to close the window after 10 ms.
         */
        protected void writeLandingHtml(HttpServletResponse response) throws IOException {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");

            PrintWriter doc = response.getWriter();

            doc.println("<html>");
            doc.println(String.format("<head><title>%s</title><meta charset='utf-8'/></head>", OAuthServerConstants.IDS_OAUTH_BROWSER_AUTHENTICATION_TITLE));
            doc.println("<body>");
            doc.println(String.format("<style>#oauthBrowserDoneMessage %s </style>", OAuthServerConstants.BROWSER_AUTH_RESPONSE_MESSAGE_STYLES));
            doc.println(String.format("<span id=oauthBrowserDoneMessage>%s</span>", OAuthServerConstants.IDS_OAUTH_BROWSER_LOGIN_DONE));

            //Allows to remove the code/State/access_token/error if there is anything, from URL on the web browser.
            doc.println("<script> window.history.pushState(\"object or string\", \"Title\", \"/\"+window.location.href.substring(window.location.href.lastIndexOf('/') + 1).split(\"?\")[0]);</script>");

            doc.println("<script type='text/javascript'>");
            doc.println("window.setTimeout(function() {");
            doc.println("    window.open('', '_self', ''); window.close(); }, 10);");
            doc.println("</script>");

            doc.println("</body>");
            doc.println("</HTML>");
            doc.flush();
        }
    }
}
