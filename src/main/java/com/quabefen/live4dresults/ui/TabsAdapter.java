/*
 * Supplies the view to show for each tab, looked up by the tab's index.
 */
package com.quabefen.live4dresults.ui;

import android.view.View;

public interface TabsAdapter {
    public View getView(int index);
}
