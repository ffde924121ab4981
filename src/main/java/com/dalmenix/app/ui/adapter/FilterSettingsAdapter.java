/*
 * Flattens a filter's core filters, settings and options into one list when the adapter is built,
 * one entry per option. Each entry keeps references to its core filter, its setting and the
 * option's index. Selection is not stored in the adapter: it lives in each Setting. All entries of
 * one setting therefore read and write the same selected index, as does the Filter that owns it. A
 * tap writes the index and passes the entry and its position to the listener.
 */
package com.dalmenix.app.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmenix.app.R;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.dalmenix.app.data.filters.gson.Option;
import com.dalmenix.app.data.filters.gson.Setting;
import com.dalmenix.app.utils.ResourcesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings strip of one filter: every option of every setting of its core filters, in order.
 * The selected option of each setting is shown activated. Tapping an option selects it in its
 * setting and reports it to the listener.
 */
public class FilterSettingsAdapter extends RecyclerView.Adapter<FilterSettingsAdapter.ViewHolder> {

    /**
     * Receives the tapped item and its adapter position after the setting's selection has already
     * changed.
     */
    public interface FilterParamChangeListener {
        void onCoreFilterParamChanged(CoreFilterParamsItem param, int position);
    }

    /**
     * One option of one core filter's setting.
     */
    public static class CoreFilterParamsItem {
        private final CoreFilter mCoreFilter;
        private final Setting mSetting;
        /**
         * Position of this item's option within its setting's option list.
         */
        private final int mOptionIndex;

        CoreFilterParamsItem(CoreFilter coreFilter, Setting setting, int optionIndex) {
            mCoreFilter = coreFilter;
            mSetting = setting;
            mOptionIndex = optionIndex;
        }

        /**
         * This item's option, which is the selected one once the item has been tapped.
         */
        public Option getSelectedOption() {
            return mSetting.getOptions().get(mOptionIndex);
        }

        public String getCoreFilterName() {
            // The core filter's id is what is reported as its name.
            return mCoreFilter.getId();
        }

        public String getParameterName() {
            return mSetting.getName();
        }

        public String getValue() {
            return getSelectedOption().getValue();
        }

        boolean isSelected() {
            // Compares against the shared selected index. If a setting has three options and index
            // 1 is selected, only the middle of its three items is activated.
            return mSetting.getSelectedIndex() == mOptionIndex;
        }

        void select() {
            // Because the index is shared, selecting one item makes isSelected false for every
            // sibling of the same setting.
            mSetting.setSelectedIndex(mOptionIndex);
        }
    }

    private final Context mContext;
    private final List<CoreFilterParamsItem> mItems = new ArrayList<>();

    private FilterParamChangeListener mListener;

    /**
     * filter may be null (no filter loaded yet), which gives an empty list.
     */
    public FilterSettingsAdapter(Context context, Filter filter) {
        mContext = context;

        // A missing core-filter list or settings list is skipped, but each setting's option list
        // is read without a null check.
        if (filter != null && filter.getCoreFilters() != null) {
            for (CoreFilter coreFilter : filter.getCoreFilters()) {
                if (coreFilter.getSettings() == null) {
                    continue;
                }
                for (Setting setting : coreFilter.getSettings()) {
                    // Items follow declaration order. Settings A with 2 options and B with 3 give
                    // five items: A0, A1, B0, B1, B2.
                    for (int i = 0; i < setting.getOptions().size(); i++) {
                        mItems.add(new CoreFilterParamsItem(coreFilter, setting, i));
                    }
                }
            }
        }
    }

    /**
     * May stay null, in which case taps still change the selection.
     */
    public void setFilterParamChangeListener(FilterParamChangeListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.filter_settings_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a recycled holder reports its current
                // row. NO_POSITION is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    CoreFilterParamsItem item = mItems.get(position);
                    item.select();
                    if (mListener != null) {
                        mListener.onCoreFilterParamChanged(item, position);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CoreFilterParamsItem item = mItems.get(position);
        // The label is the option's own name, passed through ResourcesUtils for a localized
        // version.
        holder.mName.setText(ResourcesUtils.getLocalizedFilterName(mContext,
                item.getSelectedOption().getName()));
        // The activated state is set on every bind, so a recycled view never keeps another row's
        // selection.
        holder.itemView.setActivated(item.isSelected());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.filter_setting_name);
        }
    }
}
