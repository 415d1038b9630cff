/*
 * Flags a URL as a resource when a regex from a string resource, compiled on first call, occurs
 * anywhere in it.
 */
package com.pe.videodownloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceFilter{

	private static String regex = "";
	private static Pattern pattern = null;
	private static Matcher matcher;

	public static boolean isResource(String url) {
		if (pattern == null) {
			regex = VideoDownloaderApplication.getAppContext().getString(R.string.filter_resource);
			pattern = Pattern.compile(regex);
		}
		matcher = pattern.matcher(url);
		return matcher.find();
	}
}
