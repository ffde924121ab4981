package com.dalmenix.app.data.chat;

import android.os.Handler;
import android.util.Log;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.ui.activity.SyncServiceScope;
import com.google.gson.Gson;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;

import javax.inject.Inject;

/**
 * The user's chat (XMPP) connection. It logs in as the user's jid with the auth token as password.
 * A chat message's body is a {@link ChatMessage} as JSON; one that arrives is stored as an incoming
 * private message from its sender. Connecting and disconnecting run on the sync thread.
 */
@SyncServiceScope
public class LsChatManager {
    private static final String TAG = LsChatManager.class.getSimpleName();
    private static final Gson GSON = new Gson();

    private final DalmenixPreferences mPrefs;
    private final MessageManager mMessageManager;
    private final MessageFilesManager mMessageFilesManager;
    private final Handler mSyncThreadHandler;
    private XMPPTCPConnection mConnection;

    private final StanzaListener mMessageListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            Message message = (Message) stanza;
            try {
                ChatMessage chatMessage = GSON.fromJson(message.getBody(), ChatMessage.class);
                long remoteFilesId = mMessageFilesManager.persist(chatMessage.getFiles());
                mMessageManager.addPrivateMessageFromJabber(remoteFilesId, XmppStringUtils.parseBareJid(message.getFrom()),
                        chatMessage.getType(), chatMessage.getMessageId(), chatMessage.getTime());
            } catch (Exception e) {
                Log.e(TAG, "Can't store the message from " + message.getFrom(), e);
            }
        }
    };

    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                connect();
            } catch (Exception e) {
                Log.e(TAG, "Can't connect.", e);
            }
        }
    };

    @Inject
    public LsChatManager(DalmenixPreferences prefs, MessageManager messageManager,
                         MessageFilesManager messageFilesManager, Handler syncThreadHandler) {
        mPrefs = prefs;
        mMessageManager = messageManager;
        mMessageFilesManager = messageFilesManager;
        mSyncThreadHandler = syncThreadHandler;
    }

    /**
     * Connects when the user is authorized and not yet connected as that user.
     */
    public void init() {
        mSyncThreadHandler.post(mConnectRunnable);
    }

    public void onDestroy() {
        mSyncThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    /**
     * Sends the message to the jid, connecting first when needed. Blocks; throws when the user is
     * not authorized or the connection fails.
     */
    public synchronized void sendMessage(String toJid, ChatMessage chatMessage) throws Exception {
        if (!connect()) {
            throw new IllegalStateException("Not authorized.");
        }
        Message message = new Message(toJid, Message.Type.chat);
        message.setBody(GSON.toJson(chatMessage));
        mConnection.sendStanza(message);
    }

    /**
     * Returns whether a connection is logged in as the current user.
     */
    private synchronized boolean connect() throws Exception {
        if (!mPrefs.isAuthorized()) {
            return false;
        }
        if (mConnection != null && mConnection.isAuthenticated()
                && mPrefs.getUserJid().equals(XmppStringUtils.parseBareJid(mConnection.getUser()))) {
            return true;
        }
        disconnect();
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(XmppStringUtils.parseLocalpart(mPrefs.getUserJid()), mPrefs.getUserAuthToken())
                .setServiceName(Config.BACKEND.XMPP_DOMAIN)
                .setHost(Config.BACKEND.XMPP_HOST)
                .setPort(Config.BACKEND.XMPP_PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        connection.addAsyncStanzaListener(mMessageListener, MessageTypeFilter.CHAT);
        connection.connect();
        mConnection = connection;
        connection.login();
        Log.i(TAG, "Connected as " + connection.getUser());
        return true;
    }

    private synchronized void disconnect() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * The body of a chat message: the sender's message id, what it carries, when it was sent (ms)
     * and where its files are in the sender's private storage.
     */
    public static class ChatMessage {
        private String messageId;
        private MessageType type;
        private long time;
        private RemoteFilesEntity files;

        public ChatMessage(String messageId, MessageType type, long time, RemoteFilesEntity files) {
            this.messageId = messageId;
            this.type = type;
            this.time = time;
            this.files = files;
        }

        public String getMessageId() {
            return messageId;
        }

        public MessageType getType() {
            return type;
        }

        public long getTime() {
            return time;
        }

        public RemoteFilesEntity getFiles() {
            return files;
        }
    }
}
