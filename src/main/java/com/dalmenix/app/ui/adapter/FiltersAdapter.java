/*
 * Builds the camera's horizontal filter strip by reading FiltersData's list live on every count,
 * bind and tap. onCreateViewHolder gives each holder one click listener, which looks up the
 * holder's current position and passes it to onItemClicked. onItemClicked sends regular filters to
 * the FilterClickListener and opens a store screen itself for the store item. onBindViewHolder
 * sets the name, the activated (selected) state and the icon. The selection and the store-item
 * flag are the only state the adapter owns, and every setter rebinds all rows, because either one
 * can change any row.
 */
package com.dalmenix.app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmenix.app.R;
import com.dalmenix.app.data.FiltersData;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.ui.activity.BaseActivity;
import com.dalmenix.app.ui.activity.filterstore.EffectsStoreActivity;
import com.dalmenix.app.ui.activity.filterstore.StoreIndexActivity;
import com.dalmenix.app.utils.ResourcesUtils;
import com.squareup.picasso.Picasso;

/**
 * The camera's filter strip, showing FiltersData's list in its order, so adapter positions are
 * FiltersData positions. Built-in filters show their bundled icon, store filters their icon URL.
 * The store item opens the filter store itself; while it is disabled it is hidden but keeps its
 * place. The selected filter is the last one tapped, or FiltersData's last filter before any tap.
 */
public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.ViewHolder> {

    /**
     * Receives taps on regular filters only; a tap on the store item is handled inside the adapter
     * and never reaches it.
     */
    public interface FilterClickListener {
        void onFilterClicked(View view, Filter filter, int position);
    }

    private final Context mContext;
    private final FiltersData mFiltersData;

    private FilterClickListener mFilterClickListener;
    /**
     * Starts true, so the store item is shown and tappable until it is disabled; when false the
     * item is INVISIBLE and onItemClicked ignores its taps.
     */
    private boolean mOpenAvatarStoreItemEnabled = true;
    /**
     * Null until setSelectedFilter is first called; while null, each bind falls back to
     * FiltersData.getLastFilterId().
     */
    private String mSelectedFilterId;

    public FiltersAdapter(Context context, FiltersData filtersData) {
        mContext = context;
        mFiltersData = filtersData;
    }

    public void setFilterClickListener(FilterClickListener listener) {
        mFilterClickListener = listener;
    }

    public void setOpenAvatarStoreItemEnabled(boolean enabled) {
        mOpenAvatarStoreItemEnabled = enabled;
        // A full rebind is needed because the adapter does not track where the store item sits.
        notifyDataSetChanged();
    }

    public void setSelectedFilter(Filter filter) {
        // Only the id is kept, so the mark follows the filter if the list is reordered; rebinding
        // all rows clears the old activated item and sets the new one. The filter must not be
        // null.
        mSelectedFilterId = filter.getFilterId();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Read from FiltersData on every call, so positions are those of FiltersData's list at
        // that moment.
        return mFiltersData.getFilters().size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.filters_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is resolved at tap time, not when the holder is created, because a
                // holder is reused for other rows; NO_POSITION comes during removal or a pending
                // data change, and such a tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClicked(v, mFiltersData.getFilters().get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Filter filter = mFiltersData.getFilters().get(position);
        // Cancels any icon URL load still running for this recycled holder; otherwise a late image
        // of the previous filter could overwrite the icon set below.
        Picasso.with(mContext).cancelRequest(holder.mIcon);

        // The store item returns early: it is never shown as activated, and the enabled flag only
        // affects its visibility.
        if (filter.getType() == Filter.Type.STORE_ICON) {
            holder.mIcon.setImageResource(R.drawable.filter_icon_open_store);
            holder.mName.setText(R.string.FILTERS_OPEN_STORE);
            holder.itemView.setVisibility(mOpenAvatarStoreItemEnabled ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setActivated(false);
            return;
        }

        // Resets visibility, because a holder recycled from a hidden store item would otherwise
        // stay INVISIBLE.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.mName.setText(filter.getName());
        // For example, before any tap, with a last filter id of "a", only the filter whose id is
        // "a" is activated. getFilterId() must not be null for the equals call.
        String selectedId = mSelectedFilterId != null ? mSelectedFilterId
                : mFiltersData.getLastFilterId();
        holder.itemView.setActivated(filter.getFilterId().equals(selectedId));

        // Only a UserFilter carries an icon id or URL; any other filter falls through to the
        // placeholder.
        UserFilter userFilter = filter instanceof UserFilter ? (UserFilter) filter : null;
        // A bundled drawable is looked up from the icon id; 0 means none was found, so the URL or
        // the placeholder is used instead.
        int iconRes = userFilter != null && userFilter.getIconId() != null
                ? ResourcesUtils.getDrawableId(mContext, userFilter.getIconId()) : 0;
        if (iconRes != 0) {
            holder.mIcon.setImageResource(iconRes);
        } else if (userFilter != null && userFilter.getIconUrl() != null) {
            // Remote icon, with the placeholder shown while it loads and if it fails.
            Picasso.with(mContext).load(userFilter.getIconUrl())
                    .placeholder(R.drawable.filter_icon_placeholder)
                    .error(R.drawable.filter_icon_placeholder)
                    .into(holder.mIcon);
        } else {
            // No bundled icon and no URL.
            holder.mIcon.setImageResource(R.drawable.filter_icon_placeholder);
        }
    }

    /**
     * Taps on the store item are ignored while it is disabled, because it is only made INVISIBLE
     * and still receives clicks.
     */
    private void onItemClicked(View view, Filter filter, int position) {
        if (filter.getType() != Filter.Type.STORE_ICON) {
            if (mFilterClickListener != null) {
                mFilterClickListener.onFilterClicked(view, filter, position);
            }
        } else if (mOpenAvatarStoreItemEnabled) {
            // The adapter must be created with an Activity context, or this cast fails.
            Activity activity = (Activity) mContext;
            // Analytics are recorded only when the host is a BaseActivity; the store opens either
            // way.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).mAnalyticsManager.eventOpenAvatarStoreFromPlus();
            }
            // The build flavor decides which store screen is opened.
            if (ResourcesUtils.isDalmenixFlavor()) {
                EffectsStoreActivity.showActivity(activity);
            } else {
                StoreIndexActivity.showActivity(activity);
            }
        }
    }

    /**
     * Looks up the icon and name views once per inflated row, so later binds don't search the view
     * tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.filter_icon);
            mName = (TextView) itemView.findViewById(R.id.filter_name);
        }
    }
}
