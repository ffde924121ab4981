/*
 * Turns new incoming messages into a single status bar notification. Each content change queues
 * one pass on a single background thread, and a static lock also keeps passes of different
 * instances apart. A pass first counts ready-for-download rows not yet notified and stops if there
 * are none. Otherwise it reads all ready rows newest first, tallies them per sender and builds the
 * title and text for one sender or for several. It then marks those rows as notified and posts, or
 * only marks them, or does neither, depending on which activity is in the foreground.
 */
package com.dalmenix.app.net;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.push.GcmIntentService;
import com.dalmenix.app.ui.activity.CameraActivity;
import com.dalmenix.app.ui.activity.StartActivity;
import com.dalmenix.app.ui.activity.SyncServiceScope;
import com.dalmenix.app.ui.activity.messages.incoming.IncomingMessagesActivity;
import com.dalmenix.app.utils.picasso.transformations.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

@SyncServiceScope
public class IncomingNotificationsObserver extends ContentObserver {
    private static final String TAG = IncomingNotificationsObserver.class.getSimpleName();
    private static final boolean DEBUG = false;
    public static final String CHECK_NEW_MESSAGES_ACTION = TAG + ".action.check_new_messages";

    private ContentResolver mContentResolver;
    private Context mApplicationContext;
    private ContactsManager mContactsManager;

    /**
     * With one worker thread, passes run one at a time in the order they were submitted, away from
     * the Handler thread that delivers onChange.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private Runnable mSendNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (sSendNotificationLock) {
                // Rows that an earlier pass marked as notified are not counted. A change that
                // brings no new unnotified row therefore posts nothing.
                int newMessages = queryNewUnNotifiedMessagesCount();
                if (newMessages == 0) {
                    return;
                }

                Cursor cursor = null;
                // The list query does not filter on _is_notification_sent. Its tally includes
                // ready rows that were already notified, so the notification sums up all ready
                // messages and not only the new ones.
                try {
                    // Only the id and sender columns are needed
                    cursor = mContentResolver.query(DalmenixContentProvider.INCOMING_MESSAGES_URI,
                            new String[]{"_id", "_from"},
                            "_status = ?", new String[]{MessageStatus.InReadyForDownload.toString()},
                            "_time DESC");
                    // The rows can change between the count and this query, so an empty result
                    // still ends the pass.
                    if (!cursor.moveToFirst()) {
                        return;
                    }

                    NotificationManager mNotificationManager =
                            (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Tapping opens CameraActivity on top of its parent stack, the notification
                    // dismisses itself, and DEFAULT_ALL turns on the default sound, vibration and
                    // lights.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(mApplicationContext)
                                    .setContentIntent(
                                            TaskStackBuilder.create(mApplicationContext)
                                                    .addParentStack(CameraActivity.class)
                                                    .addNextIntent(new Intent(mApplicationContext, CameraActivity.class))
                                                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.drawable.ic_stat_notify)
                                    .setDefaults(NotificationCompat.DEFAULT_ALL);

                    // Example: rows from senders 7, 7, 9 with ids 12, 11, 10 give the map {7: 2,
                    // 9: 1} and the id list "12, 11, 10". That list feeds the IN clause that marks
                    // the rows.
                    HashMap<Long, Integer> messagesFromUserCountMap = new HashMap<>();
                    StringBuilder messagesIds = new StringBuilder();

                    do {
                        Long fromId = cursor.getLong(cursor.getColumnIndexOrThrow("_from"));
                        if (messagesFromUserCountMap.containsKey(fromId)) {
                            messagesFromUserCountMap.put(fromId, messagesFromUserCountMap.get(fromId) + 1);
                        } else {
                            messagesFromUserCountMap.put(fromId, 1);
                        }

                        if (messagesIds.length() > 0) {
                            messagesIds.append(", ");
                        }
                        messagesIds.append(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    } while (cursor.moveToNext());

                    Iterator<Map.Entry<Long, Integer>> it = messagesFromUserCountMap.entrySet().iterator();
                    // The map cannot be empty here, because the cursor had at least one row, so
                    // the else branch means two or more senders.
                    if (messagesFromUserCountMap.size() == 1) {
                        // Set single user data to notification
                        Map.Entry<Long, Integer> pairs = it.next();

                        String from;
                        // A sender with no contact record is shown with the unknown-name string,
                        // and no photo is tried for it.
                        ContactEntity contactEntity = mContactsManager.getContactById(pairs.getKey());
                        if (contactEntity != null) {
                            from = contactEntity.getName();
                        } else {
                            from = mApplicationContext.getString(R.string.NOTIFICATION_UNKNOWN_NAME);
                        }
                        mBuilder.setContentTitle(from);
                        // The count both picks the plural form and fills the format argument. For
                        // example, 2 gives the "other" form with 2 in it.
                        mBuilder.setContentText(mApplicationContext.getResources().getQuantityString(
                                R.plurals.NOTIFICATION_USER_SENT_YOU_MESSAGES,
                                pairs.getValue(),
                                pairs.getValue()));

                        // try to set user photo
                        if (contactEntity != null && contactEntity.hasPhoto()) {
                            Bitmap bmp = null;
                            try {
                                // Picasso's get() loads synchronously, which is allowed on this
                                // executor thread. If loading fails, the notification is posted
                                // without a large icon.
                                bmp = Picasso.with(mApplicationContext).load(contactEntity.getPhotoUri()).transform(new CircleTransform()).get();
                                mBuilder.setLargeIcon(bmp);
                            } catch (IOException e) {
                                Log.e(TAG, "mSendNotificationRunnable failed to get contact photo for notification", e);
                            }
                        }
                    } else {
                        // more than one user send message
                        int totalNewMessages = 0;
                        StringBuilder sb = new StringBuilder();
                        while (it.hasNext()) {
                            Map.Entry<Long, Integer> pairs = it.next();

                            String from;
                            ContactEntity contactEntity = mContactsManager.getContactById(pairs.getKey());
                            if (contactEntity != null) {
                                from = contactEntity.getName();
                            } else {
                                from = mApplicationContext.getString(R.string.NOTIFICATION_UNKNOWN_NAME);
                            }
                            totalNewMessages += pairs.getValue();

                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(from);
                        }

                        // The title format receives the app name and the total message count.
                        mBuilder.setContentTitle(mApplicationContext.getString(R.string.NOTIFICATION_TITTLE, mApplicationContext.getString(R.string.app_name), totalNewMessages));
                        mBuilder.setContentText(sb);
                        // BigTextStyle shows the whole list of names when the notification is
                        // expanded.
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb));
                    }

                    // Marking only sets _is_notification_sent. The status stays the same, so these
                    // rows still match later list queries but not the count.
                    ContentValues cv = new ContentValues();
                    cv.put("_is_notification_sent", true);

                    final Class foregroundActivityClass = DalmenixApplication.get(mApplicationContext).getForegroundActivityClass();
                    // On StartActivity the rows stay unmarked, so a later change will still notify
                    // about them. Rows are marked before notify(). The fixed id makes each
                    // notification replace the previous one.
                    if (StartActivity.class.equals(foregroundActivityClass)) {
                        // Do not send notification when we show StartActivity
                    } else if (IncomingMessagesActivity.class.equals(foregroundActivityClass)) {
                        // Do not show notification when we are on IncomingMessagesActivity, but update rows state
                        mContentResolver.update(DalmenixContentProvider.INCOMING_MESSAGES_URI, cv,
                                "_id IN (" + messagesIds + ")", null);
                    } else {
                        // Send notification if we are not on StartActivity, IncomingMessagesActivity activities. But before update rows state
                        mContentResolver.update(DalmenixContentProvider.INCOMING_MESSAGES_URI, cv,
                                "_id IN (" + messagesIds + ")", null);

                        // Sending notification
                        mNotificationManager.notify(GcmIntentService.NOTIFICATION_ID_NEW_XMPP_MESSAGE, mBuilder.build());
                    }
                } catch (Exception e) {
                    // Any failure is logged and rethrown. Since the pass was started with
                    // submit(), the exception is kept in the returned Future, and the worker
                    // thread goes on to the next pass.
                    Log.e(TAG, "mSendNotificationRunnable error", e);
                    throw new RuntimeException(e);
                } finally {
                    // The cursor is closed on every exit from the block, the early return
                    // included.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };
    /**
     * A static lock is shared by all instances. Within a single instance, the single-thread
     * executor already orders passes, so the lock only matters when two instances exist.
     */
    private static final Object sSendNotificationLock = new Object();

    @Inject
    public IncomingNotificationsObserver(Handler handler, ContentResolver contentResolver, Context applicationContext,
                                         ContactsManager contactsManager) {
        // With a Handler given, ContentObserver posts onChange calls to that Handler's thread.
        super(handler);

        Log.i(TAG, "IncomingNotificationsObserver created.");

        mContactsManager = contactsManager;
        mContentResolver = contentResolver;
        mApplicationContext = applicationContext;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The Uri is ignored, so both onChange variants take the same path.
        onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.i(TAG, "OnChange.");

        tryToShowNewNotification();
    }

    /**
     * invoke creation of notification, in case we have un notified new messages
     */
    private void tryToShowNewNotification() {
        Log.i(TAG, "schedule tryToShowNewNotification");
        // Only the Runnable is queued, and the returned Future is dropped. Several changes in a
        // row queue several passes, and the later passes find nothing unnotified and stop.
        mExecutorService.submit(mSendNotificationRunnable);
    }

    /**
     * Returns a COUNT over ready rows with _is_notification_sent = 0. A null cursor, an empty
     * cursor and any exception all give 0, so a failed query looks like "nothing to notify".
     */
    private int queryNewUnNotifiedMessagesCount() {
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(DalmenixContentProvider.INCOMING_MESSAGES_URI, new String[]{"COUNT(_id) AS count"},
                    "_status = ? AND _is_notification_sent = 0",
                    new String[]{MessageStatus.InReadyForDownload.toString()}, null);
            if (cursor == null) {
                return 0;
            }

            if (!cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getInt(0);
        } catch (Exception e) {
            Log.e(TAG, "Can't load cursor.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }
}
