/*
 * Starts a Jetty ee10 server on a free port with one servlet and one pass-through filter mapped to
 * every path, requests the argument paths of itself through Client, and stops the server. Each
 * path selects one outcome in AppServlet's doGet: a body, a 500 status, a thrown exception, an
 * async completion 200 ms later, an async timeout, or a 404 error.
 */
package example.apps;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A jakarta servlet application on Jetty 12 (ee10) that requests each path given as argument
 * of itself, in order, then stops.
 */
public class JakartaServletApp {
    public static void main(String[] args) throws Exception {
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(AppServlet.class, "/*");
        // The filter runs only on REQUEST dispatches, so it sees each request once;
        // ServletRulesTest classifies this class as a filter.
        context.addFilter(AppFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        Client.requestAll(server, args);
        server.stop();
    }

    public static class AppFilter implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            chain.doFilter(request, response);
        }
    }

    public static class AppServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            switch (request.getPathInfo()) {
                case "/ok":
                    response.getWriter().write("ok");
                    break;
                case "/fail":
                    // Sets the status without sendError, so the request ends as an error by its
                    // status alone.
                    response.setStatus(500);
                    break;
                case "/boom":
                    throw new ServletException(new IllegalStateException("boom"));
                case "/async":
                    // doGet returns with the request still open; another thread completes it 200
                    // ms later with the status left at 200.
                    AsyncContext async = request.startAsync();
                    new Thread(() -> {
                        Client.sleep(200);
                        async.complete();
                    }).start();
                    break;
                case "/timeout":
                    // Only the first, REQUEST dispatch starts async; when the 100 ms timeout ends
                    // the request, any later dispatch of it falls through to break instead of
                    // starting async again.
                    if (request.getDispatcherType() == DispatcherType.REQUEST) {
                        request.startAsync().setTimeout(100);
                    }
                    break;
                default:
                    response.sendError(404);
            }
        }
    }
}
