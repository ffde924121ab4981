/*
 * Keeps the app's user-filter table in step with the back-end and with downloaded filter archives.
 * A sync fetches the remote list, inserts new rows, refreshes matched rows and demotes store
 * filters the back-end no longer lists. addUserFilter and downloadFilter create rows and queue
 * archive downloads through DownloadManager, marking those rows LOADING. A receiver registered in
 * the constructor catches each completed download and hands it to a static single-thread executor,
 * which it shares with the sync and with batch visibility updates; there the archive is unzipped
 * into the resources folder, the row is marked LOADED and a local broadcast is sent. Built-in
 * filters come from raw JSON resources, and every core filter with id Post, built-in or in
 * downloaded effects, gets its settings from a second resource with options preselected from its
 * parameters.
 */
package com.dalmenix.app.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.entity.retrofit.ResponseGetFilterFiles;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.BuildInFilter;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.dalmenix.app.data.filters.gson.Option;
import com.dalmenix.app.data.filters.gson.Setting;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.utils.FileUtils;
import com.dalmenix.core.LSCoreManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FiltersManager {
    /**
     * Relative folder name used twice: appended to the core resources path to get the unpack
     * folder, and stored with the filter id in _filter_path, so the saved path is relative to that
     * resources root.
     */
    private static final String FILTERS_PATH = "/filters/";
    private static final String TAG = FiltersManager.class.getSimpleName();
    /**
     * Static, so every instance shares it. The sync, batch visibility updates and download-result
     * handling all run off the main thread, one at a time, in submission order.
     */
    private static ExecutorService sSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Sent through the local broadcast manager once a download has been unpacked and its row
     * marked LOADED. The extra carries the row's numeric _id, not the string filter id.
     */
    public final static String ACTION_FILTER_DOWNLOAD_SUCCESS = FiltersManager.class.getName() + ".action.filter_download_success";
    public final static String EXTRA_FILTER_ID_IN_DB = FiltersManager.class.getName() + ".extra.filter_id";

    private final String mDownloadPathForFilters;
    private final String mStoragePathForFilters;

    private final Context mContext;
    private final NetworkManager mNetworkManager;
    private final DownloadManager mDownloadManager;
    private final ContentResolver mContentResolver;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private Gson mGson = new Gson();

    /**
     * Last queued sync. requestUserFiltersSync reads and replaces it under the instance lock, so
     * at most one sync is waiting or running at a time.
     */
    private Future<?> mLastUserFiltersSyncFuture;

    @Inject
    public FiltersManager(Context context,
                          NetworkManager networkManager,
                          ContentResolver contentResolver,
                          @PublicFolder String downloadFolderPath,
                          DownloadManager downloadManager,
                          LocalBroadcastManager lbManager) {
        mContext = context;
        mNetworkManager = networkManager;
        mContentResolver = contentResolver;
        mDownloadManager = downloadManager;
        // Archives are stored under the public folder plus /downloads/filters; for example, a
        // public folder /x gives /x/downloads/filters.
        mDownloadPathForFilters = downloadFolderPath + "/downloads/filters";
        // Reads the core manager's static resources path once, at construction, so it must already
        // be set; later changes to it are not seen here.
        mStoragePathForFilters = LSCoreManager.sResourcesPath + FILTERS_PATH;
        mLocalBroadcastManager = lbManager;
        // Field initializers run before the constructor body, so the receiver declared at the end
        // of the class is already non-null here. From this point, DOWNLOAD_COMPLETE broadcasts
        // delivered to this context reach it.
        context.registerReceiver(mFileDownloadedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Queues a background sync unless one is still pending or running; calls made in the meantime
     * are dropped, not queued behind it. The outer check skips the lock in the common case, and
     * the inner check under the lock stops two callers from both submitting.
     */
    public void requestUserFiltersSync() {
        if (mLastUserFiltersSyncFuture == null || mLastUserFiltersSyncFuture.isDone()) {
            synchronized (this) {
                if (mLastUserFiltersSyncFuture == null || mLastUserFiltersSyncFuture.isDone()) {
                    mLastUserFiltersSyncFuture = sSingleThreadExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            syncUserFilters();
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates or updates the local row for a filter on the caller's thread. A new row starts as
     * NOT_LOADED and is hidden from the camera only when its type is TEMP. For an existing row,
     * the type only moves from TEMP to FROM_STORE, which also makes it visible. Any other change,
     * such as passing TEMP for an existing FROM_STORE row, keeps the old type and is only logged.
     */
    public void addUserFilter(FilterDTO filterInfo, Filter.Type filterType) {
        UserFilter userFilter = getUserFilterByFilterId(filterInfo.getFilterId());

        if (userFilter == null) {
            userFilter = UserFilter.fromFilter(filterInfo);
            userFilter.setType(filterType);
            userFilter.setStatus(UserFilter.Status.NOT_LOADED);
            userFilter.setVisibleOnCamera(filterType != Filter.Type.TEMP);
            mContentResolver.insert(DalmenixContentProvider.USER_FILTERS_URI, userFilter.toContentValues());
        } else {
            Filter.Type oldFilterType = userFilter.getType();

            // A TEMP request keeps the stored name, description and icon; any other type refreshes
            // them from the DTO.
            if (filterType != Filter.Type.TEMP) {
                userFilter.setName(filterInfo.getName());
                userFilter.setDescription(filterInfo.getDescription());
                userFilter.setIconUrl(filterInfo.getIconUrl());
            }

            if (oldFilterType == Filter.Type.TEMP && filterType == Filter.Type.FROM_STORE) {
                userFilter.setType(filterType);
                userFilter.setVisibleOnCamera(true);
            } else {
                Log.i(TAG, String.format("addUserFilter ignore updating status from '%s' to '%s'", oldFilterType, filterType));
            }

            // The update is written, matched by the row's _id, even when nothing changed.
            mContentResolver.update(DalmenixContentProvider.USER_FILTERS_URI,
                    userFilter.toContentValues(),
                    "_id = " + userFilter.getId(), null);
        }
    }

    /**
     * Starts a DownloadManager download for the filter archive and records it on the row. Returns
     * false without doing anything if the row is already LOADED or LOADING, and true once the
     * download is enqueued. Throws IOException if the old target file can't be removed or the
     * folder can't be created. The row is matched by _filter_id, so it must already exist (from
     * addUserFilter or a sync); otherwise the completion can't be traced back to a filter.
     */
    public boolean downloadFilter(FilterDTO filterDto, ResponseGetFilterFiles responseGetFilterFiles, boolean visibleInNotification) throws IOException {
        if (isFilterDownloaded(filterDto.getFilterId())) {
            Log.d(TAG, String.format("filter '%s' is already downloaded", filterDto.getFilterId()));
            return false;
        }
        if (isFilterDownloading(filterDto.getFilterId())) {
            Log.d(TAG, String.format("filter '%s' is already downloading", filterDto.getFilterId()));
            return false;
        }

        // The target is the download folder plus <id>_v<version>.looks; for example, id abc with
        // version 3 gives abc_v3.looks. A leftover file with that name is deleted before
        // enqueueing.
        File filterDestinationFile = getFileForFilter(filterDto.getFilterId(), filterDto.getVersion());
        if (filterDestinationFile.exists() && !filterDestinationFile.delete()) {
            throw new IOException("Can't remove file");
        }

        File destinationDirFile = filterDestinationFile.getParentFile();
        if (!destinationDirFile.exists() && !destinationDirFile.mkdirs()) {
            throw new IOException("Can't created folder for downloads");
        }

        // Kept out of the system Downloads list; the notification shows the filter's name only
        // when visibleInNotification is true.
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(responseGetFilterFiles.getDownloadLink()))
                .setDestinationUri(Uri.fromFile(filterDestinationFile))
                .setVisibleInDownloadsUi(false)
                .setNotificationVisibility(visibleInNotification
                        ? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_HIDDEN)
                .setTitle(filterDto.getName());
        long downloadId = mDownloadManager.enqueue(req);

        // Stores the version and the DownloadManager id that later leads back to this row, sets
        // LOADING, and saves the effects JSON with Post settings filled in. The filter path is
        // left unchanged.
        updateUserFilterDownloadInfo(filterDto.getFilterId(), filterDto.getVersion(), downloadId,
                UserFilter.Status.LOADING, null, responseGetFilterFiles.getEffects());

        Log.d(TAG, String.format("filter '%s' added to download list", filterDto.getFilterId()));
        return true;
    }

    /**
     * Sets camera visibility for many filters in one provider batch, keyed by filter id. The work
     * runs later on the shared executor and this method returns at once; an empty map submits
     * nothing. The map is read on the executor thread, so changes the caller makes to it
     * afterwards can end up in the batch. Failures are only logged.
     */
    public void updateFiltersVisibility(final HashMap<String, Boolean> filtersLocalVisibility) {
        if (!filtersLocalVisibility.isEmpty()) {
            sSingleThreadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>(filtersLocalVisibility.size());

                    for (Map.Entry<String, Boolean> entry : filtersLocalVisibility.entrySet()) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DalmenixContentProvider.USER_FILTERS_URI)
                                .withSelection("_filter_id = ? ", new String[]{entry.getKey()})
                                .withValue("_is_visible_on_camera", entry.getValue());
                        ops.add(builder.build());
                    }
                    try {
                        // This authority must match the one DalmenixContentProvider is registered
                        // under, or applyBatch fails.
                        mContentResolver.applyBatch(DalmenixContentProvider.AUTHORITY, ops);
                    } catch (Exception e) {
                        Log.e(TAG, "Can't update avatars visibility.", e);
                    }
                }
            });
        }
    }

    /**
     * Synchronous single-filter counterpart: runs on the caller's thread and updates every row
     * with this filter id.
     */
    public void updateFilterVisibility(String filterId, boolean visibility) {
        ContentValues cv = new ContentValues();
        cv.put("_is_visible_on_camera", visibility);
        mContentResolver.update(DalmenixContentProvider.USER_FILTERS_URI, cv,
                "_filter_id = ?",
                new String[]{filterId});
    }

    /**
     * Returns the first row with the given filter id, or null when no row matches.
     */
    @Nullable
    public UserFilter getUserFilterByFilterId(String filterId) {
        Cursor cur = null;
        try {
            cur = mContentResolver.query(DalmenixContentProvider.USER_FILTERS_URI,
                    null,
                    "_filter_id = ?",
                    new String[]{filterId},
                    null);
            if (!cur.moveToFirst()) {
                return null;
            }
            return UserFilter.fromCursor(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Same lookup, but by the table's _id, passed as a bound string argument.
     */
    @Nullable
    public UserFilter getUserFilterById(long id) {
        Cursor cur = null;
        try {
            cur = mContentResolver.query(DalmenixContentProvider.USER_FILTERS_URI, null,
                    "_id = ?",
                    new String[]{String.valueOf(id)}, null);
            if (!cur.moveToFirst()) {
                return null;
            }
            return UserFilter.fromCursor(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * True when at least one row for this id has status LOADED. The status is compared in the
     * enum's string form, the same form updateUserFilterDownloadInfo writes.
     */
    public boolean isFilterDownloaded(String filterId) {
        Cursor cur = null;
        try {
            cur = mContentResolver.query(DalmenixContentProvider.USER_FILTERS_URI, null,
                    "_filter_id = ? AND _status = ?",
                    new String[]{filterId, UserFilter.Status.LOADED.toString()}, null);
            return cur.getCount() > 0;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Same check for LOADING. downloadFilter sets that status, and it stays until a completion
     * resets it or marks the row LOADED.
     */
    public boolean isFilterDownloading(String filterId) {
        Cursor cur = null;
        try {
            cur = mContentResolver.query(DalmenixContentProvider.USER_FILTERS_URI, null,
                    "_filter_id = ? AND _status = ?",
                    new String[]{filterId, UserFilter.Status.LOADING.toString()}, null);
            return cur.getCount() > 0;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Runs only on the executor. Each remote filter is matched with the first local row that has
     * the same id, and matched rows are removed from the local list, so the rows left at the end
     * are exactly those the back-end no longer lists. Example: remote A, B and local A(TEMP),
     * C(FROM_STORE), D(BUILT_IN) give A updated and promoted to FROM_STORE, B inserted, C demoted
     * to TEMP, and D untouched.
     */
    private void syncUserFilters() {
        List<FilterDTO> userFiltersFromNetwork;
        try {
            userFiltersFromNetwork = mNetworkManager.getUserFilters();
        } catch (Exception e) {
            Log.e(TAG, "sync user filters with back-end failed", e);
            // A failed fetch aborts before any local read or write, so the table keeps its current
            // state.
            return;
        }
        List<UserFilter> userFiltersFromDb = getLocalFilters();

        List<UserFilter> filtersToInsert = new ArrayList<>();
        List<UserFilter> filtersToUpdate = new ArrayList<>();

        /**
         * check local data on user filters from back-end and sync it
         */
        for (Iterator<FilterDTO> ff_it = userFiltersFromNetwork.iterator(); ff_it.hasNext(); ) {
            FilterDTO filterFromNetwork = ff_it.next();
            boolean handled = false;

            if (!userFiltersFromDb.isEmpty()) {
                for (Iterator<UserFilter> uf_it = userFiltersFromDb.iterator(); uf_it.hasNext(); ) {
                    UserFilter filterFromDB = uf_it.next();
                    if (!filterFromDB.getFilterId().equals(filterFromNetwork.getFilterId())) {
                        continue;
                    }

                    // A BUILT_IN row with a remote match is not changed. It still counts as
                    // handled and is removed from the list, so no duplicate row is inserted and it
                    // is not demoted later.
                    if (filterFromDB.getType() == Filter.Type.BUILT_IN) {
                        Log.d(TAG, "syncUserFilters - skip built in filter sync with remote " + filterFromDB);
                        uf_it.remove();
                        handled = true;
                    } else {
                        filterFromDB.setName(filterFromNetwork.getName());
                        filterFromDB.setDescription(filterFromNetwork.getDescription());
                        filterFromDB.setIconUrl(filterFromNetwork.getIconUrl());
                        filterFromDB.setVersion(filterFromNetwork.getVersion());
                        filterFromDB.setPurchaseType(filterFromNetwork.getPurchaseType());
                        filterFromDB.setHasSound(filterFromNetwork.hasSound());
                        filterFromDB.setUseWatermark(filterFromNetwork.getUseWatermark());
                        filterFromDB.setHintId(filterFromNetwork.getHintId());

                        // A remote match turns a temporary filter into a visible store filter, the
                        // same rule addUserFilter applies.
                        if (filterFromDB.getType() == Filter.Type.TEMP) {
                            filterFromDB.setType(Filter.Type.FROM_STORE);
                            filterFromDB.setVisibleOnCamera(true);
                        }

                        filtersToUpdate.add(filterFromDB);
                        uf_it.remove();
                        handled = true;

                        Log.d(TAG, "syncUserFilters - filter scheduled to update " + filterFromDB);
                    }

                    // Only the first local row with this id is matched; any second row with the
                    // same id stays in the list and goes through the leftover check below.
                    break;
                }
            }

            // No local row has this id, so a new visible FROM_STORE row with NOT_LOADED status is
            // queued; its archive is not fetched here.
            if (!handled) {
                UserFilter newUserFilter = UserFilter.fromFilter(filterFromNetwork);
                newUserFilter.setType(Filter.Type.FROM_STORE);
                newUserFilter.setStatus(UserFilter.Status.NOT_LOADED);
                newUserFilter.setVisibleOnCamera(true);
                filtersToInsert.add(newUserFilter);

                Log.d(TAG, "syncUserFilters - filter scheduled to insert " + newUserFilter);
            }

            ff_it.remove();
        }

        /**
         * check what filters are not available from back-end anymore
         */
        for (Iterator<UserFilter> it = userFiltersFromDb.iterator(); it.hasNext(); ) {
            UserFilter filterToDelete = it.next();
            // Leftover FROM_STORE rows are not deleted: they only become TEMP and keep their
            // status, files and visibility. Leftover TEMP and BUILT_IN rows are not touched.
            if (filterToDelete.getType() == Filter.Type.FROM_STORE) {
                filterToDelete.setType(Filter.Type.TEMP);
                filtersToUpdate.add(filterToDelete);

                Log.d(TAG, "syncUserFilters - filter scheduled to delete " + filterToDelete);
            }
        }

        // Inserts are queued before updates in one batch. Updates select by _id, so each one
        // writes exactly the row it was read from.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(filtersToInsert.size() + filtersToUpdate.size());
        for (Iterator<UserFilter> it = filtersToInsert.iterator(); it.hasNext(); ) {
            UserFilter userFilter = it.next();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DalmenixContentProvider.USER_FILTERS_URI)
                    .withValues(userFilter.toContentValues());
            ops.add(builder.build());
        }
        for (Iterator<UserFilter> it = filtersToUpdate.iterator(); it.hasNext(); ) {
            UserFilter userFilter = it.next();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DalmenixContentProvider.USER_FILTERS_URI)
                    .withSelection("_id = " + userFilter.getId(), null)
                    .withValues(userFilter.toContentValues());
            ops.add(builder.build());
        }

        try {
            mContentResolver.applyBatch(DalmenixContentProvider.AUTHORITY, ops);
            // The change notification is sent once, after the whole batch, and only when
            // applyBatch doesn't throw.
            mContentResolver.notifyChange(DalmenixContentProvider.USER_FILTERS_URI, null);
        } catch (Exception e) {
            Log.e(TAG, "Can't insert or update avatars.", e);
        }
    }

    /**
     * Reads every row of every type into memory; returns an empty list when the table is empty.
     */
    private List<UserFilter> getLocalFilters() {
        Cursor cur = null;
        List<UserFilter> userFilters = new ArrayList<>();
        try {
            cur = mContentResolver.query(DalmenixContentProvider.USER_FILTERS_URI,
                    null, null, null, null);

            if (cur.moveToFirst()) {
                do {
                    UserFilter filter = UserFilter.fromCursor(cur);
                    userFilters.add(filter);
                } while (cur.moveToNext());
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return userFilters;
    }

    /**
     * Runs on the executor for each completed download id. If DownloadManager has no entry, the
     * download failed, or unzipping fails, the row is reset to NOT_LOADED with version and
     * download id 0. Any other non-successful status returns and leaves the row LOADING. On
     * success, the archive is unzipped into the resources folder under filters/<id>/, the row
     * becomes LOADED with the relative path /filters/<id>, and the local broadcast is sent.
     */
    private void processDownloadResult(long downloadId) {
        Log.d(TAG, String.format("processDownloadResult for '%d'", downloadId));

        UserFilter userFilter = getUserFilterByDownloadId(downloadId);
        // Ids that no row carries end here, including ids whose row an earlier pass already reset
        // to download id 0.
        if (userFilter == null) {
            Log.e(TAG, String.format("filter with download_id '%d' not found", downloadId));
            return;
        }

        Cursor downloadItem = null;
        try {
            downloadItem = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (!downloadItem.moveToFirst()) {
                Log.e(TAG, String.format("Can't find download info for '%d' in DownloadManager", downloadId));
                // Resets only version, download id and status; the stored effects and path remain
                // because updateUserFilterDownloadInfo skips null values.
                updateUserFilterDownloadInfo(userFilter.getFilterId(), 0, 0, UserFilter.Status.NOT_LOADED, null, null);
                return;
            }

            int columnIndex = downloadItem.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = downloadItem.getInt(columnIndex);
            if (DownloadManager.STATUS_FAILED == status) {
                columnIndex = downloadItem.getColumnIndex(DownloadManager.COLUMN_REASON);
                int failReason = downloadItem.getInt(columnIndex);
                Log.e(TAG, String.format("Download '%d' for filter '%s' is failed with error code '%d'",
                        downloadId, userFilter.getFilterId(), failReason));
                updateUserFilterDownloadInfo(userFilter.getFilterId(), 0, 0, UserFilter.Status.NOT_LOADED, null, null);
                return;
            } else if (DownloadManager.STATUS_SUCCESSFUL != status) {
                Log.e(TAG, String.format("Download '%d' for filter '%s' isn't ready, status is '%d'",
                        downloadId, userFilter.getFilterId(), status));
                return;
            }

            // COLUMN_LOCAL_FILENAME is refused to apps targeting API 24+, so the file comes from the local uri.
            columnIndex = downloadItem.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // Uri.getPath turns the file uri that downloadFilter set as the destination back into
            // a filesystem path for unzipping.
            String fileName = Uri.parse(downloadItem.getString(columnIndex)).getPath();

            // The trailing separator is required because unpackFilter joins it to entry names by
            // plain string concatenation.
            boolean isUnpackSuccess = unpackFilter(fileName, mStoragePathForFilters + userFilter.getFilterId() + File.separator);
            if (!isUnpackSuccess) {
                Log.e(TAG, "Can't unpack filter.");
                updateUserFilterDownloadInfo(userFilter.getFilterId(), 0, 0, UserFilter.Status.NOT_LOADED, null, null);
                return;
            }

            // The download id goes back to 0, so this id no longer maps to the row. Passing null
            // effects keeps the effects saved when the download started.
            updateUserFilterDownloadInfo(userFilter.getFilterId(), userFilter.getDownloadVersion(), 0, UserFilter.Status.LOADED, FILTERS_PATH + userFilter.getFilterId(), null);
            notifySuccessFilterDownload(userFilter.getId());
        } finally {
            if (downloadItem != null) {
                downloadItem.close();
            }
        }
        Log.d(TAG, String.format("processDownloadResult for '%d' success", downloadId));
    }

    private void notifySuccessFilterDownload(long filterIdInDb) {
        Intent intent = new Intent(ACTION_FILTER_DOWNLOAD_SUCCESS);
        intent.putExtra(EXTRA_FILTER_ID_IN_DB, filterIdInDb);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Maps a DownloadManager id back to its row. The long id is concatenated into the selection,
     * and the first matching row wins.
     */
    @Nullable
    private UserFilter getUserFilterByDownloadId(long downloadId) {
        Cursor cur = null;
        try {
            cur = mContentResolver.query(DalmenixContentProvider.USER_FILTERS_URI, null,
                    "_download_id = " + downloadId, null, null);
            if (!cur.moveToFirst()) {
                return null;
            }
            return UserFilter.fromCursor(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Always overwrites version, download id and status, on every row with this filter id. Effects
     * are written only when non-null, after addPostParamsIfNeeded fills in Post settings in place,
     * which also changes the caller's list. The path is written only when non-null.
     */
    private void updateUserFilterDownloadInfo(String filterId, int downloadedVersion,
                                              long downloadId, UserFilter.Status status,
                                              String filterPath, List<CoreFilter> filterEffects) {
        ContentValues cv = new ContentValues();
        cv.put("_downloaded_version", downloadedVersion);
        cv.put("_download_id", downloadId);
        cv.put("_status", status.toString());
        if (filterEffects != null) {
            addPostParamsIfNeeded(filterEffects);
            cv.put("_effects", mGson.toJson(filterEffects));
        }
        if (filterPath != null) {
            cv.put("_filter_path", filterPath);
        }

        mContentResolver.update(DalmenixContentProvider.USER_FILTERS_URI,
                cv,
                "_filter_id = ?",
                new String[]{filterId});
    }

    private File getFileForFilter(String filterId, int version) {
        return new File(mDownloadPathForFilters, filterId + "_v" + version + ".looks");
    }

    /**
     * Extracts the zip at source into destination, which must end in a separator because entry
     * names are appended as plain strings. Returns true only when the loop reaches the end of the
     * archive and the stream closes, and only then deletes the source archive. On an IOException
     * it closes both streams and returns false, leaving already written files in place.
     */
    private boolean unpackFilter(String source, final String destination) {
        boolean result = false;
        final int BUFFER = 1024;
        new File(destination).mkdirs();
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            // The extra separator keeps a sibling folder from passing the prefix test: with
            // destination /r/filters/abc, an entry resolving into /r/filters/abc2 does not start
            // with /r/filters/abc/.
            String canonicalDestination = new File(destination).getCanonicalPath() + File.separator;
            InputStream fis = new FileInputStream(source);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            byte data[] = new byte[BUFFER];
            while ((entry = zis.getNextEntry()) != null) {
                String filename = entry.getName();
                File f = new File(destination + filename);
                // entries that would land outside the destination folder are skipped
                if (!f.getCanonicalPath().startsWith(canonicalDestination)) {
                    Log.w(TAG, "Skipping zip entry outside of destination: " + filename);
                    continue;
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    // A file entry's parent folder must already exist, from the initial mkdirs or
                    // an earlier directory entry; otherwise opening the stream throws and the
                    // whole unpack returns false.
                    fout = new FileOutputStream(destination + filename);
                    int count;
                    while ((count = zis.read(data)) != -1) {
                        fout.write(data, 0, count);
                    }
                    fout.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            new File(source).delete();
            result = true;
        } catch (final IOException e) {
            Log.e(TAG, "Can't unpack filter files.", e);
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zis);
        }
        return result;
    }

    /**
     * Parses the raw filters JSON into a new list on each call. Every core filter with id Post
     * then gets the settings from the raw post resource, with options preselected from that core
     * filter's own parameters. A fresh Setting is parsed for each built-in filter, but Post core
     * filters within the same built-in filter share it.
     */
    public List<BuildInFilter> getBuildInFilters() {
        InputStream is = mContext.getResources().openRawResource(R.raw.filters);
        List<BuildInFilter> buildInFilters = mGson.fromJson(new InputStreamReader(is), new TypeToken<List<BuildInFilter>>() {
        }.getType());
        FileUtils.closeQuietly(is);

        for (BuildInFilter buildInFilter : buildInFilters) {
            List<Setting> postSettings = Collections.singletonList(getPostSettings());

            for (CoreFilter coreFilter : buildInFilter.getCoreFilters()) {
                if ("Post".equals(coreFilter.getId())) {
                    coreFilter.setSettings(postSettings);
                    selectPostFilters(coreFilter);
                }
            }
        }

        return buildInFilters;
    }

    /**
     * Parses the raw post resource again on each call, so each caller gets its own Setting object
     * to mark.
     */
    private Setting getPostSettings() {
        InputStream is = mContext.getResources().openRawResource(R.raw.post);
        Setting setting = mGson.fromJson(new InputStreamReader(is), new TypeToken<Setting>() {
        }.getType());
        FileUtils.closeQuietly(is);
        return setting;
    }

    /**
     * Replaces every BUILT_IN row: all such rows are deleted, then the list from the current
     * resource is bulk inserted. The delete and the insert are two separate provider calls, not
     * one batch.
     */
    public void addBuildInFilters() {
        List<BuildInFilter> buildInFilters = getBuildInFilters();
        ContentValues[] filterValues = new ContentValues[buildInFilters.size()];
        for (int i = 0; i < buildInFilters.size(); i++) {
            UserFilter filter = UserFilter.fromBuildInFilter(buildInFilters.get(i));
            filterValues[i] = filter.toContentValues();
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        int deleted = contentResolver.delete(DalmenixContentProvider.USER_FILTERS_URI,
                "_type = ?",
                new String[]{Filter.Type.BUILT_IN.toString()});
        Log.d(TAG, "Total old build in filters was removed: " + deleted);

        int inserted = contentResolver.bulkInsert(
                DalmenixContentProvider.USER_FILTERS_URI, filterValues);
        Log.d(TAG, "Total new build in filters was inserted: " + inserted);
    }

    /**
     * Changes the given list in place: each Post core filter gets a fresh post Setting marked from
     * its parameters, and other core filters are left as they are.
     */
    private void addPostParamsIfNeeded(List<CoreFilter> coreFilters) {
        for (int i = 0; i < coreFilters.size(); i++) {
            CoreFilter coreFilter = coreFilters.get(i);

            if ("Post".equals(coreFilter.getId())) {
                coreFilter.setSettings(Collections.singletonList(getPostSettings()));
                selectPostFilters(coreFilter);
            }
        }
    }

    /**
     * For each setting whose name is a parameter key, selects the option whose value equals that
     * parameter. If several options match, the last one wins: values [low, high, high] with
     * parameter high select index 2. With no match, the index stays as parsed.
     */
    private void selectPostFilters(CoreFilter coreFilter) {
        Map<String, String> parameters = coreFilter.getParameters();
        List<Setting> settings = coreFilter.getSettings();

        for (int j = 0; j < settings.size(); j++) {
            Setting setting = settings.get(j);

            String settingName = setting.getName();
            if (parameters.containsKey(settingName)) {
                String paramValue = parameters.get(settingName);
                List<Option> options = setting.getOptions();

                for (int k = 0; k < options.size(); k++) {
                    Option option = options.get(k);
                    if (option.getValue().equals(paramValue)) {
                        setting.setSelectedIndex(k);
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread, so it only reads the id and hands the work to the executor. A
     * missing extra reads as 0 and, like any non-positive id, is ignored.
     */
    private BroadcastReceiver mFileDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId > 0) {
                sSingleThreadExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processDownloadResult(downloadId);
                    }
                });
            }
        }
    };
}
