/*
 * Shows gallery items in a grid, with the list replaced wholesale by swapItems and the selection
 * held apart from it as a set of row ids. A selection therefore survives a swap; getSelectedFiles
 * skips ids that are no longer in the list, while getSelectedFilesIds still returns them. getView
 * shows the selection overlay, then takes the thumbnail from the LruCache or starts an AsyncTask
 * on the thread pool. That task builds the thumbnail with createThumbnail, caches it and sets it
 * only if the view still shows the same item.
 */
package com.dalmenix.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.UserGalleryItem;
import com.dalmenix.app.utils.Thumbnail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Gallery grid. Item ids are the gallery rows' _id, and the selection is kept by those ids.
 * Thumbnails are made off the main thread and kept scaled down in a small cache.
 */
public class UserGalleryAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mThumbnailSize;
    /**
     * With the default sizeOf each entry counts as 1, so up to 100 thumbnails are kept by row id
     * and the least recently used is evicted first.
     */
    private final LruCache<Long, Bitmap> mThumbnails = new LruCache<>(100);
    /**
     * Ids rather than positions, so the selection does not shift when the list is swapped.
     */
    private final HashSet<Long> mSelectedIds = new HashSet<>();
    /**
     * Holds the caller's list itself, so getItems returns that same instance.
     */
    private ArrayList<UserGalleryItem> mItems = new ArrayList<>();

    public UserGalleryAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.user_gallery_item_size);
    }

    /**
     * Cached thumbnails are keyed by id and kept across swaps, so rows that stay reuse them.
     */
    public void swapItems(ArrayList<UserGalleryItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public ArrayList<UserGalleryItem> getItems() {
        return mItems;
    }

    /**
     * Adding an id already selected, or removing one not selected, changes nothing but still
     * rebinds.
     */
    public void toggleSelection(long id, boolean selected) {
        if (selected) {
            mSelectedIds.add(id);
        } else {
            mSelectedIds.remove(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Paths of the selected photos and videos, in grid order.
     */
    public List<String> getSelectedFiles() {
        List<String> files = new ArrayList<>();
        for (UserGalleryItem item : mItems) {
            // Iterates the items, not the set, so the order follows the grid and ids missing from
            // the list are skipped.
            if (mSelectedIds.contains(item.getId())) {
                files.add(item.getMainFilePath());
            }
        }
        return files;
    }

    public List<Long> getSelectedFilesIds() {
        // HashSet order is unspecified, and the copy may include ids no longer in the list.
        return new ArrayList<>(mSelectedIds);
    }

    public void cancelSelection() {
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public UserGalleryItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids serve as item ids, which the stable-id promise below depends on.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Tells the grid that the id at a position keeps naming the same item across
        // notifyDataSetChanged.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles convertView when given, so the tag and bitmap below may still belong to another
        // item.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.user_gallery_item, parent, false);
        final ImageView image = (ImageView) view.findViewById(R.id.user_gallery_item_image);
        final UserGalleryItem item = getItem(position);

        view.findViewById(R.id.user_gallery_item_selection)
                .setVisibility(mSelectedIds.contains(item.getId()) ? View.VISIBLE : View.GONE);

        // The tag tells a late thumbnail whether its view now shows another item.
        image.setTag(item.getId());
        // Sets the cached bitmap, or null on a miss, which clears the previous item's thumbnail
        // from a recycled view.
        image.setImageBitmap(mThumbnails.get(item.getId()));
        if (mThumbnails.get(item.getId()) == null) {
            // THREAD_POOL_EXECUTOR runs thumbnails in parallel rather than one after another on
            // the serial default executor.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return createThumbnail(item);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A null result is not cached, so a later bind of the item tries again.
                    if (bitmap != null) {
                        mThumbnails.put(item.getId(), bitmap);
                        // The tag was stored boxed as a Long, so the id is boxed too for equals; a
                        // mismatch means the view was rebound, and the bitmap is only cached.
                        if (Long.valueOf(item.getId()).equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    /**
     * The saved thumbnail if there is one, else a frame of the video or the photo itself.
     */
    private Bitmap createThumbnail(UserGalleryItem item) {
        // Runs on a background thread, from doInBackground.
        Bitmap bitmap;
        if (item.getThumbnailUrl() != null) {
            bitmap = Thumbnail.createBitmap(item.getThumbnailUrl());
        } else if (item.isVideo()) {
            bitmap = Thumbnail.createVideoThumbnail(item.getVideoUrl());
        } else {
            bitmap = Thumbnail.createBitmap(item.getPhotoUrl());
        }
        // Scales to cover a square of mThumbnailSize and crops the centre, recycling the full
        // bitmap. For example, 1920x1080 at size 200 scales to about 356x200, then 200x200 is cut
        // from the middle.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, mThumbnailSize, mThumbnailSize,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
