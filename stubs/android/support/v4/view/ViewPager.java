// Stand-in for the Android support library's ViewPager, under the short member names the app calls:
// shows one page of a PagerAdapter at a time and switches pages on request (no swiping). Not the real library.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    /** Page change listener. */
    public interface f {
        /** The page at position became the current one. */
        void a(int position);

        /** The pager scrolled. */
        void a(int position, float positionOffset, int positionOffsetPixels);

        /** The scroll state changed. */
        void b(int state);
    }

    private PagerAdapter adapter;
    private final List<Object> items = new ArrayList<Object>();
    private final List<f> listeners = new ArrayList<f>();
    private int currentItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a page change listener. */
    public void a(f listener) {
        listeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        // Every page stays instantiated, so any limit is met.
    }

    /** Drops the pages of the previous adapter, then instantiates every page of the new one and shows the first. */
    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                adapter.destroyItem(this, i, items.get(i));
            }
        }
        items.clear();
        currentItem = 0;
        adapter = newAdapter;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.instantiateItem(this, i));
            }
        }
        showCurrentItem();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the page at item (kept within the pages); listeners hear only of a real change. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (items.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, items.size() - 1));
        if (item == currentItem) {
            return;
        }
        currentItem = item;
        showCurrentItem();
        for (f listener : new ArrayList<f>(listeners)) {
            listener.a(item);
        }
    }

    private void showCurrentItem() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean current = !items.isEmpty() && adapter.isViewFromObject(child, items.get(currentItem));
            child.setVisibility(current ? View.VISIBLE : View.GONE);
        }
    }
}
