/*
 * Runs file transfer sessions in the background, driven by start intents whose "action" extra
 * names a command. Sessions are FileTransferor tasks kept in the shared
 * FileTransfer.sActiveRequests map, which every method locks before touching. startSession runs a
 * session on a cached thread pool and keeps the service in the foreground with one progress
 * notification. A failed session that may retry becomes WAITING. It is rerun by handleAllRetries
 * when connectivity returns or 30 seconds later, up to MAX_NUM_OF_TRIES tries. finishSession
 * removes a session and leaves the foreground state once the map is empty.
 */
package com.melterio.plugins.fileTransfer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

import com.melterio.plugins.fileTransfer.FileTransfer.FileTransferor;
import com.melterio.plugins.fileTransfer.FileTransfer.FileTransferor.ActionMode;
import com.melterio.plugins.fileTransfer.FileTransfer.FileTransferor.SessionEndCallback;
import com.melterio.plugins.fileTransfer.FileTransfer.FileTransferor.SessionStatus;

import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FileTransferService extends Service {

    /**
     * Accepted values of the "action" extra in start intents.
     */
    public static final String ACTION_TRANSFER = "transfer";
    public static final String ACTION_ABORT = "abort";
    public static final String ACTION_ABORT_ALL = "abortAll";
    public static final String ACTION_ABORT_ALL_NON_RETRIES = "abortAllNonRetries";

    private FileTransferProgressNotification mProgressNotification;
    private ExecutorService mThreadPool;
    private Handler mReTryHandler;
    private ConnectivityManager mConnectivityManager;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * A failed session is retried only while its retry count stays within this cap.
     */
    private static final int MAX_NUM_OF_TRIES = 16;

    @Override
    public void onCreate() {
        mThreadPool = Executors.newCachedThreadPool();
        mReTryHandler = new Handler();

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A connectivity change that does not report a lost connection triggers a pass over
        // waiting sessions.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context theContext, Intent intent) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (!noConnectivity) {
                    handleAllRetries();
                }
            }
        };

        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {

        // Commands with no action or no sessionId are ignored; START_NOT_STICKY asks the system
        // not to recreate the service after it is killed unless start intents are pending.
        String action = theIntent.getStringExtra("action");

        if (null != action) {
            if (action.equals(ACTION_TRANSFER)) {
                String sessionId = theIntent.getStringExtra("sessionId");

                if (null != sessionId) {
                    startSession(sessionId);
                }

            } else if (action.equals(ACTION_ABORT)) {
                String sessionId = theIntent.getStringExtra("sessionId");
                if (null != sessionId) {
                    abortSession(sessionId);
                }
            } else if (action.equals(ACTION_ABORT_ALL)) {
                abortAll();
            } else if (action.equals(ACTION_ABORT_ALL_NON_RETRIES)) {
                abortAllNonRetries();

            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent theIntent) {
        // Binding is not supported; the service is driven only through start intents.
        throw new UnsupportedOperationException("Unsupported Operation FileTransferService");
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void startSession(final String theSessionId) {

        final FileTransferor fileTransferor;
        synchronized (FileTransfer.sActiveRequests) {
            fileTransferor = FileTransfer.sActiveRequests.get(theSessionId);
            if (null == fileTransferor) {
                return;
            }
            // A new notification is made when this session is the only entry in the map or none
            // exists yet, so the counts start from zero for a new batch; startForeground then
            // shows it.
            if (1 == FileTransfer.sActiveRequests.size() || null == mProgressNotification) {
                mProgressNotification = new FileTransferProgressNotification(this);
                startForeground(mProgressNotification.getId(), mProgressNotification.getNotification());
            }
        }

        // The total count rises when the session is registered, and the active count rises just
        // before the task is queued.
        mProgressNotification.updateTotalNumOfSessions(true);
        fileTransferor.setProgressNotification(mProgressNotification);
        fileTransferor.setSessionEndCallback(new SessionEndCallback() {

            @Override
            public void sessionEndCallback(SessionStatus theStatus) {
                boolean isRemovedFromActiveRequests = false;
                int numberOfRetries = fileTransferor.getNumOfRetries();
                // Whatever the outcome, the session stops counting as active once it ends.
                mProgressNotification.updateNumOfActiveSessions(false);
                // Example: a failure with 15 retries used and shouldRetry true becomes WAITING,
                // while one at 16 is finished and removed.
                if (SessionStatus.SESSION_STATUS_FAILED == theStatus
                        && numberOfRetries < MAX_NUM_OF_TRIES
                        && fileTransferor.shouldRetry()) {

                    // When offline no timer is set; the connectivity receiver starts the retry
                    // once the network is back.
                    if (isConnected()) {
                        mReTryHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                handleAllRetries();
                            }
                        }, TimeUnit.SECONDS.toMillis(30));
                    }

                    fileTransferor.setActionMode(ActionMode.ACTION_MODE_WAITING);

                } else {
                    finishSession(theSessionId);
                    isRemovedFromActiveRequests = true;
                }
                // The session's result reports whether it left the map or is waiting to retry.
                fileTransferor.sendSessionResult(isRemovedFromActiveRequests);

            }
        });
        mProgressNotification.updateNumOfActiveSessions(true);
        fileTransferor.setActionMode(ActionMode.ACTION_MODE_RUNNING);
        mThreadPool.execute(fileTransferor);

    }

    private void abortSession(final String theSessionId) {
        synchronized (FileTransfer.sActiveRequests) {
            final FileTransferor fileTransferor = FileTransfer.sActiveRequests.get(theSessionId);

            if (null != fileTransferor) {
                // A running session is only told to abort, and its end callback decides the rest;
                // a waiting one is removed here directly.
                if (ActionMode.ACTION_MODE_RUNNING == fileTransferor.getActionMode()) {
                    fileTransferor.abort();

                } else {
                    finishSession(theSessionId);
                }
            }
        }
    }

    private void abortAll() {
        synchronized (FileTransfer.sActiveRequests) {
            LinkedHashMap<String, FileTransferor> tmp = new LinkedHashMap<String, FileTransferor>();
            // Iterates a copy because finishSession removes entries from sActiveRequests while the
            // loop runs; the monitor is reentrant, so the nested lock in finishSession does not
            // block.
            tmp.putAll(FileTransfer.sActiveRequests);
            for (Entry<String, FileTransferor> entry : tmp.entrySet()) {
                final FileTransferor fileTransferor = entry.getValue();

                if (ActionMode.ACTION_MODE_RUNNING == fileTransferor.getActionMode()) {
                    fileTransferor.abort();
                } else {
                    finishSession(fileTransferor.getSessionId());
                }
            }
        }
    }

    private void abortAllNonRetries() {
        synchronized (FileTransfer.sActiveRequests) {
            for (Entry<String, FileTransferor> entry : FileTransfer.sActiveRequests.entrySet()) {
                final FileTransferor fileTransferor = entry.getValue();

                // Calls abort on every session whose shouldRetry is false, whatever its mode;
                // entries are not removed here.
                if (!fileTransferor.shouldRetry()) {
                    fileTransferor.abort();
                }
            }
        }
    }

    private void finishSession(final String theSessionId) {
        synchronized (FileTransfer.sActiveRequests) {
            FileTransfer.sActiveRequests.remove(theSessionId);
            // stopForeground(true) also removes the notification once no session remains.
            mProgressNotification.updateTotalNumOfSessions(false);
            if (FileTransfer.sActiveRequests.isEmpty()) {
                stopForeground(true);
            }
        }
    }

    private void handleAllRetries() {
        synchronized (FileTransfer.sActiveRequests) {
            for (Entry<String, FileTransferor> entry : FileTransfer.sActiveRequests.entrySet()) {

                final FileTransferor fileTransferor = entry.getValue();
                if (ActionMode.ACTION_MODE_WAITING == fileTransferor.getActionMode()) {
                    // The count rises before the check, so a session failing at 15 retries reruns
                    // as try 16, and a later failure at 16 is finished by the end callback.
                    if (fileTransferor.increaseAndGetNumOfRetries() <= MAX_NUM_OF_TRIES) {
                        mProgressNotification.updateNumOfActiveSessions(true);
                        fileTransferor.setActionMode(ActionMode.ACTION_MODE_RUNNING);
                        mThreadPool.execute(fileTransferor);
                    } else {
                        finishSession(fileTransferor.getSessionId());
                    }
                }
            }
        }
    }

    /**
     * Counts as connected only when an active network exists and is both available and connected.
     */
    private boolean isConnected() {
        return null != mConnectivityManager.getActiveNetworkInfo()
                && mConnectivityManager.getActiveNetworkInfo()
                        .isAvailable()
                && mConnectivityManager.getActiveNetworkInfo().isConnected();
    }
}
