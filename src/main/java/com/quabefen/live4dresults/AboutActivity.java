/*
 * Shows an about screen. The layout's WebView renders the bundled about.html asset after each
 * "${ver}" token is replaced with the installed package's version name. The back button and the
 * action-bar up arrow both close the screen. A failure while reading the asset or looking up the
 * version is logged and leaves the page empty.
 */
package com.quabefen.live4dresults;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.quabefen.live4dresults.ui.AppActivity;

import java.io.InputStream;

import unnamed.AppLogger;
import unnamed.IoUtils;

public class AboutActivity extends AppActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar ab = getSupportActionBar();
    ab.setIcon(R.drawable.ic_about);

    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_about);

    Button back = findViewById(R.id.backButton);
    back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    InputStream input = null;
    try {
      // Opened here so the finally block can close it; if open throws, input stays null and the
      // close below fails quietly inside its own catch.
      input = getAssets().open("about.html");
      String html = IoUtils.readString(input, "UTF-8").replace("${ver}",
          getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      WebView wv = findViewById(R.id.webView);
      wv.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          return false; // don't eat the long click action
        }
      });
      wv.setHapticFeedbackEnabled(false);
      wv.loadData(html, "text/html; charset=\"UTF-8\"", null);
    }
    catch (Exception e) {
      AppLogger.error("About", "Failed to load about", e);
    }
    finally {
      try {
        input.close();
      }
      catch (Exception ignored) {
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    switch (itemId) {
    // The up arrow enabled in onCreate arrives as android.R.id.home and finishes the screen, as
    // the back button does.
    case android.R.id.home:
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.about_title;
  }
}
