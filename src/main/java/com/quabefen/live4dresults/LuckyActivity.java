/*
 * Shows a screen that picks a random four-digit lucky number. A star rotation animation drives a
 * spinner that keeps changing the number, ever more slowly, until the animation ends or three
 * seconds pass. Tapping the number restarts the draw, and leaving the screen stops it.
 */
package com.quabefen.live4dresults;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.live4dresults.ui.AppActivity;
import com.quabefen.live4dresults.ui.NumberTextView;

import java.util.Locale;
import java.util.Random;

import unnamed.AppUtils;
import unnamed.MainHandlerUtil;

public class LuckyActivity extends AppActivity {
  private NumberSpinner spinner;
  /**
   * Re-posts itself on the main thread handler so the TextView is only touched on the UI thread,
   * and each run schedules the next one.
   */
  private final class NumberSpinner implements Runnable {
    public volatile boolean stopped;
    public long startTime;
    public long endTime;
    private Context context;
    private Random random;
    private TextView textView;
    public NumberSpinner(Context context, Random rand, TextView textView) {
      this.context = context;
      this.random = rand;
      this.textView = textView;
    }
    public void start() {
      // The random hue in [0, 360) at full saturation and brightness gives each draw its own
      // bright text color.
      double r = random.nextFloat();
      r *= 360d;
      int c = Color.HSVToColor(new float[] { (float)r, 1F, 1F });
      textView.setTextColor(c);

      startTime = System.currentTimeMillis();
      endTime = startTime + 3000L;
      stopped = false;
      MainHandlerUtil.postMain(this);
    }
    public void stop() {
      stopped = true;
      MainHandlerUtil.removeMainCallbacks(this);
    }
    @Override
    public void run() {
      // Pads to four digits, so 7 shows as "0007" and any value in 0 to 9999 fits.
      int x = random.nextInt(10000);
      String s = String.format(Locale.US, "%04d", x);
      textView.setText(s);
      // The text changes before the stop check, so a run that is already executing still shows one
      // last number.
      if (stopped) return;
      long now = System.currentTimeMillis();
      if ((endTime - now) > 1) {
        long duration = endTime - now;
        // the delay grows as the remaining time shrinks, so the spin slows down
        long delay = (60000L / duration);
        // Example: with 3000 ms left the delay is 20 ms, at 1500 ms it is 40 ms, and at 300 ms it
        // is 200 ms. The 15 ms floor caps the speed at the start, and spinning ends once 1 ms or
        // less remains.
        delay = Math.max(15L, delay);
        MainHandlerUtil.postMainDelayed(this, delay);
        // Here delay/2 is at least 20, so every buzz lasts 20 ms and only the slow final phase
        // buzzes.
        if (delay >= 40L) {
          int vibrationTime = Math.min(20, (int)delay / 2);
          AppUtils.vibrate(context, vibrationTime);
        }
      }
    }
  }
  private void startLuckyAnimation() {
    final ImageView starImg = findViewById(R.id.luckyStar);

    // The old spinner is stopped first so that two spinners never post to the same TextView.
    if (spinner != null) {
      spinner.stop();
    }
    TextView txt = findViewById(R.id.textLuckyNumber);
    Random rand = new Random(System.currentTimeMillis());
    spinner = new NumberSpinner(this, rand, txt);

    Animation anim = AnimationUtils.loadAnimation(this, R.anim.star_rotate);
    anim.cancel();
    anim.reset();
    anim.setRepeatCount(0);
    // Each start or restart of the animation resets the spinner's three-second window. The end
    // stops it, so the spin lasts no longer than the animation.
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(final Animation animation) {
        spinner.stop();
        spinner.start();
      }
      @Override
      public void onAnimationEnd(final Animation animation) {
        spinner.stop();
      }
      @Override
      public void onAnimationRepeat(final Animation animation) {
      }
    });
    starImg.startAnimation(anim);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setIcon(R.drawable.icmain_lucky);

    // Show the Up button in the action bar.
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.activity_lucky);

    NumberTextView txt = findViewById(R.id.textLuckyNumber);
    txt.setLongClickLaunchContextMenu(true);
    txt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startLuckyAnimation();
      }
    });

    Button btn = findViewById(R.id.backButton);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    startLuckyAnimation();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Removes pending posts so the spinner does not keep changing the number or vibrating while
    // the screen is hidden.
    if (spinner != null) spinner.stop();
    super.onPause();
  }

  @Override
  protected String getPageConfigKey() {
    return "lucky";
  }
  @Override
  protected int getActionBarTitle() {
    return R.string.lucky_title;
  }
}
