// Stand-in for the content-key service that GwoOnlineKeyClient talks to. It listens on loopback
// and refuses every request: no content key is ever issued, so protected media stays unreadable.
package standin.keyservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

public final class RefusingKeyService implements AutoCloseable {
    public static final String REFUSAL = "content keys are not issued by this service";
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private RefusingKeyService(HttpServer server) {
        this.server = server;
    }

    public static RefusingKeyService start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        RefusingKeyService service = new RefusingKeyService(server);
        server.createContext("/", exchange -> {
            service.requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return service;
    }

    /** The address to point a key client at: this machine's loopback and the port it listens on. */
    public URI uri() {
        InetSocketAddress address = server.getAddress();
        return URI.create("http://" + address.getAddress().getHostAddress() + ":" + address.getPort());
    }

    public int requests() { return requests.get(); }

    @Override
    public void close() { server.stop(0); }
}
