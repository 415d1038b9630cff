/*
 * Loads Typefaces from assets/fonts and caches them under a caller-chosen key, so each key is
 * loaded only once.
 */
package com.pe.videodownloader.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

	private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();	

	public static Typeface loadTypeface(Context context,String key, String fontName) {
		synchronized (fontCache) {
				Typeface tf = null;
				// The check and put run under the map's lock. A failed load returns null and
				// caches nothing, so the next call tries again.
				if (!fontCache.containsKey(key)) {
						try {
								tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
						} catch (Exception e) {
								return null;
						}
						fontCache.put(key, tf);
				}
				return fontCache.get(key);
		}
}
}
