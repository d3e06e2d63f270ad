/*
 * Sends each given path to the started Jetty server one after another, then waits before returning
 * so that delayed completions can finish while the server is still up.
 */
package example.apps;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Requests paths of a local server. A path may carry a tracking header value after a space.
 */
public final class Client {
    private Client() {
    }

    public static void requestAll(Server server, String[] paths) throws Exception {
        // The sample servers bind port 0, so the real port is read from the first connector after
        // start.
        int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
        HttpClient client = HttpClient.newHttpClient();
        for (String path : paths) {
            // At most two parts: "/remote caller/orders" gives the path /remote and the header
            // value caller/orders.
            String[] parts = path.split(" ", 2);
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + parts[0]));
            if (parts.length > 1) {
                request.header("x-ejt-ws-cs", parts[1]);
            }
            client.send(request.build(), HttpResponse.BodyHandlers.discarding());
        }
        // Covers the 200 ms async and delayed completions in the sample apps before the caller
        // stops the server.
        sleep(300);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
