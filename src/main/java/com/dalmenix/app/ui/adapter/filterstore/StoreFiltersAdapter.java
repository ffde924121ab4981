/*
 * Joins two lists by filter id: the store catalogue from swapFilters and the user's filters from
 * swapUserFilters, indexed in a map. Each bind looks up the row's filter id in that map to choose
 * between no mark, the owned mark and the loaded mark. The two swaps can come in any order, since
 * each rebinds every row.
 */
package com.dalmenix.app.ui.adapter.filterstore;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.FilterDTO;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.ui.activity.filterstore.FilterDetailsActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of store filters. A filter the user already has is marked as owned, or as loaded once its
 * files are downloaded. A tap opens the filter's details.
 */
public class StoreFiltersAdapter extends RecyclerView.Adapter<StoreFiltersAdapter.ViewHolder> {

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    /**
     * Held by reference; swapFilters keeps the caller's list.
     */
    private List<FilterDTO> mFilters = new ArrayList<>();
    /**
     * The user's filters by filter id.
     */
    private final Map<String, UserFilter> mUserFilters = new HashMap<>();

    public StoreFiltersAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    public void swapFilters(List<FilterDTO> filters) {
        mFilters = filters;
        notifyDataSetChanged();
    }

    /**
     * Rebuilt from scratch on each call; if two user filters share a filter id, the later one
     * wins.
     */
    public void swapUserFilters(List<UserFilter> userFilters) {
        mUserFilters.clear();
        for (UserFilter userFilter : userFilters) {
            mUserFilters.put(userFilter.getFilterId(), userFilter);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.store_filter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FilterDTO filter = mFilters.get(position);
        holder.mName.setText(filter.getName());
        // Picasso replaces any earlier request into the same ImageView, so a recycled row does not
        // get the previous filter's icon.
        Picasso.with(mActivity)
                .load(filter.getIconUrl())
                .placeholder(R.drawable.popup_avatar_large_default)
                .error(R.drawable.popup_avatar_large_default)
                .into(holder.mIcon);

        // No entry means the user doesn't have the filter; the mark is set GONE explicitly because
        // holders are recycled.
        UserFilter userFilter = mUserFilters.get(filter.getFilterId());
        if (userFilter == null) {
            holder.mMark.setVisibility(View.GONE);
        } else {
            holder.mMark.setVisibility(View.VISIBLE);
            // Any status other than LOADED shows the owned text and background.
            boolean loaded = userFilter.getStatus() == UserFilter.Status.LOADED;
            holder.mMark.setText(loaded ? R.string.STORE_FILTER_LOADED : R.string.STORE_FILTER_OWNED);
            holder.mMark.setBackgroundResource(loaded ? R.drawable.store_filter_loaded_mark : R.drawable.store_filter_owned_mark);
        }

        // The listener is set on each bind and captures this bind's filter, so a recycled row
        // opens the filter it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterDetailsActivity.showActivity(mActivity, filter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }

    /**
     * Caches the icon, name and mark views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mName;
        final TextView mMark;

        ViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.iv_store_filter_icon);
            mName = (TextView) itemView.findViewById(R.id.tv_store_filter_name);
            mMark = (TextView) itemView.findViewById(R.id.tv_store_filter_mark);
        }
    }
}
