/*
 * Keeps a listener told the number of unviewed incoming messages. register hooks a content
 * observer on INCOMING_MESSAGES_URI and its descendants. Each change, as well as the register call
 * itself, runs count, which queries the number on an io thread and delivers it on the main thread.
 * Each new count cancels the one before it, so only the latest result reaches the listener.
 * unRegister drops both the observer and any pending count, while the listener set by subscribe
 * stays across register calls.
 */
package com.dalmenix.app.data.chat;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.MessageStatus;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Counts the incoming messages the user has not viewed yet (ready, downloading or downloaded).
 * While registered it counts again on every change of the incoming messages and tells the
 * listener on the UI thread.
 */
public class MessageCountObserver {

    public interface MessageCountListener {
        void onMessageCountChanged(int count);
    }

    private static final String TAG = MessageCountObserver.class.getSimpleName();

    private static final String NEW_MESSAGES_SELECTION = "_status IN (?, ?, ?)";
    /**
     * Status names as stored in _status; there is one per placeholder in NEW_MESSAGES_SELECTION.
     */
    private static final String[] NEW_MESSAGES_ARGS = {
            MessageStatus.InReadyForDownload.toString(),
            MessageStatus.InInProgress.toString(),
            MessageStatus.InDownloaded.toString()
    };

    /**
     * The main-looper handler makes onChange, and so each change-triggered count, run on the main
     * thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            count();
        }
    };

    private MessageCountListener mListener;
    private ContentResolver mContentResolver;
    private Subscription mSubscription;

    @Inject
    public MessageCountObserver() {
    }

    public void subscribe(MessageCountListener listener) {
        mListener = listener;
    }

    /**
     * Starts observing and counts at once.
     */
    public void register(ContentResolver contentResolver) {
        // Without this, a second register would leave the first resolver's observer attached and
        // its count running.
        unRegister();
        mContentResolver = contentResolver;
        // true: changes to any URI below INCOMING_MESSAGES_URI also trigger a recount.
        contentResolver.registerContentObserver(DalmenixContentProvider.INCOMING_MESSAGES_URI, true,
                mObserver);
        count();
    }

    public void unRegister() {
        if (mContentResolver != null) {
            mContentResolver.unregisterContentObserver(mObserver);
            mContentResolver = null;
        }
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    private void count() {
        // A change that arrives while a count is still running cancels it, so its stale result is
        // never delivered.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        // Held in a local so the background query uses the resolver current at this call, even if
        // unRegister clears the field meanwhile.
        final ContentResolver contentResolver = mContentResolver;
        mSubscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                Cursor cursor = contentResolver.query(DalmenixContentProvider.INCOMING_MESSAGES_URI,
                        new String[]{"COUNT(_id) AS count"}, NEW_MESSAGES_SELECTION,
                        NEW_MESSAGES_ARGS, null);
                try {
                    // A null or empty cursor counts as zero; column 0 is the COUNT alias.
                    subscriber.onNext(cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0);
                    subscriber.onCompleted();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed query is only logged, and the listener keeps the last count it
                        // was given.
                        Log.e(TAG, "Can't count new messages.", e);
                    }

                    @Override
                    public void onNext(Integer count) {
                        if (mListener != null) {
                            mListener.onMessageCountChanged(count);
                        }
                    }
                });
    }
}
