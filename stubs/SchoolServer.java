// Stand-in for the school server's /notiExec.asp, which cannot be had here: a small working
// replacement for local runs, not the school's code. Members (mobile=userId) are read from
// stubs/members.properties; run from the project's root: java stubs/SchoolServer.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SchoolServer {
    public static void main(String[] args) throws Exception {
        Properties members = new Properties();
        try (FileReader reader = new FileReader("stubs/members.properties", StandardCharsets.UTF_8)) {
            members.load(reader);
        }
        Map<String, String> tokens = new HashMap<>();
        Map<String, Integer> uses = new HashMap<>();
        List<String> reads = new ArrayList<>();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/notiExec.asp", exchange -> {
            // getUserID sends a GET query, the other modes a form body.
            String form = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = new HashMap<>();
            for (String pair : (form == null ? "" : form).split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String mode = p.getOrDefault("mode", "");
            String userId = "getUserID".equals(mode) ? members.getProperty(p.getOrDefault("mobile", "")) : p.get("userId");
            boolean known = userId != null && members.containsValue(userId);
            if (known && "sendData".equals(mode)) {
                tokens.put(userId, p.get("token"));
            } else if (known && "useData".equals(mode)) {
                uses.merge(userId, 1, Integer::sum);
            } else if (known && "pushData".equals(mode)) {
                reads.add(p.get("push_idx"));
            } else if (!"getUserID".equals(mode)) {
                known = false;
            }
            String reply = known ? "{\"result\":\"OK\",\"userId\":\"" + userId + "\"}" : "{\"result\":\"FAIL\"}";
            System.out.println(mode + " " + p + " -> " + reply + " tokens=" + tokens + " uses=" + uses + " reads=" + reads);

            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SchoolServer stand-in on http://127.0.0.1:" + args[0] + "/notiExec.asp");
    }
}
