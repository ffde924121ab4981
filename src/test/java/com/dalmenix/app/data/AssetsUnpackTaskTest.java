/*
 * Runs AssetsUnpackTask on a fresh app and checks that it reports success. It must also write the
 * cat mask's 844-byte sound under LSCoreManager.sResourcesPath and store assets version 235.
 * isResourcesUpToDate is false before, true after, and false again once the stored version is set
 * to 234.
 */
package com.dalmenix.app.data;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;

import android.app.Application;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.core.LSCoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AssetsUnpackTaskTest {
    @Test
    public void unpacksBundledAssetsOncePerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationComponent c = DalmenixApplication.getComponent(app);
        // A boxed Boolean lets null mean that the callback has not run yet.
        final Boolean[] result = {null};
        AssetsUnpackTask task = new AssetsUnpackTask(app, c.preferences(), c.filtersManager(),
                success -> result[0] = success);
        assertFalse(task.isResourcesUpToDate());
        task.execute();
        await(() -> result[0] != null);
        assertTrue(result[0]);
        assertEquals(844, new File(LSCoreManager.sResourcesPath + "/builtin/filter_cat_mask/sound.wav").length());
        assertEquals("235", c.preferences().getAssetsVersion());
        assertTrue(task.isResourcesUpToDate());
        c.preferences().setAssetsVersion("234");
        assertFalse(task.isResourcesUpToDate());
    }
}
