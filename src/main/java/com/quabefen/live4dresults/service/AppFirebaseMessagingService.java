/*
 * Handles Firebase data messages by first running app startup and stamping the receipt time, then
 * dispatching on the "o" key. Result-related ops feed draw results into the ResultProvider
 * singleton and send a local "refresh" broadcast so open screens reload; "refresh" resets stored
 * State flags; "alert" and version checks are forwarded as local broadcasts; "notif", "news" and
 * "devnotif" post system notifications that open SplashActivity. A "ping" calls a pong URL and
 * records the ping time in Settings. An unknown op does nothing beyond the time stamp, and every
 * error is caught and logged so none escapes the service.
 */
package com.quabefen.live4dresults.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quabefen.live4dresults.Constants;
import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.SplashActivity;
import com.quabefen.live4dresults.State;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.DrawResult;
import unnamed.FetchReason;
import unnamed.ResultProvider;
import unnamed.ServerClock;
import unnamed.StringUtils;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
	
	/**
	 * Forwards the default and the en, ms, id and zh variants of title, msg and url as a local
	 * "alert" broadcast; a missing key becomes a null extra.
	 */
	private void sendAlertBroadcast(Map<String, String> data) {
	      String cond = data.get("cond");
	      
	      Intent intent = new Intent("alert");
	      
	      intent.putExtra("title", data.get("title"));
	      intent.putExtra("msg", data.get("msg"));
	      intent.putExtra("url", data.get("url"));
	      
	      intent.putExtra("title_en", data.get("title_en"));
	      intent.putExtra("msg_en", data.get("msg_en"));
	      intent.putExtra("url_en", data.get("url_en"));

	      intent.putExtra("title_ms", data.get("title_ms"));
	      intent.putExtra("msg_ms", data.get("msg_ms"));
	      intent.putExtra("url_ms", data.get("url_ms"));

	      intent.putExtra("title_id", data.get("title_id"));
	      intent.putExtra("msg_id", data.get("msg_id"));
	      intent.putExtra("url_id", data.get("url_id"));

	      intent.putExtra("title_zh", data.get("title_zh"));
	      intent.putExtra("msg_zh", data.get("msg_zh"));
	      intent.putExtra("url_zh", data.get("url_zh"));

	      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * "d" is the draw date and "g" the game id; without both, nothing is shown.
	 */
	private void handleFirstProgress(Map<String, String> data) {
		String drawDate = data.get("d");
		String gameId = data.get("g");
		
		Log.d(TAG, "Draw start " + gameId + " : " + drawDate);
		
		if (drawDate == null || gameId == null) {
			return;
		}
		
        ResultProvider provider = ResultProvider.getInstance(this.getApplicationContext());
        
        // check for existing draw
		Map<String, DrawResult> results = provider.getResultsByIds(null);
        if (results != null) {
        	DrawResult drawResult = results.get(gameId);
        	if (drawResult != null) {
        		int cmp;
        		// String comparison, so dates must sort lexicographically in time order; an older
        		// pushed draw is ignored, as is a same-date draw already stored as closed, while a
        		// newer or still-open draw gets the start notification.
        		if ((cmp = drawDate.compareTo(drawResult.getDate())) < 0 ||
						(cmp == 0 && !drawResult.isOpen())) {
        			return;
				}
			}
		}
        
		provider.showStartNotification(FetchReason.PUSH, drawDate, gameId,
				true);
		
		this.sendRefreshBroadcast();
	}
	
	/**
	 * Payload precedence: op "result" or any "uresults" key adds plain JSON, else "results" adds
	 * encoded data, else only a refresh broadcast is sent; the first paths send no broadcast here.
	 */
	private void handleResultPush(Map<String, String> data) {
        if ("result".equals(data.get("op"))) {
            String jsonResults = data.get("uresults");
            ResultProvider.getInstance(this.getApplicationContext()).addJsonResults(FetchReason.PUSH, jsonResults);
            return;
        }

        String t = data.get("t");
        String uresults = data.get("uresults");
        if (uresults != null) {
            // add uncompressed results
            ResultProvider.getInstance(this.getApplicationContext()).addJsonResults(FetchReason.PUSH, uresults);
            return;
        }

        String encResults = data.get("results");
        if (encResults != null) {
            ResultProvider.getInstance(this.getApplicationContext()).addEncodedResults(FetchReason.PUSH, encResults);
            return;
        }

        this.sendRefreshBroadcast();
    }
	
	/**
	 * Serves both "new_result" and "correction"; a parse error is logged, and a null parse result
	 * publishes nothing and sends no broadcast.
	 */
	private void handleNewResult(Map<String, String> data) {
        String drawDate = data.get("d");
        String gameId = data.get("g");
        String resultJson = data.get("r");
        
        Log.d(TAG, "Draw finish " + gameId + " : " + drawDate);
        
        if (drawDate == null || gameId == null || resultJson == null) {
            return;
        }

        try {
            DrawResult result = DrawResult.parse(gameId, new JSONObject(resultJson));
            if (result != null) {
                List<DrawResult> results = Collections.singletonList(result);
                
                ResultProvider provider = ResultProvider.getInstance(this.getApplicationContext());
                provider.publishResults(FetchReason.PUSH, results);
                
                this.sendRefreshBroadcast();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to add pushed result", t);
        }
    }
	
	private void handlePing(Map<String, String> data) {
		try {
			// call ping url
			
			String u = data.get("url");
			
			// With base "base/p" this yields "base/p?t=<time>&pt=<t>&tok=<tok>"; a base already
			// holding '?' gets '&' instead.
			StringBuilder qb = new StringBuilder();
			
			qb.append(u != null ? u : Constants.PONG_URL);
			qb.append(qb.indexOf("?") == -1 ? '?' : '&');
			
			qb.append("t=");
			
			long now = ServerClock.getInstance().getCurrentTime();
			qb.append(now);
			// URLEncoder throws on a null value, so a message without "t" or "tok" reaches the
			// catch before any request is sent or the ping time is saved.
			qb.append("&pt=").append(URLEncoder.encode(data.get("t"), "UTF-8"));
			qb.append("&tok=").append(URLEncoder.encode(data.get("tok"), "UTF-8"));
		
			final Request request = new Request.Builder()
					.url(qb.toString()).build();

			// The request runs asynchronously, so the ping time below is saved whatever the
			// response turns out to be.
			ApiRequest.get(qb.toString()).requestString(new ApiRequest.StringCallback() {
				
				@Override
				public void onSuccess(String resp) {
					Log.d(TAG, "Ponged");
				}
				
				@Override
				public void onError(int statusCode, Throwable error) {
					Log.d(TAG, "Pong failed, sc=" + statusCode, error);
				}
			});
			
			Settings settings = Settings.getInstance();
			settings.setPingTime(now);
			settings.save();
		} catch (Throwable t) {
			Log.e(TAG, "Ping error", t);
		}
	}
	
	private void handleRefresh(Map<String, String> data) {
		String cond = data.get("cond");
		
		State state = State.getInstance();
		
		// Each flag is tested on its own, so one message can reset several things; everything is
		// persisted once by the save at the end.
		if (StringUtils.isTruthy(data.get("rchkver"))) {
			state.setLastVersionCheckTime(-1L);
			state.setVerCheckData(null);
		}
		// Like "rchkver" but also asks listeners through a "verchk" broadcast to check the version
		// immediately.
		if (StringUtils.isTruthy(data.get("rchkvernow"))) {
			state.setLastVersionCheckTime(-1L);
			state.setVerCheckData(null);

			Intent intent = new Intent("verchk");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		if (StringUtils.isTruthy(data.get("clrskip"))) {
			state.setSkippedVerCode(0);
		}
		if (StringUtils.isTruthy(data.get("clrnews"))) {
			state.setNewsVersion("");
		}
		if (StringUtils.isTruthy(data.get("clrres"))) {
			// Clearing results also clears the per-org state kept in State.
			ResultProvider provider = ResultProvider.getInstance(this.getApplicationContext());
			provider.clearResults();
			
			state.clearOrgStates();
		}
		
		state.save();
	}

	private void sendRefreshBroadcast() {
		Intent intent = new Intent("refresh");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
    @Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            // Runs before any handler; a failure is only logged and dispatch still proceeds.
            Initializer.startup(this);
        } catch (Throwable t) {
            AppLogger.logError(TAG, "Failed to init", t);
        }

        try {
			String from = remoteMessage.getFrom();
			Map data = remoteMessage.getData();
            
            AppUtils.applyDefaultLanguage(this);
			
			String msg = (String) data.get("message");

			Log.d(TAG, "From: " + from);
			Log.d(TAG, "Message: " + msg);

			final Settings settings = Settings.getInstance();

            if (Settings.safeIsDevMode()) {
                AppUtils.showToastAsync("fcm message from " + from +
                        ", msg=" + msg, true);
            }

			State state = State.getInstance();
			// Stamped for every message, including noop, ping and unknown ops, before dispatch.
			state.setLastPushReceivedTime(ServerClock.getInstance().getCurrentTime());
			state.scheduleSave();

			
			String op = (String) data.get("o");

			if ("noop".equals(op)) {
				this.handleNoop(data);
				return;
			}

			if ("ping".equals(op)) {
				this.handlePing(data);
				return;
			}
			
	        // A message with no op is treated as a result payload.
	        if (op == null) {
	            this.handleResultPush(data);
	            return;
	        }

	        if ("first_progress".equals(op)) {
	            this.handleFirstProgress(data);
	            return;
	        }

	        if ("new_result".equals(op)) {
	            this.handleNewResult(data);
	            return;
	        }
	        
	        if ("correction".equals(op)) {
	            this.handleNewResult(data);
	            return;
	        }

	        if ("refresh".equals(op)) {
	            this.handleRefresh(data);
	            return;
	        }
	        	
	        if ("alert".equals(op)) {
	            this.sendAlertBroadcast(data);
	            return;
	        }
	        	
	        if ("pushsettings".equals(op)) {
	            settings.pushSettingsToServer();
	            return;
	        }

			if ("notif".equals(op) || "news".equals(op)) {
				
				String title = (String) data.get("title");
				String msg2 = (String) data.get("msg");
				String summary = (String) data.get("summary");

				// The summary, when given, is the collapsed text, while the expanded big-text view
				// always shows the full msg.
				String contentText = summary != null ? summary : msg2;

		        // specify behavior when the user opens the notification
		        Intent intent = new Intent(this, SplashActivity.class);
                intent.setAction(op);
                // Set before the data entries are copied, so a data key named "op" would overwrite
                // it.
                intent.putExtra("op", "news".equals(op) ? "news" : "notice");
            
                for (Map.Entry<String, String> entry  : (Set<Map.Entry<String, String>>)data.entrySet())
                    intent.putExtra(entry.getKey(), entry.getValue());
					
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            
                // The action is the op, so notif and news get separate pending intents;
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same
                // action.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, "ch_other");
		        
		        builder2.setContentTitle(title);
		        builder2.setContentText(contentText);
		        builder2.setStyle(new NotificationCompat.BigTextStyle().bigText(msg2));
		        builder2.setSmallIcon(R.drawable.ic_notification);
		        builder2.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		        builder2.setLights(Color.RED, 1000, 1000);
		        builder2.setColor(Color.RED);
		        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        builder2.setSound(ringtoneUri);
		        builder2.setAutoCancel(true);
		        builder2.setContentIntent(pendingIntent);
		        builder2.setPriority(NotificationCompat.PRIORITY_MAX);
		        builder2.setChannelId("ch_res");
		        Notification notif = builder2.build();
		    
		        // build notification
		        try {
		            NotificationManager notifManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		            // A fixed id, so each new notif or news replaces the previous one; a
		            // SecurityException from notify drops the notification silently.
		            notifManager.notify(2000, notif);
		        } catch (SecurityException e) {
		        	;
		        }

		        return;
			}
			
			if ("devnotif".equals(op)) {
				DateFormat df = new SimpleDateFormat("yyyy-MM/dd HH:mm:ss.SS");
		        
				// specify behavior when the user opens the notification
		        Intent intent = new Intent(this, SplashActivity.class);
                // The timestamp makes every test notification's action unique, so each gets its
                // own pending intent.
                intent.setAction("devnotif_" + df.format(new Date(System.currentTimeMillis())));
                intent.putExtra("op", "notice");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT
            		| PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, "ch_res");
		        
		        builder2.setContentTitle("devnotif " + System.currentTimeMillis());
		        builder2.setContentText("data=" + data.get("data"));
		        builder2.setTicker("TEST TICKER");
		        builder2.setSmallIcon(R.drawable.ic_notification);
		        builder2.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		        builder2.setLights(Color.RED, 1000, 1000);
		        builder2.setColor(Color.RED);
		        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        builder2.setSound(ringtoneUri);
		        builder2.setAutoCancel(true);
		        builder2.setContentIntent(pendingIntent);
		        builder2.setPriority(NotificationCompat.PRIORITY_MAX);
		        builder2.setChannelId("ch_res");
		        Notification notif = builder2.build();
		    
		        // build notification
		        try {
		            NotificationManager notifManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		            notifManager.notify(1001, notif);
		        } catch (SecurityException e) {
		        	;
		        }
	    
		        return;
				
			}
		}  catch (Throwable t) {
            AppLogger.logError(TAG, "Error handling push notification", t);
		}
    }
    	
	/**
	 * Only logs the payload; the receipt time was already recorded by onMessageReceived.
	 */
	private void handleNoop(Map<String, String> data) {
		Log.d(TAG, "Noop: " + data.toString());
	}

    private static final String TAG = "AppFBMsgSvc";
}
