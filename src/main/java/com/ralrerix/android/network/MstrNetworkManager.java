/*
 * Watches network quality per server host and shows a custom toast when the connection turns slow
 * or is lost. The HTTP layer reports each request's start, progress and completion, and each host
 * gets a lazily created ServerRunnable kept in a synchronized map. Progress reports compare
 * measured bandwidth with a Wi-Fi or non-Wi-Fi threshold. Meanwhile, requests in flight keep a
 * latency check queued on a shared pool two seconds ahead, measured with the system ping command
 * or, once ping proves unusable, with a timed checkLatency request. onStart runs one startup check
 * per configured server to decide whether ping works, onStop cancels queued checks, and onDestroy
 * also drops the pool.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Latency and bandwidth checks
 */
public class MstrNetworkManager {
    /**
     * This is the default ping count when general settings lack "pc". It is kept as a string
     * because it is decoded by getPingCount(String).
     */
    private static final String PING_COUNT = "3";
    private static final int LATENCY_MAX_POOL_SIZE = 5;
    /**
     * Passed to ping as -W, the wait in seconds for each reply.
     */
    private static final int LATENCY_TIMEOUT_S = 5;
    /**
     * The delay before each queued latency check, also used when run reschedules itself after a
     * measured result.
     */
    private static final int LATENCY_CHECK_DELAY_S = 2;
    /**
     * The minimum gap in milliseconds between two toasts, unless general settings supply "nnc".
     */
    private static final long TOAST_COOLDOWN = 10000;

    private static final String NETWORK_MANAGEER_LOG_TAG = "NetworkManager";
    private static final boolean NETWORK_DEBUG = false;
    private static final String LATENCY_LOG_TAG = "Latency";
    private static final boolean LATENCY_DEBUG = false;
    private static final String BANDWIDTH_LOG_TAG = "Bandwidth";
    private static final boolean BANDWIDTH_DEBUG = false;

    /**
     * These are Mbit/s thresholds: a progress report below the one for the active network type
     * sets BAD, and anything else sets GOOD.
     */
    private static final double BANDWIDTH_THRESHOLD_WIFI_GOOD = 4.0;
    private static final double BANDWIDTH_THRESHOLD_3G_GOOD = 0.4;
    /**
     * These are millisecond thresholds: an average latency above the one for the active network
     * type sets BAD.
     */
    private static final int LATENCY_THRESHOLD_WIFI_GOOD = 500;
    private static final int LATENCY_THRESHOLD_3G_GOOD = 750;

    /**
     * Declaration order is severity order, because setNetworkStatus uses compareTo. Only a move to
     * a later constant (GOOD to BAD, BAD to LOST, GOOD to LOST) can show a toast.
     */
    private enum NetworkStatus {GOOD, BAD, LOST}

    private ConnectivityManager connMgr;
    private Handler handler;
    private MobileConfig config;
    /**
     * Keyed by host name. Iteration in onStop and the lookup-then-insert in getRunnable still lock
     * the map explicitly, since those compound steps are not atomic on a synchronized wrapper.
     */
    private Map<String, ServerRunnable> runnables;
    /**
     * Created lazily by getThreadPool and set back to null by onDestroy, so a later check builds a
     * fresh pool.
     */
    private ScheduledExecutorService threadPool;
    /**
     * One inflated view is reused for every toast, and its texts are replaced on the main thread
     * just before each show.
     */
    private View toastLayout;
    private ImageView toastImage;
    private TextView toastBigText;
    private TextView toastSmallText;
    private MstrApplication application;
    private NetworkStatus networkStatus;
    /**
     * While true, new request starts are not tracked and status changes are recorded without a
     * toast.
     */
    private boolean isStopped;
    /**
     * Starts at 0, so the first worsening passes the cooldown check.
     */
    private long lastToastTime;

    public MstrNetworkManager(MstrApplication application) {
        // Bound to the main looper, so showConnectionNotification can post toast work from pool
        // threads.
        handler = new Handler(Looper.getMainLooper());
        this.application = application;
        config = this.application.getConfigObject();
        runnables = Collections.synchronizedMap(new HashMap<String, ServerRunnable>());
        connMgr = (ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        toastLayout = LayoutInflater.from(application).inflate(R.layout.connection_toast, null);
        toastImage = (ImageView) toastLayout.findViewById(R.id.toast_image);
        toastBigText = (TextView) toastLayout.findViewById(R.id.toast_text_big);
        toastSmallText = (TextView) toastLayout.findViewById(R.id.toast_text_small);
        Drawable toastBg = null;
        // A throwaway system toast supplies the platform toast background for the custom layout.
        // getView can return null, which leaves the background null.
        Toast t = Toast.makeText(application, "temp", Toast.LENGTH_SHORT);
        View view = t.getView();
        if (view != null) {
            toastBg = view.getBackground();
        }
        // setBackground exists only from API 16, so older releases need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            toastLayout.setBackgroundDrawable(toastBg);
        } else {
            toastLayout.setBackground(toastBg);
        }
    }

    public void onStart() {
        networkStatus = NetworkStatus.GOOD;
        try {
            MobileServerSettings[] servers = config.getConnectivitySettingsObj().getServerList();
            if (servers != null) {
                for (MobileServerSettings server : servers) {
                    ServerRunnable runnable = getRunnable(server.getName());
                    // With this flag set, the run only decides whether ping is usable, without
                    // changing status or rescheduling, and onRequestStart ignores requests for the
                    // host until then.
                    runnable.onStartLatencyCheck = true;
                    getThreadPool().execute(runnable);
                }
            }
        } catch (Exception e) {
            // Any failure reading the server list is only logged, and isStopped is still cleared
            // below.
            logException("Exception occurred in startup latency check: " + e.getMessage());
        }
        isStopped = false;
    }

    public void onResume() {
        isStopped = false;
    }

    public void onStop() {
        isStopped = true;
        // Iterating a synchronized map's values view is not locked by the wrapper, so the lock is
        // taken here. The request sets are kept, so tracking resumes after onResume.
        synchronized (runnables) {
            for (ServerRunnable runnable : runnables.values()) {
                runnable.cancelFuture();
            }
        }
    }

    /**
     * Stops first if needed, then discards all per-host state. shutdownNow interrupts checks still
     * running, which makes a waiting ping return -2.
     */
    public void onDestroy() {
        if (!isStopped) {
            onStop();
        }
        runnables.clear();
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    public void onRequestStart(HttpReq r) {
        // Only the start of tracking depends on isStopped. Progress and completion are still
        // processed, so requests started before onStop can still leave the tracked set.
        if (!isStopped) {
            try {
                getRunnable(r).onRequestStart(r);
            } catch (URISyntaxException e) {
                logException("onRequestStart: Exception while parsing URI");
            }
        }
    }

    public void onReportProgress(HttpReq r) {
        try {
            getRunnable(r).onReportProgress(r);
        } catch (URISyntaxException e) {
            logException("onReceivingData: Exception while parsing URI");
        }
    }

    public void onRequestComplete(HttpReq r) {
        try {
            getRunnable(r).onRequestComplete(r);
        } catch (URISyntaxException e) {
            logException("onRequestComplete: Exception while parsing URI");
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkActive() {
        // True whenever the system reports an active network at all; no server is contacted.
        return connMgr.getActiveNetworkInfo() != null;
    }

    private void setNetworkStatus(NetworkStatus status) {
        // The new status is always stored, even while stopped, but a toast appears only when it
        // worsens. For example, GOOD to BAD can toast, BAD to BAD cannot, and BAD to GOOD is
        // silent but re-arms the next GOOD to BAD.
        if (!isStopped && networkStatus.compareTo(status) < 0) {
            showConnectionNotification(status);
        }
        networkStatus = status;
    }

    private String getURLStringFromConfig(String hostname) {
        MobileServerSettings[] servers = config.getConnectivitySettingsObj().getServerList();

        // Matches host names exactly and returns the first match's URL, or null when none match,
        // which checkLatencyWithTask treats as failure.
        for (MobileServerSettings server : servers) {
            if (hostname != null && hostname.equals(server.getName())) {
                return server.getServerUrl(false);
            }
        }
        return null;
    }

    private String getPingCount() {
        String ret = PING_COUNT;
        try {
            // A missing or unreadable "pc" raises JSONException, leaving the default. The two
            // getters below follow the same pattern with "bwt" (default 5000 ms) and "nnc".
            ret = config.getGeneralSettingsObj().getString("pc");
        } catch (JSONException e) { }
        return ret;
    }

    private long getBandwidthRequestMinTime() {
        long ret = 5000L;
        try {
            ret = config.getGeneralSettingsObj().getLong("bwt");
        } catch (JSONException e) { }
        return ret;
    }

    private long getToastCooldown() {
        long ret = TOAST_COOLDOWN;
        try {
            ret = config.getGeneralSettingsObj().getLong("nnc");
        } catch (JSONException e) { }
        return ret;
    }

    private ServerRunnable getRunnable(String hostname) {
        // Lookup and insert happen under one lock, so two threads reporting a new host share a
        // single runnable.
        synchronized (runnables) {
            ServerRunnable action = runnables.get(hostname);
            if (action == null) {
                action = new ServerRunnable(this, hostname, config);
                runnables.put(hostname, action);
            }
            return action;
        }
    }

    private ServerRunnable getRunnable(HttpReq r) throws URISyntaxException {
        URI uri = r.getURI();
        // Runnables are keyed by the URI host only, so different ports or paths on one host share
        // a request set.
        return getRunnable(uri.getHost());
    }

    private ScheduledExecutorService getThreadPool() {
        if (threadPool == null) {
            // One pool of five threads serves the checks of all hosts.
            threadPool = Executors.newScheduledThreadPool(LATENCY_MAX_POOL_SIZE);
        }
        return threadPool;
    }

    /**
     * Returns 4.0 for Wi-Fi and 0.4 for any other type, including when there is no active network.
     */
    private double getBandwidthThresholdGood() {
        double ret = BANDWIDTH_THRESHOLD_3G_GOOD;
        if (connMgr.getActiveNetworkInfo() != null) {
            switch (connMgr.getActiveNetworkInfo().getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ret = BANDWIDTH_THRESHOLD_WIFI_GOOD;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Returns 500 for Wi-Fi and 750 otherwise, so a 620 ms average counts as BAD only on Wi-Fi.
     */
    private double getLatencyThresholdGood() {
        double ret = LATENCY_THRESHOLD_3G_GOOD;
        if (connMgr.getActiveNetworkInfo() != null) {
            switch (connMgr.getActiveNetworkInfo().getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ret = LATENCY_THRESHOLD_WIFI_GOOD;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    private void logException(String exceptionNotification) {
        Log.w(NETWORK_MANAGEER_LOG_TAG, exceptionNotification);
    }

    private void showConnectionNotification(final NetworkStatus status) {
        long currTime = System.currentTimeMillis();
        // The cooldown is checked and stamped on the calling thread. With a 10000 ms cooldown and
        // a toast at t=1000, a worsening at t=8000 is dropped, but one at t=11000 is shown.
        if (currTime - lastToastTime >= getToastCooldown()) {
            lastToastTime = currTime;
            handler.post(new Runnable() {
                public void run() {
                    int bigTextId = R.string.CONNECTION_SLOW_MSG;
                    int smallTextId = R.string.CONNECTION_WIFI_MSG;
                    switch (status) {
                        case BAD:
                            bigTextId = R.string.CONNECTION_SLOW_MSG;
                            smallTextId = R.string.CONNECTION_WIFI_MSG;
                            break;
                        case LOST:
                            bigTextId = R.string.CONNECTION_LOST_MSG;
                            smallTextId = R.string.CONNECTION_CHECK_MSG;
                            break;
                        // GOOD never reaches this method through setNetworkStatus, since nothing
                        // ranks below it. Any status without a message is logged and not shown.
                        default:
                            Log.w(NETWORK_MANAGEER_LOG_TAG, String.format("showConnectionNotification: No message available for network status: %s", status.toString()));
                            return;
                    }
                    toastBigText.setText(bigTextId);
                    toastSmallText.setText(smallTextId);
                    Toast toast = new Toast(application);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(toastLayout);
                    toast.show();
                }
            });
        }
    }

    /**
     * One instance per host tracks the IDs of that host's requests in flight and keeps a
     * self-rescheduling latency check alive while any are pending. future is guarded by
     * futureSync, so at most one check per host is queued.
     */
    private static class ServerRunnable implements Runnable {
        /**
         * Multiplying by 1000 turns bytes per ms into bytes/s, then ×8 gives bits and ÷1024÷1024
         * gives Mbit/s, so 1,048,576 bytes in 1000 ms gives 8.0.
         */
        private static final double BYTESPERMS_TO_MBITSPERS = 8.0 * 1000 / 1024 / 1024;
        private static final int PROCESS_EXIT_NORMAL = 0;
        private static final int PROCESS_EXIT_PACKET_LOSS = 1;
        private static final int PROCESS_EXIT_ERROR = 2;
        private static final String strtFormat = "Strt: a=%02dms f=%02dms :%s";
        private static final String stopFormat = "Stop: r=%02dms c=%02dms :%s";
        private static final String recvFormat = "Recv: c=%02dms f=%02dms :%s";

        private MstrNetworkManager manager;
        private ScheduledFuture<?> future;
        /**
         * Once set, it stays set, and every later check for this host uses checkLatencyWithTask.
         */
        private boolean pingDisabled = false;
        private boolean onStartLatencyCheck = false;
        private Set<String> requests = Collections.synchronizedSet(new HashSet<String>());
        private String hostname;
        /**
         * This empty array serves only as the lock for future.
         */
        private int[] futureSync = new int[0];
        private String serverUrl;
        private static boolean isLoggingOn = false;
        private static int[] outSync = new int[0];
        private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss:SSS: ");

        private ServerRunnable(MstrNetworkManager manager, String hostname, MobileConfig config) {
            this.manager = manager;
            this.hostname = hostname;
        }

        public void run() {
            synchronized (futureSync) {
                // Clearing future marks that nothing is queued, so addFuture, at the end of this
                // run or from a request event during it, can queue the next check.
                future = null;
            }
            double avgLatencyMs;
            if (pingDisabled) {
                avgLatencyMs = checkLatencyWithTask();
            } else {
                avgLatencyMs = checkLatencyWithPing();
            }
            // Result codes: -1 marks the host LOST and stops rescheduling, -2 means no measurement
            // (also after an interruption) and also stops, any other value is compared with the
            // threshold and keeps checking every LATENCY_CHECK_DELAY_S seconds.
            if (onStartLatencyCheck) {
                // the startup check only decides whether ping can be used
                onStartLatencyCheck = false;
            } else if (avgLatencyMs != -2) {
                // -2: ping could not be used, no result
                if (avgLatencyMs == -1) {
                    // latency check failed
                    manager.setNetworkStatus(NetworkStatus.LOST);
                } else {
                    // Latency can only push the status to BAD. A return to GOOD comes from a
                    // bandwidth report.
                    if (avgLatencyMs > manager.getLatencyThresholdGood()) {
                        // latency check returned high latency
                        manager.setNetworkStatus(NetworkStatus.BAD);
                    }
                    // Rescheduling continues while measurements succeed, until the last tracked
                    // request completes or onStop cancels the queued check.
                    addFuture();
                }
            }
        }

        private void cancelFuture() {
            synchronized (futureSync) {
                // Only the queued check is removed, because a running check has already cleared
                // future itself.
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }
            }
        }

        private void addFuture() {
            synchronized (futureSync) {
                // This is a no-op when a check is already queued, so repeated request starts do
                // not stack checks.
                if (future == null) {
                    future = manager.getThreadPool().schedule(this, LATENCY_CHECK_DELAY_S, TimeUnit.SECONDS);
                }
            }
        }

        private void onRequestStart(HttpReq r) {
            // Requests without an ID, those that skip latency, and all requests during the startup
            // check are left untracked. The timings a and f only feed the debug line.
            if (r.mReqId == null || r.mReqId.length() == 0 || r.mIgnoreLatency || onStartLatencyCheck) {
                return;
            }
            long a = System.currentTimeMillis();
            requests.add(r.mReqId);
            long f = System.currentTimeMillis();
            addFuture();
            printLatencyDebug(String.format(strtFormat, f - a, System.currentTimeMillis() - f, r.mReqId));
        }

        private void onReportProgress(HttpReq r) {
            double latestSpeed = getBandwidth(r);
            // A negative result means no measurement and leaves the status alone. For example, 3.2
            // Mbit/s on Wi-Fi is under 4.0 and sets BAD, while the same rate on a mobile network
            // sets GOOD.
            if (latestSpeed >= 0) {
                double threshold = manager.getBandwidthThresholdGood();
                if (latestSpeed < threshold) {
                    // show "Slow network" toast
                    manager.setNetworkStatus(NetworkStatus.BAD);
                } else {
                    manager.setNetworkStatus(NetworkStatus.GOOD);
                }
            }
            if (!r.mIgnoreLatency) {
                long c = System.currentTimeMillis();
                // Incoming data shows the host answers, so the queued check is pushed back a full
                // delay, and only while this request is still tracked.
                cancelFuture();
                long f = System.currentTimeMillis();
                if (requests.contains(r.mReqId)) {
                    addFuture();
                }
                printLatencyDebug(String.format(recvFormat, f - c, System.currentTimeMillis() - f, r.mReqId));
            }
        }

        private void onRequestComplete(HttpReq r) {
            if (!r.mIgnoreLatency) {
                long r1 = System.currentTimeMillis();
                requests.remove(r.mReqId);
                long r2 = System.currentTimeMillis();
                // The check stops only when the host's last tracked request finishes.
                if (requests.isEmpty()) {
                    cancelFuture();
                }
                printLatencyDebug(String.format(stopFormat, r2 - r1, System.currentTimeMillis() - r2, r.mReqId));
            }
        }

        private double getBandwidth(HttpReq r) {
            double ret = -1;
            // The byte count is the larger of the counter difference and mTotalBytes, and the time
            // is at least 1 ms to avoid dividing by zero. For example, 524,288 bytes in 500 ms
            // gives 8.0 Mbit/s.
            long totalBytes = Math.max(r.mLastBytes - r.mStartBytes, r.mTotalBytes);
            // Returns -1 when no response time was recorded or the request's bandwidth filter
            // rejects it.
            if (r.mLastTime == 0) {
                printBandwidthDebug(String.format("No response received : %s", r.mReqId));
            } else if (r.satisfiesBandwidthFilter()) {
                long totalMs = Math.max(r.mLastTime - r.mStartTime, 1);
                ret = calculateBW(totalBytes, totalMs);
                printBandwidthDebug(String.format("%.02f Mb/s = %d / %d : %s", ret, totalBytes, totalMs, r.mReqId));
            }
            return ret;
        }

        private double calculateBW(long totalBytes, long totalMs) {
            return totalBytes * BYTESPERMS_TO_MBITSPERS / totalMs;
        }

        private double checkLatencyWithTask() {

            // The server URL is looked up once and then cached. With no configured URL the host
            // counts as failed (-1).
            if (serverUrl == null) {
                serverUrl = manager.getURLStringFromConfig(hostname);
                if (serverUrl == null) {
                    return -1;
                }
            }
            HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
            // The probe is flagged so its own events do not start, extend or end tracking.
            httpReq.mIgnoreLatency = true;
            httpReq.addParam("taskId", "checkLatency");
            SynchronousHttpRequest req = new SynchronousHttpRequest(httpReq, manager.application);
            long startTime = System.currentTimeMillis();
            req.execute();
            // The result is the wall time of the whole synchronous request in ms, or -1 if it did
            // not succeed.
            long execTime = System.currentTimeMillis() - startTime;

            if (req.success()) {
                return execTime;
            } else {
                return -1;
            }
        }

        // Returns the average latency in ms
        // -1: packet loss
        // -2: ping error, ping unavailable or interrupted
        private double checkLatencyWithPing() {
            String pingOutput;
            double pingTime = -2;
            String errMsg;
            Process process = null;
            try {
                // The ping runs quiet and numeric, with a decoded count, a 5 s reply wait and
                // stderr merged into stdout. An unresolvable host raises UnknownHostException, an
                // IOException, and a bad count raises NumberFormatException, and both disable
                // ping.
                process =
                        new ProcessBuilder().command("ping", "-q", "-n", "-c",
                                getPingCount(manager.getPingCount()).toString(), "-W",
                                String.valueOf(LATENCY_TIMEOUT_S),
                                getHostAddress(hostname)).redirectErrorStream(true).start();

                Scanner scanner = new Scanner(process.getInputStream());
                // The "\\A" delimiter makes next() return all output as one token. Empty output
                // throws NoSuchElementException, which disables ping.
                pingOutput = scanner.useDelimiter("\\A").next();
                scanner.close();
                process.waitFor();
            } catch (InterruptedException e) {
                manager.logException(e.getClass().getName());
                return pingTime;
            } catch (IOException e) {
                Log.w(NETWORK_MANAGEER_LOG_TAG, "Problem with ping command. Make sure ping is available on OS");
                manager.logException(e.getClass().getName());
                disablePing();
                return pingTime;
            } catch (NoSuchElementException e) {
                manager.logException(e.getClass().getName());
                disablePing();
                return pingTime;
            } catch (NumberFormatException e) {
                manager.logException(e.getClass().getName());
                disablePing();
                return pingTime;
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
            // The exit value is read after destroy, which is possible here because waitFor has
            // already returned on this path.
            switch (process.exitValue()) {
                case PROCESS_EXIT_NORMAL:
                    try {
                        // Takes the text after "rtt min/avg/max/mdev = " and its second "/" field,
                        // so "10.1/23.4/40.0/5.2 ms" gives 23.4. A line that fails to parse
                        // disables ping.
                        double averagePingTime = Double.parseDouble(pingOutput.split(".*rtt min/avg/max/mdev = ")[1].split("/")[1]);
                        errMsg = hostname + ": " + averagePingTime + " ms\n";
                        pingTime = averagePingTime;
                    } catch (RuntimeException e) {
                        manager.logException(e.getClass().getName());
                        errMsg = pingOutput;
                        disablePing();
                    }
                    break;
                case PROCESS_EXIT_PACKET_LOSS:
                    errMsg = pingOutput;
                    // A ping with no reply during the startup check switches this host to the task
                    // probe, while later it marks the host LOST.
                    if (onStartLatencyCheck){
                        disablePing();
                    } else {
                        // latency check failed
                        pingTime = -1;
                    }
                    break;
                case PROCESS_EXIT_ERROR:
                default:
                    errMsg = pingOutput;
                    // pingTime stays -2 here, so run neither changes status nor reschedules.
                    if (onStartLatencyCheck){
                        disablePing();
                    }
                    Log.w(NETWORK_MANAGEER_LOG_TAG, "Error occured while pinging the Mobile Server (" + hostname + ")");
                    break;
            }
            printLatencyDebug(process.exitValue() + ":" + errMsg);
            return pingTime;
        }

        private void disablePing() {
            pingDisabled = true;
            printLatencyDebug ("disabling ping:" + hostname);
        }

        // Debug output is disabled
        private static void printLatencyDebug(String debugStatement) {
        }

        // Debug output is disabled
        private void printBandwidthDebug(String debugStatement) {
        }

        /**
         * Appends to a file in the app's external files directory only while isLoggingOn is set.
         * outSync serializes writers across all runnables, and the date prefix is optional.
         */
        private void printToFile(String output, String fileName, boolean printDateTime) {
            if (isLoggingOn) {
                synchronized (outSync) {
                    try {
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Log.w(NETWORK_MANAGEER_LOG_TAG, "External media not mounted. Unable to create output file");
                            return;
                        }
                        File file = new File(manager.application.getExternalFilesDir(null), fileName);

                        OutputStream out = new FileOutputStream(file, true);
                        if (printDateTime) {
                            String dateOuptut = DATE_FORMAT.format(new Date());
                            out.write(dateOuptut.getBytes());
                        }
                        out.write(output.getBytes());
                        out.close();
                    } catch (IOException e) {
                        Log.w(NETWORK_MANAGEER_LOG_TAG, "IOException occurred: " + e.getMessage());
                    }
                }
            }
        }
    }

    // this function resolves the hostname into a numeric IP address
    public static String getHostAddress(String hostname) throws UnknownHostException {
        // This is a blocking DNS lookup that throws UnknownHostException when the name does not
        // resolve.
        return InetAddress.getByName(hostname).getHostAddress();
    }

    public static Integer getPingCount(String pingCount) throws NumberFormatException {
        // Integer.decode also accepts hex ("0x" or "#") and a leading-zero octal form, so "010"
        // gives 8.
        return Integer.decode(pingCount);
    }
}
