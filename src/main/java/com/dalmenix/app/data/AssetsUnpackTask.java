/*
 * Unpacks a zip bundled in the app's assets into the core resource directory on a background
 * thread, then registers the built-in filters and passes success or failure to the callback on the
 * main thread. unpackInternal chooses whether to create, replace or refresh the directory, or to
 * skip the work. unpackZip streams each entry to disk and records the resources version in
 * preferences only after the whole archive is written. isResourcesUpToDate repeats the same checks
 * without unpacking.
 */
package com.dalmenix.app.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.utils.FileUtils;
import com.dalmenix.core.LSCoreManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the bundled DalmenixAssets.zip into LSCoreManager.sResourcesPath off the main thread,
 * registers the built-in filters, then reports the outcome to the callback.
 */
public class AssetsUnpackTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = AssetsUnpackTask.class.getName();
    /**
     * When true, every run unpacks the archive again, whatever version is stored.
     */
    private static final boolean SUPER_DEV_MODE = false;

    public interface ResultCallback {
        void onComplete(boolean success);
    }

    private final AssetManager mAssets;
    private final ResultCallback mCallback;

    DalmenixPreferences mPrefs;
    FiltersManager mFiltersManager;

    public AssetsUnpackTask(Context context, DalmenixPreferences prefs,
                            FiltersManager filtersManager, ResultCallback callback) {
        mAssets = context.getAssets();
        mCallback = callback;
        mPrefs = prefs;
        mFiltersManager = filtersManager;
    }

    /**
     * Any exception, from unpacking or from filter registration, yields false; filters are
     * registered only after unpacking returns normally.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            unpackInternal();
            mFiltersManager.addBuildInFilters();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * AsyncTask runs this on the main thread, so the callback may touch the UI.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        mCallback.onComplete(result);
    }

    private void unpackInternal() throws IOException {
        File assetsDir = new File(LSCoreManager.sResourcesPath);
        // The asset stream is opened before the branch is chosen; each unpack branch hands it to
        // unpackZip, which closes it through the zip stream, and the up-to-date branch closes it
        // directly.
        InputStream is = mAssets.open("DalmenixAssets.zip");
        String dst = LSCoreManager.sResourcesPath;

        if (!isResourcesExist()) {
            assetsDir.mkdirs();
            unpackZip(dst, is);
        } else if (!assetsDir.isDirectory() && assetsDir.canWrite()) {
            // Reached when the path exists but is not a directory and can be written, for example
            // a stray file, which is replaced by a directory.
            assetsDir.delete();
            assetsDir.mkdirs();
            unpackZip(dst, is);
        } else if (SUPER_DEV_MODE || shouldUpdateResources()) {
            // Reached when the stored version differs from the build's; the archive's files are
            // written again into the directory.
            assetsDir.delete();
            assetsDir.mkdirs();
            unpackZip(dst, is);
        } else {
            Log.d(TAG, "All resources is up to date.");
            is.close();
        }
    }

    private void saveVersion() {
        mPrefs.setAssetsVersion(BuildConfig.RESOURCES_VERSION);
    }

    /**
     * A missing stored version never equals the build version, so a first run counts as outdated.
     */
    private boolean shouldUpdateResources() {
        return !BuildConfig.RESOURCES_VERSION.equals(mPrefs.getAssetsVersion());
    }

    private boolean isResourcesExist() {
        File assetsDir = new File(LSCoreManager.sResourcesPath);
        return assetsDir.exists();
    }

    private void unpackZip(String path, InputStream is) throws IOException {
        Log.d(TAG, "Start unpacking resources to: " + path);
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        ZipEntry ze = null;

        byte[] buffer = new byte[1024];
        try {
            zis = new ZipInputStream(new BufferedInputStream(is));

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                Log.d(TAG, "Unpacking: " + ze.getName());

                if (ze.isDirectory()) {
                    // Strips the archive root prefix: entry "DalmenixAssets/Resources/a/b.png" is
                    // written to path + "/a/b.png".
                    File directory = new File(path + filename.replaceFirst("DalmenixAssets/Resources", ""));
                    // mkdirs also returns false when the directory already exists, as on a
                    // refresh, so this is only logged.
                    if (!directory.mkdirs()) {
                        Log.d(TAG, "Directory: " + directory.getName() + " can't be made");
                    }
                    continue;
                }

                // FileOutputStream creates no parent directories, so a file entry needs its
                // directory from an earlier directory entry or already on disk; otherwise the
                // IOException aborts the unpack.
                fout = new FileOutputStream(path + filename.replaceFirst("DalmenixAssets/Resources", ""));

                int count;
                // Copies the entry in 1024-byte chunks until read signals the end of the entry
                // with -1.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();
            // The version is saved only after every entry is written, so an unpack that fails
            // partway keeps the old version and is retried on the next run.
            saveVersion();
        } catch (IOException e) {
            Log.e(TAG, "Can't not unzip to path: "
                    + path + " with file: " + ((ze != null) ? ze.getName() : ""), e);
            // Closing the zip stream closes the asset stream under it.
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zis);
            throw e;
        }
    }

    /**
     * Makes the same decision as unpackInternal and has the same side effects on the directory,
     * but returns false where that method would unpack.
     */
    public boolean isResourcesUpToDate() {
        File assetsDir = new File(LSCoreManager.sResourcesPath);

        if (!isResourcesExist()) {
            assetsDir.mkdirs();
            return false;
        } else if (!assetsDir.isDirectory() && assetsDir.canWrite()) {
            assetsDir.delete();
            assetsDir.mkdirs();
            return false;
        } else if (SUPER_DEV_MODE || shouldUpdateResources()) {
            assetsDir.delete();
            assetsDir.mkdirs();
            return false;
        } else {
            Log.d(TAG, "All resources is up to date.");
            return true;
        }
    }
}
