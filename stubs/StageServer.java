// Stand-in for the web app's server (www.stageapp.example/b/), which can't be had here.
// It answers the two calls of com.brilario.android.util.common: POST b/register.php (token,
// version) and POST b/position.php (token, lat, lng), keeping each registered token and each
// token's last position in memory. Start: java stubs/StageServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StageServer {

    static final Map<String, String> versions = new ConcurrentHashMap<>();
    static final Map<String, String> positions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/b/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String path = ex.getRequestURI().getPath();
            String token = form.get("token");
            int status = 404;
            if (!ex.getRequestMethod().equals("POST")) status = 405;
            else if (token == null || token.isEmpty()) status = 400;
            else if (path.equals("/b/register.php")) {
                versions.put(token, String.valueOf(form.get("version")));
                status = 200;
            } else if (path.equals("/b/position.php")) {
                positions.put(token, form.get("lat") + "," + form.get("lng"));
                status = 200;
            }
            System.out.println(ex.getRequestMethod() + " " + path + " " + form + " -> " + status
                    + " registered=" + versions + " positions=" + positions);
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        System.out.println("StageServer on http://127.0.0.1:" + args[0] + "/b/");
    }
}
