/*
 * Stand-in for the backend servers this app talks to, on one JDK HttpServer on localhost, at the
 * port and paths that the app's URL settings (res/values/urls.xml) name: the login server, the
 * member site (IF-053, IF-051), the Dcha token service, the BAE token API, the Kocha and PreSc
 * token services and the CDN. It works from the "server" part of the stand-in data file: login
 * checks the auth key and app identifier and issues sessions and a renewed key; every API checks
 * the session header against the sessions it issued (HomeBase ones for IF-05x and BAE, Dcha ones
 * for Dcha, Kocha and PreSc); IF-053 looks contracts up by serial, IF-051 by the session's member;
 * the token services issue tokens (BAE only for the CDN's URL given in its params), which the CDN checks in the Cookie header before it serves a
 * file from its folder. A service switched on under "maintenance" answers with the maintenance
 * error.
 */
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.norvivel.touch.setuplogin.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStandIn {

    private static final String HB = "hb";
    private static final String DCHA = "dcha";

    /** A session that login issued. */
    private static class Session {
        final JSONObject member;
        final String kind;
        final String name;
        final boolean secure;

        Session(JSONObject member, String kind, String name, boolean secure) {
            this.member = member;
            this.kind = kind;
            this.name = name;
            this.secure = secure;
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final HttpServer http;
    private final JSONObject data;
    private final File cdnFolder;
    private final String cdnUrl;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * @param context   the app's context, for its URL settings
     * @param data      the "server" part of the data file
     * @param cdnFolder the folder that the CDN serves
     */
    public ServerStandIn(Context context, JSONObject data, File cdnFolder) throws IOException {
        this.data = data;
        this.cdnFolder = cdnFolder;
        cdnUrl = context.getString(R.string.url_akamai);
        int port = new URL(context.getString(R.string.url_login)).getPort();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route(context, R.string.url_login, this::login);
        route(context, R.string.url_member_if053, this::if053);
        route(context, R.string.url_member_if051, this::if051);
        route(context, R.string.url_dcha, this::dchaToken);
        route(context, R.string.url_bae, this::baeToken);
        route(context, R.string.url_kocha, exchange -> jsonToken(exchange, "kocha"));
        route(context, R.string.url_presc, exchange -> jsonToken(exchange, "presc"));
        route(context, R.string.url_akamai, this::cdn);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void route(Context context, int urlId, Handler handler) throws IOException {
        http.createContext(new URL(context.getString(urlId)).getPath(), exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "");
            } finally {
                exchange.close();
            }
        });
    }

    /* ********************************************************* login */

    private void login(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        String kind = data.getJSONObject("appIdentifiers").optString(request.optString("appIdentifier"));
        String keyName = HB.equals(kind) ? "hbAuthKey" : "authKey";
        JSONObject member = null;
        if (HB.equals(kind) || DCHA.equals(kind)) {
            member = member(keyName, request.optString("authKey"));
        }
        JSONObject response = new JSONObject();
        if (member == null) {
            response.put("sttCd", "01").put("errCd", "E0101").put("errMsg", "authentication failed");
            send(exchange, 200, response.toString());
            return;
        }
        String renewedKey = UUID.randomUUID().toString();
        member.put(keyName, renewedKey);
        // a plain and a secure session; the APIs take the secure one
        JSONArray issued = new JSONArray();
        for (boolean secure : new boolean[] {false, true}) {
            String id = UUID.randomUUID().toString();
            String name = "X-" + kind + "-Session" + (secure ? "-Secure" : "");
            sessions.put(id, new Session(member, kind, name, secure));
            issued.put(new JSONObject().put("id", id).put("name", name)
                    .put("secure", String.valueOf(secure))
                    .put("updatetime", String.valueOf(System.currentTimeMillis())));
        }
        response.put("sttCd", "00").put("errCd", "").put("errMsg", "")
                .put("authKey", renewedKey).put("session", issued);
        send(exchange, 200, response.toString());
    }

    /* ********************************************************* member site */

    private void if053(HttpExchange exchange) throws Exception {
        if (session(exchange, HB) == null) {
            send(exchange, 401, "");
            return;
        }
        JSONObject member = member("serials", xmlText(body(exchange), "serialNum"));
        JSONArray contracts = member == null ? new JSONArray() : member.getJSONArray("if053");
        send(exchange, 200, contractsXml(contracts, "<periodPrdCttBean>", "lin", "gnnCd", "yar", "zemiKbn"));
    }

    private void if051(HttpExchange exchange) throws Exception {
        Session session = session(exchange, HB);
        if (session == null) {
            send(exchange, 401, "");
            return;
        }
        JSONArray contracts = session.member.getJSONArray("if051");
        if (contracts.length() == 0) {
            send(exchange, 403, "");
            return;
        }
        // IF-051 puts a line break right after each bean's start tag
        send(exchange, 200, contractsXml(contracts, "<periodPrdCttBean>\n", "lin", "yar", "gnnCd"));
    }

    /* ********************************************************* token services */

    private void dchaToken(HttpExchange exchange) throws Exception {
        Session session = session(exchange, DCHA);
        if (session == null) {
            send(exchange, 401, "");
            return;
        }
        String[] error = error("dcha", session, xmlText(body(exchange), "lin"));
        StringBuilder xml = new StringBuilder("<response>");
        if (error != null) {
            element(xml, "sttCd", "01");
            element(xml, "errCd", error[0]);
            element(xml, "errMsg", error[1]);
        } else {
            element(xml, "sttCd", "00");
            element(xml, "tokenName", data.getString("tokenName"));
            element(xml, "token", issueToken());
        }
        send(exchange, 200, xml.append("</response>").toString());
    }

    private void baeToken(HttpExchange exchange) throws Exception {
        if (session(exchange, HB) == null) {
            send(exchange, 401, "");
            return;
        }
        JSONObject response = new JSONObject();
        JSONObject maintenance = data.getJSONObject("maintenance");
        JSONObject params = new JSONObject(body(exchange)).optJSONObject("params");
        if (maintenance.optBoolean("bae")) {
            response.put("message", maintenance.getString("message"));
        } else if (params == null || !cdnUrl.equals(params.optString("url"))) {
            // a JSON-RPC error: the token is issued for the URL that params names
            response.put("error", new JSONObject().put("code", -32602).put("message", "Invalid params"));
        } else {
            response.put("result", new JSONObject().put("tokenName", data.getString("tokenName"))
                    .put("token", issueToken()));
        }
        send(exchange, 200, response.toString());
    }

    /** Kocha (YOU_ZEMI) and PreSc (PRESCHOOL): the same service in two reply layouts. */
    private void jsonToken(HttpExchange exchange, String service) throws Exception {
        Session session = session(exchange, DCHA);
        if (session == null || !exchange.getRequestURI().getPath().endsWith("/ID01000002")) {
            send(exchange, session == null ? 401 : 404, "");
            return;
        }
        String line = new JSONObject(body(exchange)).getJSONObject("request").optString("lin");
        String[] error = error(service, session, line);
        JSONObject status = new JSONObject().put("sttCd", error == null ? "00" : "01")
                .put("errCd", error == null ? "" : error[0]).put("errMsg", error == null ? "" : error[1]);
        if (error == null) {
            JSONObject token = new JSONObject().put("tokenName", data.getString("tokenName"))
                    .put("token", issueToken());
            status.put("kocha".equals(service) ? "response" : "detail", token);
        }
        String reply = "kocha".equals(service) ? status.toString()
                : new JSONObject().put("response", status).toString();
        send(exchange, 200, reply);
    }

    /** The maintenance error when the service is switched to it, else an error for a line that is not the member's. */
    private String[] error(String service, Session session, String line) throws Exception {
        JSONObject maintenance = data.getJSONObject("maintenance");
        if (maintenance.optBoolean(service)) {
            return new String[] {maintenance.getString("errCd"), maintenance.getString("message")};
        }
        JSONArray contracts = session.member.getJSONArray("if053");
        for (int i = 0; i < contracts.length(); i++) {
            if (contracts.getJSONObject(i).getString("lin").equals(line)) {
                return null;
            }
        }
        return new String[] {"E0201", "no contract for line " + line};
    }

    private String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    /* ********************************************************* CDN */

    private void cdn(HttpExchange exchange) throws Exception {
        if (!hasToken(exchange.getRequestHeaders().getFirst("Cookie"))) {
            send(exchange, 403, "");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        File file = new File(cdnFolder, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean hasToken(String cookie) throws Exception {
        if (cookie == null) {
            return false;
        }
        for (String pair : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(data.getString("tokenName"))
                    && tokens.contains(nameValue[1])) {
                return true;
            }
        }
        return false;
    }

    /* ********************************************************* helpers */

    /** The secure session of the kind whose name and id stand in one request header. */
    private Session session(HttpExchange exchange, String kind) {
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            Session session = sessions.get(header.getValue().get(0));
            if (session != null && session.secure && session.kind.equals(kind)
                    && session.name.equalsIgnoreCase(header.getKey())) {
                return session;
            }
        }
        return null;
    }

    /** The member whose key (a string, or an array of strings) holds the value. */
    private JSONObject member(String key, String value) throws Exception {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            Object held = member.get(key);
            if (held instanceof JSONArray) {
                JSONArray values = (JSONArray) held;
                for (int j = 0; j < values.length(); j++) {
                    if (values.getString(j).equals(value)) {
                        return member;
                    }
                }
            } else if (held.equals(value)) {
                return member;
            }
        }
        return null;
    }

    /** The member site's reply: each contract in a bean, its aryIdx first, then the fields. */
    private static String contractsXml(JSONArray contracts, String beanStart, String... fields) throws Exception {
        StringBuilder xml = new StringBuilder("<result><sttCd>00</sttCd><errCd></errCd><errMsg></errMsg>");
        for (int i = 0; i < contracts.length(); i++) {
            JSONObject contract = contracts.getJSONObject(i);
            xml.append(beanStart).append("<aryIdx>").append(i).append("</aryIdx>");
            for (String field : fields) {
                element(xml, field, contract.getString(field));
            }
            xml.append("</periodPrdCttBean>");
        }
        return xml.append("</result>").toString();
    }

    private static String xmlText(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void element(StringBuilder xml, String tag, String text) {
        xml.append('<').append(tag).append('>').append(text).append("</").append(tag).append('>');
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
