// Stand-in for the subscription billing server that program F asks at start (no real one can be
// had): an HTTP server on 127.0.0.1 that answers every check with 200 and "0", not subscribed.
// Only a test's own call to subscribe(true) makes it answer "1". It is not part of the MIDlet suite.
// Run it with: java stubs/billing/BillingServer.java [port]   (default port 18080)
package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class BillingServer {
    private final HttpServer server;
    private volatile boolean subscribed;
    private volatile int checks;

    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            checks++;
            byte[] answer = {(byte) (subscribed ? '1' : '0')};
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many checks have been answered. */
    public int checks() {
        return checks;
    }

    public void subscribe(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BillingServer server = new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("billing stand-in on 127.0.0.1:" + server.port() + ", answering 0");
    }
}
