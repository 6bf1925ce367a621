/*
 * Keeps a single TableRow of tab views in step with a ViewPager, so the tab at the pager's current
 * position is the only one marked selected. setViewPager makes this view the pager's page
 * listener, and each page event is passed on to an optional listener set through
 * setOnPageChangeListener. Tabs are the child views of tabRow, and their order gives the page
 * index they stand for.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;


/**
 * A row of tabs bound to a ViewPager set through setViewPager. Tabs will be selected
 * automatically onPageSelected event.
 */
public class HorizontalTabsView extends TableLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewGroup tabRow;
    private ArrayList<View> tabs = new ArrayList<>();
    private ViewPager.OnPageChangeListener pageChangeListener;

    public HorizontalTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The row fills the table and is the only child added here; selectTab treats its children
        // as the tabs.
        tabRow = new TableRow(context);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        tabRow.setLayoutParams(lp);
        addView(tabRow);
    }

    public void setTabClickListener(TabClickListener listener) {

    }

    /**
     * An index outside 0..childCount-1, such as -1, leaves every tab unselected.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabRow.getChildCount(); ++i) {
            tabRow.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Selects the tab of the pager's current item whenever the layout changes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The current tab is reselected only when this layout pass changed the view's size or
        // position. A pass where nothing moved does not touch the tabs.
        if(viewPager != null && changed) {
            selectTab(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(pageChangeListener != null)
            pageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(pageChangeListener != null)
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if(pageChangeListener != null)
            pageChangeListener.onPageSelected(position);

        // The outside listener runs first, and only then is the tab for this position marked
        // selected.
        selectTab(position);
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // The pager holds one listener through this setter, so any listener set on it earlier is
        // replaced. Other code should register through this view's setOnPageChangeListener to keep
        // receiving events.
        pager.setOnPageChangeListener(this);
    }

    public void setAdapter(TabsAdapter adapter) {

    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public interface TabClickListener {

    }
}
