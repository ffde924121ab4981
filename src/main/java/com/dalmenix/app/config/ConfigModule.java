package com.dalmenix.app.config;

import dagger.Module;

/**
 * Listed by ApplicationComponent; it provides nothing.
 */
@Module
public class ConfigModule {
}
