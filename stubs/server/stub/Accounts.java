/*
 * Part of the stand-in for the app's web service (see StubServer): the account routes. The user's name and
 * last login go into the login answer; debit cards, their lost/stolen reports and the HSA transaction
 * accounts come from data/debitcards and data/hsa; a card reported lost is kept as such, per user, in memory.
 */
package stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Routes (all need the session's access token): GET /debitcards the user's cards; GET /debitcards/{id} one
 * card; GET /debitcards/loststolen/{id} what reporting it means; POST /debitcards/report/{id} reports it
 * (a card that can't be reported gets 409); GET /hsa/accounts.
 */
class Accounts {

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);
    private static final String LOST_STOLEN = "Lost/Stolen";

    private final Path data;
    private final Properties names = new Properties();
    /** Each user's previous login, for the message about it. */
    private final Map<String, LocalDateTime> lastLogins = new HashMap<>();
    /** The ids of the cards each user reported lost or stolen. */
    private final Map<String, Set<String>> reported = new HashMap<>();

    Accounts(Path data) throws IOException {
        this.data = data;
        try (Reader reader = Files.newBufferedReader(data.resolve("profiles.properties"))) {
            names.load(reader);
        }
    }

    /** The user's full name and the message about the previous login, for a login answer; this login is kept. */
    void addProfile(Map<String, Object> loginResult, String user) {
        LocalDateTime last = lastLogins.put(user, LocalDateTime.now());
        loginResult.put("consumerFullName", names.getProperty(user));
        loginResult.put("lastLoginDisplayMessage", last == null ? "This is your first login."
                : "Last login: " + last.format(DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US)));
    }

    boolean handles(String path) {
        return path.equals("/debitcards") || path.startsWith("/debitcards/") || path.equals("/hsa/accounts");
    }

    void handle(HttpExchange exchange, String user) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        boolean get = exchange.getRequestMethod().equals("GET");
        if (get && parts[0].equals("hsa")) {
            StubServer.send(exchange, 200, "application/json", Files.readString(data.resolve("hsa").resolve("accounts.json")));
        } else if (get && parts[0].equals("debitcards") && parts.length == 1) {
            StubServer.send(exchange, 200, "application/json", JSON.toJson(cards(user)));
        } else if (parts[0].equals("debitcards") && parts.length == 2 && get) {
            sendCard(exchange, card(user, parts[1]), card -> card);
        } else if (parts[0].equals("debitcards") && parts.length == 3 && get && parts[1].equals("loststolen")) {
            sendCard(exchange, card(user, parts[2]), this::lostStolenDetails);
        } else if (parts[0].equals("debitcards") && parts.length == 3 && !get && parts[1].equals("report")) {
            report(exchange, user, card(user, parts[2]));
        } else {
            StubServer.sendResult(exchange, 404, "NotFound", "Nothing is at " + exchange.getRequestURI().getPath() + ".");
        }
    }

    /** The user's cards from the data, each card the user reported shown lost and no longer reportable. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> cards(String user) throws IOException {
        Map<String, Object> collection = (Map<String, Object>) JSON.fromJson(Files.readString(data.resolve("debitcards").resolve("cards.json")));
        for (Map<String, Object> card : (List<Map<String, Object>>) collection.get("debitCards")) {
            if (reported.getOrDefault(user, Set.of()).contains(card.get("cardId"))) {
                card.put("cardStatus", LOST_STOLEN);
                card.put("canReportLostStolen", false);
            }
        }
        return collection;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> card(String user, String cardId) throws IOException {
        for (Map<String, Object> card : (List<Map<String, Object>>) cards(user).get("debitCards")) {
            if (card.get("cardId").equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /** The lost/stolen details of the data, for this card. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> lostStolenDetails(Map<String, Object> card) throws IOException {
        Map<String, Object> details = (Map<String, Object>) JSON.fromJson(Files.readString(data.resolve("debitcards").resolve("loststolen.json")));
        details.put("debitCard", card);
        return details;
    }

    private interface CardAnswer {
        Map<String, Object> of(Map<String, Object> card) throws IOException;
    }

    private void sendCard(HttpExchange exchange, Map<String, Object> card, CardAnswer answer) throws IOException {
        if (card == null) {
            StubServer.sendResult(exchange, 404, "NotFound", "There is no such debit card.");
        } else {
            StubServer.send(exchange, 200, "application/json", JSON.toJson(answer.of(card)));
        }
    }

    /** Marks a reportable card lost or stolen for this user; the answer's message names the card's last four digits. */
    private void report(HttpExchange exchange, String user, Map<String, Object> card) throws IOException {
        if (card == null) {
            StubServer.sendResult(exchange, 404, "NotFound", "There is no such debit card.");
        } else if (!Boolean.TRUE.equals(card.get("canReportLostStolen"))) {
            StubServer.sendResult(exchange, 409, "NotReportable", "This card can't be reported lost or stolen.");
        } else {
            reported.computeIfAbsent(user, u -> new HashSet<>()).add((String) card.get("cardId"));
            String number = (String) card.get("cardNumber");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("isSuccessful", true);
            result.put("status", "Success");
            result.put("message", "Your card <b>x" + number.substring(number.length() - 4)
                    + "</b> is reported lost or stolen. A new card is on its way.");
            StubServer.send(exchange, 200, "application/json", JSON.toJson(result));
        }
    }
}
