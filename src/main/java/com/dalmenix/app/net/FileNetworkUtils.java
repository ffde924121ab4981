package com.dalmenix.app.net;

import android.util.Pair;

import com.dalmenix.app.data.entity.retrofit.UploadAvatarInfo;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

/**
 * Moves file bytes to and from the storage URLs the backend hands out: an upload is an HTTP PUT
 * of the file to its upload URL, a download a GET. The Observables do their work on the thread
 * that subscribes, except uploadAvatar.
 */
public class FileNetworkUtils {
    private static final int BUFFER_SIZE = 16 * 1024;

    private final OkHttpClient mClient = new OkHttpClient();

    @Inject
    public FileNetworkUtils() {
    }

    /**
     * PUTs the file with the given content type to uploadUrl, then emits uploadUrl. An answer other
     * than 2xx ends it with an IOException.
     */
    public Observable<String> uploadFile(final String path, final String uploadUrl, final String contentType) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    Request request = new Request.Builder()
                            .url(uploadUrl)
                            .put(RequestBody.create(MediaType.parse(contentType), new File(path)))
                            .build();
                    Response response = mClient.newCall(request).execute();
                    response.body().close();
                    if (!response.isSuccessful()) {
                        throw new IOException("Upload to " + uploadUrl + " failed: HTTP " + response.code());
                    }
                    subscriber.onNext(uploadUrl);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Starts the avatar upload at once on an io thread, so a caller may ignore the result, and
     * returns an Observable that replays its outcome: the URL the avatar is read from.
     */
    public Observable<String> uploadAvatar(String file, String contentType, final UploadAvatarInfo uploadAvatarInfo) {
        AsyncSubject<String> result = AsyncSubject.create();
        uploadFile(file, uploadAvatarInfo.getUploadUrl(), contentType)
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String uploadUrl) {
                        return uploadAvatarInfo.getAvatarUrl();
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(result);
        return result;
    }

    /**
     * Downloads url into the file `to`, emitting (bytes done, bytes total) first for 0 bytes and
     * then after every chunk. When the server does not tell the length, the total is the bytes
     * done so far.
     */
    public Observable<Pair<Long, Long>> downloadFile(final String url, final File to) {
        return Observable.create(new Observable.OnSubscribe<Pair<Long, Long>>() {
            @Override
            public void call(Subscriber<? super Pair<Long, Long>> subscriber) {
                try {
                    Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Download of " + url + " failed: HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    long done = 0;
                    subscriber.onNext(new Pair<>(done, Math.max(total, done)));
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(to);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        while ((read = in.read(buffer)) != -1 && !subscriber.isUnsubscribed()) {
                            out.write(buffer, 0, read);
                            done += read;
                            subscriber.onNext(new Pair<>(done, Math.max(total, done)));
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
