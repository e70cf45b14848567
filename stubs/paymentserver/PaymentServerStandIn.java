// Stand-in for the game's payment server: a plain JDK HTTP server that keeps and prints each
// purchase report PaymentNetwork POSTs to it and answers 200.
package paymentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentServerStandIn {
    /** The port of the library's payment_server_url setting. */
    public static final int PORT = 8765;

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public PaymentServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/purchase", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                received.add(body);
                System.out.println("[payment server] " + exchange.getRequestMethod() + " " + body);
            }
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("OK".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** The bodies received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
