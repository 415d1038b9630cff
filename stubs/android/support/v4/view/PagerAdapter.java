// Stand-in for the Android support library's PagerAdapter: supplies the pages of a ViewPager. Not the real library.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page at position to container and returns the key object for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page of the given key object from container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);
}
