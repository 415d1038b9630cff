/*
 * Runs the main download screen: a two-page pager with a queue list and a finished list, a
 * right-hand drawer menu, ads, and a dialog for adding a download. onResume rebuilds both pages,
 * starts the download service if it is not running, and loads both lists from downloadHistoryDao.
 * The service reports back through broadcasts, and the receiver routes them to the queue page at
 * index 0, so those handlers rely on setupPages having run. New downloads are inserted into the
 * history DAO and shown in the queue; a download started at once is also announced by broadcast.
 * Request codes 1000, 1001 and 123 link launched screens and permission prompts to their result
 * callbacks.
 */
package com.pe.videodownloader;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pe.videodownloader.adapter.PageAdapter;
import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.type.FileCategory;
import com.pe.videodownloader.type.ListTab;
import com.pe.videodownloader.type.PartStatus;
import com.pe.videodownloader.type.TaskStatus;
import com.pe.videodownloader.view.FinishedListView;
import com.pe.videodownloader.view.PageView;
import com.pe.videodownloader.view.QueueListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends Activity implements View.OnClickListener {
    
    /**
     * Compared against running services' class names in isServiceRunning to decide whether
     * setupPages must start the service.
     */
    public static final String serviceClassName = VideoDownloadService.class.getName();
    /**
     * Built in onResume only when the app is not ad-free, so it stays null otherwise;
     * onBackPressed checks for null before using it.
     */
    InterstitialAd interstitialAd;
    
    private LinearLayout videoButton, reviewButton, browserMenuButton, barScannerButton, myProductButton,
            queueTabButton, finishedTabButton;
    
    private ViewPager viewPager;
    private View queueTabLine, finishedTabLine;
    
    private DrawerLayout drawerLayout;
    private PageAdapter pagerAdapter;
    
    private LinearLayout commandBox;
    private ImageView deleteButton, cancelDeleteButton, browserButton, scannerButton;
    
    /**
     * Index 0 always holds the QueueListView and index 1 the FinishedListView; many methods cast
     * by these fixed indexes, and setupPages clears and refills the list on every onResume.
     */
    private List<PageView> pageViews = new ArrayList<PageView>();
    
    private View rightMenu;
    
    /**
     * Passed as the category argument to both list queries.
     */
    private FileCategory folderFilter = null;
    
    private AdView adView;
    
    /**
     * Built once in onCreate by joining four string resources; used only as the start of generated
     * file names in the add dialog.
     */
    private String fileNamePrefix;

    /**
     * Dispatches the service's broadcasts by action string; every branch except the finished
     * refresh reads "download_id" from the extras and acts on the queue page.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("VDD_TS_AD")) {
                updateDownloadThread(intent, TaskStatus.DOWNLOADING.ordinal());
            } else if (action.equals("VDD_TA_UP")) {
                updateDownloadProgress(intent);
            } else if (action.equals("VDD_QU_FD")) {
                // The finished page is reloaded before the item leaves the queue page, so the
                // download moves from one list to the other in one broadcast.
                refreshFinishedList(folderFilter);
                
                int downloadId = intent.getExtras().getInt("download_id");
                removeDownloadItem(downloadId);
            } else if (action.equals("VDD_TA_PA")) {
                pauseDownloadItem(intent);
            } else if (action.equals("VDD_TA_RE")) {
                resumeDownloadItem(intent);
            } else if (action.equals("VDD_TA_REH")) {
                refreshDownloadItem(intent);
            } else if (action.equals("VDD_R_BR")) {
                startBrowserDownload(intent);
            }
        }
    };

    private void removeDownloadItem(int downloadId) {
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.removeItem(downloadId);
    }

    /**
     * Marks the queue item as needing the browser, then asks the user whether to open the item's
     * "url" in the browser.
     */
    private void startBrowserDownload(Intent intent) {
        int downloadId = intent.getExtras().getInt("download_id");
        String file_link = intent.getExtras().getString("url");
        
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.onBrowserRequired(downloadId);
        
        showBrowserConfirm(file_link);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joined from four resources so the generated name prefix is set before any add dialog can
        // open.
        fileNamePrefix = getString(R.string.yo_string) + getString(R.string.u_string)
                + getString(R.string.tu_string) + getString(R.string.be_string);
        // The permission request is asynchronous and its boolean result is ignored here; the
        // answer arrives in onRequestPermissionsResult with request code 1.
        checkStoragePermission();
        
        // initall view
        setContentView(R.layout.main_tab_activity);
        adView = (AdView) findViewById(R.id.adView);
        
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.bg_color));
        }
        
        browserButton = (ImageView) findViewById(R.id.btnBrowser);
        browserButton.setOnClickListener(this);
        cancelDeleteButton = (ImageView) findViewById(R.id.btnCancelDeteled);
        cancelDeleteButton.setOnClickListener(this);
        
        commandBox = (LinearLayout) findViewById(R.id.boxCommand);
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.btnAddDownload).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);
        
        rightMenu = findViewById(R.id.menuRight);
        
        deleteButton = (ImageView) findViewById(R.id.btnDeleteSelected);
        deleteButton.setOnClickListener(this);
        scannerButton = (ImageView) findViewById(R.id.btnQaScanner);
        scannerButton.setOnClickListener(this);
        
        videoButton = (LinearLayout) findViewById(R.id.btnVideo);
        reviewButton = (LinearLayout) findViewById(R.id.btnReview);
        browserMenuButton = (LinearLayout) findViewById(R.id.btnBrowserMenu);
        queueTabButton = (LinearLayout) findViewById(R.id.btnQueueTab);
        finishedTabButton = (LinearLayout) findViewById(R.id.btnFinishedTab);
        myProductButton = (LinearLayout) findViewById(R.id.btnMyProduct);
        barScannerButton = (LinearLayout) findViewById(R.id.btnBarScanner);
        
        findViewById(R.id.btnMenuTop).setOnClickListener(this);
        
        queueTabLine = findViewById(R.id.lineTab1);
        finishedTabLine = findViewById(R.id.lineTab2);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 2 covers both pages, so neither page view is destroyed while the other is
        // shown and broadcast updates always reach a live queue view.
        viewPager.setOffscreenPageLimit(2);
        
        videoButton.setOnClickListener(this);
        reviewButton.setOnClickListener(this);
        queueTabButton.setOnClickListener(this);
        finishedTabButton.setOnClickListener(this);
        browserMenuButton.setOnClickListener(this);
        myProductButton.setOnClickListener(this);
        barScannerButton.setOnClickListener(this);
        
        // Keeps the tab underline in step with swipes. The pager position indexes ListTab.values()
        // in declaration order. The finished list is reloaded whenever page 1 comes into view.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                try {
                	selectTab(ListTab.values()[position]);
                	if (position == 1) {
            			refreshFinishedList(folderFilter);
            		}
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
        // Each action added here needs a matching branch in downloadReceiver; an action that is
        // missing here is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VDD_TS_AD");
        intentFilter.addAction("VDD_TA_UP");
        intentFilter.addAction("VDD_TA_PA");
        intentFilter.addAction("VDD_TA_RE");
        intentFilter.addAction("VDD_QU_FD");
        intentFilter.addAction("VDD_TA_REH");
        intentFilter.addAction("VDD_R_BR");
        // On API 33 and later the receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Earlier versions
        // require the sender to hold the named permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, intentFilter, "com.pe.videodownloader.permission.COMMAND", null);
        }

        // If the activity was launched with a data URI, the add dialog opens with that URI as the
        // link; any failure is logged and the screen opens normally.
        try {
            Intent data = getIntent();
            if (data.getData() != null) {
                showAddDownloadDialog(data.getData().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        findViewById(R.id.barMenuRight).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                toggleRightMenu();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Fills the queue page with the records queryExcludingStatus returns for the FINISHED status
     * and the given category, so every record not yet finished appears in the queue.
     */
    private void loadFinishedDownloads(FileCategory category) {
        List<DownloadItem> download_list = VideoDownloaderApplication.downloadHistoryDao.queryExcludingStatus(
                PartStatus.FINISHED.ordinal(), category);
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.setItems(download_list);
    }

    /**
     * Most buttons delegate directly to a helper. btnBrowserMenu also toggles the drawer closed
     * because it is a drawer item. btnBarScanner does not, because the drawer is closed when the
     * scanner result comes back in onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnMenuTop:
                toggleRightMenu();
                break;
            case R.id.btnQaScanner:
                openScanner();
                break;
            case R.id.btnBrowser:
                openBrowser("");
                break;
            case R.id.btnDeleteSelected:
                deleteSelected();
                break;
            case R.id.btnCancelDeteled:
                cancelSelection();
                break;
            case R.id.btnAddDownload:
                VideoDownloaderApplication.getInstance().trackEvent("MainScreen",
                        "ShowPopupAdd", "btnAddDownload");
                showAddDownloadDialog("");
                break;
            case R.id.btnSetting:
                openSettings();
                break;
            case R.id.btnQueueTab:
                selectTab(ListTab.Queue);
                break;
            case R.id.btnFinishedTab:
                selectTab(ListTab.Finished);
                break;
            case R.id.btnVideo:
                openVideoList();
                break;
            case R.id.btnMyProduct:
                openMyProduct();
                break;
            case R.id.btnReview:
                openStoreListing();
                break;
            case R.id.btnBrowserMenu:
                openBrowser("");
                toggleRightMenu();
                break;
            case R.id.btnBarScanner:
                openScanner();
                break;
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL when no installed app
     * handles it, then toggles the drawer, since this is reached from a drawer item.
     */
    private void openStoreListing() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
        
        toggleRightMenu();
    }

    private void openMyProduct() {
        startActivity(new Intent(this, MyProductActivity.class));
        toggleRightMenu();
    }

    /**
     * The video category is passed as its enum ordinal under the "FileType" extra, so the
     * receiving screen must map the int back to FileCategory in the same order.
     */
    private void openVideoList() {
        Intent intent = new Intent(this, FileListVideoDetailActivity.class);
        intent.putExtra("FileType", FileCategory.Video.ordinal());
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads FINISHED records for the given category, null included, from queryByStatus and hands
     * them to the finished page at index 1.
     */
    private void refreshFinishedList(FileCategory category) {
        List<DownloadItem> download_list = null;
        if (category == null) {
            download_list = VideoDownloaderApplication.downloadHistoryDao
                    .queryByStatus(PartStatus.FINISHED.ordinal(), category);
        } else {
            download_list = VideoDownloaderApplication.downloadHistoryDao
                    .queryByStatus(PartStatus.FINISHED.ordinal(), category);
        }
        
        FinishedListView finishedTabView = (FinishedListView) pageViews.get(1);
        finishedTabView.setItems(download_list);
    }

    /**
     * On API 23 and later, a missing camera permission triggers a request with code 123 and the
     * scanner is launched from onRequestPermissionsResult once granted; below API 23 the
     * permission is granted at install, so the scanner opens directly. Scanner results return with
     * code 1001.
     */
    private void openScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 123);
            } else {
                Intent intent = new Intent(this, ZBarScannerActivity.class);
                startActivityForResult(intent, 1001);
            }
        } else {
            Intent intent = new Intent(this, ZBarScannerActivity.class);
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Acts on whichever page is visible: page 0 is the queue and any other page is the finished
     * list.
     */
    private void deleteSelected() {
        if (viewPager.getCurrentItem() == 0) {
            QueueListView queueTabView = (QueueListView) pageViews.get(0);
            queueTabView.deleteSelected();
        } else {
            FinishedListView finishedTabView = (FinishedListView) pageViews.get(1);
            finishedTabView.deleteSelected();
        }
    }

    /**
     * Also hides the command box, which setCommandBoxVisible shows while items are selected.
     */
    private void cancelSelection() {
        if (viewPager.getCurrentItem() == 0) {
            QueueListView queueTabView = (QueueListView) pageViews.get(0);
            queueTabView.cancelSelection();
        } else {
            FinishedListView finishedTabView = (FinishedListView) pageViews.get(1);
            finishedTabView.cancelSelection();
        }
        
        commandBox.setVisibility(View.GONE);
    }

    /**
     * Pages are rebuilt on every resume, so both lists reload after returning from settings, the
     * browser or the file list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        setupPages();
        VideoDownloaderApplication.getInstance().trackScreen("Download Home Screen");
        
        try {
            // Ad-free users get no banner request, and the banner and its footer box are hidden;
            // any exception here is swallowed, leaving the banner as laid out.
            if (!FileUtils.isAdFree(this)) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
                findViewById(R.id.boxFooter).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        
        try {
            // A fresh interstitial is created on each resume. Closing it finishes the activity,
            // because onBackPressed only shows it in place of finishing.
            if (!FileUtils.isAdFree(this)) {
                interstitialAd = new InterstitialAd(VideoDownloaderApplication.getAppContext());
                interstitialAd.setAdUnitId(getString(R.string.ad_id_home_interstitial));
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {
                        finish();
                    }
                });
                
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the previous page views and builds new ones, attaches them to the pager through a new
     * adapter, starts the service if needed, then fills both lists. The list loads must come after
     * pageViews is refilled, because they cast indexes 0 and 1.
     */
    private void setupPages() {
        selectTab(ListTab.Queue);
        
        pageViews.clear();
        pageViews.add(new QueueListView(this));// Queue List
        pageViews.add(new FinishedListView(this, VideoDownloaderApplication.downloadHistoryDao));// finishedTabView
        // List
        
        pagerAdapter = new PageAdapter(this, pageViews);
        viewPager.setAdapter(pagerAdapter);
        // Each touch on the pager is copied and forwarded to the finished page. Returning false
        // leaves the event unconsumed, so the pager still handles swipes.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            
            private MotionEvent eventCopy;
            
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    eventCopy = MotionEvent.obtain(motionEvent);
                    PageView finishedTabView = pageViews.get(1);
                    finishedTabView.onTouchEvent(eventCopy);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return false;
            }
        });
        
        if (!isServiceRunning()) {
            startDownloadService();
        } else {
            System.out.println("VideoDownloadService: running");
        }
        
        loadFinishedDownloads(folderFilter);
        
        refreshFinishedList(folderFilter);
    }

    private void resumeDownloadItem(Intent intent) {
        int downloadId = intent.getExtras().getInt("download_id");
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.resumeItem(downloadId);
    }

    private void refreshDownloadItem(Intent intent) {
        int downloadId = intent.getExtras().getInt("download_id");
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.refreshItem(downloadId);
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so the true default survives only when
     * the lookup throws; a pause broadcast without "isShowMessage" pauses without a message.
     */
    private void pauseDownloadItem(Intent intent) {
        int downloadId = intent.getExtras().getInt("download_id");
        boolean isShowMessage = true;
        
        try {
            isShowMessage = intent.getExtras().getBoolean("isShowMessage");
        } catch (Exception ex) {

        }
        
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.pauseItem(downloadId, isShowMessage);
    }

    /**
     * Forwards one thread's byte-range report to the queue page. Bundle.getLong yields 0 for any
     * missing key, so an incomplete broadcast reports zeros rather than failing.
     */
    private void updateDownloadProgress(Intent intent) {
        int thread_id = intent.getExtras().getInt("threadID");
        int download_id = intent.getExtras().getInt("download_id");
        long totalFileDownloaded = intent.getExtras().getLong("totalFileDownloaded");
        long fileSize = intent.getExtras().getLong("fileSize");
        long startByteOrigin = intent.getExtras().getLong("startByteOrigin");
        long newStartByte = intent.getExtras().getLong("newStartByte");
        long endByte = intent.getExtras().getLong("endByte");
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.updateProgress(download_id, thread_id, totalFileDownloaded, startByteOrigin,
                newStartByte, endByte, fileSize);
    }

    /**
     * The receiver calls this only with the DOWNLOADING ordinal, for the action that signals a
     * thread has started.
     */
    private void updateDownloadThread(Intent intent, int status) {
        int thread_id = intent.getExtras().getInt("threadID");
        int download_id = intent.getExtras().getInt("download_id");
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.updateThreadStatus(download_id, thread_id, status);
    }

    /**
     * Scans the running services for one whose class name equals serviceClassName;
     * Integer.MAX_VALUE asks for the whole list rather than a capped count.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startDownloadService() {
        Intent serviceIntent = new Intent(this, VideoDownloadService.class);
        startService(serviceIntent);
    }

    /**
     * Any tab other than Queue selects page 1. setCurrentItem fires onPageSelected, which calls
     * this again with the same tab; setting the item that is already current fires no further
     * callback, so the calls do not loop.
     */
    private void selectTab(ListTab tab) {
        if (tab == ListTab.Queue) {
            queueTabLine.setVisibility(View.VISIBLE);
            finishedTabLine.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(0, true);
        } else {
            finishedTabLine.setVisibility(View.VISIBLE);
            queueTabLine.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Opens the right menu if it is closed and closes it if it is open; any exception from the
     * drawer calls is swallowed.
     */
    public void toggleRightMenu() {
        try {
            if (!drawerLayout.isDrawerOpen(rightMenu)) {
                drawerLayout.openDrawer(rightMenu);
            } else {
                drawerLayout.closeDrawer(rightMenu);
            }
            
        } catch (Exception ex) {
            
        }
    }
    
    /**
     * Reads the thread rows stored under the entry's id and adds the entry with those threads to
     * the queue page.
     */
    public void showDownloadParts(DownloadItem entry) {
        ArrayList<DownloadThread> threads = VideoDownloaderApplication.downloadThreadDao
                .queryByDownloadId(entry.getId());
        QueueListView queueTabView = (QueueListView) pageViews.get(0);
        queueTabView.addDownload(entry, threads);
    }
    
    /**
     * Each opening resets downloadFolder to the root folder from DownloadPrefs, so a folder picked
     * in an earlier dialog does not carry over. The dialog's widgets are stored in fields so
     * onActivityResult can update the folder label.
     */
    public void showAddDownloadDialog(final String url) {
        downloadFolder = DownloadPrefs.getRootFolder(this);
        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_dialog);
        Window window = dialog.getWindow(); // Get the Window reference
        WindowManager.LayoutParams wlp = window.getAttributes();
        
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        TextView btnStart = (TextView) dialog.findViewById(R.id.btnStart);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        TextView btnAdd = (TextView) dialog.findViewById(R.id.btnAdd);
        ImageView btnChangeFolder = (ImageView) dialog.findViewById(R.id.btnChangeFolder);
        
        fileNameEdit = (EditText) dialog.findViewById(R.id.txtName);
        urlEdit = (EditText) dialog.findViewById(R.id.txtLink);
        folderLabel = (TextView) dialog.findViewById(R.id.tvAppFolder);
        folderLabel.setText(getString(R.string.download_folder) + downloadFolder + "/");
        
        // The link is set before the TextWatcher is attached below, so this initial text does not
        // overwrite the name chosen next.
        urlEdit.setText(url);
        String fileName = FileUtils.getFileNameFromUrl(url);
        
        // Links flagged by needsGeneratedName get prefix + "_video_" + current milliseconds +
        // ".mp4". A bare "videoplayback" name gains ".mp4".
        if (FileUtils.needsGeneratedName(url)) {
            fileName = fileNamePrefix + "_video_" + System.currentTimeMillis() + ".mp4";
        }

        if (fileName.equals("videoplayback")) {
            fileName = "videoplayback.mp4";
        }
        fileNameEdit.setText(fileName);
        
        // Every edit to the link replaces the file name with one derived from the new link,
        // discarding a generated or typed name.
        urlEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                fileNameEdit.setText(FileUtils.getFileNameFromUrl(urlEdit.getText().toString()));
            }
        });
        
        // Add queues the download as PENDING without notifying the service. Start, below, creates
        // a DOWNLOADING record and broadcasts it. A youtube.com host shows a warning and closes
        // the dialog without adding. String.valueOf turns a null host into "null", which falls
        // through to the normal path. An empty name only shows a toast and keeps the dialog open.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                try {
                    if (String.valueOf(Uri.parse(urlEdit.getText().toString()).getHost())
                            .contains("youtube.com")) {
                        showYoutubeWarning();
                        dialog.dismiss();
                    } else {
                        if (!fileNameEdit.getText().toString().equals("")) {
                            String plink = urlEdit.getText().toString();
                            queueDownload(plink, fileNameEdit.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(MainTabActivity.this,
                                            getString(R.string.please_enter_download_file_name),
                                            Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    
                }
            }

        });
        
        btnStart.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                try {
                    if (String.valueOf(Uri.parse(urlEdit.getText().toString()).getHost())
                            .contains("youtube.com")) {
                        showYoutubeWarning();
                        dialog.dismiss();
                    } else {
                        
                        if (!fileNameEdit.getText().toString().equals("")) {
                            addDownloadEntry(urlEdit.getText().toString(), fileNameEdit.getText()
                                    .toString());
                            dialog.dismiss();
                        } else {

                            Toast.makeText(MainTabActivity.this,
                                            getString(R.string.please_enter_download_file_name),
                                            Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    
                }
            }
        });
        
        // The picked folder comes back through onActivityResult with code 1000, which updates
        // downloadFolder and the label of this dialog.
        btnChangeFolder.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent explorerIntent = new Intent(MainTabActivity.this, FileExplorerActivity.class);
                startActivityForResult(explorerIntent, 1000);
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }

    /**
     * Set from DownloadPrefs when the add dialog opens and replaced by the folder picker result;
     * joined with "/" and the file name to form the stored path.
     */
    String downloadFolder = "";

    /**
     * These three fields always refer to the widgets of the most recently opened add dialog.
     */
    EditText urlEdit;

    EditText fileNameEdit;

    TextView folderLabel;
    
    /**
     * Returns true when storage permission is already held or the device is below API 23.
     * Otherwise it starts a request with code 1 and returns false; that code reaches the default
     * branch of onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("MainActivity", "Permission is granted");
                return true;
            } else {
                Log.v("MainActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                return false;
            }
        } else {
            Log.v("MainActivity", "Permission is granted");
            return true;
        }
    }
    
    /**
     * Posting to the view's queue applies the visibility change on the UI thread after any pending
     * layout work, rather than immediately in the caller's call stack.
     */
    public void setCommandBoxVisible(boolean visible) {
        if (visible) {
            commandBox.post(new Runnable() {
                
                @Override
                public void run() {
                    commandBox.setVisibility(View.VISIBLE);
                }
            });
        } else {
            commandBox.post(new Runnable() {
                
                @Override
                public void run() {
                    commandBox.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Rejects links parseUrl cannot handle, derives a name from the link when none is given, and
     * refuses names that resolve outside downloadFolder. It then stores a PENDING record under
     * downloadFolder + "/" + name and shows it in the queue. The service is not notified.
     */
    private void queueDownload(String plink, String name) {
        if (FileUtils.parseUrl(plink) == null) {
            Toast.makeText(this, "Invalid Download URL", Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (name.equals("")) {
                name = FileUtils.getFileNameFromUrl(plink);
            }
            if (!isInsideDownloadFolder(name)) {
                Toast.makeText(this, getString(R.string.please_enter_download_file_name),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            DownloadItem entry = new DownloadItem();
            entry.setStatus(PartStatus.PENDING.ordinal());
            entry.setUrl(plink);
            entry.setFileName(downloadFolder + "/" + name);
            System.out.println("getFile_name:" + entry.getFileName());
            // hashUrl stores the decimal form of String.hashCode, which can be negative, so the
            // text may start with "-".
            entry.setHashUrl(String.valueOf(plink.hashCode()));
            entry.setFileType(FileUtils.getFileType(name).ordinal());
            
            // The long row id is narrowed to int; an id above Integer.MAX_VALUE would wrap to a
            // different value.
            long id = VideoDownloaderApplication.downloadHistoryDao.insert(entry);
            entry.setId((int) id);
            
            showDownloadParts(entry);
        }
    }

    /**
     * Unlike queueDownload, an empty name is not replaced; it resolves to the folder itself and
     * fails the containment check. Valid input becomes a DOWNLOADING record, which is broadcast
     * before being shown in the queue.
     */
    private void addDownloadEntry(String plink, String name) {
        if (FileUtils.parseUrl(plink) == null) {
            Toast.makeText(this, "Invalid Download URL", Toast.LENGTH_SHORT)
                    .show();
        } else if (!isInsideDownloadFolder(name)) {
            Toast.makeText(this, getString(R.string.please_enter_download_file_name),
                    Toast.LENGTH_SHORT).show();
        } else {
            DownloadItem entry = new DownloadItem();
            entry.setStatus(PartStatus.DOWNLOADING.ordinal());
            entry.setUrl(plink);
            entry.setFileName(downloadFolder + "/" + name);
            System.out.println("getFile_name:" + entry.getFileName());
            entry.setHashUrl(String.valueOf(plink.hashCode()));
            entry.setFileType(FileUtils.getFileType(name).ordinal());
            
            long id = VideoDownloaderApplication.downloadHistoryDao.insert(entry);
            entry.setId((int) id);
            
            broadcastDownloadAdded(entry);
            
            showDownloadParts(entry);
        }
    }

    /**
     * Both paths are canonicalised so ".." and symbolic links are resolved before comparing. With
     * folder /sdcard/Dl, "a.mp4" gives /sdcard/Dl/a.mp4 and passes; "../a.mp4" gives /sdcard/a.mp4
     * and fails. The trailing separator stops /sdcard/Dl2/a.mp4 from matching /sdcard/Dl. An
     * IOException while resolving counts as outside.
     */
    private boolean isInsideDownloadFolder(String name) {
        try {
            File base = new File(String.valueOf(downloadFolder)).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends the whole entry, including its new id, under "DownloadEntry" with action "VDC_AD_DA"
     * so the receiving side can begin the transfer.
     */
    private void broadcastDownloadAdded(DownloadItem entry) {
        Intent intent = new Intent();
        intent.setAction("VDC_AD_DA");
        intent.putExtra("DownloadEntry", entry);
        sendBroadcast(intent);
    }
    
    /**
     * Code 1000 is the folder picker: the chosen "FOLDER_PATH" becomes downloadFolder and the open
     * dialog's label is updated. Missing data is logged. Code 1001 is the scanner: the drawer is
     * closed whether the scan succeeded or was cancelled, and a successful "SCAN_RESULT" is opened
     * in the browser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    downloadFolder = data.getExtras().getString("FOLDER_PATH");
                    
                    folderLabel.setText(getString(R.string.download_folder) + downloadFolder + "/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    drawerLayout.closeDrawer(rightMenu);
                } catch (Exception ex) {
                    
                }
                String scanResult = data.getStringExtra("SCAN_RESULT");
                System.out.println("scanResult: " + scanResult);
                openBrowser(scanResult);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    drawerLayout.closeDrawer(rightMenu);
                } catch (Exception ex) {
                    
                }
            }
        }
    }
    
    /**
     * The buttons pass an empty url. NEW_TASK with CLEAR_TOP reuses an existing browser activity
     * in the task and removes any activities above it.
     */
    private void openBrowser(String url) {
        Intent intent = new Intent(MainTabActivity.this,
                BrowserDetectActivity.class);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }
    
    /**
     * An open drawer is closed first. Otherwise a loaded interstitial is shown instead of
     * finishing, and its onAdClosed listener finishes the activity. Ad-free users, a null ad or an
     * unloaded ad finish at once. Any exception leaves the screen open.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout.isDrawerOpen(rightMenu)) {
                drawerLayout.closeDrawer(rightMenu);
            } else {
                if (!FileUtils.isAdFree(this)) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only moves the pager; the tab underline follows through onPageSelected.
     */
    public void showQueueTab() {
        viewPager.setCurrentItem(0, true);
    }
    
    /**
     * Shown in place of adding a download whose link host contains youtube.com; its single button
     * only dismisses it.
     */
    private void showYoutubeWarning() {
        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.youtube_dialog_warning);
        Window window = dialog.getWindow(); 
        WindowManager.LayoutParams wlp = window.getAttributes();
        
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        dialog.show();
        dialog.findViewById(R.id.btnBackToBrowser).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Start opens the browser on the given url and then dismisses; Cancel only dismisses.
     */
    public void showBrowserConfirm(final String url) {

        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.browser_confirm_connect);
        Window window = dialog.getWindow(); 
        WindowManager.LayoutParams wlp = window.getAttributes();
        
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        TextView btnStart = (TextView) dialog.findViewById(R.id.btnStart);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openBrowser(url);
                dialog.dismiss();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Code 123 is the camera request from openScanner: on a grant the scanner is launched with
     * code 1001 and the drawer is toggled; on a denial or an empty result array a toast is shown.
     * Other codes, such as the storage request with code 1, go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ZBarScannerActivity.class);
                    startActivityForResult(intent, 1001);
                    toggleRightMenu();
                } else {
                    Toast.makeText(this, "CAMERA Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
