/*
 * Runs send, receive and LAN-receive transfers as a foreground service driven by intent actions.
 * onStartCommand either starts a task, queues it behind a running task of the same direction, or
 * forwards a cancel or request answer to NativeBridge. Each started task is registered in runs,
 * started in the native engine, then drained by a TransferEventLoop thread, which hands the run
 * back through onTaskEnded. onTaskEnded starts the next queued task and calls stopIfIdle. Task id
 * 0 is reserved for the LAN receiver, which also owns a LanDiscovery announcer thread and restarts
 * itself through delayed handler posts. Progress, errors and received-file locations go out as
 * package-local TRANSFER_UPDATE broadcasts, and the single ongoing notification is rebuilt from
 * the runs map.
 */
package cn.drasazo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.util.Base64;

import app.transfer.DocumentUtils;
import app.transfer.LanDiscovery;
import app.transfer.LanHelper;
import app.transfer.MulticastTask;
import app.transfer.OfflineNotifier;
import app.transfer.ReceivedLocation;
import app.transfer.ServiceNotifier;
import app.transfer.ServiceRetryTask;
import app.transfer.ServiceStopper;
import app.transfer.TransferErrorHandler;
import app.transfer.TransferEventLoop;
import app.transfer.TransferRun;
import app.transfer.UiTask;

import kotlin.text.Regex;

import kotlin.io.FilesKt;

import com.adehehe.fling.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Foreground service that runs every transfer: sends and receives by pairing code or ticket (one task per
 * HistoryRecord id, passed as "task_id"), and the LAN receiver (task 0). Each task is started in the native engine
 * and drained by a TransferEventLoop on its own thread; results reach the activity as TRANSFER_UPDATE broadcasts and
 * the user as notification 73.
 */
public class TransferService extends Service {
    public static final String ACTION_START_SEND = "cn.drasazo.android.START_SEND";
    public static final String ACTION_START_SEND_TO_TICKET = "cn.drasazo.android.START_SEND_TO_TICKET";
    public static final String ACTION_START_RECEIVE = "cn.drasazo.android.START_RECEIVE";
    public static final String ACTION_START_LAN_RECEIVE = "cn.drasazo.android.START_LAN_RECEIVE";
    public static final String ACTION_RESTART_LAN_RECEIVE = "cn.drasazo.android.RESTART_LAN_RECEIVE";
    public static final String ACTION_STOP_LAN_RECEIVE = "cn.drasazo.android.STOP_LAN_RECEIVE";
    public static final String ACTION_CANCEL_TASK = "cn.drasazo.android.CANCEL_TASK";
    public static final String ACTION_RESPOND_REQUEST = "cn.drasazo.android.RESPOND_REQUEST";
    public static final String ACTION_TRANSFER_UPDATE = "cn.drasazo.android.TRANSFER_UPDATE";

    private static final String CHANNEL_TRANSFERS = "fling_transfers";
    private static final String CHANNEL_REQUESTS = "fling_requests";
    private static final String CHANNEL_ANNOUNCEMENTS = "fling_announcements";
    private static final int NOTIFICATION_ID = 73;

    /**
     * Static flag set true in onCreate and false in onDestroy, so other code can check whether an
     * instance exists.
     */
    public static boolean isRunning;
    public static boolean flag;
    /** Set by the activity while it is in the foreground: announcements and requests then go to it, not to notifications. */
    public static volatile boolean BROADCAST_TRANSFER_UPDATES;
    /** The LAN receiver's ready line is "ticket: fn1.<...>"; the match is the bare ticket. */
    public static final Regex FILE_PREFIX_PATTERN = new Regex("(?<=^ticket: )fn1\\.[A-Za-z0-9_-]+");

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * handler and mainHandler are the same main-looper Handler, and runs and tasks are the same
     * map; either name reaches the same state.
     */
    public final Handler mainHandler = handler;
    /**
     * Active runs keyed by task id, with id 0 for the LAN receiver. A run enters before or after
     * its native start and leaves in onTaskEnded, or at once when its start fails.
     */
    public final ConcurrentHashMap<Long, TransferRun> runs = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TransferRun> tasks = runs;
    /**
     * Loop thread per task id, filled by startLoop.
     */
    public final ConcurrentHashMap<Long, Thread> threads = new ConcurrentHashMap<>();
    /** Tasks waiting for another task of the same direction to end, in arrival order. */
    public final LinkedHashMap<Long, TransferRun> queuedRuns = new LinkedHashMap<>();
    /**
     * Task ids with an incoming request waiting for an answer. cancelTransferRequestNotification
     * and onTaskEnded clear entries; cancelTask checks for key 0 to decline instead of restarting.
     */
    public final Map<Long, String> pendingRequests = new ConcurrentHashMap<>();
    public final Object saveLock = new Object();
    public volatile LanDiscovery lanDiscovery;
    /**
     * Checked when the LAN receiver is stopped, to also send LAN_TRANSFER_INTERRUPTED, and to keep
     * a folder change from restarting the receiver mid-transfer; start and stop reset it to false.
     */
    public volatile boolean waitingForLanTransfer;
    public volatile boolean receiveStarted;
    /** The LAN receiver was started with keep_lan_receiver off: it stops after one transfer. */
    public volatile boolean stopAfterTransferEnabled;
    public volatile boolean restartOnIdleEnabled;
    public volatile boolean stopAfterTransfer;
    public volatile boolean keepAlive;
    /**
     * Notification text used only when no run exists to take it from.
     */
    public volatile String lastStatus = "";
    /**
     * At most one deferred progress refresh is pending at a time, shared by all runs.
     */
    private volatile boolean progressRefreshPosted;
    /** The last START_LAN_RECEIVE intent from the activity, whose folders later (re)starts reuse. */
    public Intent lanReceiveIntent;
    public int lastStartId;
    private Bitmap largeIconBitmap;

    /**
     * Not a bound service: clients reach it only through startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Channels are created before any start command can build a notification on them.
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remembered so that stopIfIdle and the LAN helpers can act with the newest start id, not
        // the one of an older request.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        // A start without an action carries no work, so the service only checks whether it can
        // stop.
        if (action == null) {
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_START_SEND:
            case ACTION_START_SEND_TO_TICKET:
            case ACTION_START_RECEIVE:
                // The service enters the foreground before enqueueTask, which may call into the
                // native engine.
                startForegroundNotification();
                enqueueTask(intent, startId);
                break;
            case ACTION_START_LAN_RECEIVE:
                startForegroundNotification();
                lanReceiveIntent = intent;
                // Four cases follow: no receiver, so start one; a receiver that is still stopping,
                // so retry after 300 ms; a receiver on another folder, so stop and restart; or a
                // healthy receiver, so only report its state.
                TransferRun lanRun = runs.get(0L);
                if (lanRun == null) {
                    startLanReceive(startId);
                } else if (lanRun.stopping.get()) {
                    // The old receiver is still ending: start again once it is gone.
                    restartLanReceiveDelayed(startId, 0);
                } else if (!lanTreeUri(intent).equals(Objects.toString(lanRun.intent.getStringExtra("output_tree_uri"), ""))
                        && !waitingForLanTransfer) {
                    // The chosen receive folder changed (the running receiver's own intent says which it took, the
                    // setting already holds the new one): the receiver starts again with it.
                    stopLanReceive();
                    restartLanReceiveDelayed(startId, 0);
                } else {
                    // READY needs a discovery object with a non-empty local address; before the
                    // address is known the activity is told STARTING.
                    LanDiscovery lan = lanDiscovery;
                    boolean ready = lan != null && lan.localAddress.length() > 0;
                    broadcastUpdate(this, ready ? "LAN_RECEIVE_READY" : "LAN_RECEIVE_STARTING", false, 0L, null, null, 24);
                }
                break;
            case ACTION_RESTART_LAN_RECEIVE:
                startForegroundNotification();
                // Stop first so that, when the 300 ms retry runs, runs no longer holds the old
                // task 0.
                stopLanReceive();
                restartLanReceiveDelayed(startId, 0);
                break;
            case ACTION_STOP_LAN_RECEIVE:
                // With no receiver there is nothing to cancel, so the activity is told at once
                // that it is stopped.
                if (runs.containsKey(0L)) {
                    stopLanReceive();
                } else {
                    broadcastUpdate(this, "LAN_RECEIVE_STOPPED", false, 0L, null, null, 24);
                    stopIfIdle(startId);
                }
                break;
            case ACTION_CANCEL_TASK:
                // -1 is the fallback id when the extra is absent; it matches no run, so cancelTask
                // just reports TASK_CANCELLED.
                cancelTask(intent.getLongExtra("task_id", -1L), startId);
                break;
            case ACTION_RESPOND_REQUEST:
                respondToRequest(intent.getLongExtra("task_id", -1L), intent.getBooleanExtra("accept", false), startId);
                break;
            default:
                stopIfIdle(startId);
                break;
        }
        // Not sticky: after the process is killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Drops pending LAN restarts and progress refreshes so none of them runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        // Queued tasks never reached the native engine, so they are only reported as finished with
        // the text_027 message.
        for (TransferRun queued : new ArrayList<>(queuedRuns.values())) {
            broadcastUpdate(this, localizedString(R.string.text_027), true, queued.taskId, null, null, 24);
        }
        queuedRuns.clear();
        for (TransferRun run : new ArrayList<>(runs.values())) {
            // getAndSet lets a run that is already stopping skip a second native cancel and a
            // duplicate broadcast.
            if (run.stopping.getAndSet(true)) {
                continue;
            }
            NativeBridge.nativeCancelTask(run.taskId);
            if (run.taskId == 0L && isLanRun(run)) {
                if (waitingForLanTransfer) {
                    broadcastUpdate(this, "LAN_TRANSFER_INTERRUPTED", false, 0L, null, null, 24);
                }
                broadcastUpdate(this, "LAN_RECEIVE_STOPPED", false, 0L, null, null, 24);
            } else {
                broadcastUpdate(this, localizedString(R.string.text_027), true, run.taskId, null, null, 24);
            }
        }
        // The field is read once and nulled first, so a concurrent stopLanReceive cannot stop the
        // same discovery twice.
        LanDiscovery lan = lanDiscovery;
        lanDiscovery = null;
        if (lan != null) {
            lan.stop();
        }
        super.onDestroy();
    }

    // ---- Tasks ----

    private void enqueueTask(Intent intent, int startId) {
        // Without a task_id extra the current time in milliseconds becomes the id.
        long taskId = intent.getLongExtra("task_id", System.currentTimeMillis());
        String peerName = intent.getStringExtra("peer_name");
        long[] sizes = intent.getLongArrayExtra("sizes");
        // Negative sizes count as zero: sizes {100, -1, 50} give totalBytes 150.
        long totalBytes = 0L;
        if (sizes != null) {
            for (long size : sizes) {
                totalBytes += Math.max(0L, size);
            }
        }
        TransferRun run = new TransferRun(taskId, intent, startId, "", peerName == null ? "" : peerName, totalBytes);
        // One send and one receive run at a time; a later one of the same direction waits (the activity shows
        // it as queued until TASK_STARTED).
        if (hasRunningLike(run) || hasQueuedLike(run)) {
            queuedRuns.put(taskId, run);
            return;
        }
        startTask(run);
    }

    /**
     * True when any run other than the LAN receiver moves in the same direction as run; the LAN
     * receiver never blocks a pairing-code receive.
     */
    private boolean hasRunningLike(TransferRun run) {
        for (TransferRun other : runs.values()) {
            if (!isLanRun(other) && isSendAction(other) == isSendAction(run)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the direction, whatever the task id or peer.
     */
    private boolean hasQueuedLike(TransferRun run) {
        for (TransferRun other : queuedRuns.values()) {
            if (isSendAction(other) == isSendAction(run)) {
                return true;
            }
        }
        return false;
    }

    private void startTask(TransferRun run) {
        Intent intent = run.intent;
        long taskId = run.taskId;
        String action = intent.getAction();
        // Registered before the native start, so hasRunningLike already sees it if another intent
        // arrives while the start is in progress.
        runs.put(taskId, run);
        String error;
        try {
            if (ACTION_START_RECEIVE.equals(action)) {
                String outputDirectory = intent.getStringExtra("output_directory");
                if (outputDirectory != null) {
                    // The output folder is created before the native receive starts writing into
                    // it.
                    new File(outputDirectory).mkdirs();
                }
                error = NativeBridge.nativeStartReceive(taskId, intent.getStringExtra("room_code"), outputDirectory);
            } else {
                String[] paths = stringArray(intent.getStringArrayListExtra("paths"));
                String[] kinds = stringArray(intent.getStringArrayListExtra("kinds"));
                String[] names = stringArray(intent.getStringArrayListExtra("names"));
                String[] uris = stringArray(intent.getStringArrayListExtra("uris"));
                long[] sizes = intent.getLongArrayExtra("sizes");
                // Missing sizes become zeros, one per path.
                if (sizes == null) {
                    sizes = new long[paths.length];
                }
                if (ACTION_START_SEND.equals(action)) {
                    error = NativeBridge.nativeStartSend(taskId, intent.getStringExtra("room_code"),
                            LanHelper.getDeviceName(this), run.peerName,
                            paths, kinds, names, uris, sizes, getContentResolver());
                } else {
                    String ticket = intent.getStringExtra("device_ticket");
                    error = NativeBridge.nativeStartSendToTicket(taskId, ticket, LanHelper.getDeviceName(this), run.peerName,
                            paths, kinds, names, uris, sizes, getContentResolver());
                }
            }
        } catch (Throwable thrown) {
            // Any throwable from the native call becomes an error text, so the run is still
            // cleaned up below.
            error = "ERROR: " + thrown.getMessage();
        }
        if (error == null) {
            error = "";
        }
        // TASK_STARTED goes out even on failure, so the activity leaves the queued state before
        // the error arrives.
        broadcastUpdate(this, "TASK_STARTED", false, taskId, null, null, 24);
        if (error.length() > 0) {
            // remove(key, value) drops only this run, never a different run that reused the same
            // id.
            runs.remove(taskId, run);
            NativeBridge.nativeForgetTask(taskId);
            run.lastMessage = error;
            broadcastUpdate(this, error.startsWith("ERROR:") ? error : "ERROR: " + error, true, taskId, null, null, 24);
            // A failed start still goes through onTaskEnded, so the next queued task can start and
            // the service can stop.
            onTaskEnded(run);
            return;
        }
        startLoop(run);
        notificationManager().notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The loop gets the service so that it can call onTaskEnded and the notify methods when events
     * arrive.
     */
    private void startLoop(TransferRun run) {
        Thread thread = new Thread(new TransferEventLoop(run.taskId, run.intent, run, this), "fling-task-" + run.taskId);
        threads.put(run.taskId, thread);
        thread.start();
    }

    private void cancelTask(long taskId, int startId) {
        // A queued task never started natively, so taking it off the queue is the whole
        // cancellation.
        TransferRun queued = queuedRuns.remove(taskId);
        if (queued != null) {
            broadcastUpdate(this, "TASK_CANCELLED", false, taskId, null, null, 24);
            stopIfIdle(startId);
            return;
        }
        TransferRun run = runs.get(taskId);
        // An unknown id is still answered with TASK_CANCELLED, so the activity can clear its
        // entry.
        if (run == null) {
            broadcastUpdate(this, "TASK_CANCELLED", false, taskId, null, null, 24);
            stopIfIdle(startId);
            return;
        }
        if (isLanRun(run)) {
            // The LAN receiver itself keeps running: a waiting request is declined, a running transfer is
            // interrupted by restarting the receiver.
            if (pendingRequests.containsKey(0L)) {
                respondToRequest(0L, false, startId);
            } else {
                stopLanReceive();
                if (isLanReceiveEnabled()) {
                    restartLanReceiveDelayed(run.startId, 0);
                }
            }
            return;
        }
        // The run stays in runs; its loop sees the native cancel and ends through onTaskEnded,
        // which removes it. stopping set first marks this end as requested.
        run.stopping.set(true);
        NativeBridge.nativeCancelTask(taskId);
        cancelTransferRequestNotification(taskId);
        broadcastUpdate(this, "TASK_CANCELLED", false, taskId, null, null, 24);
    }

    private void respondToRequest(long taskId, boolean accept, int startId) {
        // An empty or null native reply counts as success; any other text is shown to the user as
        // it is.
        String response = NativeBridge.nativeRespondToRequest(taskId, accept);
        cancelTransferRequestNotification(taskId);
        TransferRun run = runs.get(taskId);
        if (response == null || response.length() == 0) {
            // Only an accepted request gets the text_069 message; a declined one with an empty
            // reply broadcasts nothing.
            if (accept && run != null) {
                run.lastMessage = localizedString(R.string.text_069);
                broadcastUpdate(this, run.lastMessage, false, taskId, null, null, 24);
            }
        } else {
            if (run != null) {
                run.lastMessage = response;
            }
            broadcastUpdate(this, response, false, taskId, null, null, 24);
        }
        // With a live run the notification is refreshed; without one the service may be idle now.
        if (run != null) {
            notificationManager().notify(NOTIFICATION_ID, buildNotification());
        } else {
            stopIfIdle(startId);
        }
    }

    /** Main thread, after a task's loop ended: starts the next waiting task and stops the service when idle. */
    public void onTaskEnded(TransferRun run) {
        // remove(key, value) keeps a newer run that reused the id from being dropped by an older
        // loop's end.
        runs.remove(run.taskId, run);
        pendingRequests.remove(run.taskId);
        // Walks the queue in arrival order and starts only the first task whose direction is now
        // free. The break means one ended task starts at most one queued task.
        Iterator<TransferRun> iterator = queuedRuns.values().iterator();
        while (iterator.hasNext()) {
            TransferRun next = iterator.next();
            if (!hasRunningLike(next)) {
                iterator.remove();
                startTask(next);
                break;
            }
        }
        // stopping false means nobody asked for this end, so a receiver that the setting wants
        // running is brought back after 300 ms.
        if (isLanRun(run) && !run.stopping.get() && isLanReceiveEnabled() && !runs.containsKey(0L)) {
            // The receiver ended by itself (for example after an identity reset): it starts again.
            restartLanReceiveDelayed(run.startId, 0);
        }
        notificationManager().notify(NOTIFICATION_ID, buildNotification());
        stopIfIdle(run.startId);
    }

    /** UiTask mode 2 with the latest start id: the service's own state says whether it is idle. */
    public void stopIfIdle(int startId) {
        // Any run, including the LAN receiver, or any queued task keeps the service alive.
        if (runs.isEmpty() && queuedRuns.isEmpty()) {
            new UiTask(this, Math.max(startId, lastStartId), 2).run();
        }
    }

    // ---- LAN receiver (task 0) ----

    public boolean isLanReceiveEnabled() {
        // Defaults to true when the setting was never written.
        return getSharedPreferences("fling_settings", Context.MODE_PRIVATE).getBoolean("keep_lan_receiver", true);
    }

    public void startLanReceive(int startId) {
        // Task 0 is unique: a second start while one exists does nothing.
        if (runs.containsKey(0L)) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("fling_settings", Context.MODE_PRIVATE);
        // A fresh intent copies only the output folder and tree from the last activity intent, so
        // later restarts reuse the same folders.
        Intent intent = new Intent(this, TransferService.class).setAction(ACTION_START_LAN_RECEIVE);
        Intent previous = lanReceiveIntent;
        String outputDirectory = previous != null ? previous.getStringExtra("output_directory") : null;
        if (outputDirectory == null || outputDirectory.trim().isEmpty()) {
            // Without a folder from the activity, files go to filesDir/received/lan.
            outputDirectory = new File(getFilesDir(), "received/lan").getAbsolutePath();
        }
        String outputTree = lanTreeUri(previous);
        intent.putExtra("output_directory", outputDirectory);
        if (outputTree.length() > 0) {
            intent.putExtra("output_tree_uri", outputTree);
        }
        new File(outputDirectory).mkdirs();
        // With keep_lan_receiver off, the receiver is marked to stop after one transfer.
        stopAfterTransferEnabled = !isLanReceiveEnabled();
        waitingForLanTransfer = false;
        receiveStarted = true;
        TransferRun run = new TransferRun(0L, intent, startId, localizedString(R.string.lan_receive_starting), "", 0L);
        broadcastUpdate(this, "LAN_RECEIVE_STARTING", false, 0L, null, null, 24);
        String machineIdHash = LanHelper.getAndroidIdHash(this);
        String error;
        try {
            error = NativeBridge.nativeStartLanReceive(0L, outputDirectory, LanHelper.getDeviceName(this),
                    prefs.getString("remote_receive_code", ""), prefs.getString("remote_receive_token", ""),
                    machineIdHash == null ? "" : machineIdHash);
        } catch (Throwable thrown) {
            // String.valueOf turns a null message into the text "null", so any throwable still
            // counts as a failure below.
            error = String.valueOf(thrown.getMessage());
        }
        // On failure the run is never put into runs, so there is nothing to remove; the user sees
        // error_lan_start and the activity sees STOPPED.
        if (error != null && error.length() > 0) {
            receiveStarted = false;
            updateStatus(this, formatString(R.string.error_lan_start, new Object[]{error}), false, 0L, null, null, 24);
            broadcastUpdate(this, "LAN_RECEIVE_STOPPED", false, 0L, null, null, 24);
            stopIfIdle(startId);
            return;
        }
        // Registered only after a successful native start, unlike startTask, which registers
        // before.
        runs.put(0L, run);
        LanDiscovery discovery = new LanDiscovery(this, LanHelper.getOrCreateLanDeviceId(this), new TransferErrorHandler(this, 0L));
        // running is set before the announcer thread starts, so MulticastTask sees the discovery
        // already active.
        discovery.running.set(true);
        lanDiscovery = discovery;
        Thread announcer = new Thread(new MulticastTask(0, discovery), "fling-lan-discovery");
        // A daemon thread, so it does not keep the process alive.
        announcer.setDaemon(true);
        announcer.start();
        startLoop(run);
        notificationManager().notify(NOTIFICATION_ID, buildNotification());
    }

    /** The chosen receive folder: the intent's output_tree_uri, else the receive_tree_uri setting, else "". */
    private String lanTreeUri(Intent intent) {
        // Example: an intent with output_tree_uri "  " falls back to the receive_tree_uri setting;
        // when that is missing too, the result is "".
        String tree = intent != null ? intent.getStringExtra("output_tree_uri") : null;
        if (tree == null || tree.trim().isEmpty()) {
            tree = getSharedPreferences("fling_settings", Context.MODE_PRIVATE).getString("receive_tree_uri", "");
        }
        return tree == null ? "" : tree.trim();
    }

    /** Stops the LAN receiver; its loop ends on its own thread, and the identity is reported offline. */
    public void stopLanReceive() {
        // Discovery is stopped even when no task 0 run exists, so an announcer left behind is shut
        // down too.
        LanDiscovery discovery = lanDiscovery;
        lanDiscovery = null;
        if (discovery != null) {
            discovery.stop();
        }
        TransferRun run = runs.get(0L);
        // getAndSet lets only the first caller do the cancel and the broadcasts; later calls
        // return here.
        if (run == null || !isLanRun(run) || run.stopping.getAndSet(true)) {
            return;
        }
        NativeBridge.nativeCancelTask(0L);
        if (waitingForLanTransfer) {
            broadcastUpdate(this, "LAN_TRANSFER_INTERRUPTED", false, 0L, null, null, 24);
        }
        cancelTransferRequestNotification(0L);
        waitingForLanTransfer = false;
        receiveStarted = false;
        broadcastUpdate(this, "LAN_RECEIVE_STOPPED", false, 0L, null, null, 24);
        SharedPreferences prefs = getSharedPreferences("fling_settings", Context.MODE_PRIVATE);
        String code = prefs.getString("remote_receive_code", "");
        String token = prefs.getString("remote_receive_token", "");
        // Only when both the code and the token are non-blank is the identity reported offline, on
        // its own thread; otherwise the idle check is posted straight to the main thread.
        if (code != null && !code.trim().isEmpty() && token != null && !token.trim().isEmpty()) {
            new Thread(new OfflineNotifier(this, code.trim(), token.trim(), lastStartId), "fling-identity-offline").start();
        } else {
            handler.post(new UiTask(this, lastStartId, 2));
        }
    }

    public void restartLanReceiveDelayed(int startId, int attempt) {
        // The first attempt waits 300 ms and every retry 500 ms, leaving the old receiver time to
        // end.
        handler.postDelayed(new ServiceRetryTask(this, startId, attempt), attempt == 0 ? 300L : 500L);
    }

    public void scheduleRestartLanReceive() {
        TransferRun run = runs.get(0L);
        // Uses the receiver's own start id when one runs, else the latest start id.
        handler.postDelayed(new ServiceStopper(run != null ? run.startId : lastStartId, this, restartOnIdleEnabled), 500L);
    }

    public void resetIdentity() {
        // apply writes the preferences asynchronously; the broadcast after it carries the same
        // values, so the activity need not read them back.
        getSharedPreferences("fling_settings", Context.MODE_PRIVATE).edit()
                .remove("remote_receive_code")
                .remove("remote_receive_token")
                .putBoolean("remote_receive_online", false)
                .putBoolean("remote_receive_failed", false)
                .apply();
        sendBroadcast(new Intent(ACTION_TRANSFER_UPDATE).setPackage(getPackageName())
                .putExtra("identity_online", false)
                .putExtra("identity_failed", false)
                .putExtra("identity_reset", true));
    }

    /** Kotlin default form of updateIdentityStatus(online, failed, reset): mask bit 2 = failed defaulted (false), 4 = reset defaulted. */
    public static void updateIdentityStatus(int mask, TransferService service, boolean online) {
        // Bit 2 set gives failed false; bit 2 clear gives failed true. reset is always false here.
        boolean failed = (mask & 2) == 0;
        boolean reset = false;
        service.getSharedPreferences("fling_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("remote_receive_online", online)
                .putBoolean("remote_receive_failed", failed)
                .apply();
        service.sendBroadcast(new Intent(ACTION_TRANSFER_UPDATE).setPackage(service.getPackageName())
                .putExtra("identity_online", online)
                .putExtra("identity_failed", failed)
                .putExtra("identity_reset", reset));
    }

    // ---- Broadcasts ----

    /** Kotlin default form: mask bit 8 = previewPath defaulted (""), 16 = savedNames defaulted (empty). */
    public static void broadcastUpdate(TransferService service, String message, boolean finished, long taskId,
            String previewPath, Map savedNames, int mask) {
        // The mask 24 used across this class sets both bits, so such calls carry only message,
        // finished and task_id.
        if ((mask & 8) != 0) {
            previewPath = "";
        }
        if ((mask & 16) != 0) {
            savedNames = null;
        }
        Intent intent = new Intent(ACTION_TRANSFER_UPDATE).setPackage(service.getPackageName())
                .putExtra("message", message)
                .putExtra("finished", finished)
                .putExtra("task_id", taskId);
        if (previewPath != null && previewPath.length() > 0) {
            intent.putExtra("received_preview_path", previewPath);
        }
        if (savedNames != null && !savedNames.isEmpty()) {
            // The locations map goes into a file and only the file's path travels in the intent;
            // if writing fails the extra is left out.
            String locationsFile = service.writeLocations(taskId, savedNames);
            if (locationsFile != null) {
                intent.putExtra("received_locations_file", locationsFile);
            }
        }
        // setPackage limits delivery to this app's own receivers.
        service.sendBroadcast(intent);
    }

    public static void updateStatus(TransferService service, String message, boolean finished, long taskId,
            String previewPath, Map savedNames, int mask) {
        // Only forwards to broadcastUpdate; lastStatus is not changed.
        broadcastUpdate(service, message, finished, taskId, previewPath, savedNames, mask);
    }

    /**
     * Writes {relative name: {"uri", "parentUri", "isDirectory", "displayName"}} to a file under
     * filesDir/history-locations/ and returns its absolute path, or null when it cannot be written.
     */
    private String writeLocations(long taskId, Map savedNames) {
        try {
            JSONObject json = new JSONObject();
            for (Object entry : savedNames.entrySet()) {
                Map.Entry item = (Map.Entry) entry;
                ReceivedLocation location = (ReceivedLocation) item.getValue();
                json.put(String.valueOf(item.getKey()), new JSONObject()
                        .put("uri", location.uri)
                        .put("parentUri", location.parentUri == null ? "" : location.parentUri)
                        .put("isDirectory", location.isDirectory)
                        .put("displayName", location.displayName));
            }
            File directory = new File(getFilesDir(), "history-locations");
            directory.mkdirs();
            // nanoTime in the name keeps two writes for the same task from overwriting each other.
            File file = new File(directory, "locations-" + taskId + "-" + System.nanoTime() + ".json");
            try (OutputStream output = new FileOutputStream(file)) {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            return file.getAbsolutePath();
        } catch (Exception error) {
            return null;
        }
    }

    public static boolean isSendAction(TransferRun run) {
        String action = run.intent.getAction();
        // Receive and LAN-receive intents are both false here, so they count as the receive
        // direction.
        return ACTION_START_SEND.equals(action) || ACTION_START_SEND_TO_TICKET.equals(action);
    }

    private static boolean isLanRun(TransferRun run) {
        // Both id 0 and the LAN action are required; another task that happened to get id 0 is not
        // the LAN receiver.
        return run.taskId == 0L && ACTION_START_LAN_RECEIVE.equals(run.intent.getAction());
    }

    public static int computePercent(long sent, long total) {
        // A total of zero or less gives 0 and avoids dividing by zero.
        if (total <= 0L) {
            return 0;
        }
        long percent = sent * 100L / total;
        // Clamped to 0–100: sent 250 of 1000 gives 25, and sent 1200 of 1000 gives 120, then 100.
        return (int) Math.max(0L, Math.min(100L, percent));
    }

    // ---- Strings and notifications ----

    public String localizedString(int id, Object... args) {
        // Strings come from a context built by LanHelper.createLocalizedContext rather than the
        // service's own resources.
        Context context = LanHelper.createLocalizedContext(this);
        // With no arguments getString is used without formatting.
        return args == null || args.length == 0 ? context.getString(id) : context.getString(id, args);
    }

    public String formatString(int id, Object[] args) {
        return localizedString(id, args);
    }

    public NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Bitmap largeIcon() {
        if (largeIconBitmap == null) {
            try {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_drasazo_mark, getTheme());
                // 64 dp in pixels: at density 2.0 the bitmap is 128×128.
                int size = (int) (64 * getResources().getDisplayMetrics().density);
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, size, size);
                drawable.draw(new Canvas(bitmap));
                // Cached after the first success; a failure returns null and is tried again on the
                // next call.
                largeIconBitmap = bitmap;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return largeIconBitmap;
    }

    private void createChannels() {
        NotificationManager manager = notificationManager();
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_TRANSFERS,
                localizedString(R.string.about_app_name), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_REQUESTS,
                localizedString(R.string.text_154), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ANNOUNCEMENTS,
                localizedString(R.string.announcement_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
    }

    private Notification.Builder builder(String channel) {
        return new Notification.Builder(this, channel);
    }

    /**
     * Each notification passes its own request code, so their PendingIntents stay separate even
     * though the intents are equal.
     */
    private PendingIntent openActivityIntent(int requestCode) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The ongoing notification 73: the first running send or receive, else the LAN receiver. */
    public Notification buildNotification() {
        TransferRun shown = null;
        // ConcurrentHashMap iteration order is not defined, so with several runs "first" means
        // whichever the iteration reaches first.
        for (TransferRun run : runs.values()) {
            if (!isLanRun(run)) {
                shown = run;
                break;
            }
        }
        if (shown == null) {
            shown = runs.get(0L);
        }
        String title = localizedString(R.string.about_app_name);
        String text = lastStatus;
        // -1 means no progress bar; it stays -1 only when no run exists.
        int percent = -1;
        if (shown != null) {
            if (shown.peerName != null && !shown.peerName.trim().isEmpty()) {
                title = shown.peerName;
            }
            // The progress label wins over the last message when it is non-empty.
            text = shown.progressLabel != null && shown.progressLabel.length() > 0 ? shown.progressLabel : shown.lastMessage;
            percent = shown.progressPercent;
        }
        Notification.Builder builder = builder(CHANNEL_TRANSFERS)
                .setSmallIcon(R.drawable.ic_notification_drasazo)
                .setLargeIcon(largeIcon())
                .setContentTitle(title)
                .setContentText(text == null ? "" : text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openActivityIntent(NOTIFICATION_ID));
        if (percent >= 0) {
            builder.setProgress(100, percent, false);
        }
        return builder.build();
    }

    private void startForegroundNotification() {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the foreground start goes through ServiceNotifier; older versions call
            // startForeground with the same id 73.
            ServiceNotifier.startForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public String buildProgressText(TransferRun run) {
        // A negative percent is shown as 0.
        String percent = localizedString(R.string.transfer_notification_progress, Math.max(0, run.progressPercent));
        // Without a known total only the percent is shown; otherwise sent and total sizes follow,
        // each formatted short.
        if (run.totalBytes <= 0L) {
            return percent;
        }
        return percent + " · " + Formatter.formatShortFileSize(this, run.sentBytes)
                + " / " + Formatter.formatShortFileSize(this, run.totalBytes);
    }

    /** Refreshes notification 73 at most twice a second, at once when the total changed or the transfer is done. */
    public void notifyProgress(TransferRun run, boolean totalChanged) {
        long now = SystemClock.elapsedRealtime();
        run.progressUpdatedAt = now;
        // Example: last shown at 1000 ms and an update at 1300 ms is throttled; a refresh is
        // posted for 1800 ms and shows only if progress came after 1000 ms.
        if (totalChanged || run.progressPercent >= 100 || now - run.lastProgressNotificationAt >= 500L) {
            run.lastProgressNotificationAt = now;
            notificationManager().notify(NOTIFICATION_ID, buildNotification());
        } else if (!progressRefreshPosted) {
            // A throttled update is shown when the interval ends, even if no further progress comes.
            progressRefreshPosted = true;
            handler.postDelayed(() -> {
                progressRefreshPosted = false;
                // The check skips runs that ended meanwhile, and runs already refreshed by a later
                // direct notify.
                if (runs.containsKey(run.taskId) && run.progressUpdatedAt > run.lastProgressNotificationAt) {
                    run.lastProgressNotificationAt = SystemClock.elapsedRealtime();
                    notificationManager().notify(NOTIFICATION_ID, buildNotification());
                }
            }, 500L);
        }
    }

    private static int requestNotificationId(long taskId) {
        // Keeps ids clear of 73: task id 1700000000123 gives 123 + 10000 = 10123, and task 0 gives
        // 10000.
        return (int) (taskId % 1000000000L) + 10000;
    }

    /** line is "INCOMING_REQUEST\t<Base64 JSON>"; shows who sends what. */
    public void showRequestNotification(String line, long taskId) {
        String peer = "";
        int files = 0;
        long bytes = 0L;
        try {
            // Without a tab, indexOf gives -1 and the whole line is decoded.
            String payload = line.substring(line.indexOf('\t') + 1);
            JSONObject json = new JSONObject(new String(Base64.decode(payload,
                    Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), StandardCharsets.UTF_8));
            peer = json.optString("peer");
            // The larger of total_files and the items count: total_files 0 with 3 items gives 3.
            files = Math.max(json.optInt("total_files", 0), json.optJSONArray("items") == null ? 0 : json.optJSONArray("items").length());
            bytes = json.optLong("total_bytes", 0L);
        } catch (Throwable ignored) {
            // The notification still shows, without the details.
        }
        if (peer.trim().isEmpty()) {
            peer = localizedString(R.string.text_048);
        }
        // With no file count only the peer name is shown, e.g. "Anna · 3 · 1.2 MB" versus "Anna".
        String detail = files > 0
                ? String.format(Locale.ROOT, "%s · %d · %s", peer, files, Formatter.formatShortFileSize(this, bytes))
                : peer;
        int id = requestNotificationId(taskId);
        notificationManager().notify(id, builder(CHANNEL_REQUESTS)
                .setSmallIcon(R.drawable.ic_notification_drasazo)
                .setLargeIcon(largeIcon())
                .setContentTitle(localizedString(R.string.text_154))
                .setContentText(detail)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(openActivityIntent(id))
                .build());
    }

    public void cancelTransferRequestNotification(long taskId) {
        // Also drops the pending request, so cancelTask and respondToRequest both clear the
        // waiting state here.
        pendingRequests.remove(taskId);
        notificationManager().cancel(requestNotificationId(taskId));
    }

    // ---- Received files ----

    /**
     * For a "saved item: name\tkind\tpath" line of a text or image item, copies the file to
     * filesDir/received-previews/ (the received folder itself is moved away later) and returns the copy's path; "" otherwise.
     */
    public String resolvePreviewPath(String savedItemLine) {
        try {
            // Path and kind are read from the last two fields: "saved item: a.txt\ttext\t/x/a.txt"
            // gives kind "text" and path "/x/a.txt".
            String[] fields = savedItemLine.split("\t");
            if (fields.length < 3) {
                return "";
            }
            File saved = new File(fields[fields.length - 1].trim());
            String kind = fields[fields.length - 2].trim();
            boolean text = kind.equals("text");
            // An item counts as an image when its kind says so or when the file name's MIME type
            // starts with image/.
            boolean image = kind.equals("image") || kind.equals("clipboard-image")
                    || DocumentUtils.mimeTypeOf(saved.getName()).startsWith("image/");
            if (!(text || image) || !saved.isFile()) {
                return "";
            }
            File directory = new File(getFilesDir(), "received-previews");
            directory.mkdirs();
            // uniqueFile keeps a preview with the same name from overwriting an earlier one.
            File preview = LanHelper.uniqueFile(directory, saved.getName());
            try (InputStream input = new FileInputStream(saved); OutputStream output = new FileOutputStream(preview)) {
                LanHelper.copyStream(input, output);
            }
            return preview.getAbsolutePath();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Copies each received root into the document tree; keys are the root names and "root/child". */
    public Map copyRootsToUri(Set<File> roots, Uri treeUri) throws Exception {
        LinkedHashMap<String, ReceivedLocation> saved = new LinkedHashMap<>();
        Uri parent = treeRootDocument(treeUri);
        // Iterates a copy of the set, and skips roots that no longer exist. The roots themselves
        // are not deleted here.
        for (File root : new ArrayList<>(roots)) {
            if (root.exists()) {
                copyToDocument(root, parent, root.getName(), saved);
            }
        }
        return saved;
    }

    /** Copies the children of folder into the document tree, then deletes the folder. */
    public Map copyFolderToUri(File folder, Uri treeUri) throws Exception {
        LinkedHashMap<String, ReceivedLocation> saved = new LinkedHashMap<>();
        Uri parent = treeRootDocument(treeUri);
        // Keys are the children's names; the folder's own name is not part of them.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                copyToDocument(child, parent, child.getName(), saved);
            }
        }
        // Reached only when every copy succeeded; if a copy throws, the folder and what is left in
        // it stay on disk.
        FilesKt.deleteRecursively(folder);
        return saved;
    }

    private static Uri treeRootDocument(Uri treeUri) {
        // Child documents are created under the tree's root document.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    private void copyToDocument(File source, Uri parent, String key, Map<String, ReceivedLocation> saved) throws Exception {
        ContentResolver resolver = getContentResolver();
        // The document name may differ from the source name when a file of that name already
        // exists, but the key keeps the source name.
        String name = DocumentUtils.uniqueChildName(resolver, parent, source.getName());
        if (source.isDirectory()) {
            Uri directory = DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
            if (directory == null) {
                throw new IOException("Could not create " + name);
            }
            // The directory's entry is added before its children, so the map lists parents first,
            // e.g. "photos" then "photos/a.jpg".
            saved.put(key, new ReceivedLocation(directory.toString(), parent.toString(), true, displayNameOf(resolver, directory, name)));
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyToDocument(child, directory, key + "/" + child.getName(), saved);
                }
            }
            return;
        }
        // The MIME type is taken from the final, possibly renamed, document name.
        Uri document = DocumentsContract.createDocument(resolver, parent, DocumentUtils.mimeTypeOf(name), name);
        if (document == null) {
            throw new IOException("Could not create " + name);
        }
        // Mode "w" writes the new document; a null stream is turned into an IOException, and the
        // document created above is left in place.
        try (InputStream input = new FileInputStream(source); OutputStream output = resolver.openOutputStream(document, "w")) {
            if (output == null) {
                throw new IOException("Could not write " + name);
            }
            LanHelper.copyStream(input, output);
        }
        saved.put(key, new ReceivedLocation(document.toString(), parent.toString(), false, displayNameOf(resolver, document, name)));
    }

    private static String displayNameOf(ContentResolver resolver, Uri document, String fallback) {
        try {
            String name = LanHelper.queryDisplayName(resolver, document);
            // Falls back to the requested name when the provider returns no name or the query
            // fails.
            return name == null || name.isEmpty() ? fallback : name;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static String[] stringArray(List<String> values) {
        // A null list gives an empty array and null entries become "", so the native calls never
        // get null strings.
        if (values == null) {
            return new String[0];
        }
        String[] array = new String[values.size()];
        for (int i = 0; i < array.length; i++) {
            String value = values.get(i);
            array[i] = value == null ? "" : value;
        }
        return array;
    }
}
