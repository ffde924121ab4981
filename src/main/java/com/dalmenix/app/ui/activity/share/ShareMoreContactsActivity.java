/*
 * Lets the user send a file set already registered by the share screen to further contacts, picked
 * from a grid. Two loaders run side by side: one builds the list of contacts not flagged for
 * deletion, and the other collects the recipients that already have an outgoing message with these
 * files. Both results go into one ShareContactsAdapter so that sent contacts can be marked. A tap
 * queues a message through MessageManager, marks that contact sent at once, and then either
 * confirms with a toast and calls the rate manager, or opens sign-in.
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
import android.widget.GridView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.RateAppManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.IContact;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.ui.activity.AbstractActivityComponent;
import com.dalmenix.app.ui.activity.ActivityModule;
import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.PerActivityScope;
import com.dalmenix.app.ui.activity.auth.SendCodeActivity;
import com.dalmenix.app.ui.adapter.share.ShareContactsAdapter;

import dagger.Component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

/**
 * All contacts, by name. A tap sends the files registered by the share screen to that contact.
 */
public class ShareMoreContactsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The two loader ids are the only thing onCreateLoader and onLoadFinished dispatch on.
     */
    private static final int CONTACTS_LOADER_ID = 1;
    private static final int SENT_MESSAGES_LOADER_ID = 2;

    private static final String EXTRA_KEY_FILES_ID = ShareMoreContactsActivity.class.getName() + ".extra.filesId";
    private static final String EXTRA_KEY_MESSAGE_INFO = ShareMoreContactsActivity.class.getName() + ".extra.messageInfo";

    /**
     * filesId is matched against _local_files_id in the outgoing messages table to find earlier
     * recipients.
     */
    public static void showActivity(Activity activity, long filesId, MessageInfo messageInfo) {
        Intent intent = new Intent(activity, ShareMoreContactsActivity.class);
        intent.putExtra(EXTRA_KEY_FILES_ID, filesId);
        intent.putExtra(EXTRA_KEY_MESSAGE_INFO, messageInfo);
        activity.startActivity(intent);
    }

    @Inject
    MessageManager mMessageManager;
    @Inject
    RateAppManager mRateManager;
    @Inject
    DalmenixPreferences mPrefs;

    @InjectView(R.id.share_more_contacts_list)
    GridView mContactsList;

    private ShareContactsAdapter mShareContactsAdapter;
    private MessageInfo mMessageInfo;
    private long mFilesId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_more_contacts);
        ButterKnife.inject(this);

        // Defaults to 0 when the extra is missing.
        mFilesId = getIntent().getLongExtra(EXTRA_KEY_FILES_ID, 0);
        mMessageInfo = (MessageInfo) getIntent().getSerializableExtra(EXTRA_KEY_MESSAGE_INFO);

        mShareContactsAdapter = new ShareContactsAdapter(this);
        mContactsList.setAdapter(mShareContactsAdapter);

        // The Bundle.EMPTY arguments are not read by onCreateLoader.
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, Bundle.EMPTY, this);
        getLoaderManager().initLoader(SENT_MESSAGES_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsManager.screenShareMoreContacts();
    }

    @OnItemClick(R.id.share_more_contacts_list)
    void handleContactClick(int position) {
        // Items come from ContactEntity.createFromCursor in onLoadFinished, so the cast matches
        // what the adapter was given.
        ContactEntity contact = (ContactEntity) mShareContactsAdapter.getItem(position);
        mAnalyticsManager.eventShareToContact(mMessageInfo);
        mMessageManager.sendNewMessage(mFilesId, contact);
        // Marks the contact sent straight away instead of waiting for the sent-messages loader to
        // report it.
        mShareContactsAdapter.addSent(contact.getId());
        // As on the share screen, a user who is not authorized is sent to sign in; the message
        // waits in the outgoing table until then.
        if (mPrefs.isAuthorized()) {
            Toast.makeText(this, getString(R.string.MESSAGE_SENT, contact.getName()), Toast.LENGTH_SHORT).show();
            mRateManager.checkRateShare();
        } else {
            SendCodeActivity.showActivityForResult(this, REQUEST_CODE_NEED_LOGIN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Contacts with _should_be_deleted set are left out, and names sort case-insensitively.
        if (id == CONTACTS_LOADER_ID) {
            return new CursorLoader(this, DalmenixContentProvider.CONTACTS_URI, null,
                    "_should_be_deleted = 0", null, "_name COLLATE NOCASE");
        }
        // Contacts that already got a message with these files.
        return new CursorLoader(this, DalmenixContentProvider.OUTGOING_MESSAGES_URI, new String[]{"_to"},
                "_local_files_id = ?", new String[]{String.valueOf(mFilesId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any loader other than the contacts one is treated as the sent-messages query.
        if (loader.getId() == CONTACTS_LOADER_ID) {
            List<IContact> contacts = new ArrayList<>();
            // moveToFirst, because a loader hands the same cursor over again after a restart.
            if (data.moveToFirst()) {
                do {
                    contacts.add(ContactEntity.createFromCursor(data));
                } while (data.moveToNext());
            }
            mShareContactsAdapter.swapContacts(contacts);
        } else {
            // A set keeps one entry per contact even if that contact got several messages with
            // these files.
            HashSet<Long> sentContactIds = new HashSet<>();
            if (data.moveToFirst()) {
                do {
                    sentContactIds.add(data.getLong(data.getColumnIndexOrThrow("_to")));
                } while (data.moveToNext());
            }
            mShareContactsAdapter.addSentContactIds(sentContactIds);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void createComponentAndInjectActivity() {
        // Fills the @Inject fields from the application component and this activity's module.
        DaggerShareMoreContactsActivity_ActivityComponent.builder()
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

        void inject(ShareMoreContactsActivity activity);

    }
}
