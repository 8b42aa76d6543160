/*
 * Stand-in for the Norvonor backend server, which cannot be had here. A small HTTP server (JDK
 * com.sun.net.httpserver and Gson) that answers every call of the app's NorvonorApi from an
 * in-memory Store seeded from backend-stub.json, and serves the pictures it names as plain
 * placeholder PNGs under /pics/. It runs in-process (start/stop) or as a program of its own.
 */
package net.norvonor.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class BackendServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final Gson gson = new Gson();

    private BackendServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts listening on the port with a fresh store and returns once the socket is bound.
     */
    public static BackendServer start(int port) {
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "norvonor-backend");
                    t.setDaemon(true);
                    return t;
                }
            });
            final BackendServer backend = new BackendServer(httpServer, executor);
            httpServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    backend.handle(exchange);
                }
            });
            httpServer.setExecutor(executor);
            httpServer.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stops at once and releases the port.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        start(port);
        System.out.println("Norvonor backend stand-in listening on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            List<String> path = new ArrayList<>();
            for (String s : exchange.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) path.add(s);
            }
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("pics")
                    && path.get(1).endsWith(".png")) {
                send(exchange, 200, "image/png", picture(path.get(1)));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = gson.fromJson(read(exchange.getRequestBody()), JsonObject.class);
            if (body == null) body = new JsonObject();
            String json;
            synchronized (store) {
                Object answer = route(method, path, query, body);
                json = answer == null ? null : gson.toJson(answer);
            }
            if (json == null) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Store.Failure f) {
            send(exchange, f.code, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * One branch per NorvonorApi call, keyed by method, first path segment and segment count. A
     * null answer is a success without a body.
     */
    private Object route(String method, List<String> p, Map<String, String> q, JsonObject body) {
        String key = method + " " + (p.isEmpty() ? "" : p.get(0)) + "/" + p.size();
        if (key.equals("POST register/2")) return store.register(q.get("fbaccess_token"));
        if (key.equals("POST login/3")) return store.login(p.get(2), q.get("fbaccess_token"));
        Store.User u = store.user(q.get("auth_token"));
        switch (key) {
            case "GET myid/1": return store.myid(u);
            case "GET jobcats/1": return store.jobcats();
            case "GET uinfo/1": return store.uinfo(u);
            case "GET uprops/1": return store.uprops(u);
            case "POST updUprops/1": store.updUprops(u, body); return null;
            case "POST jobs/1": return store.jobs(u, body);
            case "POST selects/1": return store.selects(u, body);
            case "GET allacceptsuser/1": return store.accepts(u, q.get("mdate"), false);
            case "GET allarchivesuser/1": return store.accepts(u, q.get("mdate"), true);
            case "GET jobinfo/2": return store.jobinfo(u, p.get(1));
            case "POST oneJobInfo/1": return store.oneJob(u, body);
            case "GET bizinfo/2": return store.bizinfo(p.get(1));
            case "POST userChat/1": return store.userChat(u, body);
            case "GET chatarchive/5":
                return store.chatarchive(u, p.get(1), p.get(2), p.get(3), Integer.parseInt(p.get(4)));
            case "PUT chatRead/3":
                if (!p.get(2).equals("all")) break;
                store.chatRead(u, p.get(1));
                return null;
            case "GET readChats/1": return store.readChats(u);
            case "GET eduworkhist/1": return store.eduworkhist(u);
            case "POST pushRegister/1": store.pushRegister(u, body); return null;
            case "POST promos/2": return store.promos(body);
            case "POST storePromo/1": store.storePromo(u, body); return null;
            case "POST usePromo/1": store.usePromo(u, body); return null;
            case "GET getPromoCount/1": return store.promoCount(u);
        }
        throw new Store.Failure(404, "no such call: " + method + " /" + String.join("/", p));
    }

    /**
     * A small solid square whose colour comes from the name, so each picture is told apart.
     */
    private static byte[] picture(String name) throws IOException {
        int h = name.hashCode();
        Color c = Color.getHSBColor((h & 0xffff) / 65536f, 0.55f, 0.8f);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) image.setRGB(x, y, c.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
