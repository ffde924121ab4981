package com.dalmenix.app.data.rx;

import android.database.Cursor;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the cursor once per row, positioned on that row, then completes. Unlike
 * ContentObservable.fromCursor it leaves the cursor open, for cursors a loader owns.
 */
public class OnSubscribeCursorWithoutClose implements Observable.OnSubscribe<Cursor> {
    private final Cursor mCursor;

    public OnSubscribeCursorWithoutClose(Cursor cursor) {
        mCursor = cursor;
    }

    @Override
    public void call(Subscriber<? super Cursor> subscriber) {
        try {
            if (mCursor.moveToFirst()) {
                do {
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onNext(mCursor);
                } while (mCursor.moveToNext());
            }
            if (!subscriber.isUnsubscribed()) {
                subscriber.onCompleted();
            }
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
