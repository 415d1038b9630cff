/*
 * Checks whether a URL's lowercased file name ends in an auto-download extension from preferences;
 * the pattern is built once per process, so later preference edits are not seen.
 */
package com.pe.videodownloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTypeFilter {
	private static String regex = "";
	private static Pattern pattern = null;

	public static boolean matchesFileType(String url) {
		// Build our regex only once
		if (regex.equals("")) {
			// "mp4 avi" becomes mp4|avi, so "clip.mp4" matches.
			regex = "([^\\s]+(\\.(?i)(" + DownloadPrefs.getAutoDownloadFileTypes(VideoDownloaderApplication.getAppContext()).replace(" ", "|").toLowerCase() + "))$)";
		}
		if (pattern == null) {
			pattern = Pattern.compile(regex);
		}

		String fileName = FileUtils.getFileName(url.toLowerCase());

		System.out.println("testExp:fileName " + fileName);

		Matcher matcher = pattern.matcher(fileName);

		return matcher.matches();
	}
}
