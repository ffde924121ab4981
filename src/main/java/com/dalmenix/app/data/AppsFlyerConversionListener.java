/*
 * Redeclares AppsFlyer's install-conversion callbacks, success data and failure, under the app's
 * own package.
 */
package com.dalmenix.app.data;

import java.util.Map;

public interface AppsFlyerConversionListener extends com.appsflyer.AppsFlyerConversionListener {
    @Override
    public void onInstallConversionDataLoaded(final Map<String, String> conversionData);

    @Override
    public void onInstallConversionFailure(final String error);
}
