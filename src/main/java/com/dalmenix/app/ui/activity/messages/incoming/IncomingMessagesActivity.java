/*
 * Shows incoming messages grouped by sender and opens one at a time in an overlay viewer. A loader
 * feeds the list from the content provider. Opening a row stores its id in mOpenedMessageId, shows
 * the viewer with a progress bar, and either displays the message at once or starts a download.
 * While the screen is resumed, local progress broadcasts for that id move the bar or end the
 * attempt. Each new cursor is searched for the opened id, so the message appears as soon as its
 * row reports InDownloaded. Closing resets the opened id and the shown flag together.
 */
package com.dalmenix.app.ui.activity.messages.incoming;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.chat.MessageDownloadController;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.squareup.picasso.Picasso;

import dagger.Component;

import java.io.File;

import javax.inject.Inject;

/**
 * Incoming messages, one row per sender. Opening a row downloads that sender's oldest message,
 * shows it once it is downloaded, and marks it viewed when it is closed.
 */
public class IncomingMessagesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int MESSAGES_LOADER_ID = 1;

    /**
     * Starts the screen with no extras, because everything it lists comes from the loader.
     */
    public static void showActivity(Activity activity) {
        activity.startActivity(new Intent(activity, IncomingMessagesActivity.class));
    }

    /**
     * Filled by the Dagger component built in createComponentAndInjectActivity.
     */
    @Inject
    MessageManager mMessageManager;
    @Inject
    MessageFilesManager mMessageFilesManager;

    @InjectView(R.id.incoming_messages_list)
    ListView mListView;
    @InjectView(R.id.incoming_messages_empty)
    View mEmptyView;
    @InjectView(R.id.incoming_message_viewer)
    View mViewer;
    @InjectView(R.id.incoming_message_image)
    ImageView mImageView;
    @InjectView(R.id.incoming_message_video)
    VideoView mVideoView;
    @InjectView(R.id.incoming_message_progress)
    ProgressBar mProgressBar;

    private MessagesAdapter mAdapter;
    /**
     * The message opened in the viewer, or -1. It is shown once its status is InDownloaded.
     */
    private long mOpenedMessageId = -1;
    /**
     * True only from the moment showIfDownloaded displays media until closeMessage runs. It
     * decides whether closing marks the message viewed, and it stops onLoadFinished from showing
     * the message a second time.
     */
    private boolean mIsShown;
    /**
     * Type of the message on screen, reported to analytics when the viewer closes.
     */
    private boolean mIsPhoto;

    private BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress for any message other than the opened one is dropped.
            if (intent.getLongExtra(MessageDownloadController.MESSAGE_ID_EXTRA, -1) != mOpenedMessageId) {
                return;
            }
            int progress = intent.getIntExtra(MessageDownloadController.PROGRESS_EXTRA, 0);
            // A negative progress value means the download failed. If the message was not yet
            // shown, mIsShown is false, so closeMessage only hides the viewer and does not mark it
            // viewed.
            if (progress < 0) {
                Toast.makeText(IncomingMessagesActivity.this, R.string.INCOMING_MESSAGE_DOWNLOAD_FAILED, Toast.LENGTH_SHORT).show();
                closeMessage();
            } else {
                mProgressBar.setProgress(progress);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_messages_activity);
        ButterKnife.inject(this);

        mAdapter = new MessagesAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        // Incoming videos repeat until the viewer is closed.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // The cursor arrives in onLoadFinished, which also reveals an opened message once its
        // download completes.
        getLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsManager.screenIncomingMessages();
        // The receiver is registered only between onResume and onPause, so progress sent while the
        // screen is paused is not seen here. Completion is still picked up later through the
        // loader.
        LocalBroadcastManager.getInstance(this).registerReceiver(mProgressReceiver,
                new IntentFilter(MessageDownloadController.PROGRESS_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open viewer first; only a second press leaves the screen.
        if (mOpenedMessageId != -1) {
            closeMessage();
        } else {
            mAnalyticsManager.eventCloseIncomingMessages();
            super.onBackPressed();
        }
    }

    @OnItemClick(R.id.incoming_messages_list)
    void openMessage(int position) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        mOpenedMessageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
        mViewer.setVisibility(View.VISIBLE);
        if (!showIfDownloaded(cursor)) {
            MessageDownloadController.downloadMessage(this, mOpenedMessageId,
                    cursor.getInt(cursor.getColumnIndexOrThrow("_is_private")) != 0);
        }
    }

    /**
     * Shows the message of the cursor's row when it is downloaded.
     */
    private boolean showIfDownloaded(Cursor cursor) {
        if (!MessageStatus.InDownloaded.toString().equals(cursor.getString(cursor.getColumnIndexOrThrow("_status")))) {
            return false;
        }
        // toBlocking().single() waits on the UI thread for exactly one LocalFilesEntity. An empty
        // result or more than one item throws.
        LocalFilesEntity localFiles = mMessageFilesManager
                .getLocalFilesById(cursor.getLong(cursor.getColumnIndexOrThrow("_local_files_id")))
                .toBlocking().single();
        // Any type other than Photo is played as a video.
        mIsPhoto = MessageType.Photo.toString().equals(cursor.getString(cursor.getColumnIndexOrThrow("_type")));
        mIsShown = true;
        mProgressBar.setVisibility(View.GONE);
        if (mIsPhoto) {
            mAnalyticsManager.screenIncomingPhoto();
            Picasso.with(this).load(new File(localFiles.getMainPath())).into(mImageView);
        } else {
            mAnalyticsManager.screenIncomingVideo();
            // The video view is made visible only for videos, and closeMessage hides it again.
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoPath(localFiles.getMainPath());
            mVideoView.start();
        }
        return true;
    }

    /**
     * Closes the viewer; a message that was shown becomes InViewed and leaves the list.
     */
    @OnClick(R.id.incoming_message_viewer)
    void closeMessage() {
        if (mIsShown) {
            mAnalyticsManager.eventCloseIncomingMessage(mIsPhoto);
            mMessageManager.updateIncomingStatus(mOpenedMessageId, MessageStatus.InViewed);
        }
        // Playback is stopped and the image cleared on every close, so the next message never
        // starts with the previous media.
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.GONE);
        mImageView.setImageDrawable(null);
        mViewer.setVisibility(View.GONE);
        // Resetting the id makes the receiver ignore further progress and keeps onLoadFinished
        // from reopening the message.
        mOpenedMessageId = -1;
        mIsShown = false;
    }

    /**
     * No projection, selection or sort order is passed. Only the three status strings go to the
     * provider as selection arguments.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The last-messages view groups by sender the messages in the three given states.
        return new CursorLoader(this, DalmenixContentProvider.LAST_MESSAGES_URI, null, null,
                new String[]{MessageStatus.InReadyForDownload.toString(), MessageStatus.InInProgress.toString(),
                        MessageStatus.InDownloaded.toString()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the old cursor back without closing it; the loader owns both cursors.
        mAdapter.swapCursor(data);
        // The search runs only while a message is open but not yet shown. For example, open
        // message 42 while it is InInProgress: a later cursor whose row 42 reads InDownloaded
        // passes the status check and shows the message. If row 42 is still not downloaded,
        // nothing changes and the next load tries again.
        if (mOpenedMessageId != -1 && !mIsShown && data.moveToFirst()) {
            do {
                if (data.getLong(data.getColumnIndexOrThrow("_id")) == mOpenedMessageId) {
                    showIfDownloaded(data);
                    break;
                }
            } while (data.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader's cursor is about to be released.
        mAdapter.swapCursor(null);
    }

    @Override
    protected void createComponentAndInjectActivity() {
        // Combines the application component with this activity's module and fills the @Inject
        // fields.
        DaggerIncomingMessagesActivity_ActivityComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this)).build().inject(this);
    }

    @PerActivityScope
    @Component(modules = ActivityModule.class, dependencies = ApplicationComponent.class)
    public interface ActivityComponent extends AbstractActivityComponent {
        void inject(IncomingMessagesActivity activity);
    }

    /**
     * A row per sender: the name (or "unknown") and how many messages wait.
     */
    private static class MessagesAdapter extends CursorAdapter {
        /**
         * Starts with no cursor and flags 0, so the adapter registers no observers of its own.
         * Updates arrive only through swapCursor.
         */
        MessagesAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.incoming_messages_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("MSG_USER_COUNT"));
            ((TextView) view.findViewById(R.id.incoming_item_name))
                    .setText(name != null ? name : context.getString(R.string.NOTIFICATION_UNKNOWN_NAME));
            ((TextView) view.findViewById(R.id.incoming_item_count))
                    .setText(context.getResources().getQuantityString(R.plurals.NOTIFICATION_USER_SENT_YOU_MESSAGES, count, count));
        }
    }
}
