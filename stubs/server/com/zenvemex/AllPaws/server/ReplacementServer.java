/*
 * Replacement of the business's web services, which can't be had here. A small HTTP server on
 * 127.0.0.1 that routes by path alone (the app calls several hosts; the paths are unique), keeps
 * its state in memory and seeds it from replacement-server-data.json beside it. Each endpoint
 * lives in an Area class as a method marked with @Route and does the work its callers imply.
 * The app is pointed at it with the system property com.zenvemex.AllPaws.WEB_SERVICES_URL.
 */
package com.zenvemex.AllPaws.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReplacementServer {

    /** Marks an Area method as the handler of the given paths. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Route {
        String[] value();
    }

    /** Thrown by a handler to answer with an HTTP error status and a message. */
    public static class Refusal extends Exception {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Decides card charges. None is set unless test code sets one: every charge is declined. */
    public interface Biller {
        boolean charge(String email, double amount);
    }

    public volatile Biller biller = null;

    private final HttpServer http;
    private final List<Area> areas = new ArrayList<Area>();
    private final Map<String, Method> routes = new HashMap<String, Method>();
    private final Map<String, Area> owners = new HashMap<String, Area>();
    /** Access token to the user it was issued to. */
    final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
    private JSONObject data;

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        areas.add(new AppArea(this));
        areas.add(new AccountArea(this));
        areas.add(new PaymentArea(this));
        areas.add(new WashArea(this));
        areas.add(new MemberClubArea(this));
        areas.add(new RewardsArea(this));
        areas.add(new BooksFleetArea(this));
        areas.add(new ServicesArea(this));
        areas.add(new BayArea(this));
        areas.add(new GameArea(this));
        areas.add(new MemberActivationArea(this));
        for (Area area : areas) {
            for (Method method : area.getClass().getMethods()) {
                Route route = method.getAnnotation(Route.class);
                if (route != null) {
                    for (String path : route.value()) {
                        routes.put(path, method);
                        owners.put(path, area);
                    }
                }
            }
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        reset();
    }

    /** Starts a server on the given port of 127.0.0.1 (0: a free one). */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Seeds the state anew from the data file; issued tokens and the biller are dropped. */
    public synchronized void reset() {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/replacement-server-data.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            data = new JSONObject(text.replace("{SERVER}", baseUrl()));
        } catch (Exception exception) {
            throw new IllegalStateException("Can't read replacement-server-data.json", exception);
        }
        tokens.clear();
        biller = null;
    }

    /** The live state, for the host to look at. */
    public synchronized JSONObject data() {
        return data;
    }

    List<Area> areas() {
        return areas;
    }

    /** The area of that class. */
    <T extends Area> T area(Class<T> type) {
        for (Area area : areas) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String contentType = "application/json";
        byte[] answer;
        try {
            String route = path;
            while (!routes.containsKey(route) && route.lastIndexOf('/', route.length() - 2) >= 0) {
                route = route.substring(0, route.lastIndexOf('/', route.length() - 2) + 1);
            }
            Method method = routes.get(route);
            if (method == null) {
                throw new Refusal(404, "No web service at " + path);
            }
            Call call = new Call(this, exchange);
            Object result;
            synchronized (this) {
                result = method.invoke(owners.get(route), call);
            }
            if (result instanceof byte[]) {
                contentType = "image/png";
                answer = (byte[]) result;
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Throwable failure) {
            Throwable cause = failure instanceof InvocationTargetException ? failure.getCause() : failure;
            status = cause instanceof Refusal ? ((Refusal) cause).status : 500;
            String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            answer = ("{\"error\":true,\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
            if (!(cause instanceof Refusal)) {
                cause.printStackTrace();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One request: its JSON body or query parameters and the user its access token names. */
    public static class Call {
        final ReplacementServer server;
        final String path;
        final JSONObject body;
        final Map<String, String> query = new HashMap<String, String>();
        final String token;

        Call(ReplacementServer server, HttpExchange exchange) throws Exception {
            this.server = server;
            path = exchange.getRequestURI().getPath();
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                    query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            String header = exchange.getRequestHeaders().getFirst("X-Beacon-Mobile-Access-Token");
            token = header == null ? "" : header;
        }

        /** A parameter of the JSON body, else of the query; "" when absent. */
        public String param(String name) {
            if (body.has(name)) {
                return body.optString(name);
            }
            String value = query.get(name);
            return value == null ? "" : value;
        }

        /** The user whose token the request carries, or null. */
        public JSONObject user() {
            return server.tokens.get(token);
        }

        public JSONObject requireUser() throws Refusal {
            JSONObject user = user();
            if (user == null) {
                throw new Refusal(401, "Your session has ended. Please sign in again.");
            }
            return user;
        }
    }

}
