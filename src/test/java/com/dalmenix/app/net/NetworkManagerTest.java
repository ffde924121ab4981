/*
 * Tests NetworkManager against the backend named in Config. Some tests build the manager from
 * NetworkModule's providers, with an OkHttp interceptor that records each URL and, depending on
 * mFault, throws an IOException or returns a chosen status without reaching the server. Other
 * tests use the application component's own manager. Listener callbacks are appended to mEvents,
 * and because results arrive later the tests wait with await until the expected events are there.
 */
package com.dalmenix.app.net;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.net.listener.OnCodeSentListener;
import com.dalmenix.app.net.listener.OnLoginListener;
import com.dalmenix.app.ui.activity.auth.SendCodeActivity;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.android.MainThreadExecutor;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final ApplicationComponent mComponent = DalmenixApplication.getComponent(mApp);
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Holds the URL of each request that passes through newManager's interceptor, in order.
     */
    private final List<String> mRequests = new ArrayList<>();
    /**
     * mFault is 0 to pass requests through, negative to throw an IOException, or positive to
     * answer with that HTTP code and a "{}" body. It is volatile so the interceptor sees each
     * value the test sets.
     */
    private volatile int mFault;

    private final OnCodeSentListener mCodeListener = new OnCodeSentListener() {
        public void onSuccess() { mEvents.add("ok"); }
        public void onInternalServerError() { mEvents.add("500"); }
        public void onConnectionError() { mEvents.add("net"); }
        public void onFailure() { mEvents.add("fail"); }
    };

    /** NetworkModule's wiring, counting requests and injecting faults. */
    private NetworkManager newManager() {
        NetworkModule m = new NetworkModule();
        OkHttpClient client = m.provideOkHttp();
        // The interceptor is added before the client is handed to both rest adapters, so requests
        // from both services pass through it.
        client.interceptors().add(chain -> {
            mRequests.add(chain.request().urlString());
            if (mFault < 0) throw new IOException("down");
            if (mFault > 0) return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(mFault).message("").body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
            return chain.proceed(chain.request());
        });
        Executor executor = m.provideRetrofitExecutor();
        DalmenixPreferences prefs = mComponent.preferences();
        return new NetworkManager(prefs, new FileNetworkUtils(),
                m.provideDalmenixApiService(m.provideDalmenixRestAdapter(executor, new MainThreadExecutor(), client,
                        m.provideConverter(), m.provideDalmenixRequestInterceptor(prefs), m.provideErrorHandler())),
                m.provideShorterApiService(m.provideShorterRestAdapter(executor, new MainThreadExecutor(), client,
                        m.provideErrorHandler())), mApp);
    }

    @Test
    public void codeAttemptAdvancesOnlyOnSuccessOrServerError() throws Exception {
        NetworkManager manager = newManager();
        // "7" plus up to nine digits from nanoTime gives a number the backend has not seen, so its
        // attempt counter starts at 0.
        String phone = "7" + (System.nanoTime() % 1000000000L);
        // Tracing the six calls: 0 gives ok and attempt 0, -1 gives net and attempt 1, 500 gives
        // "500" and attempt 1, 0 gives ok and attempt 2, 404 gives fail and attempt 3, and 0 gives
        // ok and attempt 3. So the attempt sent moves on only after a success or a server error.
        int[] faults = {0, -1, 500, 0, 404, 0};
        for (int i = 0; i < faults.length; i++) {
            mFault = faults[i];
            manager.getCode(phone, mCodeListener);
            // done is copied into an effectively final local so the lambda can compare against it.
            int done = i + 1;
            await(() -> mEvents.size() == done);
        }
        assertEquals(Arrays.asList("ok", "net", "500", "ok", "fail", "ok"), mEvents);
        List<String> attempts = new ArrayList<>();
        // Keeps only what follows "attempt=" in each URL, which is the attempt parameter's value
        // as long as it comes last.
        for (String request : mRequests) attempts.add(request.replaceAll(".*attempt=", ""));
        assertEquals(Arrays.asList("0", "1", "1", "2", "3", "3"), attempts);
    }

    @Test
    public void loginStoresTokenAndJidAndWrongCodeIsInvalid() throws Exception {
        NetworkManager manager = mComponent.networkManager();
        DalmenixPreferences prefs = mComponent.preferences();
        String phone = "7" + (System.nanoTime() % 1000000000L);
        manager.getCode(phone, mCodeListener);
        await(() -> mEvents.contains("ok"));
        // Reads the backend's admin SMS log, found by swapping "/api" for "/admin/sms". The "\\A"
        // delimiter makes the Scanner return the whole stream as one token.
        String sms = new Scanner(new URL(Config.BACKEND.ENDPOINT.replace("/api", "/admin/sms")).openStream()).useDelimiter("\\A").next();
        // Finds the SMS sent to this phone and captures the first run of six digits in its text.
        Matcher code = Pattern.compile("\"to\":\"" + phone + "\",\"text\":\"[^\"]*?(\\d{6})").matcher(sms);
        assertTrue(code.find());
        OnLoginListener listener = new OnLoginListener() {
            public void onLoginSuccess() { mEvents.add("login"); }
            public void onLoginFailed() { mEvents.add("failed"); }
            public void onInvalidAuthCode() { mEvents.add("invalid"); }
            public void onConnectionError() { mEvents.add("net"); }
        };
        // A wrong code calls onInvalidAuthCode and stores no token.
        manager.doLogin(phone, "wrong", "RU", listener);
        await(() -> mEvents.size() == 2);
        assertEquals("invalid", mEvents.get(1));
        assertNull(prefs.getUserAuthToken());
        manager.doLogin(phone, code.group(1), "RU", listener);
        await(() -> mEvents.size() == 3);
        assertEquals("login", mEvents.get(2));
        assertNotNull(prefs.getUserAuthToken());
        // The stored jid ends in "@" plus the configured XMPP domain.
        assertTrue(prefs.getUserJid().endsWith("@" + Config.BACKEND.XMPP_DOMAIN));
    }

    @Test
    public void badTokenOnSyncCallClearsCredentialsAndOpensSendCode() throws Exception {
        DalmenixPreferences prefs = mComponent.preferences();
        prefs.setUserAuthToken("bad");
        prefs.setUserJid("1@" + Config.BACKEND.XMPP_DOMAIN);
        try {
            // getContactUserName runs on the calling thread, so the InvalidAuthorizationException
            // reaches the test, and by then the credentials are cleared and SendCodeActivity has
            // been started.
            mComponent.networkManager().getContactUserName("79990000000");
            fail();
        } catch (DalmenixBackendErrorHandler.InvalidAuthorizationException expected) {
        }
        assertNull(prefs.getUserAuthToken());
        assertNull(prefs.getUserJid());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SendCodeActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks only that NEW_TASK and CLEAR_TASK are set, and allows other flags as
        // well.
        assertEquals(flags, next.getFlags() & flags);
    }

    @Test
    public void makeUrlShortCachesAndShortLinkRedirects() throws Exception {
        NetworkManager manager = newManager();
        // A random suffix makes the long URL new to the shortener on every run.
        String longUrl = Config.BACKEND.GOOGLE_STORAGE + UUID.randomUUID();
        String shortUrl = manager.makeUrlShort(longUrl).toBlocking().single();
        // The second call returns the same short URL, and a single recorded request shows it was
        // answered without going to the network.
        assertEquals(shortUrl, manager.makeUrlShort(longUrl).toBlocking().single());
        assertEquals(1, mRequests.size());
        HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertEquals(longUrl, connection.getHeaderField("Location"));
    }
}
