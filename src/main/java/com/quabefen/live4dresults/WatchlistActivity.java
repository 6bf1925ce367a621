/*
 * Keeps a working copy of the watch list that every edit goes through. onCreate fills it from
 * Settings, the save and remove buttons change it, and store writes it back and reloads the
 * matcher. The list view only shows text rows rebuilt from that copy, so row positions match
 * indexes in the copy as long as refreshList runs after each change. Nothing is written until a
 * save or a remove goes through.
 */
package com.quabefen.live4dresults;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quabefen.live4dresults.ui.AppActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.WatchEntry;
import unnamed.WatchListMatcher;

/**
 * The watched numbers with their prize categories ("m" main, "s" special, "c" consolation) and
 * permutation choice. A tap on a row loads it for editing; saving a number already listed replaces
 * its entry. Opened with extra "num" to add that number.
 */
public class WatchlistActivity extends AppActivity {
  /**
   * The working copy. Row i of the list view shows entries.get(i), and the click listener relies
   * on that to find the tapped entry.
   */
  private final List<WatchEntry> entries = new ArrayList<>();
  private ArrayAdapter<String> adapter;
  private EditText etNumber;
  private CheckBox cbMain, cbSpecial, cbConsolation, cbPermutations;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.activity_watchlist);

    etNumber = findViewById(R.id.etNumber);
    cbMain = findViewById(R.id.cbWatchMain);
    cbSpecial = findViewById(R.id.cbWatchSpecial);
    cbConsolation = findViewById(R.id.cbWatchConsolation);
    cbPermutations = findViewById(R.id.cbPermutations);

    entries.addAll(Settings.getInstance().getWatchList());
    // The adapter holds its own list of display strings, not the entries, so refreshList must
    // refill it after every change to entries.
    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
    ListView list = findViewById(R.id.lvWatchList);
    list.setAdapter(adapter);
    list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> edit(entries.get(position)));
    refreshList();

    findViewById(R.id.bWatchSave).setOnClickListener(v -> save());
    findViewById(R.id.bWatchRemove).setOnClickListener(v -> remove());
    findViewById(R.id.backButton).setOnClickListener(v -> finish());

    // This only fills the form; the number is not added until the user presses save. All three
    // prize boxes are ticked, and the permutation box is left as it is.
    String num = getIntent().getStringExtra("num");
    if (num != null) {
      etNumber.setText(num);
      cbMain.setChecked(true);
      cbSpecial.setChecked(true);
      cbConsolation.setChecked(true);
    }
  }

  private void edit(WatchEntry entry) {
    etNumber.setText(entry.key);
    // entry.values is a comma-joined list; for example "m,c" ticks main and consolation and clears
    // special.
    List<String> prizes = AppUtils.splitOn(',', entry.values);
    cbMain.setChecked(prizes.contains("m"));
    cbSpecial.setChecked(prizes.contains("s"));
    cbConsolation.setChecked(prizes.contains("c"));
    cbPermutations.setChecked(entry.sortKeys);
  }

  /** Refuses anything but a 4-digit number with at least one prize category. */
  private void save() {
    String num = etNumber.getText().toString().trim();
    ArrayList<String> prizes = new ArrayList<>();
    if (cbMain.isChecked()) prizes.add("m");
    if (cbSpecial.isChecked()) prizes.add("s");
    if (cbConsolation.isChecked()) prizes.add("c");
    // The prize boxes are read before this check, so an empty choice is refused the same way as a
    // malformed number. For example, "123", or a valid number with no box ticked, shows the toast
    // and changes nothing.
    if (!AppUtils.isFourDigits(num) || prizes.isEmpty()) {
      Toast.makeText(this, R.string.watch_invalid, Toast.LENGTH_SHORT).show();
      return;
    }
    // A number already listed keeps its place and only has its categories and permutation flag
    // overwritten, so keys stay unique.
    WatchEntry entry = find(num);
    if (entry == null) {
      entry = new WatchEntry();
      entry.key = num;
      entries.add(entry);
    }
    entry.values = AppUtils.joinWith(",", prizes);
    entry.sortKeys = cbPermutations.isChecked();
    store();
  }

  private void remove() {
    // Matches the text in the field, not the row last tapped. An unknown number does nothing and
    // leaves the field as typed.
    WatchEntry entry = find(etNumber.getText().toString().trim());
    if (entry != null) {
      entries.remove(entry);
      etNumber.setText("");
      store();
    }
  }

  private WatchEntry find(String num) {
    for (WatchEntry entry : entries) {
      // Exact string match on the trimmed text, so "0123" and "123" are different keys.
      if (entry.key.equals(num)) return entry;
    }
    return null;
  }

  /** Saves the list and reloads the matcher, so results and notifications see it at once. */
  private void store() {
    Settings settings = Settings.getInstance();
    settings.setWatchList(entries);
    settings.saveAsync();
    // Settings saves in the background, but the matcher is loaded at once from the same list.
    WatchListMatcher.getInstance().load(entries);
    refreshList();
  }

  private void refreshList() {
    adapter.clear();
    for (WatchEntry entry : entries) {
      // For example "1234  [m,s]", with the permutation label added when sortKeys is set.
      adapter.add(entry.key + "  [" + entry.values + "]" + (entry.sortKeys ? "  " + getString(R.string.watch_perm) : ""));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's up arrow closes the screen, just as the back button does.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected String getPageConfigKey() {
    return "watch";
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.menu_watched;
  }
}
