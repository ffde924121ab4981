// Stands in for the app's backend, which can't be had: the REST API of the app's
// DalmenixApiService (below /api), the URL shortener (below /s), the file storage (upload URLs,
// public files, temporary links to private files), an SMS gateway whose texts stay in an outbox
// that tests read, and the chat service (Apache Vysper, XMPP). It keeps its state in memory and
// speaks JSON through Gson over the app's own data.entity classes.
package com.dalmenix.backend;

import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.FilterStoreCategory;
import com.dalmenix.app.data.entity.FilterStoreCollection;
import com.dalmenix.app.data.entity.UserProfile;
import com.dalmenix.app.data.entity.retrofit.ApiError;
import com.dalmenix.app.data.entity.retrofit.AppVersion;
import com.dalmenix.app.data.entity.retrofit.AuthInfo;
import com.dalmenix.app.data.entity.retrofit.FileAccessInfo;
import com.dalmenix.app.data.entity.retrofit.GroupMessagesResponse;
import com.dalmenix.app.data.entity.retrofit.RequestContacts;
import com.dalmenix.app.data.entity.retrofit.RequestFileInfo;
import com.dalmenix.app.data.entity.retrofit.RequestPhoneNumber;
import com.dalmenix.app.data.entity.retrofit.RequestPostDeviceToken;
import com.dalmenix.app.data.entity.retrofit.RequestPutFilterToUserFilters;
import com.dalmenix.app.data.entity.retrofit.RequestRate;
import com.dalmenix.app.data.entity.retrofit.RequestUserName;
import com.dalmenix.app.data.entity.retrofit.ResponseContacts;
import com.dalmenix.app.data.entity.retrofit.ResponseFileList;
import com.dalmenix.app.data.entity.retrofit.ResponseFilterStoreIndex;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;
import com.dalmenix.app.data.entity.retrofit.ResponseGetFilterFiles;
import com.dalmenix.app.data.entity.retrofit.ResponsePhoneNumber;
import com.dalmenix.app.data.entity.retrofit.ResponseShortUrl;
import com.dalmenix.app.data.entity.retrofit.ResponseUsername;
import com.dalmenix.app.data.entity.retrofit.SmsShareInfo;
import com.dalmenix.app.data.entity.retrofit.UploadAvatarInfo;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.data.entity.retrofit.UrlInfo;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backend stand-in. Start it with {@link #start(String, int, int)} or as a main; the admin
 * endpoints GET /admin/sms (the SMS outbox as [{to, text}]), GET /admin/rates (the ratings sent)
 * and POST /admin/chatbot?name=FILE (body: the file of a new chatbot group message) let tests and
 * the start command see and drive it over HTTP.
 */
public class BackendServer {
    public static final String XMPP_DOMAIN = "dalmenix.local";
    public static final String CHATBOT_JID = "chatbot@" + XMPP_DOMAIN;
    /** DalmenixBackendErrorHandler reads a 400 with exactly this description as a wrong code. */
    private static final String INVALID_AUTH_CODE = "Invalid authCode.";
    private static final long TEMPORARY_URL_LIFETIME = TimeUnit.MINUTES.toMillis(10);

    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final String mBaseUrl;
    private final HttpServer mHttpServer;
    private final XMPPServer mXmppServer;
    private final AccountManagement mXmppAccounts;

    private final Map<String, Account> mAccountsByPhone = new HashMap<>();
    private final Map<String, Account> mAccountsByJid = new HashMap<>();
    private final Map<String, Account> mAccountsByToken = new HashMap<>();
    private final Map<String, String> mAuthCodes = new HashMap<>();
    private final List<Sms> mSmsOutbox = new ArrayList<>();
    private final List<RequestRate> mRates = new ArrayList<>();
    private final Set<String> mAnonymousDeviceTokens = new HashSet<>();
    /** Public files by path (readable at /storage/files/PATH); private files by "OWNER_JID/NAME". */
    private final Map<String, StoredFile> mPublicFiles = new HashMap<>();
    private final Map<String, StoredFile> mPrivateFiles = new HashMap<>();
    /** Jids granted to read a private file, by "OWNER_JID/NAME". */
    private final Map<String, Set<String>> mReaders = new HashMap<>();
    /** Pending uploads by id: the map and key the PUT body goes to. */
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, TemporaryLink> mTemporaryLinks = new HashMap<>();
    private final Map<String, String> mShortCodesByLongUrl = new HashMap<>();
    private final Map<String, String> mLongUrlsByShortCode = new HashMap<>();
    private final List<GroupMessagesResponse> mGroupMessages = new ArrayList<>();

    private final List<FilterStoreCategory> mCategories = new ArrayList<>();
    private final List<FilterStoreCollection> mCollections = new ArrayList<>();
    /** Filter ids of each category and collection, by its id. */
    private final Map<Long, List<String>> mFilterIdsByGroup = new HashMap<>();
    private final Map<String, FilterDTO> mFilters = new LinkedHashMap<>();
    private final Map<String, List<CoreFilter>> mEffects = new HashMap<>();
    private ResponseFiltersOrder mFiltersOrder;
    private AppVersion mAppVersion;

    private BackendServer(String host, int httpPort, int xmppPort) throws Exception {
        mBaseUrl = "http://" + host + ":" + httpPort;
        loadCatalog();

        StorageProviderRegistry providers = new MemoryStorageProviderRegistry();
        mXmppAccounts = (AccountManagement) providers.retrieve(AccountManagement.class);
        mXmppAccounts.addUser(EntityImpl.parseUnchecked(CHATBOT_JID), newToken());
        mXmppServer = new XMPPServer(XMPP_DOMAIN);
        mXmppServer.setStorageProviderRegistry(providers);
        // Vysper wants a key store even though no client uses TLS here; an empty one does.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        ByteArrayOutputStream keyStoreBytes = new ByteArrayOutputStream();
        keyStore.store(keyStoreBytes, XMPP_DOMAIN.toCharArray());
        mXmppServer.setTLSCertificateInfo(new ByteArrayInputStream(keyStoreBytes.toByteArray()), XMPP_DOMAIN);
        mXmppServer.addEndpoint(new PlainXmppEndpoint(new InetSocketAddress(host, xmppPort)));
        mXmppServer.start();

        mHttpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.setExecutor(Executors.newCachedThreadPool());
        mHttpServer.start();
    }

    public static BackendServer start(String host, int httpPort, int xmppPort) throws Exception {
        return new BackendServer(host, httpPort, xmppPort);
    }

    public void stop() {
        mHttpServer.stop(0);
        mXmppServer.stop();
    }

    /**
     * Arguments: [host [httpPort [xmppPort]]]; a port of 0 or a missing one picks a free port.
     * Prints the ports it listens on.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int xmppPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        httpPort = httpPort != 0 ? httpPort : freePort();
        xmppPort = xmppPort != 0 ? xmppPort : freePort();
        try {
            start(host, httpPort, xmppPort);
        } catch (Exception e) {
            // The chat server's threads would keep a half-started process alive.
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("dalmenix.backend.host=" + host);
        System.out.println("dalmenix.backend.port=" + httpPort);
        System.out.println("dalmenix.backend.xmpp.port=" + xmppPort);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // ---------------------------------------------------------------- catalog

    /**
     * Reads catalog.json (next to this class): categories and collections with the ids of their
     * filters, the filters with the files of their archives (in filters/ID/), the filters order and
     * the app version. Each filter's icon and archive become public files.
     */
    private void loadCatalog() throws IOException {
        JsonObject catalog = new JsonParser().parse(new InputStreamReader(
                resource("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : catalog.getAsJsonArray("categories")) {
            CatalogGroup group = addGroup(element);
            mCategories.add(new FilterStoreCategory(group.id, group.name, group.iconUrl));
        }
        for (JsonElement element : catalog.getAsJsonArray("collections")) {
            CatalogGroup group = addGroup(element);
            mCollections.add(new FilterStoreCollection(group.id, group.name, group.iconUrl));
        }
        for (JsonElement element : catalog.getAsJsonArray("filters")) {
            CatalogFilter entry = mGson.fromJson(element, CatalogFilter.class);
            String folder = "filters/" + entry.id + "/";
            String storePath = "store/" + entry.id + "/";
            mPublicFiles.put(storePath + "icon.png", new StoredFile(readAll(resource(folder + entry.icon)), "image/png"));
            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(archive)) {
                for (String file : entry.files) {
                    zip.putNextEntry(new ZipEntry(file));
                    zip.write(readAll(resource(folder + file)));
                    zip.closeEntry();
                }
            }
            mPublicFiles.put(archivePath(entry.id, entry.version), new StoredFile(archive.toByteArray(), "application/zip"));

            FilterDTO filter = new FilterDTO();
            filter.setFilterId(entry.id);
            filter.setName(entry.name);
            filter.setDescription(entry.description);
            filter.setIconUrl(mBaseUrl + "/storage/files/" + storePath + "icon.png");
            filter.setHintId(entry.hintId);
            filter.setVersion(entry.version);
            filter.setPurchaseType(FilterDTO.PurchaseType.fromString(entry.purchaseType));
            filter.setHasSound(entry.hasSound);
            filter.setUseWatermark(entry.useWatermark);
            mFilters.put(entry.id, filter);
            mEffects.put(entry.id, entry.effects);
        }
        mFiltersOrder = mGson.fromJson(catalog.get("effectsOrder"), ResponseFiltersOrder.class);
        mAppVersion = mGson.fromJson(catalog.get("appVersion"), AppVersion.class);
    }

    /** Keeps a category's or collection's filter ids and publishes its icon. */
    private CatalogGroup addGroup(JsonElement element) throws IOException {
        CatalogGroup group = mGson.fromJson(element, CatalogGroup.class);
        String path = "store/group/" + group.id + ".png";
        mPublicFiles.put(path, new StoredFile(readAll(resource(group.icon)), "image/png"));
        group.iconUrl = mBaseUrl + "/storage/files/" + path;
        mFilterIdsByGroup.put(group.id, group.filters);
        return group;
    }

    private static String archivePath(String filterId, int version) {
        return "store/" + filterId + "/" + filterId + "_v" + version + ".zip";
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Missing resource " + name + " next to " + BackendServer.class.getName());
        }
        return in;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Object reply;
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            }
            if (reply instanceof StoredFile) {
                send(exchange, 200, ((StoredFile) reply).contentType, ((StoredFile) reply).data);
            } else if (reply instanceof Redirect) {
                exchange.getResponseHeaders().set("Location", ((Redirect) reply).url);
                send(exchange, 302, "text/plain", new byte[0]);
            } else {
                sendJson(exchange, 200, reply);
            }
        } catch (Failure failure) {
            sendJson(exchange, failure.status, new ApiError(failure.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, new ApiError(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Object route(HttpExchange ex, String route) throws IOException {
        Matcher m;
        // Accounts
        if (route.equals("GET /api/auth/code")) {
            return sendCode(query(ex, "phone"));
        } else if (route.equals("GET /api/auth/login")) {
            return login(query(ex, "phone"), query(ex, "authCode"), query(ex, "countryCode"));
        } else if (route.equals("GET /api/auth/logout")) {
            Account account = account(ex);
            mAccountsByToken.remove(account.token);
            account.token = null;
            setXmppPassword(account.jid, newToken());
            return new Object();
        } else if (route.equals("GET /api/profile/me")) {
            return account(ex).profile;
        } else if (route.equals("POST /api/profile/me")) {
            Account account = account(ex);
            UserProfile update = body(ex, UserProfile.class);
            UserProfile profile = new UserProfile(update.getFullName() != null
                    ? update.getFullName() : account.profile.getFullName());
            profile.setAvatarUrl(update.getAvatarUrl() != null ? update.getAvatarUrl() : account.profile.getAvatarUrl());
            account.profile = profile;
            return profile;
        } else if (route.equals("POST /api/profile/deviceToken")) {
            // Devices register before anybody logs in; a token sent with a login is kept with the account.
            String deviceToken = body(ex, RequestPostDeviceToken.class).getDeviceToken();
            Account account = optionalAccount(ex);
            if (account != null) {
                account.deviceToken = deviceToken;
            } else {
                mAnonymousDeviceTokens.add(deviceToken);
            }
            return new Object();
        } else if ((m = match("GET /api/([^/]+)/profile/?", route)) != null) {
            account(ex);
            return user(m.group(1)).profile;
        } else if (route.equals("POST /api/resolve/number")) {
            account(ex);
            Account user = mAccountsByPhone.get(digits(body(ex, RequestUserName.class).getNumber()));
            if (user == null) {
                throw new Failure(404, "No user with this number.");
            }
            return new ResponseUsername(user.jid);
        } else if (route.equals("POST /api/resolve/username")) {
            account(ex);
            return new ResponsePhoneNumber(user(body(ex, RequestPhoneNumber.class).getUsername()).phone);
        } else if (route.equals("POST /api/contacts")) {
            account(ex);
            Map<String, String> users = new HashMap<>();
            for (String phone : body(ex, RequestContacts.class).getPhones()) {
                Account user = mAccountsByPhone.get(digits(phone));
                if (user != null) {
                    users.put(phone, user.jid);
                }
            }
            return new ResponseContacts(users);
        }
        // Store
        else if (route.equals("GET /api/store")) {
            return new ResponseFilterStoreIndex(mCategories, mCollections);
        } else if (route.equals("GET /api/store/category")) {
            return mCategories;
        } else if ((m = match("GET /api/store/category/(-?\\d+)/avatars", route)) != null) {
            List<String> ids = mFilterIdsByGroup.get(Long.parseLong(m.group(1)));
            if (ids == null) {
                throw new Failure(404, "No such category.");
            }
            return filters(ids);
        } else if (route.equals("GET /api/store/avatar")) {
            return new ArrayList<>(mFilters.values());
        } else if ((m = match("GET /api/store/avatar/([^/]+)(?:/(\\d+))?/files", route)) != null) {
            account(ex);
            FilterDTO filter = filter(m.group(1));
            int version = m.group(2) != null ? Integer.parseInt(m.group(2)) : filter.getVersion();
            if (version != filter.getVersion()) {
                throw new Failure(404, "No such filter version.");
            }
            return new ResponseGetFilterFiles(mBaseUrl + "/storage/files/" + archivePath(filter.getFilterId(), version),
                    mEffects.get(filter.getFilterId()));
        } else if (route.equals("GET /api/store/me/avatars")) {
            return filters(account(ex).filterIds);
        } else if (route.equals("PUT /api/store/me/avatars")) {
            Account account = account(ex);
            String filterId = filter(body(ex, RequestPutFilterToUserFilters.class).getFilterId()).getFilterId();
            if (!account.filterIds.contains(filterId)) {
                account.filterIds.add(filterId);
            }
            return new Object();
        } else if (route.equals("GET /api/clientapp/effectsorder")) {
            return mFiltersOrder;
        }
        // Files
        else if (route.equals("POST /api/storage/public/upload")) {
            RequestFileInfo request = body(ex, RequestFileInfo.class);
            // Someone not logged in may share a file when the request carries a generated code.
            String owner = token(ex) == null && request.getCode() != null ? "anonymous" : account(ex).jid;
            String path = owner + "/" + newFileName(request.getContentType());
            return new UploadFileInfo(newUpload(mPublicFiles, path, request.getContentType()), path,
                    mBaseUrl + "/storage/files/" + path);
        } else if (route.equals("POST /api/storage/private/upload")) {
            Account account = account(ex);
            RequestFileInfo request = body(ex, RequestFileInfo.class);
            String name = newFileName(request.getContentType());
            return new UploadFileInfo(newUpload(mPrivateFiles, account.jid + "/" + name, request.getContentType()),
                    name, name);
        } else if (route.equals("POST /api/storage/public/avatar")) {
            Account account = account(ex);
            String path = account.jid + "/avatar";
            return new UploadAvatarInfo(newUpload(mPublicFiles, path, body(ex, RequestFileInfo.class).getContentType()),
                    mBaseUrl + "/storage/files/" + path);
        } else if (route.equals("POST /api/storage/private/acl")) {
            Account account = account(ex);
            FileAccessInfo access = body(ex, FileAccessInfo.class);
            String key = account.jid + "/" + access.getFile();
            if (!mReaders.containsKey(key)) {
                mReaders.put(key, new HashSet<String>());
            }
            mReaders.get(key).addAll(access.getUsers());
            return new Object();
        } else if ((m = match("GET /api/storage/private/shared/([^/]+)/([^/]+)", route)) != null) {
            return temporaryLink(account(ex), m.group(1), m.group(2));
        } else if (route.equals("POST /api/storage/private/file")) {
            // The file name is "OWNER_JID/NAME", or just NAME for one of the caller's own files.
            Account account = account(ex);
            String fileName = body(ex, RequestFileInfo.class).getFileName();
            int slash = fileName.lastIndexOf('/');
            return slash < 0 ? temporaryLink(account, account.jid, fileName)
                    : temporaryLink(account, fileName.substring(0, slash), fileName.substring(slash + 1));
        } else if (route.equals("GET /api/storage/private/listing")) {
            String prefix = account(ex).jid + "/";
            List<String> names = new ArrayList<>();
            for (String key : mPrivateFiles.keySet()) {
                if (key.startsWith(prefix)) {
                    names.add(key.substring(prefix.length()));
                }
            }
            return new ResponseFileList(names);
        } else if ((m = match("(?:PUT|POST) /storage/upload/([^/]+)", route)) != null) {
            Upload upload = mUploads.get(m.group(1));
            if (upload == null) {
                throw new Failure(404, "No such upload.");
            }
            upload.store.put(upload.key, new StoredFile(readAll(ex.getRequestBody()), upload.contentType));
            return new Object();
        } else if ((m = match("GET /storage/files/(.+)", route)) != null) {
            StoredFile file = mPublicFiles.get(m.group(1));
            if (file == null) {
                throw new Failure(404, "Not found.");
            }
            return file;
        } else if ((m = match("GET /storage/temp/([^/]+)", route)) != null) {
            TemporaryLink link = mTemporaryLinks.get(m.group(1));
            if (link == null || link.expires < System.currentTimeMillis()) {
                throw new Failure(404, "Not found.");
            }
            return link.file;
        }
        // Messages and sharing
        else if (route.equals("POST /api/share/sms/mass")) {
            SmsShareInfo share = body(ex, SmsShareInfo.class);
            if (token(ex) != null || share.getCode() == null) {
                account(ex);
            }
            for (String number : share.getNumbers()) {
                mSmsOutbox.add(new Sms(number, share.getText()));
            }
            return new Object();
        } else if ((m = match("GET /api/messages/group/(\\d+)", route)) != null) {
            optionalAccount(ex);
            long since = TimeUnit.SECONDS.toMillis(Long.parseLong(m.group(1)));
            List<GroupMessagesResponse> messages = new ArrayList<>();
            for (GroupMessagesResponse message : mGroupMessages) {
                if (message.getSentTime() >= since) {
                    messages.add(message);
                }
            }
            return messages;
        }
        // App
        else if (route.equals("POST /api/rate")) {
            optionalAccount(ex);
            mRates.add(body(ex, RequestRate.class));
            return new Object();
        } else if (route.equals("GET /api/validate")) {
            // The caller's version code comes in the X-App-Version header; without it no update is asked.
            String clientVersion = ex.getRequestHeaders().getFirst("X-App-Version");
            AppVersion version = mGson.fromJson(mGson.toJson(mAppVersion), AppVersion.class);
            version.setUpdateRequired(clientVersion != null && Integer.parseInt(clientVersion) < version.getMinVersionCode());
            return version;
        }
        // Short links
        else if (route.equals("GET /s/shorten")) {
            String longUrl = query(ex, "longUrl");
            if (longUrl == null || query(ex, "key") == null) {
                throw new Failure(400, "longUrl and key are required.");
            }
            String code = mShortCodesByLongUrl.get(longUrl);
            if (code == null) {
                do {
                    code = Integer.toString(mRandom.nextInt(Integer.MAX_VALUE), 36);
                } while (mLongUrlsByShortCode.containsKey(code));
                mShortCodesByLongUrl.put(longUrl, code);
                mLongUrlsByShortCode.put(code, longUrl);
            }
            return new ResponseShortUrl(mBaseUrl + "/s/" + code, longUrl);
        } else if ((m = match("GET /s/(?:p/)?([^/]+)", route)) != null) {
            String longUrl = mLongUrlsByShortCode.get(m.group(1));
            if (longUrl == null) {
                throw new Failure(404, "No such short link.");
            }
            return new Redirect(longUrl);
        }
        // Admin (tests and the start command)
        else if (route.equals("GET /admin/sms")) {
            // Copies taken under the lock: Gson serialises the reply after the lock is released.
            return new ArrayList<>(mSmsOutbox);
        } else if (route.equals("GET /admin/rates")) {
            return new ArrayList<>(mRates);
        } else if (route.equals("POST /admin/chatbot")) {
            String name = query(ex, "name");
            String path = "chatbot/" + UUID.randomUUID() + "/" + name;
            mPublicFiles.put(path, new StoredFile(readAll(ex.getRequestBody()),
                    ex.getRequestHeaders().getFirst("Content-Type")));
            GroupMessagesResponse message = new GroupMessagesResponse(UUID.randomUUID().toString(),
                    System.currentTimeMillis(), mBaseUrl + "/storage/files/" + path);
            mGroupMessages.add(message);
            return message;
        }
        throw new Failure(404, "Not found.");
    }

    // ---------------------------------------------------------------- accounts

    private Object sendCode(String phone) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mAuthCodes.put(digits(phone), code);
        // The app reads codes only from texts naming its application id.
        mSmsOutbox.add(new Sms(phone, "Your Dalmenix code: " + code + " (" + BuildConfig.APPLICATION_ID + ")"));
        return new Object();
    }

    private AuthInfo login(String phone, String authCode, String countryCode) {
        String key = digits(phone);
        if (authCode == null || !authCode.equals(mAuthCodes.get(key))) {
            throw new Failure(400, INVALID_AUTH_CODE);
        }
        mAuthCodes.remove(key);
        Account account = mAccountsByPhone.get(key);
        if (account == null) {
            account = new Account();
            account.phone = phone;
            account.jid = (mAccountsByPhone.size() + 1) + "@" + XMPP_DOMAIN;
            account.profile = new UserProfile();
            mAccountsByPhone.put(key, account);
            mAccountsByJid.put(account.jid, account);
        }
        account.countryCode = countryCode;
        if (account.token == null) {
            account.token = newToken();
            mAccountsByToken.put(account.token, account);
            setXmppPassword(account.jid, account.token);
        }
        return new AuthInfo(account.token, account.jid);
    }

    /** Creates the chat account of a jid or changes its password. */
    private void setXmppPassword(String jid, String password) {
        try {
            EntityImpl entity = EntityImpl.parseUnchecked(jid);
            if (mXmppAccounts.verifyAccountExists(entity)) {
                mXmppAccounts.changePassword(entity, password);
            } else {
                mXmppAccounts.addUser(entity, password);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        return token == null || token.isEmpty() ? null : token;
    }

    /** The caller's account; a missing or unknown token answers 418. */
    private Account account(HttpExchange ex) {
        Account account = optionalAccount(ex);
        if (account == null) {
            throw new Failure(418, "Invalid token.");
        }
        return account;
    }

    /** Null for a caller without a token; an unknown token still answers 418. */
    private Account optionalAccount(HttpExchange ex) {
        String token = token(ex);
        Account account = token == null ? null : mAccountsByToken.get(token);
        if (token != null && account == null) {
            throw new Failure(418, "Invalid token.");
        }
        return account;
    }

    /** A user by jid or by the jid's local part. */
    private Account user(String username) {
        Account user = mAccountsByJid.get(username.contains("@") ? username : username + "@" + XMPP_DOMAIN);
        if (user == null) {
            throw new Failure(404, "No such user.");
        }
        return user;
    }

    private String newToken() {
        return new java.math.BigInteger(128, mRandom).toString(16);
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    // ---------------------------------------------------------------- store and files

    private FilterDTO filter(String filterId) {
        FilterDTO filter = mFilters.get(filterId);
        if (filter == null) {
            throw new Failure(404, "No such filter.");
        }
        return filter;
    }

    private List<FilterDTO> filters(List<String> ids) {
        List<FilterDTO> filters = new ArrayList<>();
        for (String id : ids) {
            filters.add(filter(id));
        }
        return filters;
    }

    private String newUpload(Map<String, StoredFile> store, String key, String contentType) {
        String id = UUID.randomUUID().toString();
        mUploads.put(id, new Upload(store, key, contentType));
        return mBaseUrl + "/storage/upload/" + id;
    }

    /** A new file name whose extension fits the content type, e.g. "image/jpeg" gives ".jpg". */
    private static String newFileName(String contentType) {
        String subtype = contentType == null ? "bin" : contentType.substring(contentType.indexOf('/') + 1);
        String extension = subtype.equals("jpeg") ? "jpg" : subtype.equals("plain") ? "txt"
                : subtype.equals("octet-stream") ? "bin" : subtype.equals("quicktime") ? "mov" : subtype;
        return UUID.randomUUID() + "." + extension;
    }

    private StoredFile privateFile(String ownerJid, String name) {
        StoredFile file = mPrivateFiles.get(ownerJid + "/" + name);
        if (file == null) {
            throw new Failure(404, "Not found.");
        }
        return file;
    }

    /** A link that reads a private file for a while; only the owner and granted users get one. */
    private UrlInfo temporaryLink(Account caller, String ownerJid, String name) {
        StoredFile file = privateFile(ownerJid, name);
        Set<String> readers = mReaders.get(ownerJid + "/" + name);
        if (!caller.jid.equals(ownerJid) && (readers == null || !readers.contains(caller.jid))) {
            throw new Failure(403, "No access to this file.");
        }
        String id = UUID.randomUUID().toString();
        mTemporaryLinks.put(id, new TemporaryLink(file, System.currentTimeMillis() + TEMPORARY_URL_LIFETIME));
        return new UrlInfo(mBaseUrl + "/storage/temp/" + id);
    }

    // ---------------------------------------------------------------- plumbing

    private static Matcher match(String regex, String route) {
        Matcher matcher = Pattern.compile(regex).matcher(route);
        return matcher.matches() ? matcher : null;
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        T body = mGson.fromJson(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), type);
        if (body == null) {
            throw new Failure(400, "A body is required.");
        }
        return body;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/octet-stream");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Account {
        String phone;
        String countryCode;
        String jid;
        String token;
        String deviceToken;
        UserProfile profile;
        List<String> filterIds = new ArrayList<>();
    }

    /** One text in the SMS outbox, as GET /admin/sms lists it. */
    private static class Sms {
        final String to;
        final String text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private static class StoredFile {
        final byte[] data;
        final String contentType;

        StoredFile(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private static class Upload {
        final Map<String, StoredFile> store;
        final String key;
        final String contentType;

        Upload(Map<String, StoredFile> store, String key, String contentType) {
            this.store = store;
            this.key = key;
            this.contentType = contentType;
        }
    }

    private static class TemporaryLink {
        final StoredFile file;
        final long expires;

        TemporaryLink(StoredFile file, long expires) {
            this.file = file;
            this.expires = expires;
        }
    }

    private static class Redirect {
        final String url;

        Redirect(String url) {
            this.url = url;
        }
    }

    /**
     * Vysper's TCPEndpoint, except that a new connection starts as if TLS were done: Vysper 0.7
     * offers login only on an encrypted stream, and the app's chat client connects without TLS.
     */
    private static class PlainXmppEndpoint implements Endpoint {
        private final InetSocketAddress mAddress;
        private ServerRuntimeContext mServerRuntimeContext;
        private NioSocketAcceptor mAcceptor;

        PlainXmppEndpoint(InetSocketAddress address) {
            mAddress = address;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
            mServerRuntimeContext = serverRuntimeContext;
        }

        @Override
        public void start() throws IOException {
            mAcceptor = new NioSocketAcceptor();
            mAcceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            mAcceptor.getFilterChain().addLast("noTls", new IoFilterAdapter() {
                @Override
                public void sessionCreated(NextFilter next, IoSession session) throws Exception {
                    next.sessionCreated(session);
                    ((SessionStateHolder) session.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER))
                            .setState(SessionState.ENCRYPTED);
                }
            });
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(mServerRuntimeContext);
            mAcceptor.setHandler(handler);
            mAcceptor.setReuseAddress(true);
            mAcceptor.bind(mAddress);
        }

        @Override
        public void stop() {
            mAcceptor.unbind();
            mAcceptor.dispose();
        }
    }

    /** One category or collection of catalog.json. */
    private static class CatalogGroup {
        long id;
        String name;
        String icon;
        String iconUrl;
        List<String> filters;
    }

    /** One filter of catalog.json; its archive holds the named files of filters/ID/. */
    private static class CatalogFilter {
        String id;
        String name;
        String description;
        String hintId;
        int version;
        String purchaseType;
        boolean hasSound;
        boolean useWatermark;
        String icon;
        List<String> files;
        List<CoreFilter> effects;
    }

    /** Answers with an HTTP status and an ApiError carrying the message. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String description) {
            super(description);
            this.status = status;
        }
    }
}
