/*
 * Previews a message before it is shared, in one of two modes chosen by which extras the intent
 * carries. With a single MessageInfo it shows just that. With a gallery list and a start position
 * it pages through the list, keeps the index in mPosition, and saves it across recreation.
 * showMessage is the one place that sets mMessageInfo and switches between image and video. Resume
 * and share read that field to restart playback and to hand the shown message to the share screen.
 */
package com.dalmenix.app.ui.activity.messages.outgoing;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.data.entity.UserGalleryItem;
import com.dalmenix.app.data.entity.VideoMessageInfo;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.dalmenix.app.ui.activity.share.ShareActivity;
import com.squareup.picasso.Picasso;

import dagger.Component;

import java.io.File;
import java.util.ArrayList;

/**
 * Preview screen: shows the photo or plays the video just taken, or pages through the gallery
 * items from the tapped one, and goes on to the share screen with the one shown.
 */
public class OutgoingMessageActivity extends BaseActivity {

    /**
     * Keys are prefixed with the class name. The position key is reused in the saved-state bundle.
     */
    private static final String EXTRA_KEY_MESSAGE_INFO = OutgoingMessageActivity.class.getName() + ".extra.messageInfo";
    private static final String EXTRA_KEY_GALLERY_ITEMS = OutgoingMessageActivity.class.getName() + ".extra.galleryItems";
    private static final String EXTRA_KEY_POSITION = OutgoingMessageActivity.class.getName() + ".extra.position";

    public static void showActivity(Activity activity, MessageInfo messageInfo) {
        Intent intent = new Intent(activity, OutgoingMessageActivity.class);
        intent.putExtra(EXTRA_KEY_MESSAGE_INFO, messageInfo);
        activity.startActivity(intent);
    }

    public static void showActivity(Activity activity, int position, ArrayList<UserGalleryItem> items) {
        Intent intent = new Intent(activity, OutgoingMessageActivity.class);
        intent.putExtra(EXTRA_KEY_POSITION, position);
        // The ArrayList goes in as a Serializable extra and is read back with getSerializableExtra
        // in onCreate.
        intent.putExtra(EXTRA_KEY_GALLERY_ITEMS, items);
        activity.startActivity(intent);
    }

    @InjectView(R.id.outgoing_image)
    ImageView mImageView;
    @InjectView(R.id.outgoing_video)
    VideoView mVideoView;
    @InjectView(R.id.outgoing_previous_btn)
    View mPreviousButton;
    @InjectView(R.id.outgoing_next_btn)
    View mNextButton;

    /**
     * Null in single-message mode; this null is how onCreate tells the two modes apart.
     */
    private ArrayList<UserGalleryItem> mGalleryItems;
    /**
     * Index into mGalleryItems. It stays 0 and unused in single-message mode but is still saved.
     */
    private int mPosition;
    /**
     * The message on screen, which share and analytics use.
     */
    private MessageInfo mMessageInfo;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_message);
        ButterKnife.inject(this);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        // The cast is unchecked because the extra comes back as a plain Serializable.
        mGalleryItems = (ArrayList<UserGalleryItem>) getIntent().getSerializableExtra(EXTRA_KEY_GALLERY_ITEMS);
        if (mGalleryItems == null) {
            showMessage((MessageInfo) getIntent().getSerializableExtra(EXTRA_KEY_MESSAGE_INFO));
        } else {
            // A saved position wins over the intent's, so recreation keeps the item the user paged
            // to rather than the one first tapped.
            showGalleryItem(savedInstanceState == null ? getIntent().getIntExtra(EXTRA_KEY_POSITION, 0)
                    : savedInstanceState.getInt(EXTRA_KEY_POSITION));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved in both modes, though onCreate only reads it back in gallery mode.
        outState.putInt(EXTRA_KEY_POSITION, mPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Anything that is not a video counts as a photo here.
        if (mMessageInfo instanceof VideoMessageInfo) {
            mAnalyticsManager.screenOutgoingVideo();
            // The video stops when the screen is left; it plays again on return.
            mVideoView.start();
        } else {
            mAnalyticsManager.screenOutgoingPhoto();
        }
    }

    @OnClick(R.id.outgoing_share_btn)
    void handleShareClick() {
        // A non-video message is cast to PhotoMessageInfo for analytics.
        if (mMessageInfo instanceof VideoMessageInfo) {
            mAnalyticsManager.eventShareVideo((VideoMessageInfo) mMessageInfo);
        } else {
            mAnalyticsManager.eventSharePhoto((PhotoMessageInfo) mMessageInfo);
        }
        ShareActivity.showActivity(this, mMessageInfo);
    }

    @OnClick(R.id.outgoing_previous_btn)
    void handlePreviousClick() {
        // Previous and next are hidden at the ends of the list, which keeps the index in range.
        // With three items, next is gone at position 2 and previous is gone at 0.
        showGalleryItem(mPosition - 1);
    }

    @OnClick(R.id.outgoing_next_btn)
    void handleNextClick() {
        showGalleryItem(mPosition + 1);
    }

    private void showGalleryItem(int position) {
        mPosition = position;
        // With a single gallery item, both buttons are hidden.
        mPreviousButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        mNextButton.setVisibility(position < mGalleryItems.size() - 1 ? View.VISIBLE : View.GONE);
        // Gallery items are converted, so the rest of the screen only deals with MessageInfo.
        showMessage(mGalleryItems.get(position).toMessageInfo());
    }

    private void showMessage(MessageInfo messageInfo) {
        mMessageInfo = messageInfo;
        boolean isVideo = messageInfo instanceof VideoMessageInfo;
        mImageView.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        mVideoView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        if (isVideo) {
            mVideoView.setVideoPath(messageInfo.getMainFilePath());
            mVideoView.start();
        } else {
            // When paging from a video to a photo, the hidden video would otherwise keep playing.
            mVideoView.stopPlayback();
            // fit() defers loading until the view is measured, and centerInside scales the photo
            // to fit within it without cropping.
            Picasso.with(this).load(new File(messageInfo.getMainFilePath())).fit().centerInside().into(mImageView);
        }
    }

    @Override
    protected void createComponentAndInjectActivity() {
        DaggerOutgoingMessageActivity_ActivityComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this))
                .build()
                .inject(this);
    }

    @PerActivityScope
    @Component(
            dependencies = ApplicationComponent.class,
            modules = {ActivityModule.class}
    )
    public interface ActivityComponent extends AbstractActivityComponent {

        void inject(OutgoingMessageActivity activity);

    }
}
