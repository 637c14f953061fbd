/*
 * Part of the stand-in for the app's web service (see StubServer): the receipts routes. Each user's receipt
 * organizer starts with the receipts in data/receipts/receipts.json and keeps, in memory, what the user adds,
 * removes and labels; eligibility answers come from data/producteligibility; a SmartScan EOB upload is kept
 * and read for its pages.
 */
package stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes (all need the session's access token):
 * GET /receipts/{id} the receipt's file; POST /receipts a new receipt (multipart part "file");
 * DELETE /receipts/{id}; POST /receipts/{id}/label {"label": "..."};
 * GET /producteligibility/{gtin} (data/producteligibility/{gtin}.json, else unknown.json);
 * POST /smartscan/eob an EOB (multipart part "file"), answered with a link to the screen its pages lead to:
 * a summary for one page, the claims of a several-page EOB, or "is this an EOB?" when no page can be read;
 * GET /smartscan/eob the last EOB uploaded.
 * Screens: "receipts" lists the user's receipts; in "smartscan-summary", {eobPages} is the last EOB's page count.
 */
class Receipts {

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Path data;
    private final Supplier<String> url;
    private final Map<String, List<Receipt>> byUser = new HashMap<>();
    private final Map<String, Upload> eobByUser = new HashMap<>();
    private int nextId = 1;

    Receipts(Path data, Supplier<String> url) {
        this.data = data;
        this.url = url;
    }

    boolean handles(String path) {
        return path.equals("/receipts") || path.startsWith("/receipts/") || path.startsWith("/producteligibility/")
                || path.equals("/smartscan/eob");
    }

    void handle(HttpExchange exchange, String user) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        if (parts[0].equals("producteligibility") && parts.length == 2 && method.equals("GET")) {
            String gtin = parts[1].replaceAll("\\D", "");
            Path answer = data.resolve("producteligibility").resolve(gtin + ".json");
            String json = Files.readString(Files.exists(answer) ? answer : data.resolve("producteligibility").resolve("unknown.json"));
            StubServer.send(exchange, 200, "application/json", json.replace("{server}/", url.get()));
        } else if (parts[0].equals("smartscan")) {
            smartScan(exchange, user, method);
        } else if (parts.length == 1 && method.equals("POST")) {
            Upload upload = Upload.read(exchange);
            if (upload == null) {
                StubServer.sendResult(exchange, 400, "NoFile", "No file was sent.");
                return;
            }
            Receipt receipt = new Receipt(nextId++, upload.fileName, upload.contentType, upload.bytes,
                    LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)), "", false);
            receipts(user).add(0, receipt);
            success(exchange, "The receipt was added.");
        } else {
            Receipt receipt = parts.length > 1 ? find(user, parts[1]) : null;
            if (receipt == null) {
                StubServer.sendResult(exchange, 404, "NotFound", "There is no such receipt.");
            } else if (parts.length == 2 && method.equals("GET")) {
                exchange.getResponseHeaders().set("Content-Type", receipt.contentType);
                exchange.sendResponseHeaders(200, receipt.bytes.length);
                exchange.getResponseBody().write(receipt.bytes);
            } else if (parts.length == 2 && method.equals("DELETE")) {
                receipts(user).remove(receipt);
                success(exchange, "The receipt was removed.");
            } else if (parts.length == 3 && parts[2].equals("label") && method.equals("POST")) {
                Object label = ((Map<?, ?>) JSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).get("label");
                receipt.label = label == null ? "" : label.toString();
                success(exchange, "The label was saved.");
            } else {
                StubServer.sendResult(exchange, 404, "NotFound", "Nothing is at " + exchange.getRequestURI().getPath() + ".");
            }
        }
    }

    /** The screen's JSON with the user's receipts (screen "receipts") or last EOB's page count put in. */
    @SuppressWarnings("unchecked")
    String fill(String user, String screenName, String json) throws IOException {
        if (screenName.equals("smartscan-summary")) {
            Upload eob = eobByUser.get(user);
            return json.replace("{eobPages}", String.valueOf(eob == null ? 0 : eob.pages()));
        }
        if (!screenName.equals("receipts")) {
            return json;
        }
        Map<String, Object> screen = (Map<String, Object>) JSON.fromJson(json);
        List<Object> items = (List<Object>) ((Map<String, Object>) ((List<Object>) screen.get("lists")).get(0)).get("listItems");
        for (Receipt receipt : receipts(user)) {
            items.add(receipt.toListItem(url.get()));
        }
        return JSON.toJson(screen);
    }

    private void smartScan(HttpExchange exchange, String user, String method) throws IOException {
        if (method.equals("GET")) {
            Upload eob = eobByUser.get(user);
            if (eob == null) {
                StubServer.sendResult(exchange, 404, "NotFound", "No EOB was uploaded.");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", eob.contentType);
            exchange.sendResponseHeaders(200, eob.bytes.length);
            exchange.getResponseBody().write(eob.bytes);
            return;
        }
        Upload eob = Upload.read(exchange);
        if (eob == null) {
            StubServer.sendResult(exchange, 400, "NoFile", "No file was sent.");
            return;
        }
        eobByUser.put(user, eob);
        int pages = eob.pages();
        Map<String, Object> link = new LinkedHashMap<>();
        if (pages == 0) {
            link.put("uri", "/screens/smartscan-are-you-sure");
            link.put("content", "SmartScanAreYouSureThisIsAnEob");
            link.put("screenTitle", "Is this an EOB?");
        } else if (pages == 1) {
            link.put("uri", "/screens/smartscan-summary");
            link.put("content", "SmartScanEobSummary");
            link.put("screenTitle", "EOB summary");
        } else {
            link.put("uri", "/screens/smartscan-claims");
            link.put("content", "SmartScanMultipleClaims");
            link.put("screenTitle", "Your claims");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccessful", true);
        result.put("status", "Success");
        result.put("message", "");
        result.put("link", link);
        StubServer.send(exchange, 200, "application/json", JSON.toJson(result));
    }

    private Receipt find(String user, String id) throws IOException {
        for (Receipt receipt : receipts(user)) {
            if (String.valueOf(receipt.id).equals(id)) {
                return receipt;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Receipt> receipts(String user) throws IOException {
        List<Receipt> list = byUser.get(user);
        if (list == null) {
            list = new ArrayList<>();
            Path folder = data.resolve("receipts");
            for (Object entry : (List<Object>) JSON.fromJson(Files.readString(folder.resolve("receipts.json")))) {
                Map<String, Object> seed = (Map<String, Object>) entry;
                list.add(new Receipt(nextId++, (String) seed.get("fileName"), (String) seed.get("contentType"),
                        Files.readAllBytes(folder.resolve((String) seed.get("file"))), (String) seed.get("group"),
                        (String) seed.get("label"), Boolean.TRUE.equals(seed.get("used"))));
            }
            byUser.put(user, list);
        }
        return list;
    }

    private static void success(HttpExchange exchange, String message) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccessful", true);
        result.put("status", "Success");
        result.put("message", message);
        StubServer.send(exchange, 200, "application/json", JSON.toJson(result));
    }

    private static class Receipt {
        final int id;
        final String fileName;
        final String contentType;
        final byte[] bytes;
        final String group;
        String label;
        final boolean used;

        Receipt(int id, String fileName, String contentType, byte[] bytes, String group, String label, boolean used) {
            this.id = id;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
            this.group = group;
            this.label = label;
            this.used = used;
        }

        /**
         * A row of the organizer: its first line names the file under its group's header, the others carry
         * the content type, the label, the used mark and where to remove it or change its label. Its uri is
         * absolute, as the app loads thumbnails outside its web service client.
         */
        Map<String, Object> toListItem(String serverUrl) {
            List<Object> lines = new ArrayList<>();
            lines.add(line(fileName, null, group));
            lines.add(line("ContentType", contentType, null));
            if (!label.isEmpty()) {
                lines.add(line("Label", label, null));
            }
            if (used) {
                lines.add(line("Used", null, null));
            }
            lines.add(line("RemoveReceiptUri", "/receipts/" + id, null));
            lines.add(line("UpdateLabelUri", "/receipts/" + id + "/label", null));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("content", "ReceiptOrganizerReceipt");
            item.put("uri", serverUrl + "receipts/" + id);
            item.put("screenTitle", fileName);
            item.put("lines", lines);
            return item;
        }

        private static Map<String, Object> line(String name, String value, String valueImageTag) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("name", name);
            if (value != null) {
                line.put("value", value);
            }
            if (valueImageTag != null) {
                line.put("valueImageTag", valueImageTag);
            }
            return line;
        }
    }

    /** The part "file" of a multipart upload (WebServiceClient.uploadFile). */
    private static class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        private Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        /** null when the request holds no part "file". */
        static Upload read(HttpExchange exchange) throws IOException {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
            if (!boundary.find()) {
                return null;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary.group(1);
            for (int start = text.indexOf(delimiter); start >= 0; ) {
                int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
                if (next < 0) {
                    break;
                }
                String part = text.substring(start + delimiter.length(), next);
                int headersEnd = part.indexOf("\r\n\r\n");
                String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
                if (headers.contains("name=\"file\"")) {
                    Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    Matcher contentType = Pattern.compile("Content-Type: *(\\S+)").matcher(headers);
                    return new Upload(name.find() ? name.group(1) : "file",
                            contentType.find() ? contentType.group(1) : "application/octet-stream",
                            part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
                }
                start = next + 2;
            }
            return null;
        }

        /** The pages of a PDF (its page objects); 0 for anything else. */
        int pages() {
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                return 0;
            }
            int count = 0;
            for (Matcher page = PAGE.matcher(text); page.find(); ) {
                count++;
            }
            return count;
        }
    }
}
