/*
 * Keeps a single transfer notification, shared by all sessions, that shows either byte progress
 * for active transfers or the number of files waiting. Callers add and remove byte totals,
 * transferred bytes and session counts through synchronized methods. Each change rebuilds the
 * title, text and progress bar from these running sums and reposts under one fixed ID, so the
 * notification is replaced in place. Labels come from LangJsonMapUtil, built for the device
 * language in the constructor.
 */
package com.melterio.plugins.fileTransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.melterio.FASTcloud.R;
import com.melterio.utils.FileUtilInterface;
import com.melterio.utils.LangJsonMapUtil;

import java.util.Locale;

public class FileTransferProgressNotification {

    private static final int MY_ID = 1;
    /**
     * Maximum of the progress bar, so the bar moves in 1024 steps whatever the byte total.
     */
    private final static long mUnits = 1024;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mNotifyBuilder;

    /**
     * Running sums over every session that reported; removeSessionFromProgress subtracts one
     * session's share, so callers must add and remove the same amounts.
     */
    private long mTotalLength;
    private long mTransferSoFar;
    private int mNumOfActiveSessions;
    private int mTotalNumOfSessions;
    

    private LangJsonMapUtil mLangJsonMapUtil;

    public FileTransferProgressNotification(Context theContext) {
        mNotifyManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyBuilder = new NotificationCompat.Builder(theContext);

        mTotalLength = 0;
        mTransferSoFar = 0;
        mNumOfActiveSessions = 0;
        mTotalNumOfSessions = 0;

        mLangJsonMapUtil = LangJsonMapUtil.getInstance();
        mLangJsonMapUtil.build(theContext.getAssets(), Locale.getDefault().getLanguage());

        mNotifyBuilder.setSmallIcon(R.drawable.icon);
        // With every counter at zero, the first post shows the waiting title with a count of 0 and
        // the plural label.
        updateNotificationContent();
    }

    public synchronized void updateTotalLength(long theTotalLength) {
        mTotalLength += theTotalLength;
        updateNotificationContent();
    }

    public synchronized void updateNumOfActiveSessions(boolean shouldIncrease) {

        if (shouldIncrease) {
            ++mNumOfActiveSessions;
        } else {
            --mNumOfActiveSessions;
        }
        updateNotificationContent();
    }

    public synchronized void updateTotalNumOfSessions(boolean shouldIncrease) {

        if (shouldIncrease) {
            ++mTotalNumOfSessions;
        } else {
            --mTotalNumOfSessions;
        }
        updateNotificationContent();
    }

    public synchronized void updateProgress(long progressSoFar) {

        mTransferSoFar += progressSoFar;
        updateNotificationContent();
    }

    /**
     * Takes one session's length and written bytes back out of the sums, so its bytes no longer
     * count toward the shown progress.
     */
    public synchronized void removeSessionFromProgress(long theTotalLength, long theWrittenLength) {
        mTotalLength -= theTotalLength;
        mTransferSoFar -= theWrittenLength;
        updateNotificationContent();
    }

    public synchronized Notification getNotification() {
        return mNotifyBuilder.build();
    }

    /**
     * The same ID is used for every notify call, so it can also be passed to startForeground for
     * this notification.
     */
    public int getId() {
        return MY_ID;
    }

    private void updateNotificationContent() {
        StringBuilder stringBuilder = new StringBuilder();

        // Byte progress is shown only while a session is active and the total is nonzero, which
        // also keeps the division below from dividing by zero.
        if (0 != mNumOfActiveSessions && 0 != mTotalLength) {

            stringBuilder.append(mLangJsonMapUtil.getJsonParamStr("fileUploader", "transfer"));

            stringBuilder.append(" " + mNumOfActiveSessions + " ");
            stringBuilder
                    .append(1 != mNumOfActiveSessions ? mLangJsonMapUtil.getJsonParamStr("common", "files")
                            : mLangJsonMapUtil.getJsonParamStr("webDav", "actionsMenu", "file"));

            mNotifyBuilder.setContentTitle(stringBuilder.toString());

            // Example: 512 of 2048 bytes gives 512 * 1024 / 2048 = 256 steps, and 256 / 1024 * 100
            // = 25, shown as "25%"; the product is computed in long.
            int normalizedProgress = (int) (mTransferSoFar * mUnits / mTotalLength);
            int progressInPercentage = (int) (((float) normalizedProgress / mUnits) * 100);
            String transferSoFarStr = FileUtilInterface.getFileLength(mTransferSoFar);
            String totalLength = FileUtilInterface.getFileLength(mTotalLength);

            mNotifyBuilder.setProgress((int) mUnits, normalizedProgress, false).setContentText(
                    progressInPercentage + "%, " + transferSoFarStr + " / " + totalLength);

        } else {
            int waitingSessions = 0;
            // Waiting is total minus active, clamped at zero if active ever exceeds total.
            if (0 < mTotalNumOfSessions - mNumOfActiveSessions) {
                waitingSessions = mTotalNumOfSessions - mNumOfActiveSessions;
            }
            stringBuilder.append(mLangJsonMapUtil.getJsonParamStr("fileUploader", "waitingToTransfer"));
            stringBuilder.append(" " + waitingSessions + " ");
            stringBuilder.append(1 != waitingSessions ? mLangJsonMapUtil.getJsonParamStr("common", "files")
                    : mLangJsonMapUtil.getJsonParamStr("webDav", "actionsMenu", "file"));

            // Empty text and setProgress(0, 0, false) remove the bar in the waiting state.
            mNotifyBuilder.setContentTitle(stringBuilder.toString()).setContentText("").setProgress(0, 0, false);
        }
        mNotifyManager.notify(MY_ID, mNotifyBuilder.build());
    }

}
