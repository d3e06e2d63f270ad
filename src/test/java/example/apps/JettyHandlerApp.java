/*
 * Runs a bare Jetty 12 handler with no servlet layer on a free port, requests the argument paths
 * and stops. Every path returns true from handle, so a request's outcome is decided by how and
 * when its callback is completed, not by the return.
 */
package example.apps;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

/**
 * A Jetty 12 application with its own handler that requests each path given as argument of
 * itself, in order, then stops.
 */
public class JettyHandlerApp {
    public static void main(String[] args) throws Exception {
        Server server = new Server(0);
        server.setHandler(new AppHandler());
        server.start();
        Client.requestAll(server, args);
        server.stop();
    }

    public static class AppHandler extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) {
            switch (Request.getPathInContext(request)) {
                case "/ok":
                    callback.succeeded();
                    return true;
                case "/error":
                    // writeError sends the status and completes the callback itself.
                    Response.writeError(request, response, callback, 500);
                    return true;
                case "/later":
                    // handle returns at once and the callback succeeds 200 ms later on another
                    // thread, so the request ends well after handle returned.
                    new Thread(() -> {
                        Client.sleep(200);
                        callback.succeeded();
                    }).start();
                    return true;
                case "/failed":
                    // Failing the callback ends the request with this exception as its cause.
                    callback.failed(new IllegalStateException("handler failed"));
                    return true;
                default:
                    Response.writeError(request, response, callback, 404);
                    return true;
            }
        }
    }
}
