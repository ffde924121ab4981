/*
 * Dagger component that injects SyncService with objects from SyncServiceModule and the bindings
 * that ApplicationComponent exposes.
 */
package com.dalmenix.app.net.sync;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.ui.activity.SyncServiceScope;

import dagger.Component;

@SyncServiceScope
@Component(dependencies = ApplicationComponent.class, modules = SyncServiceModule.class)
public interface SyncServiceComponent {
    void inject(SyncService syncService);
}
