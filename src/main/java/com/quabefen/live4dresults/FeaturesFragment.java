/*
 * Menu of feature buttons. onCreateView inflates frag_features and makes the fragment itself the
 * click listener for seven buttons. onClick maps each button id to a screen to start, except the
 * rate button, which opens the marketplace link through AppUtils. On each resume the news button
 * is hidden while State holds no news version and shown otherwise.
 */
package com.quabefen.live4dresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import unnamed.AppUtils;

public class FeaturesFragment extends Fragment implements View.OnClickListener {
  private View rootView;

  @Override
  public void onClick(View v) {
    FragmentActivity activity = getActivity();

    // Ids not listed here fall through and do nothing.
    switch (v.getId()) {
    case R.id.bLucky:
      startActivity(new Intent(activity, LuckyActivity.class));
      break;
    case R.id.bNumHistory:
      startActivity(new Intent(activity, NumberHistory.class));
      break;
    case R.id.bRateUs:
      AppUtils.openUrl(getActivity(), Constants.MARKETPLACE_URL);
      break;
    case R.id.bDream:
      startActivity(new Intent(activity, DreamActivity.class));
      break;
    case R.id.bSettings:
      startActivity(new Intent(activity, SettingsActivity.class));
      break;
    case R.id.bNews:
      startActivity(new Intent(activity, WebActivity.class));
      break;
    case R.id.bWatchList:
      startActivity(new Intent(activity, WatchlistActivity.class));
      break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Kept in a field because onResume looks up the news button on it again.
    rootView = inflater.inflate(R.layout.frag_features, container, false);

    View v = rootView.findViewById(R.id.bNumHistory);
    v.setOnClickListener(FeaturesFragment.this);
    v = rootView.findViewById(R.id.bDream);
    v.setOnClickListener(FeaturesFragment.this);
    v = rootView.findViewById(R.id.bLucky);
    v.setOnClickListener(FeaturesFragment.this);
    v = rootView.findViewById(R.id.bWatchList);
    v.setOnClickListener(FeaturesFragment.this);
    v = rootView.findViewById(R.id.bSettings);
    v.setOnClickListener(FeaturesFragment.this);
    v = rootView.findViewById(R.id.bNews);
    v.setOnClickListener(FeaturesFragment.this);
    v = rootView.findViewById(R.id.bRateUs);
    v.setOnClickListener(FeaturesFragment.this);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    View newsView = rootView.findViewById(R.id.bNews);
    State state = State.getInstance();
    // Checked on every resume rather than once, so the button follows news availability after the
    // user returns from other screens.
    if (state.getNewsVersion() == null) {
      newsView.setVisibility(View.GONE);
    } else {
      newsView.setVisibility(View.VISIBLE);
    }
  }

  public interface FeaturesFragmentListener {
    void onCloseFeaturesFragment();
  }
}
