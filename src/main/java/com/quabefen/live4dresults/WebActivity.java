/*
 * Shows a web page in a WebView set up from the starting intent's extras, loading inline "data", a
 * "url" extra, or a news URL built from a constant plus app, language and OS query parameters. A
 * refresh button placed in the action bar spins while a page loads and reloads the page when
 * tapped. Each visited URL re-decides ad visibility through hide and show regex lists, falling
 * back to the "ads" extra. The back key walks the WebView history first, and when
 * "interstitialAds" is set an interstitial is shown after creation and again when leaving by back.
 */
package com.quabefen.live4dresults;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.core.view.MenuItemCompat;

import com.quabefen.live4dresults.ui.AppActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.MainHandlerUtil;

public class WebActivity extends AppActivity {
    private WebView webView;
    private ImageButton refreshButton;
    private Animation spinAnimation;
    /**
     * Set from the "interstitialAds" extra; when true an interstitial is posted once from onCreate
     * and shown again in onBackPressed.
     */
    private boolean showInterstitial2 = false;
    private boolean adsEnabled = true;
    /**
     * Each list stays null when its extra is missing; shouldShowAds treats null and an empty list
     * alike, since neither can match.
     */
    private ArrayList<Pattern> showAdPatterns = null, hideAdPatterns = null;
    /**
     * Written in the WebViewClient's history callback and read by shouldShowAds; volatile so a
     * read sees the latest write.
     */
    private volatile String currentUrl = null;
	
	@Override
	public void onBackPressed() {
		// Runs before super.onBackPressed, which finishes the activity.
		if (showInterstitial2)
			showExitInterstitial();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_web);
		
		this.getSupportActionBar().setIcon(R.drawable.ic_launcher);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		
		// Defaults to false, so file access in the WebView stays off unless the caller asks for
		// it.
		boolean accessFiles = extras.getBoolean("accessFiles", false);
		
		String title = extras.getString("title");
    	if (title != null)
    		this.getSupportActionBar().setTitle(title);
		
		// Cancel and reset leave the animation idle; it only starts in onPageStarted.
		this.spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		this.spinAnimation.cancel();
		this.spinAnimation.reset();
		
		LayoutInflater inflater = this.getLayoutInflater();
		
		// Inflated without a parent because onCreateOptionsMenu later installs it as the refresh
		// item's action view.
		ImageButton btn = (ImageButton)inflater.inflate(R.layout.refresh_icon, null);
		this.refreshButton = btn;
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadPage();
			}
		});

        WebView webView = this.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        this.webView = webView;
        
        settings.setAllowFileAccess(accessFiles);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // cache dir
        if (this.getExternalCacheDir() == null) {
        	this.getCacheDir();
        }
        
    	settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Zoom is on by default and is turned off only by passing "zoom" as false.
        if (extras.getBoolean("zoom", true)) {
	        settings.setSupportZoom (true);
	        settings.setBuiltInZoomControls (true);
        }
        
        webView.setWebViewClient(new WebViewClient() {

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				// The URL is stored before setAdsVisible so shouldShowAds judges the page just
				// entered.
				currentUrl = url;
				setAdsVisible(shouldShowAds());
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A repeat count of 0 lets the spin end after its current turn instead of
				// repeating.
				WebActivity.this.spinAnimation.setRepeatCount(0);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				WebActivity.this.spinAnimation.setRepeatCount(Animation.INFINITE);
				WebActivity.this.refreshButton.startAnimation(WebActivity.this.spinAnimation);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				WebActivity.this.spinAnimation.setRepeatCount(0);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
        });
        
        // ads params
        this.adsEnabled = extras.getBoolean("ads", true);
        
        // Each string is compiled as a regex and later tested with matches(), so it must match the
        // whole URL; an invalid pattern throws from onCreate.
        String[] showAdUrls = extras.getStringArray("showAdUrls");
        if (showAdUrls != null) {
        	this.showAdPatterns = new ArrayList<Pattern>();
        	for (String showAdUrl : showAdUrls)
        		this.showAdPatterns.add(Pattern.compile(showAdUrl));
        }
        
        String[] hideAdUrls = extras.getStringArray("hideAdUrls");
        if (hideAdUrls != null) {
        	this.hideAdPatterns = new ArrayList<Pattern>();
        	for (String hideAdUrl : hideAdUrls)
        		this.hideAdPatterns.add(Pattern.compile(hideAdUrl));
        }
        
        if (extras.getBoolean("fullscreen", false)) {
        	WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        	attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        	this.getWindow().setAttributes(attrs);
        }
		
		// ads
		this.showInterstitial2 = extras.getBoolean("interstitialAds", false);
		// Posted so it runs after onCreate returns; showInterstitialSafely checks the activity is
		// still alive at that point.
		if (this.showInterstitial2)
			MainHandlerUtil.postMain(() -> showInterstitialSafely());
		
		// news url
        String url = extras.getString("url");
        // Appends '&' if the base already has a query, otherwise '?', so a base with no '?' gives
        // base?app_ver=<code>&lang=<lang>&os_ver=<sdk>&os_type=and.
        if (url == null) {
            StringBuilder urlb = new StringBuilder();
            urlb.append(Constants.NEWS_URL);
            urlb.append(Constants.NEWS_URL.indexOf('?') != -1 ? '&' : '?').append("app_ver=").append(DeviceInfo.getVersionCode());
            urlb.append("&lang=").append(AppUtils.resolveLanguage());
            urlb.append("&os_ver=").append(Build.VERSION.SDK_INT);
            urlb.append("&os_type=and");
            url = urlb.toString();
        }
        
        // load intent overrides (html data / link)
        Intent startIntent = this.getIntent();
        Bundle startExtras = startIntent != null ? startIntent.getExtras() : null;
        if (startExtras != null) {
	        // Inline data wins over any URL: url is cleared so loadUrl is skipped, and mime and
	        // encoding default to UTF-8 HTML.
	        String htmlData = startExtras.getString("data");
	        if (htmlData != null) {
	        	url = null;
	        	String mimeType = startExtras.getString("mime");
	        	if (mimeType == null)
		        	mimeType = "text/html; charset=\"utf-8\"";
	        	String encoding = startExtras.getString("encoding");
	        	if (encoding == null)
		        	encoding = "utf-8";
	        	webView.loadData(htmlData, mimeType, encoding);
	        } else {
	        	// Returns the "url" extra when present, otherwise keeps the news URL built above.
	        	url = startExtras.getString("url", url);
	        }
        }
        
        // url is null only when inline data was loaded.
        if (url != null)
        	webView.loadUrl(url);
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.app_name;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.web, menu);

		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// The button from onCreate becomes the item's view, so its own click listener does the
		// reload.
		MenuItemCompat.setActionView(refreshItem, this.refreshButton);
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with history goes back one page; without it falls to onBackPressed, where the
		// interstitial may show, and the key is consumed either way.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (this.webView.canGoBack())
					this.webView.goBack();
				else this.onBackPressed();
				return true;
			}
		}
			
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Up leaves directly, without the interstitial that back may show.
			this.finish();
			return true;
		}
		case R.id.menu_refresh: {
			this.reloadPage();
			return true;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean shouldShowAds() {
		String url = this.currentUrl;
		// Before any page enters history, ads follow only the "ads" extra.
		if (url == null)
			return this.adsEnabled;
		
		Boolean show = null;
		
		// 1) first, check hide
		if (this.hideAdPatterns != null) {
			for (Pattern pattern : this.hideAdPatterns) {
				if (pattern.matcher(this.currentUrl).matches()) {
					show = false;
					break;
				}
			}
		}
		
		// 2) then check show
		if (show == null && this.showAdPatterns != null) {
			for (Pattern pattern : this.showAdPatterns) {
				if (pattern.matcher(this.currentUrl).matches()) {
					show = true;
					break;
				}
			}
		}
		
		// A URL matching no rule falls back to the "ads" extra.
		return show != null ? show : this.adsEnabled;
	}

	private void showInterstitialSafely() {
		// The runnable posted from onCreate may run after the user has already left, so it is
		// skipped then.
		if (!this.isFinishing() && !this.isDestroyed()) {
			this.showInterstitialNow();
		}
	}

	private void reloadPage() {
		this.webView.reload();
	}
}
