/*
 * Runs the application component against the backend. A random 40000-byte file goes through
 * getRemoteFile and uploadFile, and the returned shared URL is downloaded back and compared byte
 * for byte. Then app-version handling is checked. A manager built on an API service that sends
 * X-App-Version 1 must broadcast UPDATE_ACTION once. After that, the component's own manager must
 * bring the stored force-update time back to 0 without broadcasting again.
 */
package com.dalmenix.app;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.config.DeviceCompatibilityManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.net.DalmenixApiService;
import com.dalmenix.app.net.FileNetworkUtils;
import com.dalmenix.app.net.FileUploader;
import com.dalmenix.app.net.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import retrofit.RestAdapter;

@RunWith(RobolectricTestRunner.class)
public class DalmenixApplicationTest {
    @Test
    public void componentRoundTripsFilesAndChecksAppVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationComponent c = DalmenixApplication.getComponent(app);
        byte[] bytes = new byte[40000];
        // With random bytes, a match after download depends on the real file content and not on a
        // fixed pattern.
        new Random().nextBytes(bytes);
        File in = new File(app.getCacheDir(), "in.jpg"), out = new File(app.getCacheDir(), "out.jpg");
        Files.write(in.toPath(), bytes);
        FileUploader uploader = new FileUploader(c.networkManager(), new FileNetworkUtils());
        // getRemoteFile supplies the upload URL and the shared URL that uploadFile then uses.
        // toBlocking().single() waits for the one value emitted.
        UploadFileInfo info = uploader.getRemoteFile(in.getPath(), "image/jpeg", MessagePublicityType.Public).toBlocking().single();
        String shared = uploader.uploadFile(in.getPath(), info.getUploadUrl(), "image/jpeg",
                MessagePublicityType.Public, info.getSharedUrl()).toBlocking().single();
        // downloadFile emits pairs; the last one must hold 40000 in both places, the size of the
        // file written.
        Pair<Long, Long> last = new FileNetworkUtils().downloadFile(shared, out).toBlocking().last();
        assertEquals(Pair.create(40000L, 40000L), last);
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));

        // A one-element array lets the anonymous receiver increment a count that the test method
        // reads.
        final int[] updates = {0};
        c.localBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(DeviceCompatibilityManager.UPDATE_ACTION));
        // Uses the same endpoint as the app, but every request sends version 1, which the test
        // expects to trigger an update broadcast.
        DalmenixApiService oldApp = new RestAdapter.Builder().setEndpoint(Config.BACKEND.ENDPOINT)
                .setRequestInterceptor(request -> request.addHeader("X-App-Version", "1")).build()
                .create(DalmenixApiService.class);
        DalmenixPreferences prefs = c.preferences();
        new DeviceCompatibilityManager(prefs, new NetworkManager(prefs, null, oldApp, null, app),
                c.localBroadcastManager()).checkAppVersion();
        // await idles the main looper, which lets the local broadcast reach the receiver.
        await(() -> updates[0] == 1);
        c.deviceCompatibilityManager().checkAppVersion();
        await(() -> prefs.getForceUpdateTime() == 0);
        // The count is still 1, so the second check did not broadcast.
        assertEquals(1, updates[0]);
    }
}
