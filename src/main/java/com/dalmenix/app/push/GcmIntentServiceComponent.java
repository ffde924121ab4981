/*
 * Dagger component that injects GcmIntentService from ApplicationComponent's bindings, scoped by
 * GcmIntentServiceScope.
 */
package com.dalmenix.app.push;

import com.dalmenix.app.ApplicationComponent;

import dagger.Component;

@GcmIntentServiceScope
@Component(dependencies = ApplicationComponent.class)
public interface GcmIntentServiceComponent {
    void inject(GcmIntentService gcmIntentService);
}
