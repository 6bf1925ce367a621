/*
 * Sends the app's HTTP API requests through one shared OkHttp client and hands results back
 * through callbacks. init builds that client and must run before any request, because execute
 * calls it directly. A request is built with postJson or get, then run with execute, or with one
 * of the two wrappers that read the body as a string or JSON and can hand character-mapped bodies
 * to CharMapperWorkers. Each response updates the shared server clock offset, which the next
 * access token uses.
 */
package com.quabefen.live4dresults.enc;

import com.quabefen.live4dresults.Constants;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.util.CharMapperWorkers;
import com.quabefen.live4dresults.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiCall {
	/**
	 * Stays null until init runs, so execute and getHttpClient depend on init being called first.
	 */
	private static OkHttpClient client;
	private static final MediaType MEDIATYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	private static final MediaType MEDIATYPE_URLENCODED = MediaType.parse("application/x-www-form-urlencoded");

	// The offset which, when added with System.currentTimeMillis(), would give
	// us the actual server UTC time
	public static AtomicLong serverTimeOffset = new AtomicLong(0);
	private static SimpleDateFormat httpTimeFormat = new SimpleDateFormat("");
	/**
	 * Synchronized because a shared SimpleDateFormat keeps mutable state between calls; any parse
	 * failure returns -1, which the caller drops through its serverTime > 0 check.
	 */
	private static synchronized long parseServerTime(String dateString) {
		try {
			return httpTimeFormat.parse(dateString).getTime();
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * DOTALL lets the match span line breaks; callers use whole-body matches() and read groups 1
	 * and 2 as a name and base64 text.
	 */
	private static final Pattern PAT_CHARMAP_BODY = Pattern.compile("", Pattern.DOTALL);

	/**
	 * Sets up a 10 MiB (10,485,760-byte) response cache in cacheDir and 10-second connect, call,
	 * read and write timeouts.
	 */
	public static void init(File cacheDir) {
		Cache cache = new Cache(cacheDir, 10 * 1024 * 1024);

		final SocketFactory defaultSockeTactory = SocketFactory.getDefault();
		final SSLSocketFactory defaultSSLSocketTactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		// Both factories wrap the platform defaults only to turn on TCP_NODELAY for each socket
		// they create, so small request writes go out without Nagle buffering.
		SocketFactory myDefaultSocketFactory = new SocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
				Socket s = defaultSockeTactory.createSocket(host, port);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
					UnknownHostException {
				Socket s = defaultSockeTactory.createSocket(host, port, localHost, localPort);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				Socket s = defaultSockeTactory.createSocket(host, port);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
					throws IOException {
				Socket s = defaultSockeTactory.createSocket(address, port, localAddress, localPort);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket() throws IOException {
				Socket s = defaultSockeTactory.createSocket();
				s.setTcpNoDelay(true);
				return s;
			}
		};
		SSLSocketFactory myDefaultSSLSocketFactory = new SSLSocketFactory() {
			@Override
			public String[] getDefaultCipherSuites() {
				return defaultSSLSocketTactory.getDefaultCipherSuites();
			}

			@Override
			public String[] getSupportedCipherSuites() {
				return defaultSSLSocketTactory.getSupportedCipherSuites();
			}

			@Override
			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				Socket sock = defaultSSLSocketTactory.createSocket(s, host, port, autoClose);
				sock.setTcpNoDelay(true);
				return sock;
			}

			@Override
			public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
				Socket s = defaultSockeTactory.createSocket(host, port);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
					UnknownHostException {
				Socket s = defaultSockeTactory.createSocket(host, port, localHost, localPort);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				Socket s = defaultSockeTactory.createSocket(host, port);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
					throws IOException {
				Socket s = defaultSockeTactory.createSocket(address, port, localAddress, localPort);
				s.setTcpNoDelay(true);
				return s;
			}

			@Override
			public Socket createSocket() throws IOException {
				Socket s = defaultSockeTactory.createSocket();
				s.setTcpNoDelay(true);
				return s;
			}
		};
		// A TrustManagerFactory initialised with a null KeyStore uses the system default trust
		// store, and its first manager is taken as the X509 one.
		X509TrustManager defaultTrustManager = null;
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		} catch (Exception e) {
		}
		// The ping interval sends a keep-alive ping every 180 seconds on HTTP/2 connections.
		OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
				.callTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS)
				.socketFactory(myDefaultSocketFactory).sslSocketFactory(myDefaultSSLSocketFactory, defaultTrustManager)
				.cache(cache).pingInterval(3 * 60, TimeUnit.SECONDS);
		client = builder.build();
	}

	public static OkHttpClient getHttpClient() {
		return client;
	}

	private String endpoint;
	private String method;
	private RequestBody body;

	/**
	 * The JSON text is fixed into the body at creation, so later changes to json have no effect on
	 * this call.
	 */
	public static ApiCall postJson(final String endpoint, String method, JSONObject json) {
		ApiCall a = new ApiCall();
		a.endpoint = endpoint;
		a.method = method;
		a.body = RequestBody.create(MEDIATYPE_JSON, json.toString());
		return a;
	}

	/**
	 * No body is set, because OkHttp's Request.Builder rejects a body for GET.
	 */
	public static ApiCall get(final String endpoint) {
		ApiCall a = new ApiCall();
		a.endpoint = endpoint;
		a.method = "GET";
		return a;
	}

	public static interface StringCallback {
		void success(String resp);

		/**
		 * 
		 * @param statusCode
		 *            HTTP status code, or -1 if there was no usable HTTP response
		 * @param exc
		 *            Exception if status code is -1, can be null anyway
		 */
		void failed(int statusCode, Throwable exc);
	}

	public static interface JsonCallback {
		void success(JSONObject resp);

		/**
		 * 
		 * @param statusCode
		 *            HTTP status code, or -1 if there was no usable HTTP response
		 * @param exc
		 *            Exception if status code is -1, can be null anyway
		 */
		void failed(int statusCode, Throwable exc);
	}

	/**
	 * Only status 200 counts as success here; another 2xx code that execute passes on still ends
	 * in failed(code, null).
	 */
	public void executeWithStringResponse(final StringCallback callback) {
		execute(new Callback() {
			@Override
			public void success(Response resp) {
				int sc = resp.code();
				if (sc != 200) {
					callback.failed(sc, null);
					return;
				}
				String strbody;
				try {
					strbody = resp.body().string();
					// A character-mapped body must match the whole pattern; if it does, decoding
					// goes to a CharMapperWorkers unit together with the caller's callback, and
					// this method returns without calling the callback itself.
					boolean chmapped = strbody.startsWith("");
					if (chmapped) {
						Matcher m = PAT_CHARMAP_BODY.matcher(strbody);
						if (!m.matches()) {
							callback.failed(-1, new UnsupportedEncodingException("unsupenc"));
							return;
						}
						String name = m.group(1);
						String b64 = m.group(2);
						CharMapperWorkers.submit(new CharMapperWorkers.WorkUnit(name, b64, callback));
						return;
					}
				} catch (Throwable e) {
					// Errors while reading the body are reported with the real status code (200
					// here), not -1.
					callback.failed(resp.code(), e);
					return;
				}
				callback.success(strbody);
			}

			@Override
			public void failed(int statusCode, Throwable exc) {
				callback.failed(statusCode, exc);
			}
		});
	}

	/**
	 * Follows the same path as executeWithStringResponse, but each successful string is parsed
	 * into a JSONObject before it is delivered.
	 */
	public void executeWithJsonResponse(final JsonCallback callback) {
		execute(new Callback() {
			@Override
			public void success(Response resp) {
				int sc = resp.code();
				if (sc != 200) {
					callback.failed(sc, null);
					return;
				}
				String strbody;
				try {
					strbody = resp.body().string();
					boolean chmapped = strbody.startsWith("");
					if (chmapped) {
						Matcher m = PAT_CHARMAP_BODY.matcher(strbody);
						if (!m.matches()) {
							callback.failed(-1, new UnsupportedEncodingException("unsupenc"));
							return;
						}
						String name = m.group(1);
						String b64 = m.group(2);
						// A wrapper callback turns the decoded string into JSON, so a parse error
						// there arrives as failed(-1, e).
						CharMapperWorkers.submit(new CharMapperWorkers.WorkUnit(name, b64, new StringCallback() {
							@Override
							public void success(String resp) {
								try {
									callback.success(new JSONObject(resp));
								} catch (Throwable e) {
									callback.failed(-1, e);
								}
							}

							@Override
							public void failed(int statusCode, Throwable exc) {
								callback.failed(statusCode, exc);
							}
						}));
						return;
					}
					// This inner try also catches any exception thrown by the caller's own success
					// handler, which is then reported as failed(-1, e).
					try {
						callback.success(new JSONObject(strbody));
					} catch (Throwable e) {
						callback.failed(-1, e);
					}
				} catch (Throwable e) {
					callback.failed(resp.code(), e);
				}
			}

			@Override
			public void failed(int statusCode, Throwable exc) {
				callback.failed(statusCode, exc);
			}
		});
	}

	/**
	 * success receives the raw Response, which execute closes as soon as success returns, so
	 * implementations must read the body before they return.
	 */
	public static interface Callback {
		void success(Response resp);

		/**
		 * 
		 * @param statusCode
		 *            HTTP status code, or -1 if we couldn't get an HTTP response
		 * @param exc
		 *            Exception if status code is -1, can be null anyway
		 */
		void failed(int statusCode, Throwable exc);
	}

	/**
	 * Starts with 3 tries left, so a GET answered with 449 each time is sent at most four times in
	 * all.
	 */
	public void execute(Callback callback) {
		execute(callback, 3);
	}

	public void execute(final Callback callback, final int triesLeft) {
		// The token uses local time plus the server offset, for example local 1,000,000 ms with
		// offset 500 gives 1,000,500, while the check header uses plain local time.
		String accessToken = AccessToken.createAccessToken(System.currentTimeMillis() + serverTimeOffset.get());
		long timestamp = System.currentTimeMillis();
		// The check value holds the local timestamp, a comma and the MD5 of a string built from
		// that same timestamp.
		StringBuilder checkValue = new StringBuilder().append("").append(timestamp).append(',')
				.append(Util.md5("" + Long.toString(timestamp)));
		String url = endpoint;
		// Endpoints that do not start with http: or https: are treated as paths relative to
		// Constants.API_BASE_URL.
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			url = Constants.API_BASE_URL + url;
		}
		State state = State.getInstance();
		// Whether the timestamp and access token go into the query string depends on flags in
		// State, but the token header is always sent.
		if (state.getShouldSendTimestamp()) {
			// Attach the timestamp onto the query parameters
			if (url.indexOf('?') == -1) {
				url += "" + timestamp;
			} else {
				url += "" + timestamp;
			}
		}
		if (state.getShouldSendAccessToken()) {
			// The token is URL-encoded and joined with '&' if the URL already has a query,
			// otherwise with '?'.
			url += (url.indexOf('?') >= 0 ? '&' : '?') + "" + Util.urlEncode(accessToken);
		}
		final Request request = new Request.Builder().url(url).method(method, body)
				.addHeader("User-Agent", Util.getUserAgent())
				.addHeader("", checkValue.toString())
				.addHeader("", Util.getVersionCodeAndHash())
				.addHeader("mxat", accessToken).build();
		// enqueue runs the request on OkHttp's dispatcher threads, so every callback method is
		// called off the calling thread.
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				callback.failed(-1, e);
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				try {
					int sc = response.code();
					String serverTimeStr = response.header("");
					long serverTime = 0;
					if (serverTimeStr != null) {
						// The custom header holds the server time as hexadecimal milliseconds, so
						// "1F4" parses to 500.
						serverTime = Long.parseLong(serverTimeStr, 16);
					} else {
						// Attempt to read the HTTP date
						try {
							String dateStr = response.header("Date");
							if (dateStr != null) {
								// Without the custom header, the standard Date header is parsed
								// instead; an unparsable date gives -1 and leaves the offset
								// unchanged.
								serverTime = parseServerTime(dateStr);
							}
						} catch (Throwable e) {
						}
					}
					if (serverTime > 0) {
						// If the server reads 1,000,500 ms when the device reads 1,000,000 ms, the
						// stored offset becomes 500.
						long offset = serverTime - System.currentTimeMillis();
						serverTimeOffset.set(offset);
					}
					// isSuccessful covers every 2xx code, not only 200.
					if (response.isSuccessful()) {
						callback.success(response);
						return;
					}
					// Each retry calls execute again, so it builds a new token, timestamp and
					// request with the same callback.
					if (response.code() == 449 && triesLeft > 0 && "GET".equalsIgnoreCase(method)) {
						// Server asked for a retry; try again
						execute(callback, triesLeft - 1);
					} else {
						// Failed
						Throwable t = new IOException("" + sc + ", body=" + response.body().string());
						// The error body is read into the exception message before the finally
						// block closes the response.
						callback.failed(sc, t);
					}
				} finally {
					// Closing here frees the connection after every outcome, including after
					// success handlers and retry dispatch.
					response.close();
				}
			}
		});
	}
}
