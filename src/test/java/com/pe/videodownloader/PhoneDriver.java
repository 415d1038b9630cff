package com.pe.videodownloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the phone, and this driver plays the phone's part (the launcher,
 * a person's taps and typing, links handed over, the web engine's page events, the camera's read,
 * Wi-Fi, the media index, the screen) and nothing more. With no steps it launches the home screen,
 * prints it and writes a screenshot; -Dsteps=FILE runs one step a line (see README.md).
 */
@RunWith(PhoneDriver.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneDriver {
    /**
     * Used to load the app's classes by name and to resolve view ids, so every id looked up must
     * belong to the app.
     */
    static final String PKG = "com.pe.videodownloader";

    /** A new process for each test: the app's statics start empty, as they do on a phone. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            // Works through the sandbox's class loader, whose copies of the app's classes are the
            // ones the test runs against.
            ClassLoader loader = sandbox.getRobolectricClassLoader();
            // Each pair names a class under PKG and one of its static fields; a renamed or missing
            // field makes getDeclaredField throw, and the test fails before it starts.
            String[][] statics = { { "AnalyticsTrackers", "instance" }, { "VideoDownloaderApplication", "instance" },
                    { "data.DatabaseManager", "database" }, { "data.DatabaseManager", "helper" },
                    { "FileTypeFilter", "pattern" }, { "FileTypeFilter", "regex" }, { "AdsFilter", "pattern" }, { "ResourceFilter", "pattern" },
                    { "ProgressDialogHelper", "dialog" }, { "LoadingDialogHelper", "dialog" } };
            for (String[] s : statics) {
                Field f = loader.loadClass(PKG + "." + s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                // Every field is cleared to null except regex, which gets an empty string.
                f.set(null, s[1].equals("regex") ? "" : null);
            }
            Field tasks = loader.loadClass(PKG + ".download.DownloadManager").getDeclaredField("tasks");
            tasks.setAccessible(true);
            // A fresh, empty task list, so the pauses sent in afterTest only reach workers started
            // during this test.
            tasks.set(null, new ArrayList<Object>());
            // Called after the clearing, so the superclass prepares the environment with the
            // statics already reset.
            super.beforeTest(sandbox, method, bootstrapped);
        }

        /** The process ends: its download workers stop after their current chunk, and their pool goes. */
        @Override
        protected void afterTest(FrameworkMethod method, Method bootstrapped) {
            try {
                // DownloadManager is loaded from the loader of the test method that just ran, so
                // these are that test's workers and pool.
                Class<?> manager = bootstrapped.getDeclaringClass().getClassLoader().loadClass(PKG + ".download.DownloadManager");
                Field tasks = manager.getDeclaredField("tasks"), executor = manager.getDeclaredField("executor");
                tasks.setAccessible(true);
                executor.setAccessible(true);
                // Each worker is paused through its public pause method, found by reflection,
                // before the pool is shut down.
                for (Object worker : (List<?>) tasks.get(null)) worker.getClass().getMethod("pause").invoke(worker);
                ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(null);
                if (pool != null) {
                    pool.shutdown();
                    // Waits at most 30 s for running chunks to end; if they have not ended,
                    // teardown goes on anyway.
                    pool.awaitTermination(30, TimeUnit.SECONDS);
                }
                // Cleared so a later read of the field finds no pool instead of this shut-down
                // one.
                executor.set(null, null);
            } catch (Exception e) {
                // Any reflective failure is rethrown unchecked, so the test fails instead of
                // passing silently.
                throw new RuntimeException(e);
            }
            super.afterTest(method, bootstrapped);
        }
    }

    /** Android carries a broadcast across processes as a parcel: receivers get copies of its extras. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ParcelingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // Writing the intent out and reading it back gives receivers an Intent whose extras
            // are new objects, not the sender's.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Parcelable extras of the app's own classes are read back with this loader when a
            // receiver first touches them.
            copy.setExtrasClassLoader(PhoneDriver.class.getClassLoader());
            if (copy.getComponent() == null) {
                // A broadcast that names no component goes through the usual shadow delivery.
                super.sendBroadcast(copy);
                return;
            }
            // An explicit broadcast reaches only the receiver it names.
            for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (r.broadcastReceiver.getClass().getName().equals(copy.getComponent().getClassName())) {
                    // Posted to the main looper instead of called inline, so delivery happens
                    // while settle runs the looper; every registered receiver of the named class
                    // gets it.
                    new Handler(Looper.getMainLooper()).post(() -> r.broadcastReceiver.onReceive(r.context, copy));
                }
            }
        }
    }

    /** The phone's media index (content://media): rows of files the phone has scanned. */
    public static class MediaIndex extends ContentProvider {
        /**
         * A row's position plus one is its _id; delete sets rows to null instead of removing them,
         * so later rows keep their ids.
         */
        static final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

        @Override public boolean onCreate() { return true; }

        /**
         * Gives the segment name a URI must contain to list the path; e.g. "Movies/Trip.MKV" is
         * lower-cased and maps to video, "song.mp3" to audio, and any other extension to files.
         */
        static String kind(String path) {
            String p = path.toLowerCase();
            if (p.matches(".*\\.(mp4|3gp|mkv|avi|webm|mov|flv)")) return "video";
            if (p.matches(".*\\.(mp3|m4a|wav|ogg|aac|flac)")) return "audio";
            if (p.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)")) return "images";
            return "files";
        }

        private boolean matches(Uri uri, int row, String selection, String[] args) {
            String path = paths.get(row);
            // A URI reaches a row only if one of its path segments is the row's kind or "file", so
            // a video URI never lists an audio row.
            if (!uri.getPathSegments().contains(kind(path)) && !uri.getPathSegments().contains("file")) return false;
            // A numeric last segment asks for one row by id; e.g. ".../video/media/2" matches only
            // position 1.
            if (uri.getLastPathSegment().matches("\\d+")) return Integer.parseInt(uri.getLastPathSegment()) == row + 1;
            if (selection == null) return true;
            Matcher m = Pattern.compile("\\s*(\\w+)\\s*(=|like|LIKE)\\s*\\?\\s*").matcher(selection);
            // Only one-column selections of the form "col = ?" or "col like ?" are understood; any
            // other selection, or no args, lets every row of the kind through.
            if (!m.matches() || args == null || args.length == 0) return true;
            // _id is compared as the row number in text and any other column against the full
            // path, with like treated as plain equality; e.g. "_data=?" with clip.mp4's path
            // matches that row alone.
            String value = m.group(1).equals("_id") ? String.valueOf(row + 1) : path;
            return value.equals(args[0]);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With no projection the cursor has the _id and _data columns.
            String[] columns = projection != null ? projection : new String[] { "_id", "_data" };
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < paths.size(); i++) {
                // Rows deleted earlier are null and never returned; the sort argument is not
                // applied, so rows come back in index order.
                if (paths.get(i) == null || !matches(uri, i, selection, args)) continue;
                File file = new File(paths.get(i));
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    String col = columns[c];
                    // _id gets position plus one, _size the file's current length on disk,
                    // _display_name and title the file name; every other column, _data included,
                    // gets the full path.
                    row[c] = col.equals("_id") ? (Object) (i + 1) : col.equals("_size") ? (Object) file.length()
                            : col.equals("_display_name") || col.equals("title") ? file.getName() : file.getPath();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i) != null && matches(uri, i, selection, args)) {
                    // Nulled in place so the other rows keep their positions and ids; the count is
                    // what the caller gets back.
                    paths.set(i, null);
                    count++;
                }
            }
            return count;
        }

        /**
         * Rows enter the index only through the "media" step; inserts and updates from the app
         * change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The top of the stack is the front activity; requestCodes and startIntents hold entries for
     * the same activities in the same order, index 0 being the top, because ArrayDeque iterates
     * from the head that push fills.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    /**
     * Results waiting for the next start of the scanner activity, used first in, first out.
     */
    private final Deque<String> scans = new ArrayDeque<>();
    /**
     * Built on the first service start and reused for every later start command until
     * restartService replaces it.
     */
    private ServiceController<VideoDownloadService> service;
    /**
     * Receivers already registered at boot; the wifi step treats them as the manifest's and skips
     * them.
     */
    private final List<Object> manifestReceivers = new ArrayList<>();
    /**
     * Number of toasts already printed; when several appear in one settle, only the latest is
     * printed.
     */
    private int toasts;
    /**
     * Boot work runs once per driver, on the first run call.
     */
    private boolean booted;
    /**
     * Every line this driver has printed; run returns only the part it added.
     */
    public final StringBuilder out = new StringBuilder();

    /** The start: -Dsteps=FILE runs those steps; with none, the home screen is shown and shot. */
    @Test
    public void start() throws Exception {
        // Defaults to no steps file and a shot written to target/start.png.
        String steps = System.getProperty("steps", "");
        if (steps.isEmpty()) {
            run("screen", "shot " + System.getProperty("shot", "target/start.png"));
        } else {
            // One step per line of the file; run skips blank lines and lines starting with #.
            run(Files.readAllLines(Paths.get(steps)).toArray(new String[0]));
        }
    }

    /** Runs steps; the home screen is launched first unless the first step launches or opens. */
    public String run(String... steps) throws Exception {
        // Marks where this call's output begins.
        int from = out.length();
        if (!booted) {
            booted = true;
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            String[] permissions = pm.getPackageInfo(PKG, PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Every permission the manifest requests is granted, so the app's permission checks
            // pass.
            shadowOf(app).grantPermissions(permissions);
            // Taken before any activity starts, so receivers registered later at run time are not
            // in this list.
            for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) manifestReceivers.add(r.broadcastReceiver);
            // The index is static and shared by drivers in the same class loader, so it is emptied
            // here.
            MediaIndex.paths.clear();
            File sd = Environment.getExternalStorageDirectory();
            // Gives StatFs the storage's real total, free and usable space in blocks, so the sizes
            // the app shows are nonzero.
            ShadowStatFs.registerStats(sd, (int) (sd.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (sd.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (sd.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
            Robolectric.setupContentProvider(MediaIndex.class, "media");
            String first = steps.length > 0 ? steps[0].trim() : "";
            // A first step that launches or opens creates the first activity itself, so the home
            // screen is not launched beneath it.
            if (!first.startsWith("launch ") && !first.startsWith("open ")) {
                step("launch MainTabActivity");
            }
        }
        for (String s : steps) {
            if (!s.trim().isEmpty() && !s.trim().startsWith("#")) {
                step(s.trim());
            }
        }
        return out.substring(from);
    }

    private void print(String line) {
        System.out.println(line);
        out.append(line).append('\n');
    }

    public void step(String line) throws Exception {
        print("> " + line);
        // At most three words: the verb, a target and the rest kept whole with its spaces, e.g.
        // "type txtLink not a link" sets "not a link"; arg is everything after the first space.
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(line.indexOf(' ') + 1) : "";
        Context app = RuntimeEnvironment.getApplication();
        switch (w[0]) {
            case "launch":
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(PKG, PKG + "." + arg);
                // Request code -1, so finishing this activity delivers no result to the one below.
                startActivity(launcher, -1);
                break;
            case "open":
                // A link handed to the app arrives as a VIEW intent on the home activity.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setClassName(PKG, PKG + ".MainTabActivity"), -1);
                break;
            case "tap":
            case "hold":
                // The number counts matching shown views from 1, in screen order; e.g. "tap tvName
                // 2" is the second row's name.
                View v = find(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                boolean tap = w[0].equals("tap");
                // A touch on a view that takes none falls to its parent, up to a list row.
                while (!(tap ? v.isClickable() : v.isLongClickable()) && v.getParent() instanceof View
                        && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
                // A row view with no click handler of its own is a list item: a tap becomes an
                // item click at its list position, and a hold calls the long-click listener only
                // if one is set.
                if (v.getParent() instanceof AdapterView && !(tap ? v.hasOnClickListeners() : v.isLongClickable())) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    if (tap) {
                        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    } else if (list.getOnItemLongClickListener() != null) {
                        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
                    }
                } else if (tap) {
                    v.performClick();
                } else {
                    v.performLongClick();
                }
                break;
            case "type":
                ((TextView) find(w[1], 1)).setText(w.length > 2 ? w[2] : "");
                break;
            case "back":
                // A dialog of the front activity takes the back press before the activity does.
                Dialog dialog = frontDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    stack.peek().get().onBackPressed();
                }
                break;
            case "wait":
                // Real time passes, so background threads make progress while the main looper is
                // run every 20 ms; even "wait 0" sleeps and settles once.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                do {
                    Thread.sleep(20);
                    settle();
                } while (System.currentTimeMillis() < end);
                break;
            case "screen":
                screen();
                break;
            case "shot":
                View root = frontRoot();
                // At least 1 by 1, since an unmeasured view has zero size and a bitmap cannot be
                // created with zero width or height.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                        Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File shot = new File(arg);
                // Creates any missing parent folders for the PNG.
                if (shot.getAbsoluteFile().getParentFile() != null) shot.getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(shot)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                print("shot: " + shot.getAbsolutePath());
                break;
            case "page":
            case "resource":
            case "link":
                web(w[0], arg);
                break;
            case "scan":
                // Nothing happens yet; the next start of the scanner activity answers with this
                // text.
                scans.add(arg);
                break;
            case "wifi":
                NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                // From now on the connectivity service reports a connected Wi-Fi network.
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
                // Since Android 7 only receivers registered at run time hear of it, not the manifest's.
                Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                for (ShadowApplication.Wrapper r : shadowOf((Application) app).getRegisteredReceivers()) {
                    if (r.intentFilter.hasAction(change.getAction()) && !manifestReceivers.contains(r.broadcastReceiver)) {
                        // Called directly instead of broadcast, and only for receivers whose
                        // filter has the connectivity action.
                        r.broadcastReceiver.onReceive(r.context, change);
                    }
                }
                break;
            case "notice":
                Notification latest = latestNotification();
                // Uses the expanded layout when the notification has one, otherwise the normal
                // one, and clicks the named view in a freshly inflated copy.
                RemoteViews views = latest.bigContentView != null ? latest.bigContentView : latest.contentView;
                View shown = views.apply(app, new FrameLayout(app));
                shown.findViewById(id(w[1])).performClick();
                break;
            case "file":
                File file = new File(Environment.getExternalStorageDirectory(), w[1]);
                // A path ending in "/" only creates the folder.
                if (w[1].endsWith("/")) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    // The third word gives the size, 1024 bytes by default; e.g. "file Apps/s.exe
                    // 600" writes 600 bytes, byte i being (byte) (i * 7).
                    byte[] data = new byte[w.length > 2 ? Integer.parseInt(w[2]) : 1024];
                    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
                    Files.write(file.toPath(), data);
                }
                break;
            case "media":
                // The new row's _id is its position plus one; the row is listed whether or not the
                // file exists.
                MediaIndex.paths.add(new File(Environment.getExternalStorageDirectory(), arg).getPath());
                break;
            default:
                // A misspelled verb stops the run instead of being skipped.
                throw new IllegalArgumentException("unknown step: " + line);
        }
        // Every step ends with a settle, so the next step sees what it caused.
        settle();
    }

    private void web(String kind, String url) {
        // Takes the first shown WebView of the front activity; with none shown the step fails with
        // an index error.
        WebView web = (WebView) findAll(stack.peek().get().getWindow().getDecorView(), View.NO_ID, WebView.class).get(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (kind.equals("resource")) {
            client.onLoadResource(web, url);
        } else if (kind.equals("link")) {
            String before = shadowOf(web).getLastLoadedUrl();
            // The client decides first: an unhandled link is loaded as a page, and a handled one
            // that made the view load another URL is loaded as that page.
            boolean handled = client.shouldOverrideUrlLoading(web, url);
            String after = shadowOf(web).getLastLoadedUrl();
            if (!handled) {
                web("page", url);
            } else if (after != null && !after.equals(before)) {
                web("page", after);
            }
        } else {
            // loadUrl only records the URL here, so the client's start and finish callbacks are
            // called by hand, in that order.
            web.loadUrl(url);
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
        }
    }

    /** Lets the app run, then does what Android does with what it asked for. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 60 rounds of 10 ms of looper time; the first 30 always run, so each settle moves
        // the looper at least 300 ms, and after that it stops at the first round that starts or
        // finishes nothing.
        for (int round = 0; round < 60; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!stack.isEmpty()) {
                // Lets scrolling views advance their scroll, so pagers and lists come to rest
                // where the app sent them.
                for (View v : findAll(stack.peek().get().getWindow().getDecorView(), View.NO_ID, View.class)) v.computeScroll();
            }
            boolean changed = round < 30;
            Intent svc;
            while ((svc = shadowOf(app).getNextStartedService()) != null) {
                // Only the first start builds the service; it is also reported as running so the
                // app's checks of running services find it.
                if (service == null) {
                    service = Robolectric.buildService(VideoDownloadService.class, svc).create();
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, VideoDownloadService.class);
                    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                            .setServices(Collections.singletonList(info));
                }
                // Each start intent is handed to the same service instance, in order.
                service.withIntent(svc).startCommand(0, 1);
                changed = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
                // The same start is also taken off the plain started-activity queue, so the two
                // queues stay in step.
                shadowOf(app).getNextStartedActivity();
                startActivity(started.intent, started.requestCode);
                changed = true;
            }
            // Iterates over a copy because finish changes the stack; a finishing activity is torn
            // down and the one below resumes with any result.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    finish(c, true);
                    changed = true;
                }
            }
            if (!changed) break;
        }
        // Compares the total toast count with the number already printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void startActivity(Intent intent, int requestCode) throws Exception {
        ComponentName target = intent.getComponent();
        if (target == null) {
            // An intent with no component names no activity class, so it is printed instead of
            // started; tests read this line for VIEW links and file opens.
            print("asked Android: " + intent.getAction() + " " + intent.getData()
                    + (intent.getType() != null ? " (" + intent.getType() + ")" : ""));
            return;
        }
        Class<? extends Activity> cls = Class.forName(target.getClassName()).asSubclass(Activity.class);
        // With a queued scan the scanner is never built: its result goes straight to the front
        // activity with RESULT_OK and the text under SCAN_RESULT. Without one, the scanner starts
        // like any activity.
        if (target.getClassName().endsWith("ZBarScannerActivity") && !scans.isEmpty()) {
            Intent result = new Intent().putExtra("SCAN_RESULT", scans.poll());
            shadowOf(stack.peek().get()).receiveResult(intent, Activity.RESULT_OK, result);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // An existing instance and everything above it are finished without resuming anything;
            // e.g. with Main, Browser, X (X on top), starting Main with this flag destroys X,
            // Browser and Main, then pushes a new Main. If no instance is found, nothing is
            // finished.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().getClass() == cls) {
                    while (stack.peek() != c) finish(stack.peek(), false);
                    finish(c, false);
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            // The old front is paused and stopped but not destroyed, so a later back can restart
            // it.
            stack.peek().pause().stop();
        }
        // setup takes the new activity through create, start and resume, making it the front.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        // Inserted at index 0 to match push.
        requestCodes.add(0, requestCode);
        startIntents.add(0, intent);
    }

    private void finish(ActivityController<? extends Activity> c, boolean resumeCaller) {
        boolean top = stack.peek() == c;
        // Position in the stack counted from the top, which is also the index into requestCodes
        // and startIntents.
        int index = new ArrayList<>(stack).indexOf(c);
        int requestCode = requestCodes.remove(index);
        Intent intent = startIntents.remove(index);
        Activity activity = c.get();
        c.pause().stop().destroy();
        stack.remove(c);
        if (top && !stack.isEmpty() && resumeCaller) {
            Activity caller = stack.peek().get();
            // Only activities started for a result (code 0 or more) pass their result code and
            // data back to the caller.
            if (requestCode >= 0) {
                shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The caller below comes back through restart and resume.
            stack.peek().restart().resume();
        }
        // A finish that empties the stack prints "app closed"; clearing for CLEAR_TOP never does.
        if (stack.isEmpty() && resumeCaller) print("app closed");
    }

    private Dialog frontDialog() {
        // Newest first, so the latest still-showing dialog of the front activity wins; dialogs
        // owned by other activities are ignored.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog d : dialogs) {
            if (d.isShowing() && !stack.isEmpty() && owner(d) == stack.peek().get()) return d;
        }
        return null;
    }

    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private View frontRoot() {
        Dialog dialog = frontDialog();
        // Both branches need a non-empty stack.
        return dialog != null ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", PKG);
        // getIdentifier answers 0 for an unknown name, so a misspelled id fails here instead of
        // matching nothing.
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View find(String name, int n) {
        List<View> views = findAll(frontRoot(), id(name), View.class);
        // n counts from 1, so asking for row 3 when only two are shown fails here.
        if (views.size() < n) throw new IllegalStateException("no shown view " + name + " #" + n);
        return views.get(n - 1);
    }

    private static List<View> findAll(View v, int id, Class<?> cls) {
        List<View> found = new ArrayList<>();
        // Invisible and gone views are skipped together with everything inside them.
        if (v.getVisibility() != View.VISIBLE) return found;
        // View.NO_ID matches every view of the class.
        if ((id == View.NO_ID || v.getId() == id) && cls.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // a laid-out child scrolled sideways out of its parent (a pager's other page) is off the screen
                if (c.getWidth() > 0 && g.getWidth() > 0
                        && (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth())) continue;
                // Children are visited in child order, depth first, which fixes the numbering that
                // find uses.
                found.addAll(findAll(c, id, cls));
            }
        }
        return found;
    }

    private Notification latestNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        Notification latest = null;
        // The greatest when wins, and ties go to the later notification in the list; the result is
        // null if nothing was posted.
        for (Notification n : all) if (latest == null || n.when >= latest.when) latest = n;
        return latest;
    }

    private void screen() {
        Dialog dialog = frontDialog();
        // The header names the front activity and marks a dialog shown over it.
        print("[" + stack.peek().get().getClass().getSimpleName() + (dialog != null ? " > dialog" : "") + "]");
        for (View v : findAll(frontRoot(), View.NO_ID, View.class)) describe(v, "  ");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Each posted notification prints as title and text, with the views of its expanded
            // layout below it.
            print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.bigContentView != null) {
                for (View v : findAll(n.bigContentView.apply(app, new FrameLayout(app)), View.NO_ID, View.class)) {
                    describe(v, "    ");
                }
            }
        }
    }

    private void describe(View v, String indent) {
        View named = v;
        while (named.getId() <= 0 && named.getParent() instanceof View && !named.isClickable()) named = (View) named.getParent();
        // A borrowed id is used only if it is the app's own; a view's own id is always used,
        // platform ids included; otherwise the name is "-".
        String name = named.getId() > 0 && (named == v || v.getResources().getResourcePackageName(named.getId()).equals(PKG))
                ? v.getResources().getResourceEntryName(named.getId()) : "-";
        // Text views print only when they have text, images and progress bars only when they have
        // an id; other views print nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            print(indent + name + ": " + ((TextView) v).getText());
        } else if (v instanceof ImageView && v.getId() > 0) {
            print(indent + name + ": [image]");
        } else if (v instanceof WebView) {
            print(indent + name + ": [web " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
        } else if (v instanceof android.widget.ProgressBar && v.getId() > 0) {
            // The progress value is printed with a % sign as it is, without scaling to the bar's
            // maximum.
            print(indent + name + ": [" + ((android.widget.ProgressBar) v).getProgress() + "%]");
        }
    }

    /** Android ends the service and, as it is sticky, creates it anew. */
    public void restartService() throws Exception {
        // Needs a service started earlier; the new one is built and given a start command without
        // any earlier intent, then settled.
        service.destroy();
        service = Robolectric.buildService(VideoDownloadService.class).create().startCommand(0, 1);
        settle();
    }

    public Activity front() {
        // Needs at least one activity on the stack.
        return stack.peek().get();
    }

    public VideoDownloadService service() {
        // Null until the app first starts the service.
        return service == null ? null : service.get();
    }
}
