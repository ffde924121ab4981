/*
 * Shows a grid of share targets for one message's media and sends or shares that media when a
 * target is tapped. On first creation the message's files are registered to obtain a files id.
 * That id survives recreation and is used both to send messages and to find which listed contacts
 * already received them. Three cursor loaders feed the grid adapter: the contact list, the set of
 * those contacts already sent to (restarted each time the contacts load), and whether the main
 * file is already in the user gallery. Taps on the fixed extra targets share at once, while a tap
 * on a contact schedules a send two seconds later that a second tap can cancel.
 */
package com.dalmenix.app.ui.activity.share;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.RateAppManager;
import com.dalmenix.app.data.SaveToGalleryAsyncTask;
import com.dalmenix.app.data.TipsManager;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.data.entity.AdditionalContact;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.IContact;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.net.FileUploader;
import com.dalmenix.app.social.ShareUtils;
import com.dalmenix.app.social.facebook.FacebookShareActivity;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.dalmenix.app.ui.activity.auth.SendCodeActivity;
import com.dalmenix.app.ui.adapter.share.ShareContactsAdapter;
import com.dalmenix.app.utils.ToastUtils;

import dagger.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ShareActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Loader ids are dispatched in onCreateLoader and onLoadFinished; any other id throws
     * IllegalArgumentException in both.
     */
    private static final int CONTACTS_LOADER_ID = 1;
    private static final int SENT_MESSAGES_LOADER_ID = 2;
    private static final int IS_SAVED_TO_GALLERY_LOADER_ID = 3;

    private static final String EXTRA_KEY_MESSAGE_INFO = ShareActivity.class.getName() + ".extra.messageInfo";
    private static final String SAVE_KEY_FILES_ID = ShareActivity.class.getName() + ".extra.filesId";
    /**
     * Bundle key that carries the comma-joined contact ids from the contacts load into the
     * sent-messages loader query.
     */
    private static final String ARG_SENT_MESSAGES_LOADER_CONTACT_IDS = "contact_ids";

    /**
     * Passes the MessageInfo as a Serializable extra; onCreate reads it back with the same key.
     */
    public static void showActivity(Activity activity, MessageInfo messageInfo) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra(EXTRA_KEY_MESSAGE_INFO, messageInfo);
        activity.startActivity(intent);
    }

    @Inject
    MessageManager mMessageManager;
    @Inject
    ContactsManager mContactsManager;
    @Inject
    UserGalleryManager mUserGalleryManager;
    @Inject
    MessageFilesManager mMessageFilesManager;
    @Inject
    RateAppManager mRateManager;
    @Inject
    DalmenixPreferences mPrefs;
    @Inject
    TipsManager mTipsManager;
    @Inject
    FileUploader mFileUploader;

    @InjectView(R.id.share_contact_list)
    GridView mContactsList;

    private MessageInfo mMessageInfo;
    private ShareContactsAdapter mShareContactsAdapter;
    /**
     * Pending delayed sends keyed by contact id; a present key means a send is scheduled and has
     * not run yet, and the click listener uses this to choose between scheduling and cancelling.
     */
    private Map<Long, Runnable> mShareDelayedRunnables = Collections.synchronizedMap(new HashMap<Long, Runnable>());

    /**
     * Set when a contact share is scheduled and cleared in onResume; while it is set, contact
     * loader results are dropped, so the grid keeps its current contacts and order.
     */
    private boolean mIgnoreContactsUpdate;
    /**
     * Id returned when the message's files are registered; sends and the sent-messages query both
     * use it.
     */
    private long mFilesId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ButterKnife.inject(this);

        mMessageInfo = (MessageInfo) getIntent().getSerializableExtra(EXTRA_KEY_MESSAGE_INFO);

        // Only a fresh start registers the files; a recreated activity reuses the saved id, so
        // addFromMessageInfo is not called a second time for the same screen.
        if (savedInstanceState == null) {
            mFilesId = mMessageFilesManager.addFromMessageInfo(mMessageInfo);
        } else {
            mFilesId = savedInstanceState.getLong(SAVE_KEY_FILES_ID);
        }

        mContactsManager.requestIncrementalContactsSync();

        mShareContactsAdapter = new ShareContactsAdapter(this);
        mContactsList.setAdapter(mShareContactsAdapter);
        // Extra targets share immediately; for a contact, a tap schedules a send and a second tap
        // within the delay cancels it and clears the adapter's sending mark.
        mContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IContact contact = mShareContactsAdapter.getItem(position);
                if (contact instanceof AdditionalContact) {
                    shareToAdditionalContact((AdditionalContact) contact);
                } else if (contact instanceof ContactEntity) {
                    if (mShareDelayedRunnables.containsKey(contact.getId())) {
                        cancelShareToContact((ContactEntity) contact);
                        mShareContactsAdapter.removeSending(contact.getId());
                    } else {
                        shareToContact((ContactEntity) contact);
                        mShareContactsAdapter.addSending(contact.getId());
                    }
                }
            }
        });

        // The sent-messages loader is not started here; onLoadFinished restarts it once the
        // contact ids are known.
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, Bundle.EMPTY, this);
        getLoaderManager().initLoader(IS_SAVED_TO_GALLERY_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the files id so onCreate can reuse it after recreation instead of registering
        // the files again.
        outState.putLong(SAVE_KEY_FILES_ID, mFilesId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsManager.screenShare();
        mIgnoreContactsUpdate = false;
    }

    private void shareToAdditionalContact(AdditionalContact contact) {
        switch (contact) {
            // For WeChat, VK, Instagram and WhatsApp, analytics run only when the ShareUtils call
            // returns true, and the rate check also runs on success for all of them except WeChat.
            case WECHAT:
                if (ShareUtils.shareToWeChat(this, mMessageInfo.getMainFilePath(), mFileUploader)) {
                    mAnalyticsManager.eventShareWeChat(mMessageInfo);
                }
                break;
            case VK:
                if (ShareUtils.shareToVk(this, mMessageInfo.getMainFilePath())) {
                    mAnalyticsManager.eventShareVk(mMessageInfo);
                    mRateManager.checkRateShare();
                }
                break;
            case FACEBOOK:
                mAnalyticsManager.eventShareFacebook(mMessageInfo);
                FacebookShareActivity.showActivity(this, mMessageInfo);
                break;
            // Adds the media to the app gallery on every tap, copies it to the external gallery
            // only when syncing is enabled, and marks the tile as sent without waiting for the
            // gallery loader.
            case SAVE_TO_GALLERY:
                mAnalyticsManager.eventSaveToGallery(mMessageInfo);
                if (mUserGalleryManager.shouldSyncWithExternalGallery()) {
                    new SaveToGalleryAsyncTask(this, null).execute(mMessageInfo.getMainFilePath());
                }
                mUserGalleryManager.addToGallery(mMessageInfo);
                mTipsManager.setGalleryTipNeedShow();
                ToastUtils.saved(this);
                mShareContactsAdapter.addSent(AdditionalContact.SAVE_TO_GALLERY.getId());
                break;
            case INSTAGRAM:
                if (ShareUtils.shareToInstagram(this, mMessageInfo.getMainFilePath())) {
                    mAnalyticsManager.eventShareInstagram(mMessageInfo);
                    mRateManager.checkRateShare();
                }
                break;
            case WHATS_APP:
                if (ShareUtils.shareToWhatsApp(this, mMessageInfo.getMainFilePath())) {
                    mAnalyticsManager.eventShareWhatsApp(mMessageInfo);
                    mRateManager.checkRateShare();
                }
                break;
            default:
                Toast.makeText(ShareActivity.this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Schedules the send on the grid view's message queue and records the runnable so a second tap
     * can cancel it; if the user is not authorized, the login flow starts at once while the send
     * stays scheduled.
     */
    private void shareToContact(final ContactEntity contact) {
        mIgnoreContactsUpdate = true;
        mAnalyticsManager.eventShareToContact(mMessageInfo);

        // Sending is delayed so that a second tap on the contact can still cancel it
        Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if the entry is still present, so a send cancelled before running does
                // nothing; after sending, the entry is removed so the next tap on this contact
                // schedules a fresh send.
                if (mShareDelayedRunnables.containsKey(contact.getId())) {
                    mMessageManager.sendNewMessage(mFilesId, contact);
                    mShareContactsAdapter.addSent(contact.getId());
                    mShareDelayedRunnables.remove(contact.getId());
                    // The toast and rate check depend on authorization at the moment the send
                    // runs, not when it was scheduled.
                    if (mPrefs.isAuthorized()) {
                        Toast.makeText(ShareActivity.this, getString(R.string.MESSAGE_SENT, contact.getName()), Toast.LENGTH_SHORT).show();
                        mRateManager.checkRateShare();
                    }
                }
            }
        };
        mShareDelayedRunnables.put(contact.getId(), shareRunnable);
        // Example: a tap at time t sends at t + 2000 ms unless the contact is tapped again before
        // then.
        mContactsList.postDelayed(shareRunnable, 2000L);

        if (!mPrefs.isAuthorized()) {
            SendCodeActivity.showActivityForResult(this, REQUEST_CODE_NEED_LOGIN);
        }
    }

    private void cancelShareToContact(ContactEntity contact) {
        // Removing the entry first makes the runnable a no-op even if it is already queued;
        // removeCallbacks then drops it from the queue.
        Runnable removed = mShareDelayedRunnables.remove(contact.getId());
        if (removed != null) {
            mContactsList.removeCallbacks(removed);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @OnClick(R.id.share_more_contact_btn)
    void handleMoreContactsBtn() {
        mAnalyticsManager.eventMoreContacts(mMessageInfo);
        ShareMoreContactsActivity.showActivity(this, mFilesId, mMessageInfo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case CONTACTS_LOADER_ID:
                // Non-deleted contacts, ordered by last interaction, then app users first, then
                // contacts with photos, then name ignoring case; the limit at the end of the sort
                // clause caps the result at 40 rows.
                loader = new CursorLoader(this, DalmenixContentProvider.CONTACTS_URI, null,
                        "_should_be_deleted = 0",
                        null, "_last_interaction_time DESC, _is_dalmenix_user DESC, _has_photo DESC, _name COLLATE NOCASE limit 40");
                break;
            case SENT_MESSAGES_LOADER_ID:
                // Selects recipients of outgoing messages for this files id among the listed
                // contacts; with ids 5 and 8 the selection ends in _to IN (5,8). args must hold
                // the joined ids, which only the contacts branch of onLoadFinished supplies.
                loader = new CursorLoader(this, DalmenixContentProvider.OUTGOING_MESSAGES_URI,
                        new String[]{"_to"},
                        String.format("_local_files_id='%d' and _to IN (%s)",
                                mFilesId, args.getString(ARG_SENT_MESSAGES_LOADER_CONTACT_IDS)),
                        null, null);
                break;
            case IS_SAVED_TO_GALLERY_LOADER_ID:
                // Matches the main file path against any of the five url columns, so a non-empty
                // cursor means the file is already in the gallery.
                loader = new CursorLoader(this, DalmenixContentProvider.USER_GALLERY_URI, null,
                        "_audio_url = ? OR _photo_url = ? OR _video_url = ? OR _thumbnail_url = ? OR _metadata_url = ?",
                        new String[]{mMessageInfo.getMainFilePath(), mMessageInfo.getMainFilePath(), mMessageInfo.getMainFilePath(),
                                mMessageInfo.getMainFilePath(), mMessageInfo.getMainFilePath()}, null);
                break;
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case CONTACTS_LOADER_ID:
                if (!mIgnoreContactsUpdate) {
                    // The list starts with the fixed extra targets, followed by the database
                    // contacts in cursor order.
                    final List<IContact> contacts = new ArrayList<>(Config.ADDITIONAL_CONTACTS);
                    long[] contactIds = null;
                    if (data.moveToFirst()) {
                        contactIds = new long[data.getCount()];
                        int i = 0;
                        while (!data.isAfterLast()) {
                            ContactEntity contact = ContactEntity.createFromCursor(data);
                            contactIds[i++] = contact.getId();
                            contacts.add(contact);
                            data.moveToNext();
                        }
                    }
                    mShareContactsAdapter.swapContacts(contacts);
                    // With no contacts there is nothing to query, so the sent-messages loader is
                    // destroyed; otherwise it is restarted so that its query uses the new id list.
                    if (contactIds == null) {
                        getLoaderManager().destroyLoader(SENT_MESSAGES_LOADER_ID);
                    } else {
                        Bundle args = new Bundle();
                        args.putString(ARG_SENT_MESSAGES_LOADER_CONTACT_IDS, LongsJoin(",", contactIds));
                        getLoaderManager().restartLoader(SENT_MESSAGES_LOADER_ID, args, this);
                    }
                }
                break;
            case SENT_MESSAGES_LOADER_ID:
                // Collects every _to value; several messages to one contact collapse into a single
                // id in the set.
                HashSet<Long> sentContactIds = new HashSet<>();
                if (data.moveToFirst()) {
                    do {
                        sentContactIds.add(data.getLong(data.getColumnIndexOrThrow("_to")));
                    } while (data.moveToNext());
                }
                mShareContactsAdapter.addSentContactIds(sentContactIds);
                break;
            case IS_SAVED_TO_GALLERY_LOADER_ID:
                // Sets or clears the gallery tile's sent mark, so the tile follows each gallery
                // result this loader delivers.
                if (data.getCount() > 0) {
                    mShareContactsAdapter.addSent(AdditionalContact.SAVE_TO_GALLERY.getId());
                } else {
                    mShareContactsAdapter.removeSent(AdditionalContact.SAVE_TO_GALLERY.getId());
                }
                break;
            default:
                throw new IllegalArgumentException("wrong loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Joins the values with the delimiter, e.g. (",", 3, 7, 9) gives "3,7,9", and no elements give
     * an empty string; the builder is presized at ten characters per element.
     */
    public static String LongsJoin(String delimiter, long... elements) {
        String result;
        if (elements.length == 0) {
            result = "";
        } else {
            StringBuilder builder = new StringBuilder(elements.length * 10);
            builder.append(elements[0]);
            for (int i = 1; i < elements.length; ++i) {
                builder.append(delimiter).append(elements[i]);
            }
            result = builder.toString();
        }
        return result;
    }

    @Override
    protected void createComponentAndInjectActivity() {
        // Builds the activity component from the application component and an ActivityModule for
        // this activity, then fills the @Inject fields.
        DaggerShareActivity_ActivityComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .activityModule(new ActivityModule(this))
                .build()
                .inject(this);
    }

    /**
     * Activity-scoped component that depends on ApplicationComponent; its inject method is the one
     * createComponentAndInjectActivity calls.
     */
    @PerActivityScope
    @Component(
            dependencies = ApplicationComponent.class,
            modules = {ActivityModule.class}
    )
    public interface ActivityComponent extends AbstractActivityComponent {

        void inject(ShareActivity activity);

    }

}
