package com.zendeno.api.platform.data;

/**
 * The probes known to a connection, by probe id.
 */
public interface ProbeInfo {
    String getProbeName(int probeId);
}
