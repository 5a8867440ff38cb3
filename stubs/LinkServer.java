// Stand-in for the game's download link server: answers 200 on /tankbattle/link (the path in /down.dat) on 127.0.0.1.
// Run: java stubs/LinkServer.java [port]   (default 8765, the port in /down.dat)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LinkServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tankbattle/link", exchange -> {
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("LinkServer listening on 127.0.0.1:" + port);
    }
}
