/*
 * Helpers for link parsing, naming, sizes, storage, deletion and the purchase check, all static
 * and stateless except the shared URL pattern and unit table. getFileName cuts a link down to its
 * last path segment, getFileNameFromUrl decodes it, and needsGeneratedName builds on both after
 * parseUrl accepts the link. formatFileSize turns byte counts into unit text, both for the storage
 * readers and for any size shown to the user. deleteFile and deleteFromMediaStore share the
 * media-index removal but differ in whether the file or its index row goes first.
 */
package com.pe.videodownloader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pe.videodownloader.type.FileCategory;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for URLs, file names, sizes, storage and the purchase check.
 */
public class FileUtils {
	/**
	 * Folder under external storage that downloads go to until another root folder is saved.
	 */
	private static final String APP_FOLDER = "VideoDownloader";

	/**
	 * Ordered smallest first; formatFileSize uses the number of divisions by 1024 as the index.
	 * The list ends at TB, so larger sizes stay in TB: 2048 TB prints "2,048 TB".
	 */
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * An http or https link, up to the first blank, quote, angle bracket or backslash.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>\\\\]+",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The last path segment of the URL as written (still encoded), without query and fragment.
	 * "https://host/a/clip.mp4?x=1" gives "clip.mp4"; a URL whose path ends in "/" gives "".
	 */
	public static String getFileName(String url) {
		// Null gives an empty name, so callers never get null back.
		if (url == null) {
			return "";
		}
		String path = url.trim();
		int end = path.length();
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		// Whichever of '?' or '#' comes first ends the path: in "a.mp4#t?x" the '#' wins and the
		// name is "a.mp4".
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		path = path.substring(0, end);
		// Text without "://" is taken as a path as it stands: "dir/a.mp4" gives "a.mp4".
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			// Skip "scheme://host"; a bare host has no path and so no name.
			int slash = path.indexOf('/', scheme + 3);
			path = (slash >= 0 ? path.substring(slash) : "");
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The file name a link points to, decoded: "https://host/a/my%20movie.mp4?x=1" gives
	 * "my movie.mp4". Never null.
	 */
	public static String getFileNameFromUrl(String url) {
		String name = getFileName(url);
		try {
			// If decoding throws, the still-encoded name from getFileName is returned.
			name = Uri.decode(name);
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * True for a valid link whose path gives no usable name: nothing after the last "/", or a
	 * name without an extension, such as a streamed video. A "videoplayback" link keeps its name,
	 * since its callers make it "videoplayback.mp4".
	 */
	public static boolean needsGeneratedName(String url) {
		// Text that is not an http or https link with a host never asks for a generated name.
		if (parseUrl(url) == null) {
			return false;
		}
		String name = getFileNameFromUrl(url);
		if (name.equals("videoplayback")) {
			return false;
		}
		int dot = name.lastIndexOf('.');
		// A dot at 0 (".mp4") leaves nothing before the extension, and a dot at the end ("clip.")
		// leaves an empty one; both count as no usable name, as does "stream" with no dot (-1).
		return dot <= 0 || dot == name.length() - 1;
	}

	/**
	 * The URL of an http or https link with a host, or null when the text is not such a link.
	 */
	public static URL parseUrl(String url) {
		if (url == null) {
			return null;
		}
		try {
			URL parsed = new URL(url.trim());
			// Locale.US keeps the case folding independent of the device language. A malformed
			// link throws into the catch below and gives null.
			String protocol = parsed.getProtocol().toLowerCase(Locale.US);
			if ((protocol.equals("http") || protocol.equals("https"))
					&& parsed.getHost() != null && parsed.getHost().length() > 0) {
				return parsed;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean isUrl(String text) {
		return parseUrl(text) != null;
	}

	/**
	 * Every http or https link written in the text, in order. JSON-escaped slashes ("\/") are
	 * read as plain ones. Returns an empty list when there is none.
	 */
	public static List<String> extractUrls(String html) {
		List<String> urls = new ArrayList<String>();
		if (html == null) {
			return urls;
		}
		// Unescaping first lets "https:\/\/host\/a.mp4" inside script JSON match as one link;
		// otherwise the pattern would stop at the first backslash.
		Matcher matcher = URL_PATTERN.matcher(html.replace("\\/", "/"));
		while (matcher.find()) {
			// HTML attributes write "&" as "&amp;", so a link copied from markup is turned back
			// into the one a request needs.
			urls.add(matcher.group().replace("&amp;", "&"));
		}
		return urls;
	}

	public static FileCategory getFileType(String name) {
		return getFileCategory(name);
	}

	/**
	 * The category of a file from its extension, case ignored. Unknown or missing extensions give
	 * Others.
	 */
	public static FileCategory getFileCategory(String name) {
		if (name == null) {
			return FileCategory.Others;
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return FileCategory.Others;
		}
		// Only the text after the last dot counts: "clip.TAR.GZ" gives "gz" and so Compressed,
		// "clip." gives "" and so Others. String.matches needs the whole extension to match, so
		// "mp4x" is not Video.
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		if (ext.matches("mp4|3gp|3gpp|mkv|avi|flv|mov|wmv|webm|m4v|mpg|mpeg|ts")) {
			return FileCategory.Video;
		} else if (ext.matches("mp3|wav|ogg|oga|m4a|aac|flac|wma|amr|mid|midi|opus")) {
			return FileCategory.Music;
		} else if (ext.matches("jpg|jpeg|png|gif|bmp|webp|svg|ico|heic")) {
			return FileCategory.Image;
		} else if (ext.matches("zip|rar|gzip|gz|7z|tar|tgz|bz2|xz")) {
			return FileCategory.Compressed;
		} else if (ext.matches("doc|docx|pdf|txt|xls|xlsx|ppt|pptx|rtf|odt|ods|odp|csv|epub")) {
			return FileCategory.Document;
		} else if (ext.matches("apk|exe|msi|jar|dmg|deb|bin")) {
			return FileCategory.Programs;
		}
		return FileCategory.Others;
	}

	public static String formatSize(long size) {
		return formatFileSize(size);
	}

	/**
	 * Bytes in the largest unit that keeps the number at 1 or more: 512 gives "512 B", 1536 gives
	 * "1.5 KB", 3 * 1024 * 1024 gives "3 MB". Zero and negative sizes give "0 B".
	 */
	public static String formatFileSize(double size) {
		if (size <= 0) {
			return "0 B";
		}
		int unit = 0;
		// Each pass divides by 1024: 1536 makes one pass, leaving 1.5 at index 1, "KB".
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		// "#,##0.##" keeps at most two decimals and drops trailing zeros (3.0 prints "3"); US
		// symbols fix the separators as "," and ".", so 1000 bytes prints "1,000 B" on any device.
		DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(size) + " " + SIZE_UNITS[unit];
	}

	public static String getDefaultRootFolder() {
		// Downloads land here until the settings screen stores another root folder.
		return Environment.getExternalStorageDirectory() + "/" + APP_FOLDER;
	}

	/**
	 * Size of external storage, formatted. An unreadable storage gives "0 B".
	 */
	public static String getTotalSize() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Both factors are long, so large volumes do not overflow int.
			return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
		} catch (Exception e) {
			e.printStackTrace();
			return formatSize(0);
		}
	}

	/**
	 * Space still free for the app on external storage, formatted.
	 */
	public static String getAvailableSize() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Available blocks are those the app may use, not all free blocks.
			return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
		} catch (Exception e) {
			e.printStackTrace();
			return formatSize(0);
		}
	}

	public static void hideKeyboard(Activity activity, View view) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Failures here are printed and otherwise ignored, so a missing window token never
			// breaks the caller.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the media index rows of the file, then the file itself if it is still there.
	 */
	public static boolean deleteFromMediaStore(ContentResolver resolver, File file) {
		try {
			// Rows are matched by their stored DATA path, so the file's absolute path has to equal
			// what the index recorded.
			int rows = resolver.delete(MediaStore.Files.getContentUri("external"),
					MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			System.out.println("deleteFromMediaStore: " + file.getAbsolutePath() + " rows: " + rows);
		} catch (Exception e) {
			// A file the media index does not hold, or may not be changed by this app, still goes.
			System.out.println("deleteFromMediaStore: " + file.getAbsolutePath() + " " + e.getMessage());
		}
		// True when the file was already gone or has just been deleted; false only when it exists
		// and deletion fails.
		return !file.exists() || file.delete();
	}

	/**
	 * Deletes the file from storage first. Its media index row goes only once the file is gone, so
	 * a file that cannot be deleted stays listed.
	 */
	public static boolean deleteFile(ContentResolver resolver, File file) {
		// A file that is already missing passes straight to the index cleanup.
		if (file.exists() && !file.delete()) {
			return false;
		}
		return deleteFromMediaStore(resolver, file);
	}

	/**
	 * The small thumbnail of the video with this MediaStore row id, or null when there is none.
	 */
	public static Bitmap getVideoThumbnail(Context context, int id) {
		try {
			// Null options ask for the default decoding; any failure gives null rather than
			// throwing.
			return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isAdFree(Context context) {
		return isPaidVersion(context);
	}

	/**
	 * True only when the stored purchase record names this app. Nothing in the app writes that
	 * record, so the app runs unpaid.
	 */
	public static boolean isPaidVersion(Context context) {
		// The stored record is compared with this app's package name.
		return DownloadPrefs.matchesOwObject(context, context.getPackageName());
	}
}
