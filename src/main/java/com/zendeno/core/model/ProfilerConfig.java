package com.zendeno.core.model;

/**
 * The profiler configuration that a ConfigSource supplies; one instance per JVM.
 */
public class ProfilerConfig {

    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    private static final ProfilerConfig INSTANCE = new ProfilerConfig();

    public static ProfilerConfig getInstance() {
        return INSTANCE;
    }
}
