/*
 * The javax counterpart of JakartaServletApp on Jetty's ee8 servlet context, without a filter and
 * with a 503 set on its async path. It starts on a free port, requests the argument paths of
 * itself and stops.
 */
package example.apps;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * A javax servlet application on Jetty 12 (ee8) that requests each path given as argument of
 * itself, in order, then stops.
 */
public class JavaxServletApp {
    public static void main(String[] args) throws Exception {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(AppServlet.class, "/*");
        // The ee8 context is handed to the server through get(), unlike the ee10 context, which is
        // set directly.
        server.setHandler(context.get());
        server.start();
        Client.requestAll(server, args);
        server.stop();
    }

    public static class AppServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            switch (request.getPathInfo()) {
                case "/ok":
                    response.getWriter().write("ok");
                    break;
                case "/boom":
                    // The wrapped IllegalStateException is what the record reports as the
                    // exception.
                    throw new ServletException(new IllegalStateException("boom"));
                case "/async":
                    AsyncContext async = request.startAsync();
                    new Thread(() -> {
                        Client.sleep(200);
                        ((HttpServletResponse) async.getResponse()).setStatus(503);
                        async.complete();
                    }).start();
                    break;
                default:
                    response.sendError(404);
            }
        }
    }
}
