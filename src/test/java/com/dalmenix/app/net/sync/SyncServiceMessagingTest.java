/*
 * Runs SyncService end to end against a local backend, whose port comes from the
 * dalmenix.backend.port system property, and its XMPP server. Users log in through codes read from
 * the backend's SMS log. The tests cover a photo sent to an app user over chat and to a non-user
 * by SMS with a short link, a reply downloaded through IncomingMessagesActivity, chatbot polling
 * and the promotion of incoming rows. call and json make raw OkHttp requests with Gson bodies,
 * value reads one column, and waitFor polls a condition while idling the main looper; tearDown
 * stops the service and the friend's chat connection when a test started them.
 */
package com.dalmenix.app.net.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.chat.LsChatManager;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.retrofit.AuthInfo;
import com.dalmenix.app.data.entity.retrofit.FileAccessInfo;
import com.dalmenix.app.data.entity.retrofit.GroupMessagesResponse;
import com.dalmenix.app.data.entity.retrofit.RequestFileInfo;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.data.entity.retrofit.UrlInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.net.IncomingPrivateMessageObserver;
import com.dalmenix.app.net.IncomingPublicMessageObserver;
import com.dalmenix.app.ui.activity.messages.incoming.IncomingMessagesActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.dalmenix.app.db.DalmenixContentProvider.*;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceMessagingTest {
    /**
     * Relative URLs passed to call are prefixed with this base.
     */
    private static final String BASE = "http://127.0.0.1:" + System.getProperty("dalmenix.backend.port");
    private final Gson mGson = new Gson();
    private final OkHttpClient mHttp = new OkHttpClient();
    private final DalmenixApplication mApp = (DalmenixApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final DalmenixPreferences mPrefs = mApp.component().preferences();
    /**
     * Set by startService or directly by a test, and destroyed in tearDown.
     */
    private ServiceController<SyncService> mService;
    /**
     * The other user's own XMPP connection, opened only by the first test.
     */
    private XMPPTCPConnection mFriendChat;

    /** A thread left from an earlier test may have bound the provider to that test's app. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DalmenixContentProvider.class, AUTHORITY);
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        if (mFriendChat != null) {
            mFriendChat.disconnect();
        }
    }

    @Test
    public void privateMessageReachesOtherUserAndReplyIsDownloadedAndShown() throws Exception {
        // Both numbers get accounts, but only the second is signed in, so the app acts as
        // 15550001001 and the friend acts through mFriendChat.
        AuthInfo friend = login("+15550001002");
        signIn(login("+15550001001"), "15550001001");
        // The friend logs in with the local part of its jid as user name and its auth token as
        // password, with TLS disabled.
        mFriendChat = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(XmppStringUtils.parseLocalpart(friend.getJid()), friend.getAuthToken())
                .setServiceName(Config.BACKEND.XMPP_DOMAIN).setHost(Config.BACKEND.XMPP_HOST)
                .setPort(Config.BACKEND.XMPP_PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        // Chat messages reaching the friend are queued, so the test can wait for one with poll.
        mFriendChat.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), MessageTypeFilter.CHAT);
        mFriendChat.connect().login();
        startService();

        ContactEntity friendContact = contact("Friend", "+15550001002", friend.getJid());
        byte[] photo = send("photo to friend", friendContact);
        // Waits up to 30 seconds for the chat message, and poll returns null on timeout.
        Message received = inbox.poll(30, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals(mPrefs.getUserJid(), XmppStringUtils.parseBareJid(received.getFrom()));
        // The chat body is a JSON ChatMessage holding the type, the message id and the remote file
        // names.
        LsChatManager.ChatMessage sent = mGson.fromJson(received.getBody(), LsChatManager.ChatMessage.class);
        assertEquals(MessageType.Photo, sent.getType());
        RequestFileInfo ask = new RequestFileInfo();
        // The friend asks for the file under the sender's jid and the main file name, then fetches
        // the returned URL, which must give back the photo bytes.
        ask.setFileName(mPrefs.getUserJid() + "/" + sent.getFiles().getMainFileName());
        assertArrayEquals(photo, call("GET", json("POST", "/api/storage/private/file", friend.getAuthToken(), ask, UrlInfo.class).getUrl(), null, null));
        // The outgoing row reaches OutSent once delivery is done.
        waitFor(() -> "OutSent".equals(value(OUTGOING_MESSAGES_URI, "_status", "_message_id = ?", sent.getMessageId())));

        byte[] reply = "photo from friend".getBytes();
        // The friend uploads a reply the same way the app would: it gets an upload URL, PUTs the
        // bytes there and grants the app user access through the acl call.
        UploadFileInfo upload = json("POST", "/api/storage/private/upload", friend.getAuthToken(),
                new RequestFileInfo("image/jpeg"), UploadFileInfo.class);
        call("PUT", upload.getUploadUrl(), null, reply);
        call("POST", "/api/storage/private/acl", friend.getAuthToken(),
                new FileAccessInfo(Arrays.asList(mPrefs.getUserJid()), upload.getFileName()));
        RemoteFilesEntity files = new RemoteFilesEntity();
        files.setMainFileName(upload.getFileName());
        String replyId = UUID.randomUUID().toString();
        // The reply is a chat stanza to the app user's jid carrying a ChatMessage with a new
        // random id.
        Message message = new Message(mPrefs.getUserJid(), Message.Type.chat);
        message.setBody(mGson.toJson(new LsChatManager.ChatMessage(replyId, MessageType.Photo, System.currentTimeMillis(), files)));
        mFriendChat.sendStanza(message);
        waitFor(() -> "InReadyForDownload".equals(value(INCOMING_MESSAGES_URI, "_status", "_message_id = ?", replyId)));
        // The incoming row's sender is the friend's contact id, found by matching the friend's
        // jid.
        assertEquals(String.valueOf(friendContact.getId()), value(INCOMING_MESSAGES_URI, "_from", "_message_id = ?", replyId));

        // Opening the only list item starts the download. Once the progress view hides, the viewer
        // shows, the row is InDownloaded and the local file holds the reply's bytes.
        IncomingMessagesActivity activity = Robolectric.setupActivity(IncomingMessagesActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.incoming_messages_list);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        View progress = activity.findViewById(R.id.incoming_message_progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incoming_message_viewer).getVisibility());
        assertEquals("InDownloaded", value(INCOMING_MESSAGES_URI, "_status", "_message_id = ?", replyId));
        String localId = value(INCOMING_MESSAGES_URI, "_local_files_id", "_message_id = ?", replyId);
        assertArrayEquals(reply, Files.readAllBytes(new File(value(LOCAL_FILES_URI, "_main_path", "_id = ?", localId)).toPath()));
    }

    @Test
    public void messageToNonUserSendsSmsWithShortLinkToTheFile() throws Exception {
        // The stranger's contact has no jid, so the photo goes out by SMS instead of chat.
        signIn(login("+15550001003"), "15550001003");
        startService();
        byte[] photo = send("photo to stranger", contact("Stranger", "+15550001099", null));

        String[] sms = new String[1];
        // The one-element array carries the SMS text out of the lambda while the admin log is
        // polled.
        waitFor(() -> (sms[0] = lastSms("+15550001099")) != null);
        // The SMS gives the sender's phone, a fixed phrase and a short link under SHORTER_ENDPOINT
        // + "/p/".
        assertTrue(sms[0], sms[0].startsWith("+15550001003 sent you a look: " + Config.BACKEND.SHORTER_ENDPOINT + "/p/"));
        // OkHttp follows redirects by default, so fetching the link from "http" onwards returns
        // the photo bytes themselves.
        assertArrayEquals(photo, call("GET", sms[0].substring(sms[0].indexOf("http")), null, null));
    }

    @Test
    public void chatbotPollAddsPublicMessageOnce() throws Exception {
        // The admin endpoint posts a chatbot message from raw bytes and returns its message id.
        String messageId = json("POST", "/admin/chatbot?name=bot.jpg", null, "bot".getBytes(), GroupMessagesResponse.class).getMessageId();
        mService = Robolectric.buildService(SyncService.class).create();
        waitFor(() -> "InReadyForDownload".equals(value(INCOMING_MESSAGES_URI, "_status", "_message_id = ?", messageId))
                && mPrefs.getLastSyncGroupMessages() > 0);
        String from = value(INCOMING_MESSAGES_URI, "_from", "_message_id = ?", messageId);
        assertEquals(Config.BACKEND.XMPP_CHATBOT_JID, value(CONTACTS_URI, "_jid", "_id = ?", from));

        // Restarting with the sync time reset to 0 makes the poll fetch the same post again, and
        // exactly one row must still exist.
        mService.destroy();
        mPrefs.setLastSyncGroupMessages(0);
        mService = Robolectric.buildService(SyncService.class).create();
        waitFor(() -> mPrefs.getLastSyncGroupMessages() > 0);
        Cursor cursor = mResolver.query(INCOMING_MESSAGES_URI, null, "_message_id = ?", new String[]{messageId}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void incomingRowsArePromotedOnceAndAFailingRowHoldsUpNoOther() throws Exception {
        // The observers take a null handler and are driven by calling onChange by hand, with no
        // service running.
        MessageFilesManager files = new MessageFilesManager(mResolver, mApp.component().filesManager());
        ContentObserver[] observers = {
                new IncomingPrivateMessageObserver(null, mResolver, files, mApp.component().messageManager()),
                new IncomingPublicMessageObserver(null, mResolver, files, mApp.component().messageManager())};
        Uri[] views = {INCOMING_PRIVATE_MESSAGES_URI, INCOMING_PUBLIC_MESSAGES_URI};
        RemoteFilesEntity remote = new RemoteFilesEntity();
        remote.setMainFileName("a.jpg");
        for (int i = 0; i < 2; i++) {
            ContentValues cv = new ContentValues();
            // Each pass inserts two InReceivedByJabber rows through the view: one points to remote
            // files id 999999, which has no row, and one points to a real remote files row.
            cv.put("_status", "InReceivedByJabber");
            cv.put("_remote_files_id", 999999);
            mResolver.insert(views[i], cv);
            cv.put("_remote_files_id", ContentUris.parseId(mResolver.insert(REMOTE_FILES_URI, remote.toContentValues())));
            String ok = mResolver.insert(views[i], cv).getLastPathSegment();
            // onChange is called twice; the good row must still be promoted, and only once, even
            // with the broken row in place.
            observers[i].onChange(false);
            observers[i].onChange(false);
            waitFor(() -> "InReadyForDownload".equals(value(INCOMING_MESSAGES_URI, "_status", "_id = ?", ok)));
            // The pause leaves time for any repeated work to finish before counting, and local
            // files must grow by one per pass, first to 1 and then to 2.
            Thread.sleep(500);
            Cursor cursor = mResolver.query(LOCAL_FILES_URI, null, null, null, null);
            assertEquals(i + 1, cursor.getCount());
            cursor.close();
        }
    }

    /** Waits for the files eraser's first pass, which drops file rows no message holds yet. */
    private void startService() throws Exception {
        // The observer is registered before the service is created, so the eraser's first
        // notification cannot be missed.
        AtomicBoolean erased = new AtomicBoolean();
        mResolver.registerContentObserver(OUTGOING_MESSAGES_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                erased.set(true);
            }
        });
        mService = Robolectric.buildService(SyncService.class).create();
        waitFor(erased::get);
    }

    private void signIn(AuthInfo auth, String phone) {
        mPrefs.setUserAuthToken(auth.getAuthToken());
        mPrefs.setUserJid(auth.getJid());
        mPrefs.setUserPhoneNumber(phone);
        mPrefs.setLastSyncGroupMessages(System.currentTimeMillis() + 1000); // polls by whole seconds: skip earlier chatbot posts
    }

    /**
     * Requests a code and reads it from the last SMS to this phone. replaceAll keeps only the
     * first six digits, and the login uses country code US.
     */
    private AuthInfo login(String phone) throws Exception {
        String encoded = URLEncoder.encode(phone, "UTF-8");
        call("GET", "/api/auth/code?phone=" + encoded, null, null);
        return json("GET", "/api/auth/login?countryCode=US&phone=" + encoded + "&authCode="
                + lastSms(phone).replaceAll(".*?(\\d{6}).*", "$1"), null, null, AuthInfo.class);
    }

    /**
     * Returns the text of the last entry in the admin SMS log addressed to this number, or null if
     * there is none.
     */
    private String lastSms(String to) throws Exception {
        String text = null;
        for (JsonElement sms : json("GET", "/admin/sms", null, null, JsonArray.class)) {
            if (to.equals(sms.getAsJsonObject().get("to").getAsString())) {
                text = sms.getAsJsonObject().get("text").getAsString();
            }
        }
        return text;
    }

    /**
     * Inserts the contact and reads it back, so the entity returned carries its generated id.
     */
    private ContactEntity contact(String name, String phone, String jid) {
        ContactEntity contact = new ContactEntity();
        contact.setName(name);
        contact.setPhoneNumber(phone);
        contact.setJid(jid);
        Cursor cursor = mResolver.query(CONTACTS_URI, null, "_id = ?",
                new String[]{mResolver.insert(CONTACTS_URI, contact.toContentValues()).getLastPathSegment()}, null);
        cursor.moveToFirst();
        return ContactEntity.createFromCursor(cursor);
    }

    /** Shares a new photo file with the contact as the share screen does and returns its bytes. */
    private byte[] send(String content, ContactEntity to) throws Exception {
        // A random file name makes every call create a new file in the app's files directory.
        File file = new File(mApp.getFilesDir(), UUID.randomUUID() + ".jpg");
        Files.write(file.toPath(), content.getBytes());
        LocalFilesEntity local = new LocalFilesEntity();
        local.setMainPath(file.getPath());
        // The new local files row id is what sendNewMessage takes, together with the contact.
        mApp.component().messageManager().sendNewMessage(
                ContentUris.parseId(mResolver.insert(LOCAL_FILES_URI, local.toContentValues())), to);
        return content.getBytes();
    }

    private String value(Uri uri, String column, String selection, String arg) {
        // Returns the first row's column, or null if no row matches, and closes the cursor even
        // when reading throws.
        Cursor cursor = mResolver.query(uri, new String[]{column}, selection, new String[]{arg}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private byte[] call(String method, String url, String token, Object body) throws Exception {
        // A URL that does not start with "http" is treated as a path on BASE.
        Request.Builder request = new Request.Builder().url(url.startsWith("http") ? url : BASE + url);
        if (token != null) {
            request.header("Authorization", token);
        }
        // A byte[] body is sent as it is and any other body as Gson JSON, both labelled
        // application/json. With no body the builder keeps its default GET whatever method says.
        if (body != null) {
            request.method(method, RequestBody.create(MediaType.parse("application/json"),
                    body instanceof byte[] ? (byte[]) body : mGson.toJson(body).getBytes()));
        }
        // Returns the response body whatever the status code is.
        return mHttp.newCall(request.build()).execute().body().bytes();
    }

    private <T> T json(String method, String url, String token, Object body, Class<T> type) throws Exception {
        // The response bytes become a String in the platform's default charset before Gson parses
        // them.
        return mGson.fromJson(new String(call(method, url, token, body)), type);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition every 50 ms for up to 30 seconds, idling the main looper first on
        // each pass, and fails with "Timed out." after that.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
        }
        fail("Timed out.");
    }
}
