/*
 * Holds the app's endpoint URLs and fixed identifiers as static fields. setServer rewrites the
 * mutable URL fields to one of three server sets. For set 0 it can also replace hosts with entries
 * from State's stored host-name string, and each candidate passes through pickValidUrl, so an
 * unparsable value keeps the previous URL. Callers read the fields directly and see whatever
 * setServer last wrote.
 */
package com.quabefen.live4dresults;

import java.net.URI;
import java.util.List;
import java.util.Map;

import unnamed.ApiRequest;
import unnamed.StringUtils;

public class Constants {
  public static final int API_VERSION = 3;
  public static String API_BASE_URL = "http://api.results.example";
  public static String API_LATEST_RESULT_URL = "http://latest.results.example/api/v1/res?prog=1&live=1";
  public static String API_CDNBASE_URL = "http://latest.results.example";
  public static String API_POLL_RESULT_URL = "http://latest.results.example/api/v1/res?prog=1&live=1";
  // Use ws:// for ws and wss:// for wss (secure)
  public static String API_WSLIVE_RESULT_URL = "ws://live.results.example";
  public static String NEWS_URL = "http://latest.results.example/news";
  public static String PONG_URL = "https://pong.results.example/pong";
  public static String SENDER_ID = "SENDER_ID_PLACEHOLDER";
  /**
   * 3600 * 1000L = 3,600,000 ms; the L suffix makes the product a long.
   */
  public static long VERSION_CHECK_INTERVAL = 3600 * 1000L; // 1h

  public static final String MARKETPLACE_WWW_URL = "https://play.google.com/store/apps/details?id=com.quabefen.live4dresults";
  public static final String MARKETPLACE_URL = "market://details?id=com.quabefen.live4dresults";

  public static final String OP_RESULTS = "results";
  public static final String OP_NEWS = "news";
  public static final String OP_NOTICE = "notice";

  public static final int NOTIF_ID_OTHER_NOTIFS = 1000;
  public static final int NOTIF_ID_NEWS = 1001;

  public static final int RESV2_VERSION_THRESHOLD = 100;
  public static final int REDISPLAY_SETTINGS_IF_APP_VERSION_LESS_THAN = 70;

  /**
   * Starts false. Set 0 builds its scheme prefixes from it, and a host entry "s" can overwrite it;
   * the new value then stays in effect for later calls.
   */
  public static boolean API_USE_HTTPS;

  /**
   * Values other than 0, 1 or 2 match no case and leave every field unchanged. Sets 1 and 2 never
   * touch API_CDNBASE_URL or API_USE_HTTPS. Synchronized on the class so that two calls do not
   * interleave their writes.
   */
  public static synchronized void setServer(int server) {
    switch (server) {
    case 1:
      API_BASE_URL = "http://dev.results.example";
      API_LATEST_RESULT_URL = "http://dev.results.example/res?prog=1&live=1";
      API_POLL_RESULT_URL = "http://dev.results.example/res?prog=1&live=1";
      NEWS_URL = "https://dev.results.example/news";
      PONG_URL = "https://dev.results.example/pong";
      API_WSLIVE_RESULT_URL = "ws://dev.results.example";
      SENDER_ID = "DEV_SENDER_ID_PLACEHOLDER";
      break;
    case 2:
      API_BASE_URL = "http://10.0.2.2:8040";
      API_LATEST_RESULT_URL = "http://10.0.2.2:8040/res?prog=1&live=1";
      API_POLL_RESULT_URL = "http://10.0.2.2:8040/res?prog=1&live=1";
      NEWS_URL = "http://10.0.2.2:8040/news";
      PONG_URL = "http://10.0.2.2:8040/pong";
      SENDER_ID = "DEV_SENDER_ID_PLACEHOLDER";
      API_WSLIVE_RESULT_URL = "ws://dev.results.example:8041";
      break;
    case 0:
      API_BASE_URL = "http://api.results.example";
      API_LATEST_RESULT_URL = "http://latest.results.example/api/v1/res?prog=1&live=1";
      API_POLL_RESULT_URL = "http://latest.results.example/api/v1/res?prog=1&live=1";
      NEWS_URL = "https://latest.results.example/news";
      PONG_URL = "https://pong.results.example/pong";
      SENDER_ID = "SENDER_ID_PLACEHOLDER";
      API_WSLIVE_RESULT_URL = "ws://live.results.example";

      String wsc = API_USE_HTTPS ? "wss://" : "ws://";
      String href = API_USE_HTTPS ? "https://" : "http://";
      State state = State.getInstance();
      if (state != null) {
        String hostNames = state.getHostNames();
        // ApiRequest.parseHeaders splits the host string into keys: "s" for the secure flag, "a"
        // for the API base, "c" for the CDN base, "l" for the live socket, "n" for news and "p"
        // for pong. Only the first value of each key is used, and a missing or empty key keeps the
        // current URL.
        if (!StringUtils.isEmpty(hostNames)) {
          Map<String, List<String>> hosts = ApiRequest.parseHeaders(hostNames);
          List<String> secure = hosts.get("s");
          if (secure != null && !secure.isEmpty()) {
            API_USE_HTTPS = StringUtils.isTruthy(secure.get(0));
            wsc = API_USE_HTTPS ? "wss://" : "ws://";
            href = API_USE_HTTPS ? "https://" : "http://";
          }

          List<String> a = hosts.get("a");
          if (a != null && !a.isEmpty()) {
            API_BASE_URL = pickValidUrl(href + a.get(0), API_BASE_URL);
          }

          List<String> c = hosts.get("c");
          if (c != null && !c.isEmpty()) {
            API_CDNBASE_URL = pickValidUrl(href + c.get(0), API_CDNBASE_URL);
          }

          List<String> l = hosts.get("l");
          if (l != null && !l.isEmpty()) {
            API_WSLIVE_RESULT_URL = pickValidUrl(wsc + l.get(0), API_WSLIVE_RESULT_URL);
          }

          List<String> n = hosts.get("n");
          if (n != null && !n.isEmpty()) {
            NEWS_URL = pickValidUrl(href + n.get(0) + "/news", NEWS_URL);
          }

          List<String> pg = hosts.get("p");
          if (pg != null && !pg.isEmpty()) {
            PONG_URL = pickValidUrl(href + pg.get(0) + "/pong", PONG_URL);
          }
        }
      }
      break;
    }
  }

  /**
   * Returns the candidate when java.net.URI can parse it and the fallback otherwise. A host
   * containing a space makes the URI constructor throw, so the old URL is kept. No scheme or
   * reachability check is made.
   */
  private static String pickValidUrl(String passedInUrl, String defaultUrl) {
    try {
      new URI(passedInUrl);
      return passedInUrl;
    }
    catch (Throwable ignored) {}
    return defaultUrl;
  }
}
