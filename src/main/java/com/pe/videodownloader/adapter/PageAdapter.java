/*
 * Feeds a fixed list of prebuilt PageView pages to a ViewPager. instantiateItem attaches the page
 * at a position and returns the page itself as its key, isViewFromObject matches keys by identity,
 * and destroyItem detaches the page again. Pages are never recreated, so the same views return
 * each time they come back into range.
 */
package com.pe.videodownloader.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pe.videodownloader.view.PageView;

import java.util.List;

public class PageAdapter extends PagerAdapter {
	private Context context;
	private List<PageView> pages = null;
	
	public PageAdapter(Context context, List<PageView> pages) {
		this.context = context;
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return (pages != null ? pages.size() : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		try {
			// If addView throws, for example because the page still has a parent, the exception is
			// printed and the page is returned anyway.
			container.addView(pages.get(position));	
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return pages.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
