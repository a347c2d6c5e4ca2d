/*
 * Stand-in for the app's server, not the real one: it serves the one request that
 * NotifyServiceShare sends, POST /share with the form field materialId. It records each
 * notification, counts the shares of each material, answers with that count and prints it.
 * Run: java stubs/ShareNotifyServer.java [port], 8080 unless given; it listens on this machine only.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShareNotifyServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, Integer> shares = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/share", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String materialId = URLDecoder.decode(form.replaceFirst("^materialId=", ""), StandardCharsets.UTF_8);
            String answer = "material " + materialId + " shared " + shares.merge(materialId, 1, Integer::sum) + " times\n";
            System.out.print(LocalTime.now() + " share notification: " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("share server listening on port " + port);
    }
}
