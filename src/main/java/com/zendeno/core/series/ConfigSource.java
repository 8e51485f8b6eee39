/*
 * Abstracts where the ProfilerConfig used by series and snapshot code comes from.
 */
package com.zendeno.core.series;

import com.zendeno.core.model.ProfilerConfig;

public interface ConfigSource {
    ProfilerConfig getConfig();
}
