/*
 * Stand-in for the Material Components TabLayout (com.google.android.material.tabs). Material
 * Components 1.12.0's resources use <macro>, which Debian's aapt refuses ("Found tag macro where
 * item is expected"), and it needs AppCompat and its chain. Only what this project calls: a row of
 * tabs, each showing its custom view, where a click or select() selects the tab, marks its view
 * selected and tells the listeners.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private TabLayout parent;
        private View customView;
        private Object tag;

        public Tab setCustomView(View view) {
            customView = view;
            return this;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public Tab newTab() {
        Tab tab = new Tab();
        tab.parent = this;
        return tab;
    }

    public void addTab(final Tab tab) {
        tabs.add(tab);
        View view = tab.customView != null ? tab.customView : new View(getContext());
        view.setOnClickListener(v -> tab.select());
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    private void selectTab(Tab tab) {
        Tab previous = selected;
        if (previous == tab) {
            for (OnTabSelectedListener l : listeners) {
                l.onTabReselected(tab);
            }
            return;
        }
        selected = tab;
        if (previous != null) {
            setViewSelected(previous, false);
            for (OnTabSelectedListener l : listeners) {
                l.onTabUnselected(previous);
            }
        }
        setViewSelected(tab, true);
        for (OnTabSelectedListener l : listeners) {
            l.onTabSelected(tab);
        }
    }

    private static void setViewSelected(Tab tab, boolean selected) {
        if (tab.customView != null) {
            tab.customView.setSelected(selected);
        }
    }
}
