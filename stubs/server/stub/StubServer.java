/*
 * Stands in for the app's web service (the benefits service behind WebServiceClient), which can't be had
 * here: a small HTTPS server on 127.0.0.1 that answers the app's requests from the files in
 * stubs/server/data and keeps what the app posts in memory.
 */
package stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The routes (SPEC, "Login protocol"). Without a session: GET /startup/{id}, GET /prelogin/{name} (the screens
 * shown before login), GET /portal/{name} (the web pages the startup bundle links to), GET /login/credentials
 * (Basic user and password: a session token), GET /login/passcode/key/{deviceKey} (Ticket: session token, Pin:
 * a new passcode; answers the registration's key), GET /login/passcode (Ticket: that key, Pin: the passcode: a
 * session token), GET /login/accesstoken (Bearer session token: an access token) and GET / with no
 * Authorization at all (data/prelogin/settings.json: only the settings that need no login, which ScreenLoader
 * loads on the screens shown before login). All else needs Bearer access token, or gets 401 (an ended or
 * unknown session too): GET / (the settings screen, which is the home
 * screen: HomeActivity applies the home screen as settings), GET /screens/{name}, and POST /screens/{name}
 * (the form is kept and the answer is data/posts/{name}.json, unless refusals() refuses it). "{server}/" in the data stands for the server's
 * URL, for the links the app opens outside its web service client; every other URI in the data is relative.
 * What a user sends is kept per user and put into the screen on its next GET (sendScreen): later routes
 * (uploads, removals, label updates) keep theirs beside the posted forms and apply them there too.
 * POST /remove/{screen}/{item} removes the list item of that content from the screen (the answer links to
 * the screen), and GET /files/{name} sends a document of data/files.
 * Receipts (Receipts below): the receipt organizer screen lists the receipts a user holds, each one's file is at
 * /receipts/{id}; eligibility lookups by product code; SmartScan EOB uploads.
 * The HSA investment site (the page HsaInvestmentsFragment shows) is GET /investments/portal with the access
 * token: it opens a site session kept in a cookie, which GET /investments/logout (token and cookie) ends.
 * Accounts (Accounts below): debit cards and their lost/stolen reports, HSA transaction accounts, and the
 * user's name and last login in the login answer.
 * POST /push/devices ({"DeviceToken": ...}, the home screen's PushNotificationRegisterDevice item) keeps the
 * device's push token under its user, where deviceTokens finds it.
 * Fingerprint login: POST /fingerprint/token (access token) issues the user a fingerprint token for the device,
 * and GET /login/fingerprint (Bearer that token) opens a session as the password login does, its answer
 * carrying the next token: the one used is revoked.
 * App-auth: GET /login/appauth/code (Basic user and password, the sign-in service's step that AppAuthLoginActivity
 * stands in for) answers a one-time authorization code; POST /login/appauth?code={code} (the app's consumer login)
 * opens its user's session as the password login does; an unknown or used code gets 401.
 */
public class StubServer {

    /** Where the certificate and the data are; the tests and the start run in the project folder. */
    private static final Path DIR = Path.of("stubs", "server");
    private static final String STORE_PASSWORD = "stubserver";
    private static final String SITE_COOKIE = "InvestmentsSession";

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private final HttpsServer server;
    private final Path data = DIR.resolve("data");
    private final Properties users = new Properties();
    /** Session (idp) tokens and access tokens, each to the user it was issued to. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    /** Passcode registrations: the key a registration answered with, to its user and passcode. */
    private final Map<String, Map.Entry<String, String>> passcodes = new HashMap<>();
    /** Fingerprint tokens to the user each was issued to, and those a fingerprint login used up. */
    private final Map<String, String> fingerprintTokens = new HashMap<>();
    private final Set<String> revokedFingerprintTokens = new HashSet<>();
    /** The app-auth codes issued and not yet used, each to its user. */
    private final Map<String, String> appAuthCodes = new HashMap<>();
    /** AuthHeaders.ticketAndPin's value, "Ticket:{ticket}; Pin:{pin}". */
    private static final Pattern TICKET_AND_PIN = Pattern.compile("Ticket:(.*); Pin:(.*)");
    /** The form each user last posted to each screen, by "user/screen name". */
    private final Map<String, Map<String, String>> posted = new HashMap<>();
    /** The contents of the list items each user removed from each screen, by "user/screen name". */
    private final Map<String, Set<String>> removed = new HashMap<>();
    private final Receipts receipts;
    /** The investment site's sessions (its cookie's value), each to its user. */
    private final Map<String, String> siteSessions = new HashMap<>();
    private final Accounts accounts;
    /** The push tokens each user's devices registered. */
    private final Map<String, Set<String>> deviceTokens = new ConcurrentHashMap<>();

    private StubServer(HttpsServer server) throws IOException {
        this.server = server;
        try (Reader reader = Files.newBufferedReader(data.resolve("users.properties"))) {
            users.load(reader);
        }
        receipts = new Receipts(data, this::url);
        accounts = new Accounts(data);
    }

    /** Starts the server on 127.0.0.1 and the given port (0: any free port). */
    public static StubServer start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("stub.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stub = new StubServer(https);
        https.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        https.start();
        return stub;
    }

    /** The service URL the app is pointed at, "https://127.0.0.1:PORT/". */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the server on the port given as the first argument (default 0) and runs until stopped. */
    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub web service at " + stub.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/", 3);
        String first = parts.length > 1 ? parts[1] : "";
        // one path segment names a data file: nothing else of the data folder is served
        String name = parts.length > 2 && parts[2].matches("[\\w-]+") ? parts[2] : null;
        boolean get = exchange.getRequestMethod().equals("GET");

        if (get && first.equals("startup") && name != null) {
            sendFile(exchange, data.resolve("startup").resolve(name + ".json"), "application/json");
        } else if (get && first.equals("prelogin") && name != null) {
            sendFile(exchange, data.resolve("prelogin").resolve(name + ".json"), "application/json");
        } else if (get && first.equals("portal") && name != null) {
            sendFile(exchange, data.resolve("portal").resolve(name + ".html"), "text/html");
        } else if (get && path.equals("/login/credentials")) {
            login(exchange);
        } else if (get && path.equals("/login/appauth/code")) {
            issueAppAuthCode(exchange);
        } else if (!get && path.equals("/login/appauth")) {
            loginWithAppAuthCode(exchange);
        } else if (get && path.startsWith("/login/passcode/key/")) {
            registerPasscode(exchange);
        } else if (get && path.equals("/login/passcode")) {
            loginWithPasscode(exchange);
        } else if (get && path.equals("/login/fingerprint")) {
            loginWithFingerprint(exchange);
        } else if (get && path.equals("/") && exchange.getRequestHeaders().getFirst("Authorization") == null) {
            sendFile(exchange, data.resolve("prelogin").resolve("settings.json"), "application/json");
        } else if (get && path.equals("/login/accesstoken")) {
            String user = sessions.get(bearer(exchange));
            if (user == null) {
                sendResult(exchange, 401, "Unauthorized", "The session is not valid. Please log in again.");
            } else {
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, user);
                send(exchange, 200, "application/json", JSON.toJson(Map.of("token", token)));
            }
        } else {
            String user = accessTokens.get(bearer(exchange));
            if (user == null) {
                sendResult(exchange, 401, "Unauthorized", "Your session has ended. Please log in again.");
            } else if (get && path.equals("/")) {
                sendScreen(exchange, user, "home");
            } else if (get && path.equals("/investments/portal")) {
                String session = UUID.randomUUID().toString();
                siteSessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", SITE_COOKIE + "=" + session + "; Path=/investments; Secure; HttpOnly");
                sendFile(exchange, data.resolve("investments").resolve("portal.html"), "text/html");
            } else if (get && path.equals("/investments/logout")) {
                if (user.equals(siteSessions.remove(cookie(exchange, SITE_COOKIE)))) {
                    send(exchange, 200, "text/html", "<p>You are signed out of the investment site.</p>");
                } else {
                    sendResult(exchange, 401, "Unauthorized", "There is no investment site session to end.");
                }
            } else if (!get && path.equals("/fingerprint/token")) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("isSuccessful", true);
                result.put("status", "Success");
                result.put("message", "Fingerprint login is on for this device.");
                result.put("idpFingerprintToken", issueFingerprintToken(user));
                send(exchange, 200, "application/json", JSON.toJson(result));
            } else if (!get && path.equals("/push/devices")) {
                registerDevice(exchange, user);
            } else if (first.equals("screens") && name != null) {
                if (get) {
                    sendScreen(exchange, user, name);
                } else {
                    post(exchange, user, name);
                }
            } else if (!get && first.equals("remove") && parts.length > 2 && parts[2].matches("[\\w-]+/[\\w-]+")) {
                remove(exchange, user, parts[2].split("/")[0], parts[2].split("/")[1]);
            } else if (get && first.equals("files") && parts.length > 2 && parts[2].matches("[\\w-]+\\.(pdf|jpg|txt)")) {
                sendDocument(exchange, data.resolve("files").resolve(parts[2]));
            } else if (receipts.handles(path)) {
                receipts.handle(exchange, user);
            } else if (accounts.handles(path)) {
                accounts.handle(exchange, user);
            } else {
                sendResult(exchange, 404, "NotFound", "Nothing is at " + path + ".");
            }
        }
    }

    /** Checks the user and password; issues a session. */
    private void login(HttpExchange exchange) throws IOException {
        String user = checkPassword(exchange);
        if (user != null) {
            startSession(exchange, user, null);
        }
    }

    /** Checks the user and password; issues a one-time authorization code for the user. */
    private void issueAppAuthCode(HttpExchange exchange) throws IOException {
        String user = checkPassword(exchange);
        if (user != null) {
            String code = UUID.randomUUID().toString();
            appAuthCodes.put(code, user);
            send(exchange, 200, "text/plain", code);
        }
    }

    /** Takes an issued authorization code once: it opens the session of the user it was issued to. */
    private void loginWithAppAuthCode(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String user = query != null && query.startsWith("code=") ? appAuthCodes.remove(query.substring(5)) : null;
        if (user == null) {
            sendResult(exchange, 401, "InvalidCode", "The sign-in code is not valid. Please sign in again.");
        } else {
            startSession(exchange, user, null);
        }
    }

    /**
     * The Basic header's user (after AuthHeaders.basicAuth's backslash) when its password is right;
     * otherwise answers 401 and gives null.
     */
    private String checkPassword(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        String password = null;
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon >= 0) {
                user = pair.substring(pair.lastIndexOf('\\', colon) + 1, colon);
                password = pair.substring(colon + 1);
            }
        }
        if (user == null || !users.containsKey(user) || !users.getProperty(user).equals(password)) {
            sendResult(exchange, 401, "InvalidCredentials", "The username or password is not correct.");
            return null;
        }
        return user;
    }

    /**
     * Registers a four-digit passcode for the user of a session (Ticket: its session token, Pin: the
     * passcode); the answer is the registration's key, as raw bytes, that the passcode login names.
     */
    private void registerPasscode(HttpExchange exchange) throws IOException {
        Matcher ticketAndPin = ticketAndPin(exchange);
        String user = ticketAndPin == null ? null : sessions.get(ticketAndPin.group(1));
        if (user == null) {
            sendResult(exchange, 401, "Unauthorized", "The session is not valid. Please log in again.");
        } else if (!ticketAndPin.group(2).matches("\\d{4}")) {
            sendResult(exchange, 400, "InvalidPasscode", "The passcode must be four digits.");
        } else {
            String key = UUID.randomUUID().toString();
            passcodes.put(key, Map.entry(user, ticketAndPin.group(2)));
            send(exchange, 200, "application/octet-stream", key);
        }
    }

    /** Checks a passcode against its registration (Ticket: the registration's key); issues a session. */
    private void loginWithPasscode(HttpExchange exchange) throws IOException {
        Matcher ticketAndPin = ticketAndPin(exchange);
        Map.Entry<String, String> registration = ticketAndPin == null ? null : passcodes.get(ticketAndPin.group(1));
        if (registration == null) {
            sendResult(exchange, 401, "Unauthorized", "No passcode is set up for this device. Log in with your username and password.");
        } else if (!registration.getValue().equals(ticketAndPin.group(2))) {
            sendResult(exchange, 401, "InvalidCredentials", "The passcode is not correct.");
        } else {
            startSession(exchange, registration.getKey(), null);
        }
    }

    /** Checks the Bearer fingerprint token; a known one opens a session and is revoked for the next. */
    private void loginWithFingerprint(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        String user = fingerprintTokens.remove(token);
        if (user != null) {
            revokedFingerprintTokens.add(token);
            startSession(exchange, user, issueFingerprintToken(user));
        } else if (revokedFingerprintTokens.contains(token)) {
            sendResult(exchange, 401, "MobileIdpFingerprintTokenRevoked", "This fingerprint login was turned off. Log in with your username and password.");
        } else {
            sendResult(exchange, 401, "MobileIdpFingerprintTokenNotFound", "This fingerprint login is not known. Log in with your username and password.");
        }
    }

    private String issueFingerprintToken(String user) {
        String token = UUID.randomUUID().toString();
        fingerprintTokens.put(token, user);
        return token;
    }

    private static Matcher ticketAndPin(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = header == null ? null : TICKET_AND_PIN.matcher(header);
        return matcher != null && matcher.matches() ? matcher : null;
    }

    /** Answers a successful login with a new session (idp) token for user, and the next fingerprint token if any. */
    private void startSession(HttpExchange exchange, String user, String fingerprintToken) throws IOException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccessful", true);
        result.put("status", "Success");
        result.put("idpToken", token);
        if (fingerprintToken != null) {
            result.put("idpFingerprintToken", fingerprintToken);
        }
        accounts.addProfile(result, user);
        send(exchange, 200, "application/json", JSON.toJson(result));
    }

    /** Keeps the posted form and answers with the result the data gives for this screen (its link names the next). */
    private void post(HttpExchange exchange, String user, String name) throws IOException {
        Path answer = data.resolve("posts").resolve(name + ".json");
        if (!Files.exists(answer)) {
            sendResult(exchange, 404, "NotFound", "The screen " + name + " takes no form.");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        Map<String, String> reasons = refusals(name, form);
        if (!reasons.isEmpty()) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("isSuccessful", false);
            result.put("status", "FormValidationFailed");
            result.put("message", "Please check the form.");
            result.put("reasons", reasons);
            send(exchange, 400, "application/json", JSON.toJson(result));
            return;
        }
        posted.put(user + "/" + name, form);
        sendFile(exchange, answer, "application/json");
    }

    /**
     * The service's own check of a posted form: a date input the screen marks "notAfterToday" (a date of
     * service) is refused when later than today. The reasons are keyed by the item's content.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> refusals(String name, Map<String, String> form) throws IOException {
        Map<String, String> reasons = new LinkedHashMap<>();
        Path file = data.resolve("screens").resolve(name + ".json");
        Map<String, Object> screen = Files.exists(file) ? (Map<String, Object>) JSON.fromJson(Files.readString(file)) : Map.of();
        for (Map<String, Object> list : (List<Map<String, Object>>) screen.getOrDefault("lists", List.of())) {
            for (Map<String, Object> item : (List<Map<String, Object>>) list.getOrDefault("listItems", List.of())) {
                Map<String, Object> input = (Map<String, Object>) item.getOrDefault("input", Map.of());
                Map<String, Object> date = (Map<String, Object>) input.get("datePicker");
                String value = form.get((String) item.get("content"));
                if (date != null && Boolean.TRUE.equals(date.get("notAfterToday")) && value != null
                        && LocalDate.parse(value).isAfter(LocalDate.now())) {
                    reasons.put((String) item.get("content"), "The date can't be later than today.");
                }
            }
        }
        return reasons;
    }

    /**
     * Removes the item of that content from the screen for this user and answers a result that
     * names it and links back to the screen; an item the screen no longer shows is not found.
     */
    @SuppressWarnings("unchecked")
    private void remove(HttpExchange exchange, String user, String screenName, String content) throws IOException {
        Path file = data.resolve("screens").resolve(screenName + ".json");
        Set<String> gone = removed.computeIfAbsent(user + "/" + screenName, k -> new HashSet<>());
        Map<String, Object> item = null;
        Map<String, Object> screen = Files.exists(file) ? (Map<String, Object>) JSON.fromJson(Files.readString(file)) : Map.of();
        for (Map<String, Object> list : (List<Map<String, Object>>) screen.getOrDefault("lists", List.of())) {
            for (Map<String, Object> listItem : (List<Map<String, Object>>) list.getOrDefault("listItems", List.of())) {
                if (content.equals(listItem.get("content")) && !gone.contains(content)) {
                    item = listItem;
                }
            }
        }
        if (item == null) {
            sendResult(exchange, 404, "NotFound", "There is no " + content + " on " + screenName + ".");
            return;
        }
        gone.add(content);
        List<Map<String, Object>> lines = (List<Map<String, Object>>) item.getOrDefault("lines", List.of());
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("uri", "/screens/" + screenName);
        link.put("screenTitle", screen.get("title"));
        link.put("content", screen.get("content"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccessful", true);
        result.put("status", "Success");
        result.put("message", (lines.isEmpty() ? content : lines.get(0).get("name")) + " is removed.");
        result.put("link", link);
        send(exchange, 200, "application/json", JSON.toJson(result));
    }

    /** Sends a document's bytes with the media type its name ends in. */
    private void sendDocument(HttpExchange exchange, Path file) throws IOException {
        if (!Files.exists(file)) {
            sendResult(exchange, 404, "NotFound", "Nothing is at " + exchange.getRequestURI().getPath() + ".");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Keeps the device token the JSON body names; the answer is a plain success. */
    private void registerDevice(HttpExchange exchange, String user) throws IOException {
        Object body = JSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object token = body instanceof Map ? ((Map<?, ?>) body).get("DeviceToken") : null;
        if (!(token instanceof String) || ((String) token).isEmpty()) {
            sendResult(exchange, 400, "InvalidRequest", "No device token was sent.");
            return;
        }
        deviceTokens.computeIfAbsent(user, key -> ConcurrentHashMap.newKeySet()).add((String) token);
        send(exchange, 200, "application/json", JSON.toJson(Map.of("isSuccessful", true, "status", "Success")));
    }

    /** The push tokens the user's devices registered so far. */
    public Set<String> deviceTokens(String user) {
        return deviceTokens.getOrDefault(user, Set.of());
    }

    /** Answers a screen from its data file with what this user posted to it. */
    private void sendScreen(HttpExchange exchange, String user, String name) throws IOException {
        Path file = data.resolve("screens").resolve(name + ".json");
        if (!Files.exists(file)) {
            sendResult(exchange, 404, "NotFound", "There is no screen " + name + ".");
            return;
        }
        Object screen = JSON.fromJson(receipts.fill(user, name, Files.readString(file).replace("{server}/", url())));
        applyPosted(screen, posted.get(user + "/" + name));
        applyRemoved(screen, removed.get(user + "/" + name));
        send(exchange, 200, "application/json", JSON.toJson(screen));
    }

    /**
     * Puts each posted value into the input of the list item it was posted under (Screen.getScreenAsForm
     * posts every input's value under its item's content), in the field that input kind keeps it in.
     */
    @SuppressWarnings("unchecked")
    private static void applyPosted(Object screen, Map<String, String> form) {
        if (form == null) {
            return;
        }
        for (Map<String, Object> list : (List<Map<String, Object>>) ((Map<String, Object>) screen).getOrDefault("lists", List.of())) {
            for (Map<String, Object> item : (List<Map<String, Object>>) list.getOrDefault("listItems", List.of())) {
                Map<String, Object> input = (Map<String, Object>) item.get("input");
                String value = form.get((String) item.get("content"));
                if (input == null || value == null) {
                    continue;
                }
                if (input.get("textField") != null) {
                    Map<String, Object> textField = (Map<String, Object>) input.get("textField");
                    textField.put("value", value);
                    // a field that shows the service's current value in its default now shows the posted one
                    textField.computeIfPresent("defaultValue", (key, old) -> value);
                } else if (input.get("checkbox") != null) {
                    ((Map<String, Object>) input.get("checkbox")).put("isChecked", Boolean.parseBoolean(value));
                } else if (input.get("datePicker") != null) {
                    ((Map<String, Object>) input.get("datePicker")).put("defaultXmlDate", value);
                } else if (input.get("chooser") != null) {
                    Map<String, Object> chooser = (Map<String, Object>) input.get("chooser");
                    ((Map<String, Object>) chooser.computeIfAbsent("valueSet", k -> new LinkedHashMap<>())).put("selectedValue", value);
                }
            }
        }
    }

    /** Drops the list items this user removed from the screen. */
    @SuppressWarnings("unchecked")
    private static void applyRemoved(Object screen, Set<String> contents) {
        if (contents == null) {
            return;
        }
        for (Map<String, Object> list : (List<Map<String, Object>>) ((Map<String, Object>) screen).getOrDefault("lists", List.of())) {
            ((List<Map<String, Object>>) list.getOrDefault("listItems", new ArrayList<>()))
                    .removeIf(item -> contents.contains(item.get("content")));
        }
    }

    private void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.exists(file)) {
            send(exchange, 200, type, Files.readString(file).replace("{server}/", url()));
        } else {
            sendResult(exchange, 404, "NotFound", "Nothing is at " + exchange.getRequestURI().getPath() + ".");
        }
    }

    /** A ConsumerLoginResult that tells the app why the request failed. */
    static void sendResult(HttpExchange exchange, int code, String status, String message) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccessful", false);
        result.put("status", status);
        result.put("message", message);
        send(exchange, code, "application/json", JSON.toJson(result));
    }

    /** The value of the named cookie the request carries, or null. */
    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] keyValue = pair.trim().split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals(name)) {
                    return keyValue[1];
                }
            }
        }
        return null;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
