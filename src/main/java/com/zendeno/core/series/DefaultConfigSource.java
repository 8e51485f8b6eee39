/*
 * Default ConfigSource that hands out one lazily created shared instance and passes every
 * getConfig call on to ProfilerConfig.getInstance().
 */
package com.zendeno.core.series;

import com.zendeno.core.model.ProfilerConfig;

public class DefaultConfigSource implements ConfigSource {
    private static DefaultConfigSource instance;

    public static DefaultConfigSource getInstance() {
        if (instance == null)
            instance = new DefaultConfigSource();
        return instance;
    }

    @Override
    public ProfilerConfig getConfig() {
        // Nothing is cached here, so each call reflects whatever ProfilerConfig.getInstance()
        // returns at that moment.
        return ProfilerConfig.getInstance();
    }
}
