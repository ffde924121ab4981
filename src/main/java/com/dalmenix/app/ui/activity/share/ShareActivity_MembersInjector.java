/*
 * Fills ShareActivity's injected fields from providers supplied at construction. The constructor
 * stores one injector for the BaseActivity fields and eight providers, each checked for null only
 * when Java assertions are enabled. injectMembers rejects a null instance, runs the BaseActivity
 * injector first, then assigns each ShareActivity field from its provider's get() in declaration
 * order. create is a static factory that passes its arguments straight to the constructor.
 */
package com.dalmenix.app.ui.activity.share;

import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.RateAppManager;
import com.dalmenix.app.data.TipsManager;
import com.dalmenix.app.data.UserGalleryManager;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.net.FileUploader;
import com.dalmenix.app.ui.activity.BaseActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShareActivity_MembersInjector implements MembersInjector<ShareActivity> {
  /**
   * Injects the fields declared in BaseActivity; it runs before any ShareActivity field is set.
   */
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<MessageManager> mMessageManagerProvider;
  private final Provider<ContactsManager> mContactsManagerProvider;
  private final Provider<UserGalleryManager> mUserGalleryManagerProvider;
  private final Provider<MessageFilesManager> mMessageFilesManagerProvider;
  private final Provider<RateAppManager> mRateManagerProvider;
  private final Provider<DalmenixPreferences> mPrefsProvider;
  private final Provider<TipsManager> mTipsManagerProvider;
  private final Provider<FileUploader> mFileUploaderProvider;

  /**
   * Each assert-then-assign pair stores one dependency; with assertions disabled, a null argument
   * passes through unchecked and only shows up when injectMembers calls get() on it.
   */
  public ShareActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<MessageManager> mMessageManagerProvider,
      Provider<ContactsManager> mContactsManagerProvider,
      Provider<UserGalleryManager> mUserGalleryManagerProvider,
      Provider<MessageFilesManager> mMessageFilesManagerProvider,
      Provider<RateAppManager> mRateManagerProvider,
      Provider<DalmenixPreferences> mPrefsProvider,
      Provider<TipsManager> mTipsManagerProvider,
      Provider<FileUploader> mFileUploaderProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mMessageManagerProvider != null;
    this.mMessageManagerProvider = mMessageManagerProvider;
    assert mContactsManagerProvider != null;
    this.mContactsManagerProvider = mContactsManagerProvider;
    assert mUserGalleryManagerProvider != null;
    this.mUserGalleryManagerProvider = mUserGalleryManagerProvider;
    assert mMessageFilesManagerProvider != null;
    this.mMessageFilesManagerProvider = mMessageFilesManagerProvider;
    assert mRateManagerProvider != null;
    this.mRateManagerProvider = mRateManagerProvider;
    assert mPrefsProvider != null;
    this.mPrefsProvider = mPrefsProvider;
    assert mTipsManagerProvider != null;
    this.mTipsManagerProvider = mTipsManagerProvider;
    assert mFileUploaderProvider != null;
    this.mFileUploaderProvider = mFileUploaderProvider;
  }

  @Override
  public void injectMembers(ShareActivity instance) {
    // Explicit check, so a null instance fails with this message before the supertype injector is
    // reached.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get() is called once per field on each injection, so the scope behind each provider decides
    // whether the activity receives a shared instance or a new one.
    instance.mMessageManager = mMessageManagerProvider.get();
    instance.mContactsManager = mContactsManagerProvider.get();
    instance.mUserGalleryManager = mUserGalleryManagerProvider.get();
    instance.mMessageFilesManager = mMessageFilesManagerProvider.get();
    instance.mRateManager = mRateManagerProvider.get();
    instance.mPrefs = mPrefsProvider.get();
    instance.mTipsManager = mTipsManagerProvider.get();
    instance.mFileUploader = mFileUploaderProvider.get();
  }

  /**
   * Returns a new injector on each call; the argument order matches the constructor.
   */
  public static MembersInjector<ShareActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<MessageManager> mMessageManagerProvider,
      Provider<ContactsManager> mContactsManagerProvider,
      Provider<UserGalleryManager> mUserGalleryManagerProvider,
      Provider<MessageFilesManager> mMessageFilesManagerProvider,
      Provider<RateAppManager> mRateManagerProvider,
      Provider<DalmenixPreferences> mPrefsProvider,
      Provider<TipsManager> mTipsManagerProvider,
      Provider<FileUploader> mFileUploaderProvider) {
    return new ShareActivity_MembersInjector(
        supertypeInjector, 
        mMessageManagerProvider, 
        mContactsManagerProvider, 
        mUserGalleryManagerProvider, 
        mMessageFilesManagerProvider, 
        mRateManagerProvider, 
        mPrefsProvider, 
        mTipsManagerProvider, 
        mFileUploaderProvider);
  }
}
