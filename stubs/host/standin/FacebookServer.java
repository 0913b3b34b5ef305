/*
 * Stand-in for Facebook's Graph API servers, which can't be had here: a loopback HTTP server
 * (127.0.0.1, a free port) holding users, each user's friends, the access tokens it issued, feed
 * posts, Open Graph actions and app requests, and answering the Graph calls the app makes from
 * them. The SDK's https requests reach it through an https -> loopback URL handler.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class FacebookServer {

    private static final String PORT = "standin.facebook.port";
    private static HttpServer server;

    private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    private static final Set<String> appUsers = new LinkedHashSet<String>();
    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static final Map<String, JSONObject> requests = new LinkedHashMap<String, JSONObject>();
    public static final List<JSONObject> feed = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static int requestCount = 0;

    /** Starts the server once (and the https handler once per JVM) and empties it. */
    public static synchronized void start() throws IOException {
        users.clear();
        friends.clear();
        appUsers.clear();
        tokens.clear();
        requests.clear();
        feed.clear();
        actions.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", FacebookServer::handle);
            server.start();
        }
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // URL.setURLStreamHandlerFactory throws an Error when called a second time in one JVM,
        // hence the property guard; once it is set, every https URL in the JVM, not only Graph's,
        // is sent to this server.
        if (System.getProperty(PORT + ".handler") == null) {
            System.setProperty(PORT + ".handler", "installed");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new LoopbackHandler() : null);
        }
    }

    public static synchronized JSONObject addUser(String id, String firstName, String lastName, boolean usesApp) throws JSONException {
        JSONObject user = new JSONObject().put("id", id).put("name", firstName + " " + lastName)
                .put("first_name", firstName).put("last_name", lastName);
        users.put(id, user);
        if (usesApp) appUsers.add(id);
        return user;
    }

    public static synchronized void addFriends(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    private static Set<String> friendsOf(String id) {
        if (!friends.containsKey(id)) friends.put(id, new LinkedHashSet<String>());
        return friends.get(id);
    }

    /** A new access token for the user, as the login page gives. */
    public static synchronized String issueToken(String userId) {
        // Tokens here are readable strings counted per server run, and answer only checks that a
        // token was issued, so they never expire or get revoked, unlike real Graph tokens, which
        // are opaque and expire.
        String token = "fb" + userId + "t" + (tokens.size() + 1);
        tokens.put(token, userId);
        return token;
    }

    public static synchronized String userOf(String token) {
        return tokens.get(token);
    }

    /** Records an app request from one user to each recipient that is a user; returns the request's id. */
    public static synchronized String addRequest(String from, List<String> to, String message, String data) throws JSONException {
        String id = String.valueOf(1000 + ++requestCount);
        for (String recipient : to) {
            if (!users.containsKey(recipient)) continue;
            JSONObject request = new JSONObject().put("id", id + "_" + recipient).put("message", message)
                    .put("from", users.get(from)).put("to", users.get(recipient));
            if (data != null) request.put("data", data);
            requests.put(id + "_" + recipient, request);
        }
        return id;
    }

    public static synchronized List<JSONObject> requests() {
        return new ArrayList<JSONObject>(requests.values());
    }

    /** The friends of the user who do not use the app, as the invite dialog offers them. */
    public static synchronized List<String> nonAppFriends(String userId) {
        List<String> list = new ArrayList<String>(friendsOf(userId));
        list.removeAll(appUsers);
        return list;
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v[0-9.]+/", "/");
        int status = 200;
        String answer;
        try {
            answer = answer(method, path, params);
        } catch (GraphError e) {
            status = 400;
            answer = e.json;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class GraphError extends Exception {
        final String json;

        GraphError(int code, String message) {
            json = "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
        }
    }

    private static synchronized String answer(String method, String path, Map<String, String> params) throws GraphError {
        String me = tokens.get(params.get("access_token"));
        if (me == null) throw new GraphError(190, "Invalid OAuth access token.");
        try {
            if (method.equals("GET") && path.equals("/me")) {
                return users.get(me).toString();
            } else if (method.equals("GET") && path.equals("/me/friends")) {
                JSONArray data = new JSONArray();
                for (String id : friendsOf(me)) if (appUsers.contains(id)) data.put(users.get(id)); // Graph v2: app users only
                return new JSONObject().put("data", data).toString();
            } else if (method.equals("GET") && path.equals("/me/apprequests")) {
                JSONArray data = new JSONArray();
                for (JSONObject request : requests.values()) {
                    if (request.getJSONObject("to").getString("id").equals(me)) data.put(request);
                }
                return new JSONObject().put("data", data).toString();
            } else if (method.equals("POST") && path.equals("/me/feed")) {
                JSONObject post = new JSONObject().put("from", me);
                for (String name : new String[] {"name", "description", "caption", "link", "picture", "message"}) {
                    if (params.containsKey(name)) post.put(name, params.get(name));
                }
                for (JSONObject earlier : feed) {
                    if (earlier.toString().equals(post.toString())) throw new GraphError(506, "(#506) Duplicate status message");
                }
                feed.add(post);
                return new JSONObject().put("id", me + "_" + feed.size()).toString();
            } else if (method.equals("POST") && path.matches("/me/[a-z_]+:[a-z_]+")) {
                JSONObject action = new JSONObject().put("from", me).put("action", path.substring(4));
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (!param.getKey().matches("access_token|format|sdk|method|migration_bundle")) action.put(param.getKey(), param.getValue());
                }
                actions.add(action);
                return new JSONObject().put("id", String.valueOf(actions.size())).toString();
            } else if (method.equals("DELETE") && requests.containsKey(path.substring(1))) {
                requests.remove(path.substring(1));
                return "true";
            }
        } catch (JSONException e) {
            throw new GraphError(1, e.getMessage());
        }
        // Only the five kinds of call above are answered; any other method or path gets error
        // 2500, even where the real Graph API would serve it.
        throw new GraphError(2500, "Unknown path components: " + path);
    }

    /** Sends every https URL to the loopback server, over plain HTTP. */
    private static class LoopbackHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            URL loopback = new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), url.getFile());
            return new LoopbackConnection(url, (HttpURLConnection) loopback.openConnection());
        }
    }

    /** The JDK's connection to the loopback server, ignoring streaming modes that it would refuse. */
    private static class LoopbackConnection extends HttpURLConnection {
        private final HttpURLConnection inner;

        LoopbackConnection(URL url, HttpURLConnection inner) {
            super(url);
            this.inner = inner;
        }

        /**
         * These three are ignored, unlike HttpURLConnection, which would stream the request body;
         * the inner connection buffers the whole body instead.
         */
        @Override public void setChunkedStreamingMode(int chunklen) { }
        @Override public void setFixedLengthStreamingMode(int contentLength) { }
        @Override public void setFixedLengthStreamingMode(long contentLength) { }
        @Override public void connect() throws IOException { inner.connect(); }
        @Override public void disconnect() { inner.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { inner.setRequestMethod(method); }
        @Override public String getRequestMethod() { return inner.getRequestMethod(); }
        @Override public int getResponseCode() throws IOException { return inner.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return inner.getResponseMessage(); }
        @Override public InputStream getErrorStream() { return inner.getErrorStream(); }
        @Override public InputStream getInputStream() throws IOException { return inner.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return inner.getOutputStream(); }
        @Override public void setDoOutput(boolean doOutput) { inner.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return inner.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { inner.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { inner.setUseCaches(useCaches); }
        @Override public void setConnectTimeout(int timeout) { inner.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { inner.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { inner.setInstanceFollowRedirects(follow); }
        @Override public void setRequestProperty(String key, String value) { inner.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { inner.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return inner.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return inner.getRequestProperties(); }
        @Override public String getHeaderField(String name) { return inner.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return inner.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return inner.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return inner.getHeaderFields(); }
        @Override public String getContentType() { return inner.getContentType(); }
        @Override public String getContentEncoding() { return inner.getContentEncoding(); }
        @Override public int getContentLength() { return inner.getContentLength(); }
    }
}
