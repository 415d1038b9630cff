/*
 * Flags a URL as an ad when a regex from a string resource, compiled on first call, occurs
 * anywhere in it.
 */
package com.pe.videodownloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsFilter {
	private static String regex = "";
	private static Pattern pattern = null;

	public static boolean isAd(String url) {
		if (pattern == null) {
			regex = VideoDownloaderApplication.getAppContext().getString(R.string.filter_ads);
			pattern = Pattern.compile(regex);
		}
		Matcher matcher = pattern.matcher(url);
		return matcher.find();
	}
}
