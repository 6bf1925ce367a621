/*
 * Abstract fragment base that shows lottery draw results in a vertical list inside a scroll view,
 * with helpers that subclasses call from buildTemplate and from result handling to bind headers
 * and number cells. Number cells are filled by position from DrawResult lists and colored by the
 * watch list and by a per-game cache of the latest number pushed through onNewNumber. bindHeader
 * and onNewNumber both write entriesByTopic; bindHeader also sets currentEntry, which
 * isSameAsCached reads when choosing the changed color. The fragment registers with the
 * ResultProvider in onCreateView and unregisters in onDestroyView. Scroll requests made before a
 * topic's header exists are kept in pendingScrollTopic and replayed from onStart.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.WebActivity;
import com.quabefen.live4dresults.ui.NumberTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses build their layout in buildTemplate and add it to getContentLayout; once
 * buildTemplate has succeeded it is not run again for this instance, because the scroll view and
 * content layout survive view recreation.
 */
public abstract
class ResultView extends LotteryResultFragment implements ResultProvider.NewNumberListener {
  private static final SimpleDateFormat DATE_FORMAT =
          new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  /**
   * Two minutes. A number pushed through onNewNumber counts for change highlighting only while its
   * ServerClock age stays at or below this.
   */
  private static long ENTRY_MAX_AGE_MS = 120 * 1000;
  private ScrollView scrollView;
  private LinearLayout contentLayout;
  /**
   * Header view per topic, recorded by bindHeader and looked up by scrollToTopic as the scroll
   * target.
   */
  private Map<String, View> viewsByTopic = new HashMap<>();
  /**
   * Topic whose scroll could not run yet, because its header or the scroll view was missing;
   * onStart replays it.
   */
  protected String pendingScrollTopic;
  /**
   * Set only after buildTemplate and notifyResultViewInitialized both finish, so a failed build is
   * tried again on the next onViewCreated.
   */
  private boolean templateLoaded;
  private ColorScheme colors;
  /**
   * One map serves two key spaces: bindHeader stores entries under the header topic, while
   * onNewNumber and isSameAsCached use the game id.
   */
  private Map<String, CacheEntry> entriesByTopic = new HashMap<>();
  /**
   * The three number colors are read from resources in onCreate, so binding before onCreate would
   * use 0.
   */
  private int numberColor;
  private int watchedColor;
  private int changedColor;
  /**
   * Entry most recently chosen by bindHeader; isSameAsCached compares its drawId with the draw of
   * the pushed entry.
   */
  private CacheEntry currentEntry;
  private Drawable selectorDrawable;

  /**
   * Defaults to white text on black until setColorScheme replaces the scheme.
   */
  public ResultView () {
    colors = new ColorScheme();
    colors.textColor = 0xFFFFFFFF;
    colors.backgroundColor = 0xFF000000;
  }

  public static class ColorScheme {
    public int textColor;
    public int backgroundColor;
  }

  /**
   * A null text becomes empty, and the view is forced visible even when it was GONE or INVISIBLE.
   */
  protected static void setTextAndShow(TextView view, String text) {
    if (text == null) text = "";
    view.setText(text);
    view.setVisibility(View.VISIBLE);
  }

  /**
   * Silently does nothing when the id is not found under parent.
   */
  protected void setTextById(View parent, int id, String text) {
    TextView tv = parent.findViewById(id);
    if (tv != null) {
      tv.getText().toString();
      tv.setText(text);
    }
  }

  /**
   * Binds the three positions of the "main3d" list to three separate views under key "3m" with
   * indexes 0 to 2, so each digit gets its own change color.
   */
  protected void bind3D(
          MagnumGame game, DrawResult draw, View parent, boolean updated) {
    bindSingleNumber(game, "3m", 0, parent, R.id.main3d_0,
            draw.numberAt("main3d", 0), updated);
    bindSingleNumber(game, "3m", 1, parent, R.id.main3d_1,
            draw.numberAt("main3d", 1), updated);
    bindSingleNumber(game, "3m", 2, parent, R.id.main3d_2,
            draw.numberAt("main3d", 2), updated);
  }

  /**
   * Three main, thirteen special and twelve consolation slots. Each group's topic also serves as
   * its watch-list key, and only the special list is passed through filterSeparators first.
   */
  protected void bind4D(
          MagnumGame game, DrawResult draw, View container, boolean updated) {
    bindRowNumbers(game, "m", container, new int[]{R.id.main4d_0,
                    R.id.main4d_1, R.id.main4d_2},
            draw.getNumbers("main"), "m", updated);
    bindRowNumbers(game, "s", container, new int[]{
                    R.id.special0, R.id.special1, R.id.special2, R.id.special3,
                    R.id.special4, R.id.special5, R.id.special6, R.id.special7,
                    R.id.special8, R.id.special9, R.id.special10, R.id.special11,
                    R.id.special12},
            filterSeparators(draw, draw.getNumbers("special")), "s", updated);
    bindRowNumbers(game, "c", container, new int[]{
                    R.id.consolation0, R.id.consolation1, R.id.consolation2,
                    R.id.consolation3, R.id.consolation4, R.id.consolation5,
                    R.id.consolation6, R.id.consolation7, R.id.consolation8,
                    R.id.consolation9, R.id.consolation10, R.id.consolation11},
            draw.getNumbers("consolation"), "c", updated);
  }

  /**
   * Only a NumberTextView gets the link movement, the result info, a color and a selector
   * background; a plain TextView just receives the text. Watched numbers use the watched
   * background. In both branches changedColor wins when updated is true and the text matches the
   * recently pushed number.
   */
  private void applyNumberStyle(MagnumGame game, String topic, int index,
                                TextView tv, String value, String watchKey,
                                boolean updated) {
    tv.getText().toString();
    String newText = value == null ? "" : value;
    tv.setText(newText);
    if (tv instanceof NumberTextView) {
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      ((NumberTextView)tv).setResultInfo(newText, game, topic);
      int color = numberColor;
      // The watch list is checked with watchKey, the group letter, together with the displayed
      // text.
      if (WatchListMatcher.getInstance().contains(watchKey, newText)) {
        color = watchedColor;
        if (updated && isSameAsCached(game, topic, index, newText)) {
          color = changedColor;
        }
        tv.setTextColor(watchedColor);
        tv.setBackgroundResource(R.drawable.num_selector_watched);
      } else {
        color = numberColor;
        if (updated && isSameAsCached(game, topic, index, newText)) {
          color = changedColor;
        }
        tv.setBackgroundResource(R.drawable.num_selector);
      }
      tv.setTextColor(color);
    }
  }

  /**
   * GONE takes the view out of layout entirely, unlike INVISIBLE, which keeps its space.
   */
  protected static void hideViewById(View parent, int id) {
    View v = parent.findViewById(id);
    if (v != null) v.setVisibility(View.GONE);
  }

  /**
   * Returns a copy with "+" inserted at pos, unless a "+" is already there; the source list is
   * never changed. For example [a,b,c] with pos 3 gives [a,b,c,+], [a,+,c] with pos 1 is returned
   * unchanged, and a pos beyond the size adds nothing.
   */
  protected static List<String> insertSeparator(List<String> src, int pos) {
    int count = src.size();
    ArrayList<String> result = new ArrayList<>(src);
    if (pos == count || (pos < count && !"+".equals(result.get(pos)))) {
      result.add(pos, "+");
    }
    return result;
  }

  /**
   * Fills viewIds in order from numbers by position. Extra numbers beyond the slot count are
   * ignored, and slots without a number become INVISIBLE with empty text. After each slot, the
   * slot's TableRow is collapsed to GONE when none of its children is VISIBLE, so an all-empty row
   * takes no space.
   */
  protected void bindRowNumbers(MagnumGame game, String topic, View container,
                                int[] viewIds, List<String> numbers,
                                String watchKey, boolean updated) {
    int count = numbers == null ? 0 : numbers.size();
    for (int i = 0; i < viewIds.length; ++i) {
      TextView tv = container.findViewById(viewIds[i]);
      // A missing view is logged and skipped, so the remaining slots still bind.
      if (tv == null) {
        Log.e("CustomResultView", "Missing view " + i);
        continue;
      }
      String value = i < count ? numbers.get(i) : null;
      // A single dash placeholder is widened to four dashes to fill a four-digit cell.
      if ("-".equals(value)) value = "----";
      if (value == null) {
        tv.setText("");
        tv.setVisibility(View.INVISIBLE);
      } else {
        tv.setVisibility(View.VISIBLE);
        applyNumberStyle(game, topic, i, tv, value, watchKey, updated);
      }
      ViewParent parent = tv.getParent();
      if (parent instanceof TableRow) {
        TableRow row = (TableRow)parent;
        int cc = row.getChildCount();
        boolean anyVisible = false;
        for (int j = 0; j < cc; ++j) {
          if (row.getChildAt(j).getVisibility() == View.VISIBLE) {
            anyVisible = true;
            break;
          }
        }
        row.setVisibility(anyVisible ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Returns the characters from start up to width, padded with spaces to width - start. For
   * example padToWidth("1234", 2, 6) takes "34", because the end is clamped to 4, and pads it to
   * "34  ". A null s gives all spaces.
   */
  protected static String padToWidth(String s, int start, int width) {
    int w = width - start;
    String sub = safeSubstring(s, start, width);
    if (sub.length() == w) return sub;
    StringBuilder sb = new StringBuilder(w);
    sb.append(sub);
    while (sb.length() < w) {
      sb.append(' ');
    }
    return sb.toString();
  }

  /**
   * Null is treated as empty, and both bounds are clamped to the length, so a short string yields
   * a shorter or empty result instead of throwing for indexes past its end.
   */
  private static String safeSubstring(String s, int start, int end) {
    if (s == null) s = "";
    if (start > s.length()) start = s.length();
    if (end > s.length()) end = s.length();
    return s.substring(start, end);
  }

  /**
   * Like bindRowNumbers but leaves visibility alone and uses applyNumberText, so there is no
   * watch-list styling or row collapsing. Empty slots keep their space with blank text.
   */
  protected void bindNumbers(MagnumGame game, String topic, View container,
                             int[] viewIds, List<String> numbers,
                             boolean updated) {
    int count = numbers == null ? 0 : numbers.size();
    for (int i = 0; i < viewIds.length; ++i) {
      TextView tv = container.findViewById(viewIds[i]);
      if (tv == null) {
        Log.e("CustomResultView", "Missing view " + i);
        continue;
      }
      String value = i < count ? numbers.get(i) : null;
      if (value == null) {
        tv.setText("");
      } else {
        applyNumberText(game, topic, i, tv, value, updated);
      }
    }
  }

  /**
   * Same slot and row handling as bindRowNumbers, including the dash widening and hiding empty
   * rows, but colors through applyNumberText, so watch-list backgrounds are not applied.
   */
  protected void bindNumbersWithRows(MagnumGame game, String topic, View container, int[] viewIds,
                                     List<String> numbers, boolean updated) {
    int count = numbers == null ? 0 : numbers.size();
    for (int i = 0; i < viewIds.length; ++i) {
      TextView tv = container.findViewById(viewIds[i]);
      if (tv == null) {
        Log.e("CustomResultView", "Missing view " + i);
      } else {
        String value = i < count ? numbers.get(i) : null;
        if ("-".equals(value)) value = "----";
        if (value == null) {
          tv.setText("");
          tv.setVisibility(View.INVISIBLE);
        } else {
          tv.setVisibility(View.VISIBLE);
          applyNumberText(game, topic, i, tv, value, updated);
        }
        ViewParent parent = tv.getParent();
        if (parent instanceof TableRow) {
          TableRow row = (TableRow)parent;
          int childCount = row.getChildCount();
          boolean anyVisible = false;
          for (int j = 0; j < childCount; ++j) {
            if (row.getChildAt(j).getVisibility() == View.VISIBLE) {
              anyVisible = true;
              break;
            }
          }
          row.setVisibility(anyVisible ? View.VISIBLE : View.GONE);
        }
      }
    }
  }

  /**
   * The view must exist under container. The changed color is used only when updated is true and
   * the new text differs from what the view showed before; otherwise numberColor is restored.
   */
  protected void bindSingleNumber(MagnumGame game, String key, int index,
                                  View container, int viewId, String value,
                                  boolean updated) {
    TextView tv = container.findViewById(viewId);
    if (value == null) value = "";
    String old = tv.getText().toString();
    tv.setText(value);
    int color = numberColor;
    if (updated && !old.equals(value)) {
      color = changedColor;
      if (updated && isSameAsCached(game, key, index, value)) {
        color = changedColor;
      }
    }
    tv.setTextColor(color);
  }

  /**
   * Plain coloring: changedColor when updated is true and the value matches the recent pushed
   * number for this game, key and index, otherwise numberColor.
   */
  protected void applyNumberText(MagnumGame game, String key, int index,
                                 TextView tv, String value, boolean updated) {
    if (value == null) value = "";
    tv.getText().toString();
    tv.setText(value);
    int color = numberColor;
    if (updated && isSameAsCached(game, key, index, value)) {
      color = changedColor;
    }
    tv.setTextColor(color);
  }

  /**
   * Registers the header for scrolling and fills its info and draw-number texts. It then updates
   * the topic's cache entry, comparing date strings: a later date replaces the entry, an equal
   * date refreshes its result, and an earlier one keeps the existing entry. Finally it styles the
   * header as live or fresh.
   */
  protected void bindHeader(View header, String topic, DrawResult result) {
    viewsByTopic.put(topic, header);
    setTextById(header, R.id.resinfo, formatDateOrPlaceholder(result));
    String drawId = result.getDrawId();
    setTextById(header, R.id.resdrawno, drawId == null ? "" : "#" + drawId);
    String drawDate = result.getDate();
    int cmp;
    CacheEntry existing = entriesByTopic.get(topic);
    // With no entry yet, cmp is forced to 1 so a new entry is always created and existing is
    // non-null below.
    if (existing == null) {
      cmp = 1;
    } else {
      cmp = drawDate.compareTo(existing.drawDate);
    }
    if (cmp > 0) {
      existing = new CacheEntry();
      existing.topic = topic;
      existing.drawDate = drawDate;
      existing.result = result;
      entriesByTopic.put(topic, existing);
    } else if (cmp == 0) {
      existing.drawId = result.getDate();
      existing.result = result;
    }
    existing.drawId = result.getDate();
    currentEntry = existing;
    String today = today();
    // Live and fresh styling apply only to a draw dated today by the server clock; an open draw
    // takes precedence over a settled one. Any other case falls through to the plain header.
    if (today.equals(drawDate)) {
      if (result.isOpen()) {
        header.findViewById(R.id.liveLabel).setVisibility(View.VISIBLE);
        header.findViewById(R.id.freshlabel).setVisibility(View.GONE);
        header.setBackgroundColor(getResources().getColor(R.color.header_background_live));
        return;
      }
      if (result.isSettled()) {
        header.findViewById(R.id.liveLabel).setVisibility(View.GONE);
        header.findViewById(R.id.freshlabel).setVisibility(View.VISIBLE);
        header.setBackgroundColor(getResources().getColor(R.color.header_background_fresh));
        return;
      }
    }
    header.findViewById(R.id.liveLabel).setVisibility(View.GONE);
    header.findViewById(R.id.freshlabel).setVisibility(View.GONE);
    header.setBackgroundColor(getResources().getColor(R.color.header_background));
  }

  /**
   * True only when every check passes: a pushed entry exists for game.id, its draw matches
   * currentEntry.drawId, the topic and index match, it is at most 120000 ms old, and the texts are
   * equal. A header-only entry keeps index -1, so it never matches a real index. Synchronized on
   * this, like the update block in onNewNumber.
   */
  private synchronized boolean isSameAsCached(MagnumGame game, String topic,
                                              int index, String value) {
    CacheEntry entry = entriesByTopic.get(game.id);
    if (entry == null) return false;
    if (!currentEntry.drawId.equals(entry.drawDate)) return false;
    if (!topic.equals(entry.number)) return false;
    if (index != entry.index) return false;
    long diff = ServerClock.getInstance().getCurrentTime() - entry.timestamp;
    if (diff > ENTRY_MAX_AGE_MS) return false;
    return sameJsonText(entry.value, value);
  }

  /**
   * Null and JSONObject.NULL both compare as empty text, and other values compare by toString. For
   * example Integer 1234 equals "1234".
   */
  private static boolean sameJsonText(Object a, Object b) {
    String text1 = a == null || a == JSONObject.NULL ? "" : a.toString();
    String text2 = b == null || b == JSONObject.NULL ? "" : b.toString();
    return text1.equals(text2);
  }

  /**
   * Returns null when there is no matching announcement or it has no "msg". When a "url" is
   * present, the {org}, {country} and optional {lang} placeholders are replaced with URL-encoded
   * values, and tapping the text opens WebActivity with the result. Without a url, the text is not
   * clickable.
   */
  protected View buildNoticeView(String productKey, String country) {
    JSONObject notice = findAnnouncement(productKey, country);
    if (notice == null) return null;
    String message = notice.optString("msg", null);
    if (message == null) return null;
    View root = getLayoutInflater().inflate(R.layout.notice_view, null);
    TextView tv = root.findViewById(R.id.notice_text);
    tv.setText(message);
    String lang = AppUtils.resolveLanguage();
    String url = notice.optString("url", null);
    String fullUrl = null;
    if (url != null) {
      String orgEnc = AppUtils.urlEncode(productKey);
      String cntEnc = AppUtils.urlEncode(country);
      url = url.replace("{org}", orgEnc);
      url = url.replace("{country}", cntEnc);
      // With no resolved language, {lang} is left in the URL as is.
      if (lang != null) {
        String langEnc = AppUtils.urlEncode(lang);
        fullUrl = url.replace("{lang}", langEnc);
      } else {
        fullUrl = url;
      }
      final String link = fullUrl;
      tv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(getContext(), WebActivity.class);
          i.putExtra("url", link);
          startActivity(i);
        }
      });
    }
    return root;
  }

  /**
   * Looks under "ann" in the version-check data, trying in order organization_lang, organization,
   * country_lang and country, and returns the first object found. It returns null when the data or
   * the "ann" object is absent.
   */
  protected JSONObject findAnnouncement(String organization, String country) {
    String lang = AppUtils.resolveLanguage();
    JSONObject verCheckData = State.getInstance().getVerCheckData();
    if (verCheckData == null) return null;
    JSONObject root = verCheckData.optJSONObject("ann");
    if (root == null) return null;
    JSONObject res = null;
    String key = organization + "_" + lang;
    res = root.optJSONObject(key);
    if (res == null) {
      res = root.optJSONObject(organization);
    }
    if (res == null) {
      String countryKey = country + "_" + lang;
      res = root.optJSONObject(countryKey);
      if (res == null) {
        res = root.optJSONObject(country);
      }
    }
    return res;
  }

  /**
   * An iconRes of 0 hides the logo. Tapping the info text sends a local "pastResult" broadcast
   * carrying productLabel as "hint".
   */
  protected View createResultHeader(int iconRes, String drawName,
                                    @NonNull String productLabel) {
    View header = getLayoutInflater().inflate(R.layout.result_header_v2, null);
    TextView nameTv = header.findViewById(R.id.title);
    nameTv.setText(drawName);
    ImageView icon = header.findViewById(R.id.logo);
    if (iconRes == 0) {
      icon.setVisibility(View.GONE);
    } else {
      icon.setImageDrawable(getResources().getDrawable(iconRes));
    }
    header.findViewById(R.id.resinfo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent("pastResult");
        i.putExtra("hint", productLabel);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
      }
    });
    return header;
  }

  /**
   * Requests for the generic3d4d layout are redirected to its v2 layout; every other id is
   * inflated as given.
   */
  protected View inflateResultLayout(int resId) {
    if (resId == R.layout.generic3d4d) {
      resId = R.layout.generic3d4d_v2;
    }
    return getLayoutInflater().inflate(resId, null);
  }

  /**
   * Does nothing when the hosting activity is finishing or destroyed. If the header or the scroll
   * view is missing, the topic is kept in pendingScrollTopic for onStart. Otherwise it scrolls so
   * the header's top edge is at the top of the view; a failure is only logged.
   */
  private void scrollToTopic(String topic) {
    Context ctx = getContext();
    if (ctx instanceof Activity) {
      Activity a = (Activity)ctx;
      if (a.isFinishing() || a.isDestroyed()) return;
    }
    View view = viewsByTopic.get(topic);
    if (view == null || scrollView == null) {
      pendingScrollTopic = topic;
      return;
    }
    try {
      scrollView.scrollTo(0, view.getTop());
    } catch (Exception e) {
      Log.e("CustomResultView", "Failed to scroll to result", e);
    }
  }

  /**
   * Clears the pending topic first and then posts the scroll to the main thread 50 ms later. If
   * the header is still missing then, scrollToTopic stores the topic as pending again.
   */
  private void scheduleScrollTo(final String topic) {
    pendingScrollTopic = null;
    MainHandlerUtil.postMainDelayed(new Runnable() {
      @Override
      public void run() {
        scrollToTopic(topic);
      }
    }, 50L);
  }

  /**
   * The fragment arguments must contain a "topics" string array; its entries become the watched
   * keys used to fetch results and to filter onNewNumber.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Resources res = getResources();
    numberColor = res.getColor(R.color.result_num);
    watchedColor = res.getColor(R.color.result_watched);
    changedColor = res.getColor(R.color.result_changed);
    watchedKeys = new HashSet<>();
    String[] topics = getArguments().getStringArray("topics");
    for (String t : topics) {
      watchedKeys.add(t);
    }
    selectorDrawable = res.getDrawable(R.drawable.actionbar_item_selector);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  /**
   * The scroll view and content layout are built once and returned again on later view creations,
   * so the views added by buildTemplate are kept. Registering here is paired with removal in
   * onDestroyView.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    if (scrollView == null) {
      Context ctx = getContext();
      scrollView = new ScrollView(ctx);
      contentLayout = new LinearLayout(ctx);
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      scrollView.addView(contentLayout);
    }
    ResultProvider rp = getDataStore();
    rp.addResultSubscriber(this);
    rp.addNumberListener(this);
    return scrollView;
  }

  /**
   * With updateTime 0, the template is built and the initial results are handled at once, but only
   * while the fragment is still added. Otherwise the same work is posted after updateTime ms, and
   * it first checks that the activity is alive and the fragment still attached, since the view may
   * be gone by then.
   */
  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (updateTime == 0L) {
      if (!templateLoaded) {
        try {
          buildTemplate();
          notifyResultViewInitialized();
          templateLoaded = true;
        } catch (Exception e) {
          Log.e("CustomResultView", "Failed to load template", e);
        }
      }
      resultsByKey = getDataStore().getResultsByIds(watchedKeys);
      if (isAdded() && !isDetached() && !isRemoving()) {
        try {
          handleMatchingResult(FetchReason.INITIAL_LOAD, resultsByKey);
        } catch (Throwable t) {
          Log.e("CustomResultView", "Failed to update", t);
        }
      }
    } else {
      MainHandlerUtil.postMainDelayed(new Runnable() {
        @Override
        public void run() {
          Context ctx = getContext();
          if (ctx instanceof Activity) {
            Activity a = (Activity)ctx;
            if (a.isFinishing() || a.isDestroyed()) return;
          }
          if (isAdded() && !isDetached() && !isRemoving()) {
            if (!templateLoaded) {
              buildTemplate();
              notifyResultViewInitialized();
              templateLoaded = true;
            }
          }
          ResultProvider rp = getDataStore();
          resultsByKey = rp.getResultsByIds(watchedKeys);
          if (!isAdded() || isDetached() || isRemoving()) return;
          try {
            handleMatchingResult(FetchReason.INITIAL_LOAD, resultsByKey);
          } catch (Throwable e) {
            Log.e("CustomResultView", "Failed to update", e);
          }
        }
      }, updateTime);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (pendingScrollTopic != null) {
      scheduleScrollTo(pendingScrollTopic);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void resetViews() {
    // no-op
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Fresh means dated today and, unless endTime is 0 or below, ended at most FRESH_SECONDS ago;
   * endTime is in seconds, while the clock is in milliseconds. For example, with now 1,000,000,000
   * ms the time is 1,000,000 s, so an endTime of 997,000 gives a delta of 3000, which counts as
   * fresh.
   */
  protected static boolean isFreshResult(DrawResult result) {
    String today = today();
    String date = result.getDate();
    if (!today.equals(date)) return false;
    long endTime = result.getEndTime();
    if (endTime <= 0) return true;
    long now = ServerClock.getInstance().getCurrentTime();
    long seconds = now / 1000L;
    long delta = seconds - endTime;
    return delta <= FRESH_SECONDS;
  }

  /**
   * Fresh results are returned as the same list; older ones get a copy without the "-", "----" and
   * "****" placeholders. For example ["1234","-","5678"] becomes ["1234","5678"]. Null stays null.
   */
  protected static List<String> filterSeparators(DrawResult draw, List<String> src) {
    if (src == null) return null;
    if (isFreshResult(draw)) return src;
    List<String> result = new ArrayList<>(src.size());
    for (String s : src) {
      if ("-".equals(s) || "----".equals(s) || "****".equals(s)) {
        continue;
      }
      result.add(s);
    }
    return result;
  }

  @Override
  public void setDrawDate(String drawDate) {
    if (scrollView == null) {
      pendingScrollTopic = drawDate;
    } else {
      scheduleScrollTo(drawDate);
    }
  }

  @Override
  public void onDestroyView() {
    ResultProvider rp = getDataStore();
    rp.removeResultSubscriber(this);
    rp.removeNumberListener(this);
    super.onDestroyView();
  }

  @Override
  public void onNewNumber(MagnumGame game, String drawId,
                          String topic, int division, Object value) {
    if (!watchedKeys.contains(game.id)) return;
    if (!MagnumGame.isSpecialId(topic)) return;
    synchronized (this) {
      CacheEntry existing = entriesByTopic.get(game.id);
      int cmp;
      if (existing == null) {
        cmp = 1;
      } else {
        cmp = drawId.compareTo(existing.drawDate);
      }
      long now = ServerClock.getInstance().getCurrentTime();
      if (cmp > 0) {
        CacheEntry newEntry = new CacheEntry();
        newEntry.topic = game.id;
        entriesByTopic.put(game.id, newEntry);
        newEntry.number = topic;
        newEntry.drawDate = drawId;
        newEntry.index = division;
        newEntry.value = value;
        newEntry.timestamp = now;
      } else if (cmp == 0) {
        existing.drawDate = drawId;
        existing.number = topic;
        existing.index = division;
        existing.value = value;
        existing.timestamp = now;
      }
    }
  }

  protected static String today() {
    return ServerClock.getInstance().getCurrentDate();
  }

  protected ViewGroup getContentLayout() {
    return contentLayout;
  }

  protected abstract void buildTemplate();

  /**
   * Holds either a header record (topic, drawDate, drawId, result) or a pushed number (topic as
   * game id, number, drawDate as draw id, index, value, timestamp), depending on which path
   * created it.
   */
  private static class CacheEntry {
    public DrawResult result;
    public String topic;
    public String drawId;
    public String drawDate;
    public String number;
    public Object value;
    public long timestamp;
    public int index = -1;
  }

  /**
   * One hour, compared against the draw end time in seconds.
   */
  private static long FRESH_SECONDS = 60 * 60;

  protected void setColorScheme(ColorScheme c) {
    colors = c;
  }
}
