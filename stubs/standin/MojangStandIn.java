/*
 * STAND-IN for Mojang's name look-up service, which can't be reached from here. It answers
 * GET /users/profiles/minecraft/NAME on a loopback port: 200 with a profile for the names listed in
 * the accounts file (one a line, any case, read again on every request), 204 for any other name.
 * Usage: MojangStandIn PORT ACCOUNTS_FILE
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

public class MojangStandIn {
    private static final String PATH = "/users/profiles/minecraft/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Mojang stand-in answering on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** Port 0 takes a free one */
    public static HttpServer start(int port, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            String account = null;
            for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
                if (line.trim().equalsIgnoreCase(name)) {
                    account = line.trim();
                }
            }
            if (account == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                // The id is a name-based UUID of the lower-cased name, so each case of a name gets
                // the same id; the real service returns each account's own stored id.
                String id = UUID.nameUUIDFromBytes(("Mojang:" + account.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                byte[] body = ("{\"id\": \"" + id + "\", \"name\": \"" + account + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
