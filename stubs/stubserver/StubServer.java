/*
 * StubServer: a small working stand-in for the servers that the app talks to and that can't be
 * had here: the club's web site and web services (sign-in, passcodes, side menu, domain list,
 * company settings, report-a-problem locations, push registrations, calendar and PDF downloads),
 * the Encore activity-tracking API (token, devices, check-in), the ProximityKit kit and analytics
 * service, and the StatusKit events service. Every answer is computed from stubs/stubserver/data.json
 * and from what the request carries (the .ASPXFORMSAUTH cookie tells who is signed in); what the app
 * sends (check-ins, push registrations, analytics, status events, passcodes sent) is kept and
 * reported at GET /stub/kept. URLs it hands out are built from the request's Host header.
 *
 * Standalone: mvn -B -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test
 * In-process (tests): StubServer.start(port) ... stop(); kept() gives what GET /stub/kept gives.
 * -Dstubserver.log=true prints each request (always on when run standalone).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final String DIR = "stubs/stubserver";
    // the app's paths (src/main/res/values/settings.xml) under which HTTPRequest appends the endpoint name
    static final String SERVICE = "/WebServices/MobileService.asmx/", API = "/api/mobile/",
            SECURED = "/api/secured/", AUTH = "/api/auth/";
    static final String AUTH_COOKIE = ".ASPXFORMSAUTH", SESSION_COOKIE = "ASP.NET_SessionId";

    interface Handler { Res handle(Req r) throws Exception; }

    /** A request: lower-case path, query and form parameters together, cookies, headers. */
    static final class Req {
        String method, path, rawPath, host, base, body;
        final Map<String, String> params = new LinkedHashMap<>(), cookies = new HashMap<>();
        com.sun.net.httpserver.Headers headers;
        String param(String name) { String v = params.get(name); return v == null ? "" : v; }
        String header(String name) { String v = headers.getFirst(name); return v == null ? "" : v; }
    }

    static final class Res {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Res header(String name, String value) { headers.put(name, value); return this; }
    }

    private final JSONObject data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Object[]> routes = new LinkedHashMap<>(); // lower-case path -> {method, handler, path}
    private final SecureRandom random = new SecureRandom();
    /**
     * Sign-ins live only in this map, which nothing here ever empties, so a sign-in lasts until
     * the server stops. The .ASPXFORMSAUTH value is just a random 48-character hex key into the
     * map, whereas ASP.NET forms authentication puts an encrypted ticket, with its own expiry, in
     * that cookie.
     */
    private final Map<String, JSONObject> signedIn = new ConcurrentHashMap<>(); // .ASPXFORMSAUTH -> user
    /**
     * These ids stay valid until the server stops, unlike ASP.NET session state, where a session
     * ends after a period with no requests.
     */
    private final Set<String> webSessions = ConcurrentHashMap.newKeySet();      // ASP.NET_SessionId values
    private final Map<String, String> passcodes = new ConcurrentHashMap<>();     // user -> passcode last sent
    private final Set<String> awaitingPasscode = ConcurrentHashMap.newKeySet();  // passed the password step
    private final Set<String> encoreTokens = ConcurrentHashMap.newKeySet();
    private final JSONObject kept = new JSONObject();
    private volatile boolean log = Boolean.getBoolean("stubserver.log");

    private StubServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Path.of(DIR, "data.json")), StandardCharsets.UTF_8));
        for (String list : new String[]{"checkins", "push_tokens", "analytics", "statuskit", "passcodes_issued"}) {
            kept.put(list, new JSONArray());
        }
        JSONObject encore = data.getJSONObject("encore"), kit = data.getJSONObject("kit");
        on("POST", SECURED + "GetClubs", this::getClubs);
        on("POST", SECURED + "Authenticate", this::authenticate);
        on("POST", AUTH + "IssuePasscode", this::issuePasscode);
        on("POST", AUTH + "ValidatePasscode", this::validatePasscode);
        on("POST", SERVICE + "GetMobileMenuItems", this::menu);
        on("POST", SERVICE + "RegisterPushNotification", r -> push(r, true));
        on("POST", SERVICE + "UnRegisterPushNotification", r -> push(r, false));
        on("GET", API + "GetDomainList", r -> forMember(r, u -> json(200, data.getJSONArray("domains"))));
        on("GET", API + "GetCompanySetting", r -> forMember(r, this::companySetting));
        on("GET", API + "Get311MappingList", r -> forMember(r, this::locations));
        on("POST", encore.getString("path") + "/token", this::encoreToken);
        on("GET", encore.getString("path") + "/api/sysadmin/devices", this::devices);
        on("POST", encore.getString("path") + "/api/activitytracking/checkin", this::checkin);
        on("GET", kit.getString("path"), this::kit);
        on("POST", kit.getString("analytics_path"), this::analytics);
        on("POST", data.getJSONObject("statuskit").getString("path"), this::statusKit);
        on("*", "/MobileLogin.aspx", this::mobileLogin);
        on("GET", "/", this::page);
        for (String page : data.getJSONObject("pages").keySet()) on("GET", page, this::page);
        on("GET", "/stub/kept", r -> json(200, kept()));

        // Only the loopback address is bound, so just clients on the machine running the server
        // can reach it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stubserver");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
    }

    /** Starts the server on 127.0.0.1 at the port, with the data file read from the working directory. */
    public static StubServer start(int port) throws IOException {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("Bad " + DIR + "/data.json: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Everything kept so far: checkins, push_tokens, analytics, statuskit, passcodes_issued. */
    public synchronized JSONObject kept() {
        try {
            return new JSONObject(kept.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = start(port);
        server.log = true;
        System.out.println("StubServer (" + DIR + "/data.json) on http://localhost:" + port + " serves:");
        for (Object[] route : server.routes.values()) System.out.println("  " + route[0] + "\t" + route[2]);
        System.out.println("  GET\t/cho/events/*.ics (ASP.NET_SessionId), /cho/diningreservations/*.ics and /documents/*.pdf (signed in)");
        Thread.currentThread().join();
    }

    private void on(String method, String path, Handler handler) {
        routes.put(path.toLowerCase(Locale.ROOT), new Object[]{method, handler, path});
    }

    /* ---------------------------------------------------------------- HTTP */

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.rawPath = ex.getRequestURI().getPath();
            if (r.rawPath.length() > 1 && r.rawPath.endsWith("/")) r.rawPath = r.rawPath.substring(0, r.rawPath.length() - 1);
            r.path = r.rawPath.toLowerCase(Locale.ROOT);
            r.headers = ex.getRequestHeaders();
            r.host = r.header("Host").isEmpty() ? "localhost:" + http.getAddress().getPort() : r.header("Host");
            r.base = "http://" + r.host;
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery(), r.params);
            if (r.header("Content-Type").startsWith("application/x-www-form-urlencoded")) parse(r.body, r.params);
            for (String cookieHeader : r.headers.getOrDefault("Cookie", java.util.List.of())) {
                for (String cookie : cookieHeader.split(";")) {
                    int eq = cookie.indexOf('=');
                    if (eq > 0) r.cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim().replace("\"", ""));
                }
            }
            res = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            res = text(500, "text/plain", "Stub server error: " + e);
        }
        if (log) System.out.println(r.method + " " + ex.getRequestURI() + " -> " + res.status);
        try {
            res.headers.forEach((name, value) -> ex.getResponseHeaders().add(name, value));
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) ex.getResponseBody().write(res.body);
        } finally {
            ex.close();
        }
    }

    private Res route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/cho/events/") && p.endsWith(".ics")) {
            return file("calendar", "text/calendar", hasWebSession(r));
        }
        if (p.startsWith("/cho/diningreservations/") && p.endsWith(".ics")) return file("calendar", "text/calendar", member(r) != null);
        if (p.startsWith("/documents/") && p.endsWith(".pdf")) return file("pdf", "application/pdf", member(r) != null);
        Object[] route = routes.get(p);
        if (route == null) return text(404, "text/plain", "Not found: " + r.path);
        if (!route[0].equals("*") && !route[0].equals(r.method)) return text(405, "text/plain", r.method + " not allowed here").header("Allow", (String) route[0]);
        return ((Handler) route[1]).handle(r);
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static Res text(int status, String type, String body) {
        return new Res(status, type.contains("charset") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Res json(int status, Object json) {
        return text(status, "application/json", json.toString());
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("errorMessage", message);
    }

    /** An .asmx answer: the JSON inside an XML string element, as StringXMLParser reads it. */
    static Res xmlString(int status, JSONObject json) {
        String escaped = json.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return text(status, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + escaped + "</string>");
    }

    private Res file(String key, String type, boolean allowed) throws Exception {
        if (!allowed) return text(401, "text/plain", "Sign in to download this file.");
        return new Res(200, type, Files.readAllBytes(Path.of(DIR, data.getJSONObject("files").getString(key))));
    }

    /** Keeps the entry (with the time, unless it is a posted body) and answers the list's new length. */
    private synchronized int keep(String list, JSONObject entry) throws JSONException {
        if (!list.equals("analytics") && !list.equals("statuskit")) entry.put("time", Instant.now().toString());
        return kept.getJSONArray(list).put(entry).length();
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 24; i++) token.append(String.format("%02X", random.nextInt(256)));
        return token.toString();
    }

    /* ---------------------------------------------------------------- data */

    private JSONObject user(String name) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("user").equalsIgnoreCase(name.trim())) return users.getJSONObject(i);
        }
        return null;
    }

    private JSONObject club(int id) throws JSONException {
        JSONArray clubs = data.getJSONArray("clubs");
        for (int i = 0; i < clubs.length(); i++) if (clubs.getJSONObject(i).getInt("id") == id) return clubs.getJSONObject(i);
        return null;
    }

    /** Who is signed in: the member whose .ASPXFORMSAUTH cookie the request carries, else null. */
    private JSONObject member(Req r) {
        String token = r.cookies.get(AUTH_COOKIE);
        return token == null ? null : signedIn.get(token);
    }

    interface MemberHandler { Res handle(JSONObject user) throws Exception; }

    private Res forMember(Req r, MemberHandler handler) throws Exception {
        JSONObject u = member(r);
        return u == null ? json(401, error("Sign in first.")) : handler.handle(u);
    }

    private boolean hasActivityTracking(JSONObject u) throws JSONException {
        JSONArray clubs = data.getJSONObject("encore").getJSONArray("clubs");
        for (int i = 0; i < clubs.length(); i++) if (clubs.getInt(i) == u.getInt("club")) return true;
        return false;
    }

    private static String fill(String text, Req r, JSONObject u) {
        return text.replace("{base}", r.base).replace("{name}", u == null ? "" : u.optString("name"))
                .replace("{membernumber}", u == null ? "" : u.optString("membernumber"));
    }

    private static String masked(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }

    private Res signIn(JSONObject u, Res res) {
        String token = newToken();
        signedIn.put(token, u);
        return res.header("Set-Cookie", AUTH_COOKIE + "=" + token + "; path=/; HttpOnly");
    }

    /* ---------------------------------------------------------------- club web services */

    private Res checkKey(Req r) throws JSONException {
        return data.getString("api_key").equals(r.param("key")) ? null : json(403, error("The API key is not valid."));
    }

    private Res getClubs(Req r) throws Exception {
        Res badKey = checkKey(r);
        if (badKey != null) return badKey;
        JSONArray clubs = data.getJSONArray("clubs"), out = new JSONArray();
        for (int i = 0; i < clubs.length(); i++) {
            JSONObject c = clubs.getJSONObject(i);
            out.put(new JSONObject().put("id", c.getInt("id")).put("domain", r.host).put("name", c.getString("name"))
                    .put("state", c.getString("state")).put("country", c.getString("country")));
        }
        return json(200, out);
    }

    private void sendPasscode(JSONObject u, String code, String by) throws JSONException {
        passcodes.put(u.getString("user"), code);
        keep("passcodes_issued", new JSONObject().put("user", u.getString("user")).put("email", u.getString("email"))
                .put("passcode", code).put("by", by));
    }

    private Res authenticate(Req r) throws Exception {
        Res badKey = checkKey(r);
        if (badKey != null) return badKey;
        JSONObject u = user(r.param("user"));
        if (u == null || !u.getString("password").equals(r.param("password"))) {
            return json(401, error("The user name or password is incorrect."));
        }
        if (u.has("passcode")) {
            awaitingPasscode.add(u.getString("user"));
            sendPasscode(u, passcodes.getOrDefault(u.getString("user"), u.getString("passcode")), "Authenticate");
            return json(200, new JSONObject().put("data", new JSONObject().put("authorization", false)
                    .put("passcodeSentMessage", "A passcode was sent to " + masked(u.getString("email")) + ". Enter it to sign in.")));
        }
        return signIn(u, json(200, new JSONObject().put("data", new JSONObject().put("authorization", true))));
    }

    private Res issuePasscode(Req r) throws Exception {
        Res badKey = checkKey(r);
        if (badKey != null) return badKey;
        JSONObject u = user(r.param("user"));
        if (u == null || !awaitingPasscode.contains(u.getString("user"))) return json(400, error("Sign in with your password first."));
        sendPasscode(u, String.format("%06d", random.nextInt(1000000)), "IssuePasscode");
        return json(200, new JSONObject().put("data", new JSONObject()
                .put("passcodeSentMessage", "A new passcode was sent to " + masked(u.getString("email")) + ".")));
    }

    private Res validatePasscode(Req r) throws Exception {
        Res badKey = checkKey(r);
        if (badKey != null) return badKey;
        JSONObject u = user(r.param("user"));
        if (u == null || !awaitingPasscode.contains(u.getString("user"))) return json(400, error("Sign in with your password first."));
        if (!r.param("passcode").trim().equals(passcodes.get(u.getString("user")))) {
            return json(200, new JSONObject().put("data", new JSONObject().put("authorization", false)
                    .put("errorMessage", "The passcode is not correct.")));
        }
        awaitingPasscode.remove(u.getString("user"));
        return signIn(u, json(200, new JSONObject().put("data", new JSONObject().put("authorization", true))));
    }

    private Res menu(Req r) throws Exception {
        JSONObject u = member(r);
        JSONArray items = data.getJSONObject("menus").getJSONArray(u == null ? "visitor" : "member"), menu = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.put("Value", fill(item.getString("Value"), r, u));
            menu.put(item);
        }
        JSONObject out = new JSONObject().put("userid", u == null ? 0 : u.getInt("userid"))
                .put("membernumber", u == null ? "" : u.getString("membernumber"))
                .put("username", u == null ? "" : u.getString("name")).put("menuItems", menu);
        if (u != null && hasActivityTracking(u)) {
            JSONObject encore = data.getJSONObject("encore"), kit = data.getJSONObject("kit");
            out.put("BackOffice_Mobile_Info", new JSONObject().put("clubLocalAPI_URL", r.base + encore.getString("path"))
                    .put("tenantKey", encore.getString("tenantKey")).put("proximKitURL", r.base + kit.getString("path"))
                    .put("proximKitToken", kit.getString("token")));
        }
        return xmlString(200, out);
    }

    private Res push(Req r, boolean register) throws Exception {
        JSONObject u = member(r);
        String token = r.param("token"), memberName = u == null ? null : u.getString("user");
        if (register && u == null) return xmlString(401, error("Sign in first."));
        if (!register && memberName == null) { // the member this token was last registered for
            JSONArray pushes = kept().getJSONArray("push_tokens");
            for (int i = pushes.length() - 1; i >= 0 && memberName == null; i--) {
                JSONObject p = pushes.getJSONObject(i);
                if (p.getString("action").equals("register") && p.getString("token").equals(token)) memberName = p.getString("member");
            }
        }
        JSONObject entry = new JSONObject().put("action", register ? "register" : "unregister").put("token", token)
                .put("member", memberName == null ? JSONObject.NULL : memberName);
        for (String name : new String[]{"deviceUID", "platform", "deviceInfo", "OSVersion"}) {
            if (r.params.containsKey(name)) entry.put(name, r.param(name));
        }
        keep("push_tokens", entry);
        return xmlString(200, new JSONObject().put(register ? "registered" : "unregistered", true));
    }

    private Res companySetting(JSONObject u) throws Exception {
        JSONObject club = club(u.getInt("club"));
        return json(200, new JSONObject().put("companyId", club.getInt("id")).put("companyCode", club.getString("companyCode"))
                .put("globalGACode", data.getJSONObject("organisation").getString("globalGACode"))
                .put("clubGACode", club.getString("clubGACode")));
    }

    private Res locations(JSONObject u) throws Exception {
        JSONArray all = data.getJSONArray("locations"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = all.getJSONObject(i);
            if (l.getInt("club") == u.getInt("club")) {
                out.put(new JSONObject().put("id", l.getInt("id")).put("name", l.getString("name")).put("emailAddress", l.getString("emailAddress")));
            }
        }
        return json(200, out);
    }

    /* ---------------------------------------------------------------- Encore activity tracking */

    private Res encoreToken(Req r) throws Exception {
        JSONObject encore = data.getJSONObject("encore");
        if (!r.param("grant_type").equals("password")) return json(400, new JSONObject().put("error", "unsupported_grant_type"));
        if (!encore.getString("username").equals(r.param("username")) || !encore.getString("password").equals(r.param("password"))) {
            return json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "The user name or password is incorrect."));
        }
        String token = newToken();
        encoreTokens.add(token);
        // expires_in is always 86399 seconds, yet the token stays in encoreTokens until the server
        // stops and bearer() never checks its age, so here a token does not lapse after the
        // lifetime that the OAuth expires_in field announces.
        return json(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 86399));
    }

    private boolean bearer(Req r) {
        String auth = r.header("Authorization");
        return auth.regionMatches(true, 0, "bearer ", 0, 7) && encoreTokens.contains(auth.substring(7).trim());
    }

    private static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("Message", message);
    }

    private Res devices(Req r) throws Exception {
        if (!bearer(r)) return json(401, message("Authorization has been denied for this request."));
        JSONArray devices = data.getJSONObject("encore").getJSONArray("devices"), out = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (r.param("deviceType").isEmpty() || d.getString("DeviceType").equalsIgnoreCase(r.param("deviceType"))) out.put(d);
        }
        return json(200, out);
    }

    private Res checkin(Req r) throws Exception {
        if (!bearer(r)) return json(401, message("Authorization has been denied for this request."));
        JSONObject encore = data.getJSONObject("encore"), device = null, member = null;
        JSONArray devices = encore.getJSONArray("devices"), users = data.getJSONArray("users");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("QuickAccessCode").equals(r.param("deviceCode"))) device = devices.getJSONObject(i);
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("membernumber").equals(r.param("memberCode")) && hasActivityTracking(u)
                    && club(u.getInt("club")).getString("companyCode").equals(r.param("companyCode"))) member = u;
        }
        if (device == null) return json(404, message("No device has the code '" + r.param("deviceCode") + "'."));
        if (member == null) return json(404, message("No member '" + r.param("memberCode") + "' in company '" + r.param("companyCode") + "'."));
        int checkInId = keep("checkins", new JSONObject().put("deviceCode", r.param("deviceCode")).put("device", device.getString("Name"))
                .put("companyCode", r.param("companyCode")).put("memberCode", r.param("memberCode")).put("member", member.getString("user")));
        return json(200, new JSONObject().put("CheckInId", checkInId)
                .put("Message", member.getString("name") + " checked in at " + device.getString("Name") + "."));
    }

    /* ---------------------------------------------------------------- ProximityKit and StatusKit */

    private Res kit(Req r) throws Exception {
        JSONObject kit = data.getJSONObject("kit"), statusKit = data.getJSONObject("statuskit");
        if (!r.header("Authorization").equals("Token token=" + kit.getString("token"))) return json(401, new JSONObject().put("error", "Invalid token"));
        JSONObject body = new JSONObject(kit.getJSONObject("kit").toString());
        body.put("analytics_url", r.base + kit.getString("analytics_path"));
        body.put("status_kit", new JSONObject().put("url", r.base + statusKit.getString("path"))
                .put("token", statusKit.getString("token")).put("team_id", statusKit.getInt("team_id")));
        return json(200, new JSONObject().put("kit", body));
    }

    private Res analytics(Req r) throws Exception {
        JSONObject body;
        try {
            body = new JSONObject(r.body);
        } catch (JSONException e) {
            return json(400, new JSONObject().put("error", "The body is not a JSON object."));
        }
        keep("analytics", body);
        int regionSessions = 0, geoRegionSessions = 0;
        JSONArray kitEvents = body.optJSONArray("proximity_kit_events");
        for (int i = 0; kitEvents != null && i < kitEvents.length(); i++) {
            JSONObject kitEvent = kitEvents.getJSONObject(i);
            if (kitEvent.has("region_sessions")) regionSessions += kitEvent.getJSONArray("region_sessions").length();
            if (kitEvent.has("geo_region_sessions")) geoRegionSessions += kitEvent.getJSONArray("geo_region_sessions").length();
        }
        return json(201, new JSONObject().put("region_sessions", regionSessions).put("geo_region_sessions", geoRegionSessions));
    }

    private Res statusKit(Req r) throws Exception {
        if (!r.header("Authorization").equals("Token token=" + data.getJSONObject("statuskit").getString("token"))) {
            return json(401, new JSONObject().put("error", "Invalid token"));
        }
        JSONObject body;
        try {
            body = new JSONObject(r.body);
        } catch (JSONException e) {
            body = new JSONObject();
        }
        if (body.optJSONArray("beacon_status_events") == null) return json(422, new JSONObject().put("error", "beacon_status_events is required"));
        keep("statuskit", body);
        return json(201, new JSONObject().put("received", body.getJSONArray("beacon_status_events").length()));
    }

    /* ---------------------------------------------------------------- web pages */

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Res html(Req r, JSONObject u, String title, String content) {
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1><p>"
                + (u == null ? "<a href=\"" + r.base + "/MobileLogin.aspx\">Sign in</a>" : "Signed in as " + esc(u.optString("name")))
                + "</p>" + content + "</body></html>";
        Res res = text(200, "text/html", html);
        if (!hasWebSession(r)) {
            String session = newToken().substring(0, 24).toLowerCase(Locale.ROOT);
            webSessions.add(session);
            res.header("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
        }
        return res;
    }

    private boolean hasWebSession(Req r) {
        String session = r.cookies.get(SESSION_COOKIE);
        return session != null && webSessions.contains(session);
    }

    private Res page(Req r) throws Exception {
        JSONObject u = member(r), page = null, pages = data.getJSONObject("pages");
        String path = r.path.equals("/") ? "/default.aspx" : r.path;
        for (String key : pages.keySet()) if (key.toLowerCase(Locale.ROOT).equals(path)) page = pages.getJSONObject(key);
        if (page.optBoolean("members_only") && u == null) {
            return new Res(302, null, new byte[0]).header("Location", r.base + "/MobileLogin.aspx?ReturnUrl=" + URLEncoder.encode(r.rawPath, StandardCharsets.UTF_8));
        }
        return html(r, u, page.getString("title"), fill(page.getString("html"), r, u));
    }

    private Res mobileLogin(Req r) throws Exception {
        String returnUrl = r.param("ReturnUrl").startsWith("/") ? r.param("ReturnUrl") : "/Default.aspx";
        String action = r.base + "/MobileLogin.aspx?ReturnUrl=" + URLEncoder.encode(returnUrl, StandardCharsets.UTF_8);
        String fields = "<p><label>User name <input name=\"user\"></label></p><p><label>Password <input name=\"password\" type=\"password\"></label></p>";
        if (!r.method.equals("POST")) return html(r, null, "Sign in", form(action, "", fields));
        JSONObject u = user(r.param("user"));
        if (u == null || !u.getString("password").equals(r.param("password"))) {
            return html(r, null, "Sign in", form(action, "The user name or password is incorrect.", fields));
        }
        if (u.has("passcode") && !r.param("passcode").equals(passcodes.get(u.getString("user")))) {
            String message = "The passcode is not correct.";
            if (r.param("passcode").isEmpty()) {
                sendPasscode(u, passcodes.getOrDefault(u.getString("user"), u.getString("passcode")), "MobileLogin");
                message = "A passcode was sent to " + masked(u.getString("email")) + ".";
            }
            String hidden = "<input type=\"hidden\" name=\"user\" value=\"" + esc(r.param("user")) + "\"><input type=\"hidden\" name=\"password\" value=\""
                    + esc(r.param("password")) + "\"><p><label>Passcode <input name=\"passcode\"></label></p>";
            return html(r, null, "Passcode", form(action, message, hidden));
        }
        return signIn(u, new Res(302, null, new byte[0]).header("Location", r.base + returnUrl));
    }

    private static String form(String action, String message, String fields) {
        return (message.isEmpty() ? "" : "<p class=\"message\">" + esc(message) + "</p>") + "<form method=\"post\" action=\"" + esc(action) + "\">"
                + fields + "<p><button type=\"submit\">Sign in</button></p></form>";
    }
}
