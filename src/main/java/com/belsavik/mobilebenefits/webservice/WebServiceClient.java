package com.belsavik.mobilebenefits.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.squareup.moshi.Moshi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.intents.AdvancedOptionsPrefs;
import app.intents.TokenManager;
import app.json.JsonAdapterFactory;
import auth.AuthHeaders;
import auth.Credentials;

/**
 * The app's calls to its web service. Each request runs on a background thread and its result
 * comes back to the callback on the main thread.
 *
 * Arguments the entry points share: uri, absolute or relative to remoteHost (the service URL the
 * credential helper resolved; the service URL setting when null); type, what the answer is parsed
 * into (byte[] keeps the raw bytes); flag, the callers' request flag, which the one service here
 * answers alike either way; credentials, the session's (none before login).
 *
 * The bounds ({@code Class<? extends T>}, {@code WebServiceCallback<? extends T>}) take the
 * wildcard-typed handlers of ScreenActivity as well as lambdas whose result type comes from type.
 */
public class WebServiceClient {

    private static final int TIMEOUT_MILLIS = 30000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Moshi MOSHI = new Moshi.Builder().add(new JsonAdapterFactory()).build();

    /**
     * GETs uri.
     */
    public static <T> void get(String uri, Class<? extends T> type, boolean flag, WebServiceCallback<? extends T> callback, String remoteHost, Credentials credentials) {
        send(new Request("GET", uri, remoteHost, authorization(credentials)), type, callback);
    }

    /**
     * GETs a login step's uri with the Authorization value that proves it (TokenManager.getAuthHeader).
     */
    public static <T> void getAuthorized(String uri, Class<? extends T> type, boolean flag, WebServiceCallback<? extends T> callback, String remoteHost, String authorization) {
        send(new Request("GET", uri, remoteHost, authorization), type, callback);
    }

    /**
     * POSTs body (none when null): JSON when it is a JSON text, else a URL-encoded form
     * (Form.toByteArray()). monitorTransaction asks the service to screen the transaction; it
     * answers with a TransactionMonitoring status when it wants a challenge.
     */
    public static <T> void post(String uri, byte[] body, Class<? extends T> type, boolean flag, boolean monitorTransaction, WebServiceCallback<? extends T> callback, String remoteHost, Credentials credentials) {
        Request request = new Request("POST", uri, remoteHost, authorization(credentials));
        request.body = body == null ? new byte[0] : body;
        request.contentType = isJson(request.body) ? "application/json" : "application/x-www-form-urlencoded";
        if (monitorTransaction) {
            request.headers.put("lh1-monitor-transaction", "true");
        }
        send(request, type, callback);
    }

    /**
     * POSTs file as the part "file" of a multipart form, reporting its progress to indicator (when
     * not null). A null contentType is sent as application/octet-stream.
     */
    public static <T> void uploadFile(String uri, File file, String fileName, String contentType, Class<? extends T> type, boolean flag, WebServiceCallback<? extends T> callback, LoadingIndicator indicator, String remoteHost, Credentials credentials) {
        Request request = new Request("POST", uri, remoteHost, authorization(credentials));
        String boundary = UUID.randomUUID().toString();
        request.contentType = "multipart/form-data; boundary=" + boundary;
        request.body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        request.file = file;
        request.bodyEnd = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        request.indicator = indicator;
        send(request, type, callback);
    }

    /**
     * DELETEs uri.
     */
    public static <T> void remove(String uri, Class<? extends T> type, boolean flag, WebServiceCallback<? extends T> callback, String remoteHost, Credentials credentials) {
        send(new Request("DELETE", uri, remoteHost, authorization(credentials)), type, callback);
    }

    private static String authorization(Credentials credentials) {
        return credentials == null ? null : credentials.authorization;
    }

    private static boolean isJson(byte[] body) {
        return body.length > 0 && (body[0] == '{' || body[0] == '[');
    }

    /**
     * The settings and headers are read here, on the caller's thread; only the exchange runs in
     * the background.
     */
    @SuppressWarnings("unchecked")
    private static void send(Request request, Class<?> type, WebServiceCallback<?> callback) {
        Context context = MobileBenefits.getAppContext();
        if (request.remoteHost == null) {
            request.remoteHost = AdvancedOptionsPrefs.getInstance(context).getServiceUrl();
        }
        request.headers.putAll(AuthHeaders.requestHeaders(context));
        Handler mainThread = new Handler(Looper.getMainLooper());
        // a login posted with no callback (app-auth's consumer login) opens the session of the requests after it
        boolean joinsSession = callback == null && type == ConsumerLoginResult.class;
        if (joinsSession) {
            TokenManager.getInstance().awaitSession();
        }
        EXECUTOR.execute(() -> {
            WebServiceResult<Object> result = exchange(request, type, mainThread);
            if (callback != null) {
                mainThread.post(() -> ((WebServiceCallback<Object>) callback).onCallback(result));
            } else if (joinsSession) {
                mainThread.post(() -> TokenManager.getInstance().joinSession(context,
                        result.hasError() || result.loginResult == null ? null : result.loginResult.idpToken));
            }
        });
    }

    /**
     * A 2xx answer is parsed into type. Any other answer fails the result, its JSON body, if any,
     * read as a ConsumerLoginResult. A ConsumerLoginResult is the login result, and the data too
     * when that is the type asked for; one that is not successful fails the result.
     */
    private static WebServiceResult<Object> exchange(Request request, Class<?> type, Handler mainThread) {
        WebServiceResult<Object> result = new WebServiceResult<>();
        try {
            URL base = request.remoteHost == null ? null : new URL(request.remoteHost);
            HttpURLConnection connection = (HttpURLConnection) new URL(base, request.uri).openConnection();
            try {
                connection.setRequestMethod(request.method);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    writeBody(connection, request, mainThread);
                }
                int status = connection.getResponseCode();
                result.mediaType = mediaType(connection.getContentType());
                byte[] bytes = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                boolean answered = status / 100 == 2;
                result.sessionEnded = status == HttpURLConnection.HTTP_UNAUTHORIZED;
                if (answered) {
                    if (type == byte[].class) {
                        result.data = bytes;
                    } else if (bytes.length > 0) {
                        result.data = MOSHI.adapter(type).fromJson(new String(bytes, StandardCharsets.UTF_8));
                    }
                    if (result.data instanceof ConsumerLoginResult) {
                        result.loginResult = (ConsumerLoginResult) result.data;
                    }
                } else if (bytes.length > 0 && result.mediaType != null && result.mediaType.endsWith("json")) {
                    result.loginResult = MOSHI.adapter(ConsumerLoginResult.class).fromJson(new String(bytes, StandardCharsets.UTF_8));
                    if (type.isInstance(result.loginResult)) {
                        result.data = result.loginResult;
                    }
                }
                if (!answered || (result.loginResult != null && !result.loginResult.getIsSuccessful())) {
                    result.markError();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            result.exception = e;
            // no server reached (refused, closed, unknown host, timed out): the offline message
            if (e instanceof java.net.SocketException || e instanceof java.net.UnknownHostException
                    || e instanceof java.net.SocketTimeoutException) {
                result.loginResult = ConsumerLoginResult.getConsumerLoginResultOfflineError();
            }
            result.markError();
        }
        return result;
    }

    private static void writeBody(HttpURLConnection connection, Request request, Handler mainThread) throws IOException {
        long fileLength = request.file == null ? 0 : request.file.length();
        long total = request.body.length + fileLength + (request.bodyEnd == null ? 0 : request.bodyEnd.length);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(total);
        connection.setRequestProperty("Content-Type", request.contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.body);
            if (request.file != null) {
                try (InputStream in = new FileInputStream(request.file)) {
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    int lastPercent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        int percent = (int) (100 * sent / Math.max(1, fileLength));
                        if (request.indicator != null && percent != lastPercent) {
                            lastPercent = percent;
                            mainThread.post(() -> request.indicator.onProgress(percent));
                        }
                    }
                }
                out.write(request.bodyEnd);
            }
        }
    }

    /**
     * "image/jpeg; charset=..." gives "image/jpeg", as callers compare it with plain media types.
     */
    private static String mediaType(String contentType) {
        return contentType == null ? null : contentType.split(";")[0].trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return bytes.toByteArray();
    }

    private static class Request {
        final String method;
        final String uri;
        String remoteHost;
        final Map<String, String> headers = new HashMap<>();
        String contentType;
        byte[] body;
        File file;
        byte[] bodyEnd;
        LoadingIndicator indicator;

        Request(String method, String uri, String remoteHost, String authorization) {
            this.method = method;
            this.uri = uri;
            this.remoteHost = remoteHost;
            if (authorization != null) {
                headers.put("Authorization", authorization);
            }
        }
    }
}
