/*
 * Builds the debug frame around an activity's content and handles the debug logout button. get()
 * sets the frame layout, fills the drawer with its content layout, then binds views and the click
 * handler, returning the content group for the caller to fill. Logout clears preferences,
 * messages, contacts and gallery items, then restarts the sync service. get() must run before any
 * logout click, since it stores the context that logout uses.
 */
package com.dalmenix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalmenix.app.R;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.net.sync.SyncService;

import javax.inject.Inject;

public class DebugAppContainer implements AppContainer {
  @InjectView(R.id.debug_content) ViewGroup mContent;
  @Inject DalmenixPreferences mDalmenixPreferences;
  @Inject ContactsManager mContactsManager;
  @Inject MessageManager mMessageManager;
  @Inject UserGalleryManager mUserGalleryManager;
  private Context mContext;


  @Override
  public ViewGroup get(Activity activity) {
    mContext = activity;
    activity.setContentView(R.layout.debug_activity_frame);
    ViewGroup drawer = ButterKnife.findById(activity, R.id.debug_drawer);
    // The drawer content is inflated before inject() so the logout button exists when the click
    // handler is bound.
    LayoutInflater.from(activity).inflate(R.layout.debug_drawer_content, drawer);
    ButterKnife.inject(this, activity);
    return mContent;
  }

  @OnClick(R.id.button_logout)
  void logout() {
    mDalmenixPreferences.clearPrefs();
    mMessageManager.deleteAllMessages();
    mContactsManager.deleteAllContacts();
    mUserGalleryManager.deleteAllGalleryItems();
    // Stopping before starting makes the service start fresh after the data wipe rather than keep
    // running with its old state.
    mContext.stopService(new Intent(mContext, SyncService.class));
    mContext.startService(new Intent(mContext, SyncService.class));
  }
}
