/*
 * Sticky background service that keeps messaging sync running. On creation it injects its
 * dependencies and registers local receivers for login completion, message download requests and
 * new-message checks. It also registers content observers on the provider's message URIs, and,
 * only while the user is not authorized, the SMS receiver that completes login. One
 * single-threaded scheduled executor runs both download requests and a group-message poll every
 * fifteen minutes, so those task bodies run one at a time in submission order. onDestroy undoes
 * each registration, stops the handler's looper and shuts the executor down.
 */
package com.dalmenix.app.net.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.FilesEraser;
import com.dalmenix.app.data.FiltersManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.chat.LsChatManager;
import com.dalmenix.app.data.chat.MessageDownloadController;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.data.entity.retrofit.GroupMessagesResponse;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.IncomingMessageEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.net.FileExtension;
import com.dalmenix.app.net.IncomingNotificationsObserver;
import com.dalmenix.app.net.IncomingPrivateMessageObserver;
import com.dalmenix.app.net.IncomingPublicMessageObserver;
import com.dalmenix.app.net.MessagesDownloader;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.net.OutgoingPrivateMessageObserver;
import com.dalmenix.app.net.OutgoingPublicMessageObserver;
import com.dalmenix.app.push.GCMHelper;
import com.dalmenix.app.ui.activity.auth.AuthBaseActivity;
import com.dalmenix.app.utils.TimeUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class SyncService extends Service {

    private static final String TAG = SyncService.class.getSimpleName();

    @Inject
    ContactsManager mContactsManager;

    @Inject
    FiltersManager mFiltersManager;

    @Inject
    NetworkManager mNetworkManager;

    @Inject
    FilesEraser mFilesEraser;

    @Inject
    MessageManager mMessageManager;

    @Inject
    LsChatManager mLsChatManager;

    @Inject
    MessageFilesManager mMessageFilesManager;

    @Inject
    MessagesDownloader mMessagesDownloader;

    @Inject
    DalmenixPreferences mDalmenixPreferences;

    /**
     * The looper behind this handler is quit in onDestroy.
     */
    @Inject
    Handler mSyncThreadHandler;

    @Inject
    IncomingPrivateMessageObserver mIncomingPrivateMessageObserver;
    @Inject
    IncomingPublicMessageObserver mIncomingPublicMessageObserver;
    @Inject
    OutgoingPrivateMessageObserver mOutgoingPrivateMessageObserver;
    @Inject
    OutgoingPublicMessageObserver mOutgoingPublicMessageObserver;

    @Inject
    IncomingNotificationsObserver mIncomingNotificationsObserver;

    /**
     * Created up front but registered with the system only in onCreate, and only when the user is
     * not authorized.
     */
    private IncomingSmsReceiver mIncomingSmsReceiver = new IncomingSmsReceiver();
    /**
     * Records whether the SMS receiver was registered, because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private boolean mIsSmsReceiverRegistered;
    /**
     * Shared by download requests and the group poll; its single thread serializes them.
     */
    private ScheduledExecutorService mSingleExecutor = Executors.newSingleThreadScheduledExecutor();

    public SyncService() {
        Log.i(TAG, "Service created.");
    }

    /**
     * Runs after login finishes: it requests full contacts and filter syncs, initializes the chat
     * manager again (onCreate already did so once) and forces GCM registration.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContactsManager.requestFullContactsSync();
            mFiltersManager.requestUserFiltersSync();
            mLsChatManager.init();
            GCMHelper.registerForce(context.getApplicationContext(), mNetworkManager);
        }
    };

    private BroadcastReceiver mDownloadMessageReceiver = new BroadcastReceiver() {
        // Read and written only inside tasks on the single executor thread.
        private Subscription mLastSubscription;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            mSingleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "Broadcast received.");
                        // Cancelling the previous download first means only the newest request
                        // keeps running.
                        if (mLastSubscription != null) {
                            Log.i(TAG, "Unsubscribe.");
                            mLastSubscription.unsubscribe();
                        }

                        //Store in DB that the process of loading a message was started
                        mMessageManager.cancelAllInProgress();
                        // A missing id extra yields -1, and that value is still passed to the
                        // status update and downloader.
                        long messageId = intent.getLongExtra(MessageDownloadController.MESSAGE_ID_EXTRA, -1);
                        boolean isPrivate = intent.getBooleanExtra(MessageDownloadController.MESSAGE_IS_PRIVATE_EXTRA, false);
                        Log.i(TAG, "Message id = " + messageId);
                        mMessageManager.updateIncomingStatus(messageId, MessageStatus.InInProgress);
                        mLastSubscription = mMessagesDownloader.downloadMessage(messageId, isPrivate);
                    } catch (Throwable e) {
                        Log.e(TAG, "Error.", e);
                    }
                }
            });
        }
    };

    private BroadcastReceiver mNotifyIncomingMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls the notifications observer directly, as if the incoming messages URI had
            // changed.
            mIncomingNotificationsObserver.onChange(true);
        }
    };

    /**
     * Polls for group messages sent since the last sync. Each new one becomes an
     * IncomingMessageEntity with a persisted remote files record, and is stored as a public
     * message from the chatbot.
     */
    private Runnable mGetGroupMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Run scheduled check for message from chatbot.");
            // The last sync time is stored in milliseconds but sent to the server in seconds.
            mNetworkManager.getGroupMessages(TimeUtils.fromMillisToSeconds(mDalmenixPreferences.getLastSyncGroupMessages()))
                    .filter(new Func1<GroupMessagesResponse, Boolean>() {
                        @Override
                        public Boolean call(GroupMessagesResponse groupMessagesResponse) {
                            // Drops responses whose id is already stored, so refetching a window
                            // adds no duplicates.
                            return !mMessageManager.existMessageWithId(groupMessagesResponse.getMessageId());
                        }
                    })
                    .flatMap(new Func1<GroupMessagesResponse, Observable<IncomingMessageEntity>>() {
                        @Override
                        public Observable<IncomingMessageEntity> call(final GroupMessagesResponse groupMessagesResponse) {
                            return Observable.just(new IncomingMessageEntity())
                                    .doOnNext(new Action1<IncomingMessageEntity>() {
                                        @Override
                                        public void call(IncomingMessageEntity incomingMessageEntity) {
                                            incomingMessageEntity.setMessageId(groupMessagesResponse.getMessageId());
                                            incomingMessageEntity.setTime(groupMessagesResponse.getSentTime());
                                            // Any link whose extension does not map to Photo,
                                            // including unknown ones, is stored as Video.
                                            incomingMessageEntity.setMessageType(FileExtension.fromPath(groupMessagesResponse.getLink()) == FileExtension.Photo ? MessageType.Photo : MessageType.Video);
                                        }
                                    })
                                    .zipWith(Observable.just(new RemoteFilesEntity(groupMessagesResponse.getLink()))
                                                    .map(new Func1<RemoteFilesEntity, Long>() {
                                                        @Override
                                                        public Long call(RemoteFilesEntity remoteFilesEntity) {
                                                            // Runs during subscription on the io scheduler, so
                                                            // the remote files row exists before the message row
                                                            // refers to it.
                                                            return mMessageFilesManager.persist(remoteFilesEntity);
                                                        }
                                                    })
                                            , new Func2<IncomingMessageEntity, Long, IncomingMessageEntity>() {
                                        @Override
                                        public IncomingMessageEntity call(IncomingMessageEntity incomingMessageEntity, Long remoteFilesId) {
                                            incomingMessageEntity.setRemoteFilesId(remoteFilesId);
                                            return incomingMessageEntity;
                                        }
                                    });
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<IncomingMessageEntity>() {
                        @Override
                        public void onCompleted() {
                            // The sync time advances only on completion. After an error the next
                            // run queries the same window again, and the filter above skips
                            // messages already stored.
                            mDalmenixPreferences.setLastSyncGroupMessages(System.currentTimeMillis());
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "OnError", e);
                        }

                        @Override
                        public void onNext(IncomingMessageEntity message) {
                            // store it to DB
                            mMessageManager.addPublicMessageFromJabber(message.getRemoteFilesId(), Config.BACKEND.XMPP_CHATBOT_JID, message.getMessageType(), message.getMessageId(), message.getTime());
                        }
                    });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "OnCreate.");

        // Injection must come before the registrations below, since each receiver and observer
        // uses injected fields.
        DaggerSyncServiceComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .syncServiceModule(new SyncServiceModule(this))
                .build()
                .inject(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mLoginReceiver, new IntentFilter(AuthBaseActivity.ACTION_LOGIN_FINISHED));
        localBroadcastManager.registerReceiver(mDownloadMessageReceiver, new IntentFilter(MessageDownloadController.DOWNLOAD_ACTION));
        localBroadcastManager.registerReceiver(mNotifyIncomingMessagesReceiver, new IntentFilter(IncomingNotificationsObserver.CHECK_NEW_MESSAGES_ACTION));

        // An authorized user needs no SMS login, so the receiver is skipped and the flag stays
        // false.
        if (!mDalmenixPreferences.isAuthorized()) {
            // Registered with the system rather than the local manager, because SMS broadcasts
            // come from outside the app.
            registerReceiver(mIncomingSmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            mIsSmsReceiverRegistered = true;
        }

        // Passing true also reports changes to descendant URIs of each message URI.
        getContentResolver().registerContentObserver(DalmenixContentProvider.INCOMING_PRIVATE_MESSAGES_URI, true, mIncomingPrivateMessageObserver);
        getContentResolver().registerContentObserver(DalmenixContentProvider.INCOMING_PUBLIC_MESSAGES_URI, true, mIncomingPublicMessageObserver);
        getContentResolver().registerContentObserver(DalmenixContentProvider.OUTGOING_PRIVATE_MESSAGES_URI, true, mOutgoingPrivateMessageObserver);
        getContentResolver().registerContentObserver(DalmenixContentProvider.OUTGOING_PUBLIC_MESSAGES_URI, true, mOutgoingPublicMessageObserver);

        getContentResolver().registerContentObserver(DalmenixContentProvider.INCOMING_MESSAGES_URI, true, mIncomingNotificationsObserver);
        mContactsManager.registerAndroidContactsObserver();

        mFilesEraser.init();
        mLsChatManager.init();
        // The first poll runs at once; each later one starts fifteen minutes after the previous
        // task returns, which is right after it subscribes.
        mSingleExecutor.scheduleWithFixedDelay(mGetGroupMessagesRunnable, 0, 15, TimeUnit.MINUTES);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "OnDestroy.");
        getContentResolver().unregisterContentObserver(mIncomingPrivateMessageObserver);
        getContentResolver().unregisterContentObserver(mIncomingPublicMessageObserver);
        getContentResolver().unregisterContentObserver(mOutgoingPrivateMessageObserver);
        getContentResolver().unregisterContentObserver(mOutgoingPublicMessageObserver);
        getContentResolver().unregisterContentObserver(mIncomingNotificationsObserver);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mLoginReceiver);
        localBroadcastManager.unregisterReceiver(mNotifyIncomingMessagesReceiver);
        localBroadcastManager.unregisterReceiver(mDownloadMessageReceiver);
        // The SMS receiver is registered only when the user was not authorized at start
        if (mIsSmsReceiverRegistered) {
            unregisterReceiver(mIncomingSmsReceiver);
            mIsSmsReceiverRegistered = false;
        }

        mLsChatManager.onDestroy();
        mFilesEraser.deInit();
        mContactsManager.unRegisterAndroidContactsObserver();
        // quitSafely lets messages already due on the sync looper finish before it stops.
        mSyncThreadHandler.getLooper().quitSafely();
        // Cancels the pending poll and interrupts any running task; the executor cannot be reused
        // after this.
        mSingleExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "OnStartCommand.");
        // START_STICKY asks the system to recreate the service after killing it, delivering a null
        // intent, which this method ignores.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only starting the service is supported; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


}
