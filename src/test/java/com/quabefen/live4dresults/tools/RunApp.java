package com.quabefen.live4dresults.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** "Starts" the app outside the unit tests: mvn -q test-compile exec:exec@run-app */
public class RunApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchLauncherActivity.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
