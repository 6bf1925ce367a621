/*
 * Application entry point that runs Initializer.startup when the process starts and
 * Initializer.shutdown on termination.
 */
package com.quabefen.live4dresults;

import android.app.Application;

public class AndroidGamingResultsApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    Initializer.startup(this);
  }

  @Override
  public void onTerminate() {
    Initializer.shutdown(this);

    super.onTerminate();
  }
}
