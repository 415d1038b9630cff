/*
 * Runs download jobs as a background service: command broadcasts are routed by action to handlers
 * that add, start, pause, resume, restart or delete downloads, and the same instance receives the
 * part callbacks of the downloads it launches. The in-memory downloadQueue of DownloadTask entries
 * is the state every path shares, and each download's persisted status and thread rows are kept in
 * step through the application's two DAOs. A new download flows from addDownloadFromIntent to
 * startDownload and startDownloading, which runs a PartSplitTask, while resumes go to
 * DownloadManager.resumeDownload instead. Part callbacks then grow per-download byte totals,
 * refresh one shared progress notification and broadcast list updates. When no thread of a
 * download is left unfinished, it is removed and the first queued entry that is DOWNLOADING but
 * not running is started.
 */
package com.pe.videodownloader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pe.videodownloader.data.DownloadItem;
import com.pe.videodownloader.data.DownloadTask;
import com.pe.videodownloader.data.DownloadThread;
import com.pe.videodownloader.download.DownloadListener2;
import com.pe.videodownloader.download.DownloadManager;
import com.pe.videodownloader.download.PartSplitTask;
import com.pe.videodownloader.type.PartStatus;
import com.pe.videodownloader.type.TaskStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance is both the command handler and the DownloadListener2 passed to PartSplitTask and
 * DownloadManager.resumeDownload, so part callbacks read and change the same queue, byte map and
 * notification that the command handlers use.
 */
public class VideoDownloadService extends Service implements DownloadListener2 {

    /**
     * Queue order is what users see, because notification text shows an entry's index plus one.
     * Entries are appended by addDownloadFromIntent, or by resumeDownload when the queue is empty.
     * They leave on delete, finish and URL fallback. Nothing here rejects a second entry with the
     * same id, and lookups take the first match.
     */
    private List<DownloadTask> downloadQueue = new ArrayList<DownloadTask>();

    /**
     * One progress notification shared by all downloads. showDownloadNotification creates it
     * lazily and posts it under notificationId, and showFinishedNotification replaces it once the
     * last queued download finishes. While it is non-null, handlers update it instead of building
     * a new one.
     */
    public Notification notification;

    private NotificationManager notificationManager = null;
    private String appTitle = "";
    /**
     * Slot of the shared progress notification; finished and stopped notices are posted under the
     * download's own id instead.
     */
    private int notificationId = 1;

    // bytes downloaded in this session
    private Map<Integer/* downloadId */, Long/* bytes downloaded */> downloadedBytes = new HashMap<Integer, Long>();

    private final IBinder binder = new LocalBinder();

    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy.
     */
    private ConnectionChangeReceiver conReceiver;

    /**
     * Carries no members, so a client that binds receives only a Binder handle; commands reach the
     * service through broadcasts.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The queue is cleared and the notification manager fetched before either receiver is
     * registered, because every handler reads both once a broadcast is delivered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        System.out.println("VideoDownloadService: Created");

        appTitle = getString(R.string.yo_string) +  getString(R.string.u_string) +  getString(R.string.tu_string) + getString(R.string.be_string);
        downloadQueue.clear();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Each action here has a branch in actionReceiver. An action added only to the filter is
        // dropped by the dispatcher, and a branch without its action here is never reached.
        IntentFilter filter = new IntentFilter();
        filter.addAction("VDC_DL_D");
        filter.addAction("VDC_RS_D");
        filter.addAction("VDC_PS_D");
        filter.addAction("VDC_SR_D");
        filter.addAction("VDC_RR_D");
        filter.addAction("VDC_ST_D");
        filter.addAction("VDC_AD_DA");
        filter.addAction("VDC_EX_A");
        filter.addAction("VDC_AD_DA_NET");

        // Both forms in registerAppReceiver deliver onReceive on the main thread, so the command
        // handlers run one at a time.
        registerAppReceiver(actionReceiver, filter);

        // Connection change receiver, registered for connectivity changes
        conReceiver = new ConnectionChangeReceiver();
        registerAppReceiver(conReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app. Older versions require a signature permission that only this app
     * holds.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null scheduler keeps delivery on the main thread, the same as in the newer
            // branch.
            registerReceiver(receiver, filter, "com.pe.videodownloader.permission.COMMAND", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The incoming
        // intent is not read, and the queue lives only in memory, so a recreated service starts
        // with the empty queue from onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver was registered once in onCreate, so each is unregistered once here, and no
        // command is dispatched after this.
        unregisterReceiver(actionReceiver);
        unregisterReceiver(conReceiver);
    }

    /**
     * Dispatches by action alone, but the extras each handler reads differ. addDownloadFromIntent,
     * startDownload, restartDownload and deleteDownload take a Parcelable DownloadItem under
     * DownloadEntry, while resumeDownload reads a JSON string under that same key. pauseDownload
     * and deleteDownloadedFile read an int download_id, and cancelAllNotifications and
     * resumeAfterNetworkRestored read none. Unknown actions are ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("VDC_AD_DA")) {
                addDownloadFromIntent(intent);
            } else if (action.equals("VDC_SR_D")) {
                startDownload(intent);
            } else if (action.equals("VDC_RS_D")) {
                resumeDownload(intent);
            } else if (action.equals("VDC_DL_D")) {
                deleteDownloadedFile(intent);
            } else if (action.equals("VDC_PS_D")) {
                pauseDownload(intent);
            } else if (action.equals("VDC_RR_D")) {
                restartDownload(intent);
            } else if (action.equals("VDC_EX_A")) {
                cancelAllNotifications();
            } else if (action.equals("VDC_ST_D")) {
                deleteDownload(intent);
            }else if(action.equals("VDC_AD_DA_NET")){
                resumeAfterNetworkRestored(intent);
            }
        }
    };

    /**
     * Persisted rows go first, thread rows and then history, so they are removed before the queue
     * is checked. On an empty queue, get(0) throws and the catch below ends the call there. For a
     * queued id, the file is deleted and list screens are told with VDD_QU_FD. The shared
     * notification object is then posted once more under the download's id with the stopped text.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void deleteDownload(Intent intent) {
        // A missing extra makes getId throw inside the try; the exception is printed before any
        // row is deleted.
        DownloadItem downloadEntry = intent.getParcelableExtra("DownloadEntry");
        try {
            System.out.println("download: delete");

            int download_id = downloadEntry.getId();

            VideoDownloaderApplication.downloadThreadDao.deleteByDownloadId(download_id);
            VideoDownloaderApplication.downloadHistoryDao.deleteById(download_id);

            int i = findIndexById(download_id);
            // An id that is not queued is left as with an empty queue: index 0 is another download.
            if (downloadQueue.get(i).item.getId() != download_id) {
                return;
            }

            // The path comes from the queued item, not from the intent's copy.
            File file = new File(downloadQueue.get(i).item.getFileName());

            if (file.exists()) {
                file.delete();
            }

            Intent intentUpdateListView = new Intent();
            intentUpdateListView.putExtra("download_id", download_id);
            intentUpdateListView.setAction("VDD_QU_FD");
            sendBroadcast(intentUpdateListView);

            // Removal waits until the notice below has used i for its position text, since
            // removing earlier would shift a later entry into index i.
            downloadQueue.get(i).item.setStatus(PartStatus.FINISHED.ordinal());

            if (notification != null) {
                // The object is posted under the download id, not notificationId, so the stopped
                // text appears as its own entry while the progress slot keeps its last posted
                // state.
                notification.bigContentView.setTextViewText(R.id.tvName, (i + 1) + " : " + file.getName());
                notification.bigContentView.setTextViewText(R.id.tvDownloadSize, getString(R.string.download_stopped));

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(download_id, notification);
            }
            downloadQueue.remove(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thread rows of the id are deleted before anything else, whichever branch follows. A queued
     * entry then gets its parts and finished count cleared and is handled by its state. A paused
     * one is resumed through DownloadManager with the intent's item, and one that is running and
     * DOWNLOADING is split again from scratch. Any other state stops there, and an id that is not
     * queued, or an empty queue, is added as a new download.
     */
    private void restartDownload(Intent intent) {

        DownloadItem downloadEntry = intent.getParcelableExtra("DownloadEntry");

        VideoDownloaderApplication.downloadThreadDao.deleteByDownloadId(downloadEntry.getId());

        if (downloadQueue != null && downloadQueue.size() > 0) {
            int checkContain = 0;
            for (int i = 0; i < downloadQueue.size(); i++) {
                if (downloadEntry.getId() == downloadQueue.get(i).item.getId()) {

                    try {
                        // A null parts list throws here and is ignored, so the reset goes on.
                        downloadQueue.get(i).parts.clear();
                    } catch (Exception e) {
                    }

                    // The finished count restarts along with the thread rows deleted above.
                    downloadQueue.get(i).item.setFinishedCount(0);
                    if (downloadQueue.get(i).item.getStatus() == PartStatus.PAUSE.ordinal()) {
                        downloadQueue.get(i).item.setStatus(PartStatus.DOWNLOADING.ordinal());

                        // On an unparsable URL the entry keeps DOWNLOADING with running unchanged.
                        // For an entry paused through pauseDownload, running is false, which is
                        // the state the loop in onPartFinished picks up as waiting.
                        if (FileUtils.parseUrl(downloadEntry.getUrl()) == null) {
                            return;
                        }
                        File file = new File(DownloadPrefs.getRootFolder(VideoDownloadService.this));

                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        // The intent's item is passed here, and its own status is not changed;
                        // only the queued item was set to DOWNLOADING above.
                        DownloadManager.resumeDownload(VideoDownloadService.this, downloadEntry, VideoDownloadService.this);

                        downloadQueue.get(i).item.setRunning(true);

                        break;
                    } else {
                        // Entries that are DOWNLOADING but not running, or in any other state,
                        // reach the break with only the reset done.
                        if (downloadQueue.get(i).item.isRunning() && downloadQueue.get(i).item.getStatus() == PartStatus.DOWNLOADING.ordinal()) {

                            try {
                                System.out.println("RestartDownload: true");
                                downloadQueue.get(i).item.setRunning(true);
                                // The old task is finished first, and the size and the session
                                // byte count are reset to 0, before a new split starts. onSizeKnown
                                // fills the size in again.
                                // The old workers keep the finished item; the new split gets a copy.
                                DownloadManager.finishTask(downloadEntry.getId());
                                downloadQueue.get(i).item = DownloadItem.fromJson(downloadQueue.get(i).item.toString());
                                downloadQueue.get(i).item.setStatus(PartStatus.DOWNLOADING.ordinal());
                                downloadQueue.get(i).item.setFileSize(0);
                                downloadedBytes.remove(downloadEntry.getId());

                                // The history row gets the restart time, as startDownload does for
                                // a first start.
                                VideoDownloaderApplication.downloadHistoryDao.updateDownloadTime(downloadQueue.get(i).item.getId(), System.currentTimeMillis());

                                startDownloading(downloadQueue.get(i).item);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                } else {
                    // checkContain counts mismatches, so it equals the size only after every entry
                    // was compared without a match. Example: with queued ids 4, 5 and 6 and id 9
                    // requested, it reaches 3 at index 2 and the item is added.
                    checkContain++;

                    if (checkContain == downloadQueue.size()) {
                        addDownloadFromIntent(intent);
                    }
                }
            }
        } else {
            if (downloadQueue == null) {
                downloadQueue = new ArrayList<DownloadTask>();
            }

            // An empty queue has nothing to match, so the item goes straight in as new.
            addDownloadFromIntent(intent);
        }
    }

    /**
     * Lists are told first with VDD_TA_PA. Then the first queued entry with the id is marked not
     * running and PAUSE, both in memory and in history. DownloadManager.pauseTask is called
     * whether or not the id was found in the queue.
     */
    private void pauseDownload(Intent intent) {
        Bundle extras = intent.getExtras();
        int download_id = extras.getInt("download_id");

        boolean isShowMessage = true;

        try{
            // Bundle.getBoolean returns false for an absent key, so the message flag is false
            // unless the sender sets it; CommendDownloadBroadcastReceiver sets it to false
            // explicitly.
            isShowMessage = intent.getExtras().getBoolean("isShowMessage");
        }catch (Exception ex){}

        for (int i = 0; i < downloadQueue.size(); i++) {
            if (download_id == downloadQueue.get(i).item.getId()) {

                Intent intentUpdateListView = new Intent();
                intentUpdateListView.setAction("VDD_TA_PA");
                intentUpdateListView.putExtra("download_id", downloadQueue.get(i).item.getId());
                intentUpdateListView.putExtra("isShowMessage", isShowMessage);
                sendBroadcast(intentUpdateListView);

                downloadQueue.get(i).item.setRunning(false);
                downloadQueue.get(i).item.setStatus(PartStatus.PAUSE.ordinal());

                System.out.println("pauseDownload: id: " + download_id);

                VideoDownloaderApplication.downloadHistoryDao.updateStatus(download_id, PartStatus.PAUSE.ordinal());
                break;
            }
        }
        DownloadManager.pauseTask(download_id);
    }

    /**
     * cancelAll clears every notice of the app, finished ones included. The notification field
     * stays set, so the next progress update posts the shared notice again.
     */
    private void cancelAllNotifications() {
        try{
            notificationManager.cancelAll();
        }catch (Exception ex){

        }
    }

    /**
     * Same steps as deleteDownload, but keyed by an int extra.
     */
    private void deleteDownloadedFile(Intent intent) {
        // Unlike deleteDownload, no VDD_QU_FD broadcast is sent, and the notice text is set only
        // from Jelly Bean on. A missing extras bundle throws inside the try, so nothing is
        // deleted.
        try {
            System.out.println("download: delete");
            Bundle extras = intent.getExtras();
            int download_id = extras.getInt("download_id");

            VideoDownloaderApplication.downloadThreadDao.deleteByDownloadId(download_id);
            VideoDownloaderApplication.downloadHistoryDao.deleteById(download_id);

            int i = findIndexById(download_id);
            if (downloadQueue.get(i).item.getId() != download_id) {
                return;
            }
            File file = new File(downloadQueue.get(i).item.getFileName());

            if (file.exists()) {
                file.delete();
            }

            downloadQueue.get(i).item.setStatus(PartStatus.FINISHED.ordinal());

            if (notification != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.bigContentView.setTextViewText(R.id.tvName, (i + 1) + " : " + file.getName());
                    notification.bigContentView.setTextViewText(R.id.tvDownloadSize, getString(R.string.download_stopped));
                }

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(download_id, notification);
            }
            downloadQueue.remove(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every queued item is resumed, paused ones included. The same intent gets each item's JSON
     * under DownloadEntry in turn, which is the form resumeDownload parses. Since each item is
     * queued, resumeDownload finds it and adds no new entry.
     */
    private void resumeAfterNetworkRestored(Intent intent){
        System.out.println("Notification=ResumeRepairAfternetwork");
        if(downloadQueue.size() > 0){
            for(int i = 0; i < downloadQueue.size() ; i++){
                if(downloadQueue.get(i).item != null){
                    intent.putExtra("DownloadEntry", downloadQueue.get(i).item.toString());
                    resumeDownload(intent);

                    // resumeDownload has already shown the notice, so updateNotificationProgress
                    // here posts only if the task's last refresh is at least updateIntervalMs old.
                    if(notification == null){
                        showDownloadNotification(downloadQueue.get(i).item);
                        System.out.println("Notification=null");
                    }else{
                        updateNotificationProgress(downloadQueue.get(i).item.getId(), downloadQueue.get(i).item.getTotalDownloaded(), downloadQueue.get(i).item.getFileSize(), downloadQueue.get(i).item.getFileName());
                        System.out.println("Notification=Notification");
                    }
                }
            }
        }
    }

    /**
     * The item arrives as JSON, and a parse failure is printed and leaves only a log line. With an
     * empty queue, a paused item is rebuilt as a task whose parts are read back from the thread
     * rows. Then the first queued entry with the id is marked running and DOWNLOADING, and lists
     * get VDD_TA_RE. If no entry has the id, the item is restarted as a new download instead, and
     * only a found item reaches DownloadManager.resumeDownload.
     */
    private void resumeDownload(Intent intent) {
        DownloadItem downloadEntry = null;
        try {
            String downloadEntryJSon = intent.getStringExtra("DownloadEntry");

            System.out.println("downloadEntry" + downloadEntryJSon);

            downloadEntry = DownloadItem.fromJson(downloadEntryJSon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (downloadEntry != null) {
            if(notification == null){
                // On an empty queue showDownloadNotification does nothing yet.
                showDownloadNotification(downloadEntry);
                System.out.println("Notification=null");
            }else{
                updateNotificationProgress(downloadEntry.getId(), downloadEntry.getTotalDownloaded(), downloadEntry.getFileSize(), downloadEntry.getFileName());
                System.out.println("Notification=Notification");
            }
            System.out.println("pauseDownload: downloadQueueEntries.size(): " + downloadQueue.size());
            if (downloadQueue.size() == 0 && downloadEntry.getStatus() == PartStatus.PAUSE.ordinal()) {
                DownloadTask downloadTask = new DownloadTask ();
                downloadTask.item = downloadEntry;
                downloadTask.item.setRunning(false);
                downloadTask.parts = new ArrayList<DownloadThread>();
                try{
                    // Thread rows restore the part list; a failing query is ignored and leaves the
                    // list empty.
                    ArrayList<DownloadThread> threadEntries = VideoDownloaderApplication.downloadThreadDao.queryByDownloadId(downloadEntry.getId());
                    downloadTask.parts.addAll(threadEntries);
                }catch (Exception ex){

                }

                downloadQueue.add(downloadTask);
            }

            // Example: take an empty queue and a DOWNLOADING item. Nothing is queued, checked
            // stays 0 and equals the size 0, so the item is added as new. The same item with PAUSE
            // status is queued first, found at index 0 and resumed.
            int checked = 0;
            for (int i = 0; i < downloadQueue.size(); i++) {
                if (downloadEntry.getId() == downloadQueue.get(i).item.getId()) {

                    Intent intentUpdateListView = new Intent();
                    intentUpdateListView.setAction("VDD_TA_RE");
                    intentUpdateListView.putExtra("download_id", downloadQueue.get(i).item.getId());
                    sendBroadcast(intentUpdateListView);

                    downloadQueue.get(i).item.setRunning(true);
                    downloadQueue.get(i).item.setStatus(PartStatus.DOWNLOADING.ordinal());

                    VideoDownloaderApplication.downloadHistoryDao.updateStatus(downloadEntry.getId(), PartStatus.DOWNLOADING.ordinal());
                    break;
                } else {
                    checked++;
                }
            }

            // The loop breaks on a match before counting it, so checked equals the size only when
            // no entry matched.
            if (checked == downloadQueue.size()) {
                Intent intentUpdateListView = new Intent();
                intentUpdateListView.setAction("VDD_TA_REH");
                intentUpdateListView.putExtra("download_id", downloadEntry.getId());
                sendBroadcast(intentUpdateListView);

                // Thread rows are dropped before the item is re-added through
                // addDownloadFromIntent as a fresh download.
                VideoDownloaderApplication.downloadThreadDao.deleteByDownloadId(downloadEntry.getId());
                // addDownloadFromIntent reads a Parcelable under the same key, so the JSON string
                // extra is replaced with the parsed item.
                intent.putExtra("DownloadEntry", downloadEntry);
                addDownloadFromIntent(intent);
                return;
            }

            if (FileUtils.parseUrl(downloadEntry.getUrl()) == null) {
                return;
            }

            File file = new File(DownloadPrefs.getRootFolder(this));
            if (!file.exists()) {
                file.mkdirs();
            }

            // The status is set on the parsed item that DownloadManager receives; the queued entry
            // was already marked above.
            downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());
            DownloadManager.resumeDownload(this, downloadEntry, this);
        }else{
            System.out.println("downloadEntry: null");
        }
    }

    /**
     * Starts the first queued entry with the id that is not running. A running entry is skipped,
     * so a repeated start does not split it twice, and an id not in the queue does nothing.
     * addDownloadFromIntent calls this at once, so an added item starts right away unless an
     * earlier non-running entry with the same id matches first.
     */
    private void startDownload(Intent intent) {
        System.out.println("download: start");
        DownloadItem downloadEntry = intent.getParcelableExtra("DownloadEntry");
        for (int i = 0; i < downloadQueue.size(); i++) {
            if (!downloadQueue.get(i).item.isRunning() && downloadEntry.getId() == downloadQueue.get(i).item.getId()) {

                downloadQueue.get(i).item.setRunning(true);
                // With size 0 the notice shows the building text until onSizeKnown stores the real
                // size.
                downloadQueue.get(i).item.setFileSize(0);

                VideoDownloaderApplication.downloadHistoryDao.updateDownloadTime(downloadQueue.get(i).item.getId(), System.currentTimeMillis());

                startDownloading(downloadQueue.get(i).item);
                break;
            }
        }
    }


    /**
     * Each call marks one thread as finished.
     */
    @Override
    public void onPartFinished(int downloadId, int threadId, long sessionBytes, long position, long endByte) {
        // Completion is decided by the DAO's countUnfinished for the id reaching 0, not by
        // finishedCount. On completion the finished notice is shown before the entry is removed.
        // Then the history row is set FINISHED, thread rows are deleted, lists get VDD_QU_FD, and
        // a waiting entry is started.
        VideoDownloaderApplication.downloadThreadDao.updateStatus(downloadId, threadId, TaskStatus.FINISHED.ordinal());
        System.out.println("finished: threadID : " + threadId);

        currentIndex = findIndexById(downloadId);
        if (downloadQueue.size() > 0) {
            downloadQueue.get(currentIndex).item.setFinishedCount(downloadQueue.get(currentIndex).item
                    .getFinishedCount() + 1);

            if (downloadQueue.get(currentIndex).parts != null) {
                if (VideoDownloaderApplication.downloadThreadDao.countUnfinished(downloadId) == 0) {
                    showFinishedNotification(downloadId, downloadQueue.get(currentIndex).item.getFileName());
                    removeFromQueue(downloadId);

                    VideoDownloaderApplication.downloadHistoryDao.updateStatus(downloadId, PartStatus.FINISHED.ordinal());

                    VideoDownloaderApplication.downloadThreadDao.deleteByDownloadId(downloadId);

                    Intent intentUpdateListView = new Intent();
                    intentUpdateListView.putExtra("download_id", downloadId);
                    intentUpdateListView.setAction("VDD_QU_FD");
                    sendBroadcast(intentUpdateListView);

                    // Waiting entries are those that are DOWNLOADING but not running, such as one
                    // left by restartDownload on an unparsable URL. Only the first one is started
                    // here, and each later completion runs this loop again.
                    for (int i = 0; i < downloadQueue.size(); i++) {

                        System.out.println("continue download");
                        if (downloadQueue.get(i).item.getStatus() == PartStatus.DOWNLOADING.ordinal() && !downloadQueue.get(i).item.isRunning()) {

                            // Size is zeroed for the same reason as in startDownload.
                            downloadQueue.get(i).item.setFileSize(0);
                            downloadQueue.get(i).item.setRunning(true);

                            VideoDownloaderApplication.downloadHistoryDao.updateDownloadTime(downloadQueue.get(i).item.getId(), System.currentTimeMillis());

                            startDownloading(downloadQueue.get(i).item);
                            break;
                        }
                    }
                }
            } else {
                // With a null parts list the row is still marked and the count raised, but
                // completion is not checked.
                System.out.println("downloadQueueEntries.get(i).threadEntries: null");
            }
        }
    }

    /**
     * Last index resolved in onPartFinished.
     */
    int currentIndex = 0;

    /**
     * Sums downloaded into the per-id session total as bytes added since the last call. The total
     * is written to history, shown in the notice and broadcast with VDD_TA_UP. Example: a stored
     * 4,096 for id 7 and a call with 1,024 store 5,120. An id with no entry starts from 0, as
     * happens after restartDownload removes it.
     */
    @Override
    public void onPartProgress(int downloadId, int threadId, long sessionBytes,
                               long downloaded, long startByteOrigin, long newStartByte, long endByte) {
        System.out.println("download_id: " + downloadId + " thread_id: " + threadId + " newStartByte: " + newStartByte);
        long totalFileDownloaded;
        try {
            totalFileDownloaded = downloadedBytes.get(downloadId) == null ? 0 : downloadedBytes.get(downloadId);
        } catch (Exception ex) {
            totalFileDownloaded = 0;
        }

        totalFileDownloaded += downloaded;

        downloadedBytes.put(downloadId, totalFileDownloaded);

        VideoDownloaderApplication.downloadHistoryDao.updateTotalDownloaded(downloadId, totalFileDownloaded);

        int currentIndex = findIndexById(downloadId);

        // The broadcast carries the part's range values as received, plus the queued item's file
        // size; any exception while posting or sending is dropped.
        if (downloadQueue.size() > 0 && currentIndex < downloadQueue.size()) {
            try {
                updateNotificationProgress(downloadId, totalFileDownloaded,  downloadQueue.get(currentIndex).item.getFileSize(), downloadQueue.get(currentIndex).item.getFileName());

                Intent intentUpdateListView = new Intent();
                intentUpdateListView.setAction("VDD_TA_UP");
                intentUpdateListView.putExtra("threadID", threadId);
                intentUpdateListView.putExtra("totalFileDownloaded", totalFileDownloaded);
                intentUpdateListView.putExtra("startByteOrigin", startByteOrigin);
                intentUpdateListView.putExtra("newStartByte", newStartByte);
                intentUpdateListView.putExtra("endByte", endByte);
                intentUpdateListView.putExtra("download_id", downloadId);
                intentUpdateListView.putExtra("fileSize",  downloadQueue.get(currentIndex).item.getFileSize());
                sendBroadcast(intentUpdateListView);

            } catch (Exception ex) {
            }
        }
    }

    /**
     * The size lands on the first queued entry with the id. A value of -1 makes
     * updateNotificationProgress show the indeterminate bar with only the amount so far. With an
     * empty queue the call is ignored.
     */
    @Override
    public void onSizeKnown(int download_id, long totalSize) {
        int currentIndex = findIndexById(download_id);
        if (downloadQueue.size() > 0) {
            downloadQueue.get(currentIndex).item.setFileSize(totalSize);
        }
    }

    // Falls back to index 0 when the id is not in the queue
    private int findIndexById(int download_id) {
        // The loop stops at the first match, so with duplicate ids the earliest entry wins. An
        // empty queue also gives 0, which callers guard before calling get.
        int currentIndex = 0;
        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).item.getId() == download_id) {
                currentIndex = i;
                break;
            }
        }

        return currentIndex;
    }

    /**
     * Minimum milliseconds between two refreshes of the shared notice for one task.
     */
    long updateIntervalMs = 3000;

    /**
     * Refreshes the shared notification at most once per updateIntervalMs for each task.
     */
    public void updateNotificationProgress(int download_id, long totalFileDownloaded, long totalSize, String fileName) {
        int currentIndex = findIndexById(download_id);
        File file = new File(fileName);

        if (downloadQueue.size() > 0) {
            // The throttle time is stored per task and set before the notification check, so a
            // call while the notice is null still starts a new interval. Example: with the last
            // refresh at 10,000 ms, a call at 12,500 is skipped and one at 13,000 posts.
            if (System.currentTimeMillis() - downloadQueue.get(currentIndex).lastNotificationTime >= updateIntervalMs) {
                downloadQueue.get(currentIndex).lastNotificationTime = System.currentTimeMillis();

                if (notification != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Position is the queue index plus one.
                        notification.bigContentView.setTextViewText(R.id.tvName, (currentIndex + 1) + " : " + file.getName());

                        // There are three cases. A size of -1 means unknown, so an indeterminate
                        // bar shows the amount so far. A size above the amount gives the bar and
                        // percentage. Anything else, including the 0 set when a download starts,
                        // shows the building text.
                        if (totalSize == -1) {
                            notification.bigContentView.setViewVisibility(R.id.progressDownload, View.GONE);
                            notification.bigContentView.setViewVisibility(R.id.progressIndeterminate, View.VISIBLE);

                            notification.bigContentView.setTextViewText(R.id.tvDownloadSize, getString(R.string.downloaded) + " " + FileUtils.formatSize(totalFileDownloaded));
                        } else {
                            if (totalSize > totalFileDownloaded) {
                                notification.bigContentView.setViewVisibility(R.id.progressDownload, View.VISIBLE);
                                notification.bigContentView.setViewVisibility(R.id.progressIndeterminate, View.GONE);

                                notification.bigContentView.setTextViewText(R.id.tvDownloadSize, FileUtils.formatSize(totalFileDownloaded) + "/ " + FileUtils.formatSize(totalSize));

                                // The product is taken in long before dividing and stays below 100
                                // in this branch, so the int cast keeps it; 52,428,800 of
                                // 104,857,600 bytes gives 50. Division happens only when the size
                                // exceeds the amount, which keeps it above zero for non-negative
                                // amounts.
                                notification.bigContentView.setProgressBar(R.id.progressDownload, 100, (int) (totalFileDownloaded * 100 / totalSize), false);

                                notification.bigContentView.setTextViewText(R.id.tvTimeLeftRemind, Integer.toString((int) (totalFileDownloaded * 100 / totalSize)) + "%");
                            } else {
                                // Once all bytes are in, and before onPartFinished completes the
                                // download, the notice shows the building state.
                                notification.bigContentView.setViewVisibility(R.id.progressDownload, View.GONE);
                                notification.bigContentView.setViewVisibility(R.id.progressIndeterminate, View.VISIBLE);

                                notification.bigContentView.setTextViewText(R.id.tvDownloadSize, getString(R.string.building_file));
                            }
                        }
                    }
                    // Posted under notificationId even when the API-level branch was skipped.
                    notificationManager.notify(notificationId, notification);
                }
            }
        }
    }

    @Override
    public void onUrlFallback(int downloadId, String previousUrl) {
        // The history row is set FINISHED and thread rows are deleted. Then up to two queued
        // entries with the id are removed, the first through the guarded removal and the next
        // through removeFromQueue. Lists get VDD_R_BR with the id and previousUrl, and the
        // notification is not touched.
        VideoDownloaderApplication.downloadHistoryDao.updateStatus(downloadId, PartStatus.FINISHED.ordinal());
        VideoDownloaderApplication.downloadThreadDao.deleteByDownloadId(downloadId);

        int i = findIndexById(downloadId);

        if (i < downloadQueue.size() && downloadQueue.get(i).item.getId() == downloadId) {
            downloadQueue.remove(i);
        }

        removeFromQueue(downloadId);

        Intent intent = new Intent();
        intent.setAction("VDD_R_BR");
        intent.putExtra("download_id", downloadId);
        intent.putExtra("url", previousUrl);
        sendBroadcast(intent);
    }

    private void removeFromQueue(int download_id) {
        // Removes only the first entry with the id; an absent id leaves the queue as is.
        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).item.getId() == download_id) {
                downloadQueue.remove(i);
                break;
            }
        }
    }

    /**
     * Targeted by explicit intents such as the notice's exit box. Being static, it holds no
     * service reference. It relays each action as a new broadcast with the same action, which
     * actionReceiver handles, converted to the extras that handler reads.
     */
    public static class CommendDownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("VDC_RS_D")) {
                String downloadEntryJSon = intent.getStringExtra("DownloadEntry");

                // The JSON is parsed and written again with toString, the form resumeDownload
                // parses.
                DownloadItem downloadEntry = DownloadItem.fromJson(downloadEntryJSon);

                Intent intentCommand = new Intent();
                intentCommand.setAction("VDC_RS_D");
                intentCommand.putExtra("DownloadEntry", downloadEntry.toString());
                context.sendBroadcast(intentCommand);
            } else if (action.equals("VDC_PS_D")) {
                // The Parcelable is reduced to its id, and isShowMessage is set to false for the
                // pause handler.
                DownloadItem downloadEntry = intent.getParcelableExtra("DownloadEntry");

                Intent intentCommand = new Intent();
                intentCommand.setAction("VDC_PS_D");
                intentCommand.putExtra("isShowMessage", false);
                intentCommand.putExtra("download_id", downloadEntry.getId());
                context.sendBroadcast(intentCommand);
            } else if (action.equals("VDC_EX_A")) {
                Intent intentCommand = new Intent();
                intentCommand.setAction("VDC_EX_A");
                context.sendBroadcast(intentCommand);
            } else if (action.equals("VDC_ST_D")) {
                DownloadItem downloadEntry = intent.getParcelableExtra("DownloadEntry");

                Intent intentCommand = new Intent();
                intentCommand.setAction("VDC_ST_D");
                // The Parcelable is forwarded unchanged for deleteDownload.
                intentCommand.putExtra("DownloadEntry", downloadEntry);
                context.sendBroadcast(intentCommand);
            }
        }
    }

    @Override
    public void onPartCreated(DownloadThread downloadThreadEntry) {
        // Appends the new part to the first queued entry with its download id, creating the list
        // when it is null, and announces it to lists with VDD_TS_AD.
        int currentIndex = findIndexById(downloadThreadEntry.getDownloadId());

        if(downloadQueue.get(currentIndex).parts == null){
            downloadQueue.get(currentIndex).parts = new ArrayList<DownloadThread>();
        }
        downloadQueue.get(currentIndex).parts.add(downloadThreadEntry);

        Intent intentUpdateListView = new Intent();
        intentUpdateListView.setAction("VDD_TS_AD");
        intentUpdateListView.putExtra("threadID", downloadThreadEntry.getId());
        intentUpdateListView.putExtra("download_id", downloadThreadEntry.getDownloadId());
        sendBroadcast(intentUpdateListView);
    }

    private void startDownloading(DownloadItem downloadEntry) {

        // The notice is shown or refreshed whatever the status. Only a DOWNLOADING item with a
        // parsable URL gets a PartSplitTask, after the root folder exists. Each call runs a new
        // task with this service as listener, which is where the part callbacks come from.
        showDownloadNotification(downloadEntry);

        if (downloadEntry.getStatus() == PartStatus.DOWNLOADING.ordinal()) {

            if (FileUtils.parseUrl(downloadEntry.getUrl()) == null) {
                return;
            }
            File rootFolder = new File(DownloadPrefs.getRootFolder(this));

            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
            }
            PartSplitTask partSplitTask = new PartSplitTask(this, downloadEntry, this);
            partSplitTask.execute();

        }
    }

    private void showDownloadNotification(DownloadItem downloadEntry) {
        // Builds the shared notice on first use. Later calls only refresh it through
        // updateNotificationProgress with 0 downloaded, which the per-task throttle may skip. With
        // an empty queue nothing is shown.
        if (downloadQueue != null && downloadQueue.size() > 0) {
            int currentIndex = findIndexById(downloadEntry.getId());

            File file = new File(downloadQueue.get(currentIndex).item.getFileName());

            if (notification == null) {
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
                Intent it = new Intent(getApplicationContext(), MainTabActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // FLAG_IMMUTABLE is required on newer Android releases. Request code 0 with
                // FLAG_UPDATE_CURRENT makes the activity PendingIntents built here and in
                // showFinishedNotification one shared intent that is updated in place.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent intentCancelDownloadNoti = new Intent(this, VideoDownloadService.CommendDownloadBroadcastReceiver.class);
                intentCancelDownloadNoti.setAction("VDC_EX_A");
                // The exit box goes to CommendDownloadBroadcastReceiver, which relays the action
                // on to cancelAllNotifications.
                remoteViews.setOnClickPendingIntent(R.id.boxExit, PendingIntent.getBroadcast(this, 0, intentCancelDownloadNoti, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                remoteViews.setTextViewText(R.id.tvName, file.getName());

                remoteViews.setProgressBar(R.id.progressDownload, 100, 0, false);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
                builder.setContentTitle("Downloader");
                builder.setContentText(getString(R.string.downloading) + " " + file.getName());

                try {
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                } catch (Exception ex) {

                }
                notification = builder.build();
                notification.contentIntent = contentIntent;
                // The notice is ongoing, so it cannot be swiped away; the exit box clears it.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    notification.bigContentView = remoteViews;

                notificationManager.notify(notificationId, notification);
            } else {

                updateNotificationProgress(downloadEntry.getId(), 0, downloadEntry.getFileSize(), file.getName());
            }
        }
    }

    public void showFinishedNotification(int downloadId, String fileName) {
        // Posts an auto-cancelling notice under the download's own id with its queue position. The
        // second part swaps the shared progress notice for an all-finished layout with progress
        // views hidden. That object stays in the notification field, so a later download refreshes
        // it rather than building a new one, and each branch of updateNotificationProgress sets
        // the bar visibility again.
        int currentIndex = findIndexById(downloadId);
        File file = new File(fileName);

        if (downloadQueue.size() > 0 && currentIndex < downloadQueue.size()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
            builder.setContentTitle("Downloader");
            builder.setContentText(getString(R.string.finished) + " " + Integer.toString(currentIndex + 1) + " : " + file.getName());

            try {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } catch (Exception ex) {

            }

            Notification notificationFin = builder.build();
            Intent it = new Intent(getApplicationContext(), MainTabActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationFin.contentIntent = contentIntent;
            // The assignment replaces any builder flags, so only auto-cancel remains and a tap
            // dismisses the notice.
            notificationFin.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(downloadId, notificationFin);
        }

        // Size 1 means the finishing download is the only one left, since onPartFinished removes it
        // only after this call.
        if (downloadQueue.size() == 1) {
            try {
                NotificationCompat.Builder builderTotal = new NotificationCompat.Builder(this.getApplicationContext());
                builderTotal.setContentTitle("Downloader");
                builderTotal.setContentText(getString(R.string.download_all_file_finished));

                try {
                    builderTotal.setSmallIcon(R.mipmap.ic_launcher);
                } catch (Exception ex) {

                }

                Intent it = new Intent(getApplicationContext(), MainTabActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notification = builderTotal.build();
                notification.contentIntent = contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
                    Intent intentCancelDownloadNoti = new Intent(this, VideoDownloadService.CommendDownloadBroadcastReceiver.class);
                    intentCancelDownloadNoti.setAction("VDC_EX_A");
                    remoteViews.setOnClickPendingIntent(R.id.boxExit, PendingIntent.getBroadcast(this, 0, intentCancelDownloadNoti, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    remoteViews.setTextViewText(R.id.tvName, getString(R.string.download_all_file_finished));
                    remoteViews.setViewVisibility(R.id.progressDownload, View.GONE);
                    remoteViews.setViewVisibility(R.id.progressIndeterminate, View.GONE);
                    remoteViews.setTextViewText(R.id.tvDownloadSize, "");
                    remoteViews.setTextViewText(R.id.tvTimeLeftRemind, "");

                    notification.bigContentView = remoteViews;
                }
                // Ongoing again replaces the builder flags, so the notice stays until the exit box
                // clears it.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(notificationId, notification);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addDownloadFromIntent(Intent intent) {
        // A missing item is ignored. The item is queued as DOWNLOADING, not running and with an
        // empty part list, and then startDownload reads the same extra and starts it.
        DownloadItem downloadEntry = intent.getParcelableExtra("DownloadEntry");

        if (downloadEntry == null) {
            return;
        }

        downloadEntry.setStatus(PartStatus.DOWNLOADING.ordinal());

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.item = downloadEntry;
        downloadTask.item.setRunning(false);
        downloadTask.parts = new ArrayList<DownloadThread>();

        downloadQueue.add(downloadTask);

        startDownload(intent);
    }
}
