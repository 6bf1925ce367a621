/*
 * Builds HTTP requests to the API on one shared OkHttp client, adds time and token data to each
 * attempt, and delivers results through callbacks that run on OkHttp worker threads. initClient
 * must run first, because every request and DNS lookup uses the static client it creates. A
 * request made by get or withJsonBody runs through execute, which retries GET calls answered with
 * 449 and updates ServerClock from response headers. requestJson and requestString then turn the
 * response into JSON or text. Bodies with a marker prefix must match callbackPattern, and their
 * two captured groups go to FetchExecutor instead of to the caller. resolveHostsTxt separately
 * reads a TXT record over DNS-over-HTTPS and falls back to a second resolver.
 */
package unnamed;

import com.quabefen.live4dresults.Constants;
import com.quabefen.live4dresults.State;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests to the server.
 */
public class ApiRequest {

    /**
     * Set once by initClient and shared by every request and DNS query; until then it is null, so
     * any call made earlier throws NullPointerException.
     */
    private static OkHttpClient httpClient;
    /**
     * Used by withJsonBody to label the serialized JSON as UTF-8.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Applied with matches(), so the whole body must fit the pattern; DOTALL lets '.' cross line
     * breaks, and groups 1 and 2 become the FetchExecutor request.
     */
    public static final Pattern callbackPattern = Pattern.compile("", Pattern.DOTALL);

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only touched inside the
     * synchronized parseHttpDate.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.US);
    /**
     * Either an absolute http or https URL or a path that executeWithRetries prefixes with
     * Constants.API_BASE_URL.
     */
    private String url;
    private String method;
    /**
     * Stays null for requests made by get, which OkHttp requires for GET.
     */
    private RequestBody body;

    /**
     * Passes a plain body straight to onSuccess; a prefixed body is matched against
     * callbackPattern, and the caller's callback is answered later by FetchExecutor.
     */
    public static void handleResponseBody(String body, StringCallback callback) {
        if(body.startsWith("")) {
            Matcher matcher = callbackPattern.matcher(body);
            if(!matcher.matches()) {
                // A body that has the prefix but does not fit the full pattern is reported with
                // status -1 and is not passed on as text.
                callback.onError(-1, new UnsupportedEncodingException("unsupenc"));
                return;
            }
            String firstGroup = matcher.group(1);
            String secondGroup = matcher.group(2);
            FetchExecutor.fetch(new FetchExecutor.FetchRequest(firstGroup, secondGroup, callback));
        } else {
            callback.onSuccess(body);
        }
    }

    /**
     * onError can receive null when the resolver replied but had no usable record.
     */
    public interface DnsCallback {
        void onSuccess(String response);

        void onError(Throwable error);
    }

    /**
     * Resolves the fallback hosts list through a DNS-over-HTTPS TXT lookup, trying a second resolver on failure.
     */
    public static void resolveHostsTxt(final DnsCallback callback) {
        // Any failure of the first resolver, whether network, parse or no matching answer, starts
        // the second query; only the second resolver's error reaches the caller.
        queryDnsJson("https://1.1.1.1/dns-query?name=_hosts.draws.example&type=TXT", new DnsCallback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable error) {
                queryDnsJson("https://dns.google.com/resolve?name=_hosts.draws.example&type=TXT", new DnsCallback() {
                    @Override
                    public void onSuccess(String response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(Throwable dnsError) {
                        callback.onError(dnsError);
                    }
                });
            }
        });
    }

    /**
     * Asks a DNS-over-HTTPS JSON endpoint and reports the first answer's TXT data, or an error;
     * the request reuses the shared client, so initClient must have run.
     */
    private static void queryDnsJson(String url, DnsCallback callback) {
        Request request = new Request.Builder()
            .url(url)
            .addHeader("Accept", "application/dns-json")
            .build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read in full here, and the finally block closes the response on
                    // every path.
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray answers = json.optJSONArray("Answer");
                    if(answers != null && answers.length() > 0) {
                        JSONObject first = answers.getJSONObject(0);
                        // Only the first answer is examined, and only when its name equals the
                        // expected fixed value; any other record counts as no answer.
                        if("".equals(first.getString("name"))) {
                            // DNS JSON answers return TXT data wrapped in double quotes, which
                            // stripQuotes removes.
                            String data = stripQuotes(first.getString("data"));
                            callback.onSuccess(data);
                            return;
                        }
                    }
                    // A null error marks a well-formed reply with no matching answer.
                    callback.onError(null);
                } catch(Throwable error) {
                    callback.onError(error);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Reads a quoted, comma-separated list of "Name: value" entries into a map from each name to
     * its values, in input order.
     */
    public static Map<String, List<String>> parseHeaders(String input) {
        String processed = stripQuotes(input);
        String[] headerEntries = StringUtils.split(processed, ",");
        Map<String, List<String>> headerMap = new HashMap<String, List<String>>();

        for(String line : headerEntries) {
            // Only the first colon splits an entry, so "X-A: b:c" gives the name "X-A" and the
            // value "b:c".
            int colonPosition = line.indexOf(':');
            // Entries without a colon are dropped silently.
            if(colonPosition == -1) {
                continue;
            }
            String headerName = line.substring(0, colonPosition).trim();
            String headerValue = line.substring(colonPosition + 1).trim();
            // Repeated names collect their values, so "A: 1" followed by "A: 2" gives A → [1, 2].
            List<String> headerValues = headerMap.get(headerName);
            if(headerValues == null) {
                headerValues = new ArrayList<String>();
                headerMap.put(headerName, headerValues);
            }
            headerValues.add(headerValue);
        }
        return headerMap;
    }

    public interface StringCallback {
        void onSuccess(String body);

        /**
         * statusCode is -1 when there is no HTTP status to report, as with network failures or
         * parse errors.
         */
        void onError(int statusCode, Throwable error);
    }

    public interface JsonCallback {
        void onSuccess(JSONObject json);

        void onError(int statusCode, Throwable error);
    }

    /**
     * Returns epoch milliseconds, or -1 on any parse failure; callers accept only positive values.
     */
    private static synchronized long parseHttpDate(String time) {
        try {
            Date serverDate = dateFormat.parse(time);
            return serverDate.getTime();
        } catch(Throwable ignored) {
            // Ignore errors and continue without the date
            return -1;
        }
    }

    public interface ResponseCallback {
        /**
         * Receives only 2xx responses; the response is closed as soon as this returns, so the body
         * must be read before returning.
         */
        void onResponse(Response response);

        void onError(int statusCode, Throwable error);
    }
    
    /**
     * Creates the shared client; this must be called before any other method in this class sends a
     * request.
     */
    public static void initClient(File cacheDir) {
        // 10 << 20 is 10 × 1,048,576 = 10,485,760 bytes, a 10 MiB HTTP response cache kept in
        // cacheDir.
        Cache cache = new Cache(cacheDir, 10 << 20);
        final SocketFactory socketFactory = SocketFactory.getDefault();
        final SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        // Wraps the default factory so every plain socket has TCP_NODELAY set, which sends small
        // writes at once instead of holding them back under Nagle's algorithm.
        SocketFactory wrappingSocketFactory = new SocketFactory() {

            @Override
            public Socket createSocket() throws IOException {
                Socket socket = socketFactory.createSocket();
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket socket = socketFactory.createSocket(host, port);
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
                Socket socket = socketFactory.createSocket(host, port, localAddress, localPort);
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(InetAddress remoteAddress, int port) throws IOException {
                Socket socket = socketFactory.createSocket(remoteAddress, port);
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(InetAddress remoteAddress, int port, InetAddress localAddress, int localPort) throws IOException {
                Socket socket = socketFactory.createSocket(remoteAddress, port, localAddress, localPort);
                socket.setTcpNoDelay(true);
                return socket;
            }
        };

        // TLS factory that OkHttp layers over an existing connection through the four-argument
        // createSocket; cipher suite lists come unchanged from the default factory.
        SSLSocketFactory wrappingSslSocketFactory = new SSLSocketFactory() {

            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
	            // TCP_NODELAY is set on the TLS socket that wraps the already connected socket s.
	            Socket socket = sslSocketFactory.createSocket(s, host, port, autoClose);
	            socket.setTcpNoDelay(true);
                return socket;
	        }

            @Override
            public String[] getDefaultCipherSuites() {
                return sslSocketFactory.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return sslSocketFactory.getSupportedCipherSuites();
            }

            @Override
            public Socket createSocket() throws IOException {
                Socket socket = socketFactory.createSocket();
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket socket = socketFactory.createSocket(host, port);
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
                Socket socket = socketFactory.createSocket(host, port, localAddress, localPort);
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(InetAddress remoteAddress, int port) throws IOException {
                Socket socket = socketFactory.createSocket(remoteAddress, port);
                socket.setTcpNoDelay(true);
                return socket;
            }

            @Override
            public Socket createSocket(InetAddress remoteAddress, int port, InetAddress localAddress, int localPort) throws IOException {
                Socket socket = socketFactory.createSocket(remoteAddress, port, localAddress, localPort);
                socket.setTcpNoDelay(true);
                return socket;
            }
        };
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates,
            // and the first manager it returns is passed to OkHttp.
            trustManagerFactory.init((KeyStore) null);
            trustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
        } catch (Exception ignored) {
            
        }
        
            // Each timeout is 10 seconds, and callTimeout also limits the whole call from start to
            // finish; the 180-second ping applies to HTTP/2 and WebSocket connections.
            httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .socketFactory(wrappingSocketFactory)
            .sslSocketFactory(wrappingSslSocketFactory, trustManager)
            .cache(cache)
            .pingInterval(180, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Removes exactly one pair of surrounding double quotes: "\"abc\"" gives "abc", a lone "\""
     * stays unchanged because of the length check, and inner quotes remain.
     */
    private static String stripQuotes(String input) {
        if(input.length() >= 2 && input.charAt(0) == '"' && input.charAt(input.length() - 1) == '"') {
            return input.substring(1, input.length() - 1);
        }
        return input;
    }
    
    /**
     * Every attempt, retries included, builds a fresh token, timestamp, URL and request, so a
     * retry never resends old values.
     */
    public void executeWithRetries(final ResponseCallback callback, final int retryCount) {
        // The token comes from the server-corrected clock, so its value depends on earlier
        // responses that updated ServerClock.
        String accessToken = NativeKeys.encode(ServerClock.getInstance().getCurrentTime());

        // Device time in milliseconds, unlike the server-based time used for the token.
        final long requestTimestamp = System.currentTimeMillis();
        StringBuilder timestampHeader = new StringBuilder();
        // The header value is the timestamp, a comma, and the AppUtils.md5 digest computed from
        // that same timestamp string.
        timestampHeader.append("").append(requestTimestamp).append(',')
            .append(AppUtils.md5("" + Long.toString(requestTimestamp)));
        String effectiveUrl = url;
        // A relative endpoint such as "results" becomes Constants.API_BASE_URL followed by
        // "results"; absolute URLs stay as given.
        if (!effectiveUrl.startsWith("http:") && !effectiveUrl.startsWith("https:")) {
            effectiveUrl = Constants.API_BASE_URL + effectiveUrl;
        }
        State state = State.getInstance();
        // The State flags are read again on every attempt, so a change takes effect on the next
        // retry.
        if (state.getShouldSendTimestamp()) {
            if(effectiveUrl.indexOf('?') == -1) {
                effectiveUrl += "" + requestTimestamp;
            } else {
                effectiveUrl += "" + requestTimestamp;
            }
        }
        if(state.getShouldSendAccessToken()) {
            // The separator depends on whether the URL already has a query: '&' when a '?' is
            // present, '?' otherwise; the token is URL-encoded first.
            effectiveUrl += effectiveUrl.indexOf('?') >= 0 ? '&' : '?'; effectiveUrl += "" + AppUtils.urlEncode(accessToken); 
        }

        Request request = new Request.Builder()
            .url(effectiveUrl)
            .method(method, body)
            .addHeader("User-Agent", AppUtils.getAgentString())
            .addHeader("", timestampHeader.toString())
            .addHeader("", AppUtils.buildAgentTag())
            .addHeader("mxat", accessToken)
            .build();

        // Runs asynchronously, and both callback methods run on OkHttp's dispatcher threads, not
        // on the caller's thread.
        httpClient.newCall(request).enqueue(new Callback() {
            
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection, timeout and I/O failures have no HTTP status, so -1 is reported.
                callback.onError(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    int statusCode = response.code();
                    // A dedicated server-time header takes priority and is read as hexadecimal, so
                    // "18f" gives 399; the Date header is used only when that header is absent.
                    String tsHeader = response.header("");
                    if (tsHeader != null) {
                        long serverTime = Long.parseLong(tsHeader, 16);
                        // Zero or negative values are ignored, so a bad header cannot reset the
                        // clock to the epoch.
                        if (serverTime > 0) {
                            ServerClock.getInstance().setServerTime(serverTime);
                        }
                    } else {
                        try {
                            String serverDate = response.header("Date");
                            if(serverDate != null) {
                                // A parse failure returns -1, which the check below ignores.
                                long dateTime = parseHttpDate(serverDate);
                                if (dateTime > 0) {
                                    ServerClock.getInstance().setServerTime(dateTime);
                                }
                            }
                        } catch(Throwable error) {
                            // Ignore errors and continue without the date
                        }
                    }

                    // isSuccessful covers codes 200 to 299; the callback must finish reading the
                    // body before returning, because the finally block closes it.
                    if(response.isSuccessful()) {
                        callback.onResponse(response);
                    } else if(response.code() == 449 && retryCount > 0 && "GET".equalsIgnoreCase(method)) {
                        executeWithRetries(callback, retryCount - 1);
                    } else {
                        // The error message carries both the status code and the response body
                        // text for diagnosis.
                        IOException exception = new IOException("" + statusCode + ", body=" + response.body().string());
                        callback.onError(statusCode, exception);
                    }
                } finally {
                    // Closing here frees the connection on every branch; a retry runs as a
                    // separate call with its own response.
                    response.close();
                }
            }
        });
    }

    /**
     * The request has no body, as GET requires, and is eligible for 449 retries.
     */
    public static ApiRequest get(String endpoint) {
        ApiRequest request = new ApiRequest();
        request.url = endpoint;
        request.method = "GET";
        return request;
    }

    /**
     * Serializes the JSON object now, so later changes to jsonObject do not affect the request.
     */
    public static ApiRequest withJsonBody(String endpoint, String method, JSONObject jsonObject) {
        ApiRequest request = new ApiRequest();
        request.url = endpoint;
        request.method = method;
        request.body = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
        return request;
    }


    /**
     * Gives every request a budget of three 449 retries.
     */
    public void execute(ResponseCallback callback) {
        executeWithRetries(callback, 3);
    }

    /**
     * Only status 200 counts as success here, so another 2xx code such as 204 reaches onError with
     * that code and a null Throwable.
     */
    public void requestJson(final JsonCallback callback) {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onError(int statusCode, Throwable error) {
                callback.onError(statusCode, error);
            }

            @Override
            public void onResponse(Response response) {
                int statusCode = response.code();
                if (statusCode != 200) {
                    callback.onError(statusCode, null);
                } else {
                    try {
                        String body = response.body().string();
                        if(body.startsWith("")) {
                            Matcher matcher = callbackPattern.matcher(body);
                            if(!matcher.matches()) {
                                callback.onError(-1, new UnsupportedEncodingException("unsupenc"));
                                return;
                            }
                            String firstGroup = matcher.group(1);
                            String secondGroup = matcher.group(2);
                            // The text that FetchExecutor returns is parsed as JSON, and a parse
                            // failure is reported with status -1.
                            FetchExecutor.FetchRequest fetchRequest = new FetchExecutor.FetchRequest(firstGroup, secondGroup, new StringCallback() {

                                @Override
                                public void onSuccess(String data) {
                                    try {
                                        JSONObject json = new JSONObject(data);
                                        callback.onSuccess(json);
                                    } catch(Throwable inner) {
                                        callback.onError(-1, inner);
                                    }
                                }

                                @Override
                                public void onError(int statusCode, Throwable error) {
                                    callback.onError(statusCode, error);
                                }
                            });
                            FetchExecutor.fetch(fetchRequest);
                        } else {
                            try {
                                JSONObject json = new JSONObject(body);
                                callback.onSuccess(json);
                            } catch(Throwable inner) {
                                callback.onError(-1, inner);
                            }
                        }
                    } catch(Throwable error) {
                        // Failures while reading the body are reported with the HTTP status of the
                        // response.
                        callback.onError(response.code(), error);
                    }
                }
            }
        };
        execute(responseCallback);
    }

    /**
     * Treats status codes the same way as requestJson: anything other than 200 reaches onError
     * with a null Throwable.
     */
    public void requestString(final StringCallback callback) {
        ResponseCallback responseCallback = new ResponseCallback() {

            @Override
            public void onError(int errorCode, Throwable errorMessage) {
                callback.onError(errorCode, errorMessage);
            }

            @Override
            public void onResponse(Response response) {
                int statusCode = response.code();
                if (statusCode != 200) {
                    IOException error = null;
                    callback.onError(statusCode, error);
                } else {
                    try {
                        String body = response.body().string();
                        // handleResponseBody decides whether the text goes straight to the
                        // callback or through FetchExecutor.
                        handleResponseBody(body, callback);
                    } catch(Throwable error) {
                        callback.onError(response.code(), error);
                    }
                }
            }
        };
        execute(responseCallback);
    }

    /**
     * Returns null until initClient has run.
     */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }
}
