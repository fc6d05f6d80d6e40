package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the maker's online config server: on 127.0.0.1:PORT it answers GET /remotecfg with
 * a config JSON file (by default stubs/configserver/remotecfg.json). The app's manifest meta-data
 * ONLINE_CONFIG_URL points here.
 */
public class ConfigServer {
    private static final int PORT = 18413;
    public static final String SAMPLE = "stubs/configserver/remotecfg.json";
    private final HttpServer server;

    private ConfigServer(HttpServer server) {
        this.server = server;
    }

    public static ConfigServer start(String file) throws IOException {
        Path path = Paths.get(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/remotecfg", exchange -> {
            byte[] body = Files.readAllBytes(path);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new ConfigServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
