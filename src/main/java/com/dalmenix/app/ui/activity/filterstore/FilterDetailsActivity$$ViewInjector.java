/*
 * Connects the filter details layout to its activity. inject looks up each required view in the
 * source, stores the icon, name, description and action views in the activity's fields, and sends
 * taps on the action and cancel views to the activity's handlers through debouncing listeners.
 * reset clears those four fields again.
 */
package com.dalmenix.app.ui.activity.filterstore;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dalmenix.app.R;

public class FilterDetailsActivity$$ViewInjector implements ButterKnife.Injector<FilterDetailsActivity> {
  @Override public void inject(ButterKnife.Finder finder, final FilterDetailsActivity target, Object source) {
    View view;
    // findRequiredView fails with the given description when the layout lacks the id, so every id
    // used here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.iv_filter_icon, "field 'mAvatarIcon'");
    target.mAvatarIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_filter_name, "field 'mFilterName'");
    target.mFilterName = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_filter_description, "field 'mFilterDescription'");
    target.mFilterDescription = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_action, "field 'mActionBtn' and method 'onActionBtnClick'");
    target.mActionBtn = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onActionBtnClick();
        }
      });
    // The cancel view is looked up only to attach its listener; no field keeps it, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.tv_cancel, "method 'onCancelBtnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancelBtnClick();
        }
      });
  }

  @Override public void reset(FilterDetailsActivity target) {
    target.mAvatarIcon = null;
    target.mFilterName = null;
    target.mFilterDescription = null;
    target.mActionBtn = null;
  }
}
