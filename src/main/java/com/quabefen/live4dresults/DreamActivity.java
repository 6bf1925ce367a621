/*
 * Dream-number lookup screen. Text in the keywords box is run through DreamMatcher against a
 * per-language text asset, after a short delay or on an explicit search, and up to 100 matches
 * fill a list of dream and number pairs. A Handler-posted searchRunnable is the only path into the
 * adapter's Filter; each trigger cancels the pending run before posting a new one, and a progress
 * view replaces the list while a search is pending. The language spinner, set from the device
 * language at start, picks the asset. Tapping a result shows options for its number, and a long
 * press opens its number history.
 */
package com.quabefen.live4dresults;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quabefen.live4dresults.ui.AppActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DreamMatcher;
import unnamed.DreamResult;

public class DreamActivity extends AppActivity {
  private EditText keywordsInput;
  private SearchAdapter searchAdapter;
  private ListView resultList;
  /**
   * Created with the no-argument constructor while the activity is built on the main thread, so
   * searchRunnable runs on the UI thread and can read the EditText.
   */
  private Handler handler = new Handler();
  /**
   * Language code that forms the asset file name; the spinner writes it on the UI thread and the
   * filter's background worker reads it.
   */
  private String language;

  private Runnable searchRunnable;

  /**
   * Starts with an empty backing list, which its filter's publishResults refills in full.
   */
  private class SearchAdapter extends ArrayAdapter<DreamResult> implements Filterable {
    private Filter filter;

    public SearchAdapter(Context context, int resId) {
      super(context, resId, new ArrayList<DreamResult>());
    }

    @Override
    public View getView(int index, View cellView, ViewGroup parent) {
      // Reuses the recycled row when the list supplies one and inflates dream_search_item only
      // otherwise.
      if (cellView == null) {
        LayoutInflater inflater = getLayoutInflater();
        cellView = inflater.inflate(R.layout.dream_search_item, null);
      }

      DreamResult dreamResult = getItem(index);

      TextView dream = cellView.findViewById(R.id.tDream);
      dream.setText(dreamResult.dream);

      TextView number = cellView.findViewById(R.id.tNumber);
      number.setText(dreamResult.number);

      return cellView;
    }

    public Filter getFilter() {
      // One filter, so its worker runs the searches in order and the newest one publishes last.
      if (filter == null) filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence s) {
          FilterResults fr = new FilterResults();
          // A null constraint yields results with null values, which publishResults treats as
          // nothing to change beyond showing the list again.
          if (s == null) {
            return fr;
          }

          // Maps "in" to "ms" so both load the same file, "dream/m4d_ms.txt".
          if ("in".equals(language)) {
            language = "ms";
          }

          String resPath = "dream/m4d_" + language + ".txt";
          List<DreamResult> foundMatches = DreamMatcher.findMatches(DreamActivity.this, resPath, s.toString());
          // Caps the list at 100 rows; subList returns a view of the matcher's list, not a copy.
          if (foundMatches.size() > 100) {
            foundMatches = foundMatches.subList(0, 100);
          }

          fr.values = foundMatches;
          fr.count = foundMatches.size();

          return fr;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Runs on the UI thread. The spinner is hidden and the list shown before the null check,
          // so every outcome ends the loading state.
          findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
          resultList.setVisibility(View.VISIBLE);

          @SuppressWarnings("unchecked")
          List<DreamResult> dreams = (List<DreamResult>)results.values;
          if (dreams == null) {
            return;
          }

          try {
            clear();
            for (DreamResult d : dreams) {
              add(d);
            }
          }
          finally {
            // Placed in finally so the list is told to redraw even if adding throws partway
            // through.
            notifyDataSetChanged();
          }
        }
      };
      return filter;
    }
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    View focused = getCurrentFocus();
    if (focused != null && imm != null) {
      imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Used for explicit searches, so it waits only 10 ms instead of the 500 ms typing delay.
   * Removing the callback first leaves at most one search pending.
   */
  private void startSearch() {
    findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    resultList.setVisibility(View.INVISIBLE);
    hideKeyboard();

    handler.removeCallbacks(searchRunnable);
    handler.postDelayed(searchRunnable, 10);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar ab = getSupportActionBar();
    ab.setIcon(R.drawable.icmain_dream);

    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_dream);

    language = "en";

    resultList = findViewById(R.id.searchResult);
    searchAdapter = new SearchAdapter(this, android.R.layout.simple_dropdown_item_1line);
    resultList.setAdapter(searchAdapter);
    // Touching the result list hides the keyboard
    resultList.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent e) {
        hideKeyboard();
        return false;
      }
    });

    resultList.setOnItemClickListener(new ListView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DreamResult dreamResult = searchAdapter.getItem(position);
        if (dreamResult == null) {
          return;
        }

        AppUtils.showOptionsDialog(DreamActivity.this, dreamResult.number);
      }
    });
    resultList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DreamResult dreamResult = searchAdapter.getItem(position);
        if (dreamResult == null) {
          // Returning true consumes the long press, so the tap handler does not also fire.
          return true;
        }

        Intent i = new Intent(DreamActivity.this, NumberHistory.class);
        i.putExtra("num", dreamResult.number);
        startActivity(i);
        return true;
      }
    });

    // Reads the box when it fires, not when it is posted, so the search uses the latest text. It
    // then scrolls back to the top for the new results.
    searchRunnable = new Runnable() {
      @Override
      public void run() {
        String query = keywordsInput.getText().toString();
        searchAdapter.getFilter().filter(query);
        resultList.smoothScrollToPosition(0);
      }
    };

    keywordsInput = findViewById(R.id.keywords);
    // Debounces typing: beforeTextChanged cancels the pending search and afterTextChanged reposts
    // it 500 ms out. Typing "rain" quickly therefore triggers one search about 500 ms after the
    // final "n".
    keywordsInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        resultList.setVisibility(View.INVISIBLE);

        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        handler.removeCallbacks(searchRunnable);
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    keywordsInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          findViewById(R.id.spinner).setVisibility(View.VISIBLE);
          resultList.setVisibility(View.INVISIBLE);

          hideKeyboard();

          handler.removeCallbacks(searchRunnable);
          handler.postDelayed(searchRunnable, 10);
        }
        // Returning false lets the editor's default action handling run as well, including after
        // Done.
        return false;
      }
    });

    Button findDream = findViewById(R.id.bFindDream);
    findDream.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startSearch();
      }
    });

    Button back = findViewById(R.id.backButton);
    back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    Spinner spLang = findViewById(R.id.spLang);
    // Spinner positions are 0 for English, 1 for Malay and 2 for Chinese. "ms", "in" and "id"
    // select position 1, and any other language falls back to position 0 with "en".
    String currentLanguage = AppUtils.resolveLanguage();
    if ("ms".equals(currentLanguage) || "in".equals(currentLanguage) || "id".equals(currentLanguage)) {
      spLang.setSelection(1);
    }
    else if ("zh".equals(currentLanguage)) {
      spLang.setSelection(2);
    }
    else {
      spLang.setSelection(0);
      currentLanguage = "en";
    }
    language = currentLanguage;
    spLang.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1) {
          language = "ms";
        }
        else if (position == 2) {
          language = "zh";
        }
        else {
          language = "en";
        }
        // A language switch clears DreamMatcher's cache and reruns the search only when the box
        // has text.
        if (keywordsInput.getText().toString().length() > 0) {
          DreamMatcher.clearCache();
          startSearch();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    Intent intent = getIntent();
    if (intent != null) {
      String prefilledText = intent.getStringExtra("text");
      // A "text" extra prefills the box and searches straight away. setText also fires the text
      // watcher's 500 ms post, which startSearch then replaces with its 10 ms one.
      if (prefilledText != null) {
        keywordsInput.setText(prefilledText);
        keywordsInput.clearFocus();
        startSearch();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    switch (itemId) {
    case android.R.id.home:
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected String getPageConfigKey() {
    return "dict";
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.dream_title;
  }
}
