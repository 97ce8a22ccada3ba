/*
 * One synchronized handler serves the OAuth and media paths the app calls, and it keeps issued
 * codes and tokens only in memory, so a new instance accepts none of the old ones.
 */
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Instagram's API, which can't be had here: a small server on 127.0.0.1 that signs
 * one user in with OAuth codes and tokens and lists the image files of a folder as that user's
 * photos. Run by hand: java -cp target/classes instagram.InstagramStandIn FOLDER PORT USER
 */
public class InstagramStandIn implements HttpHandler {

    private final File folder;
    private final String user;
    private final HttpServer server;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();

    public InstagramStandIn(File folder, int port, String user) throws IOException {
        this.folder = folder;
        this.user = user;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address the app takes as its system property instagram.api. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new InstagramStandIn(new File(args[0]), Integer.parseInt(args[1]), args[2]).address());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        params.putAll(parse(body.hasNext() ? body.next() : null));
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        // Any client_id at all gets a code at once, with no login page, unlike Instagram, which
        // shows its sign-in page and rejects unknown client ids.
        if (path.startsWith("/oauth/authorize")) {
            String redirect = params.get("redirect_uri") + "?error=invalid_client";
            if (params.containsKey("client_id")) {
                String code = UUID.randomUUID().toString();
                codes.add(code);
                redirect = params.get("redirect_uri") + "?code=" + code;
            }
            exchange.getResponseHeaders().set("Location", redirect);
            send(exchange, 302, redirect);
        } else if (path.equals("/oauth/access_token") && codes.remove(params.get("code"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"user\":{\"username\":\"" + user + "\"}}");
        } else if (path.startsWith("/v1/users/self/media/recent") && tokens.contains(params.get("access_token"))) {
            StringBuilder data = new StringBuilder();
            for (String name : folder.list()) {
                if (name.matches("(?i).*\\.(png|jpe?g|gif)")) {
                    data.append(data.length() == 0 ? "" : ",").append("{\"images\":{\"standard_resolution\":{\"url\":\"")
                            .append(address()).append("/media/").append(name).append("\"},\"thumbnail\":{\"url\":\"")
                            .append(address()).append("/thumbnail/").append(name).append("\"}}}");
                }
            }
            send(exchange, 200, "{\"data\":[" + data + "]}");
        } else if ((path.startsWith("/media/") || path.startsWith("/thumbnail/")) && file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            Files.copy(file.toPath(), out);
            out.close();
        } else {
            send(exchange, 400, "{\"error_message\":\"refused: " + path + "\"}");
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
