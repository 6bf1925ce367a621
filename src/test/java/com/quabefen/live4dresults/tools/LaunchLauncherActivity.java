/*
 * Finds the manifest's launcher activity and starts it under Robolectric with native graphics. It
 * follows each hand-over to a new screen for as long as the current activity is finishing. It then
 * prints the visible view tree and draws the final window into a PNG whose path comes from the
 * `screenshot` property. All output goes to standard output, for a person to read.
 */
package com.quabefen.live4dresults.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a unit test (name does not match Surefire's patterns): started by {@link RunApp}.
 * Launches the manifest's LAUNCHER activity in Robolectric, prints the view tree, saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchLauncherActivity {
    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // The query is limited to the app's own package, and the first match is used.
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no LAUNCHER activity in the manifest");
        String name = found.get(0).activityInfo.name;
        System.out.println("application: " + ctx.getClass().getName() + ", launcher activity: " + name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(ctx, name)).setup().get();
        // The launcher hands over to the screen it starts and finishes: follow it.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // The loop ends when an activity stays open or starts nothing, so a screen that hands over
        // twice is followed twice.
        while (activity.isFinishing() && next != null) {
            Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("handed over to: " + nextClass.getName());
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        // One second of main-looper time lets posted and delayed layout work finish before sizes
        // are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        System.out.println("title: " + activity.getTitle() + ", window " + root.getWidth() + "x" + root.getHeight());
        dump(root, 0);
        String png = System.getProperty("screenshot", "target/screen.png");
        // `createBitmap` throws if the window's width or height is zero.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void dump(View v, int depth) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // IDs that have no resource entry throw here; the catch keeps the line without a name.
            try { line.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (RuntimeException ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        // Bounds are relative to the parent, and each depth level adds two spaces. For example, a
        // line reads `  TextView #title "Hi" [0,0 100x50]`.
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
            .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
