/*
 * Dagger members injector for BaseActivity. injectMembers first runs the injector for
 * FragmentActivity's own members, then fills the analytics and preferences fields from their
 * providers. create() is the factory that wraps the constructor. The constructor asserts its
 * arguments are non-null, which is checked only when assertions are enabled.
 */
package com.dalmenix.app.ui.activity;

import android.support.v4.app.FragmentActivity;

import com.dalmenix.app.data.AnalyticsManager;
import com.dalmenix.app.data.DalmenixPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final MembersInjector<FragmentActivity> supertypeInjector;
  private final Provider<AnalyticsManager> mAnalyticsManagerProvider;
  private final Provider<DalmenixPreferences> mPrefsProvider;

  public BaseActivity_MembersInjector(MembersInjector<FragmentActivity> supertypeInjector,
      Provider<AnalyticsManager> mAnalyticsManagerProvider,
      Provider<DalmenixPreferences> mPrefsProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAnalyticsManagerProvider != null;
    this.mAnalyticsManagerProvider = mAnalyticsManagerProvider;
    assert mPrefsProvider != null;
    this.mPrefsProvider = mPrefsProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // A null instance fails here, before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each call asks the provider again; whether the same object comes back depends on that
    // provider's scope.
    instance.mAnalyticsManager = mAnalyticsManagerProvider.get();
    instance.mPrefs = mPrefsProvider.get();
  }

  public static MembersInjector<BaseActivity> create(
      MembersInjector<FragmentActivity> supertypeInjector,
      Provider<AnalyticsManager> mAnalyticsManagerProvider,
      Provider<DalmenixPreferences> mPrefsProvider) {
    return new BaseActivity_MembersInjector(
        supertypeInjector, mAnalyticsManagerProvider, mPrefsProvider);
  }
}
