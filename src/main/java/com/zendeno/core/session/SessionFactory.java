/*
 * Builds LogConfig sessions in three ways: from a file, whose header picks the matching loader;
 * offline, from only a listener; or remote, for a host and port. The file overload forwards all of
 * its arguments unchanged to whichever implementation it picks.
 */
package com.zendeno.core.session;

import com.zendeno.core.mapping.MappingType;
import com.zendeno.core.series.Snapshot;
import com.zendeno.core.comm.HprofSession;
import com.zendeno.core.comm.LiveHeapSource;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.comm.OfflineConnection;
import com.zendeno.core.comm.PhdConnection;
import com.zendeno.core.event.AgentComListener;
import com.zendeno.core.event.LoadInfoHandler;

import java.io.File;

public abstract class SessionFactory {
	/**
	 * Each value has a single bit set, so flags can be combined with bitwise OR and tested with
	 * AND.
	 */
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;

	public static final int FLAG_8 = 8;

	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;
	public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;

	public static final int FLAG_256 = 256;

	/**
	 * 31 is 1|2|4|8|16, so masking keeps FLAG_1 through FLAG_16 and drops FLAG_32 and above; for
	 * example 33 & FLAG_MASK gives 1.
	 */
	public static final int FLAG_MASK = 31;
	
	public static LogConfig createSession(AgentComListener listener, boolean secure,
			File file, int port, Snapshot snapshot, File dumpsPath,
			String dumpNameNode, boolean dumpsPathLookup,
			MappingType mappingType, File mappingPath) {
		SnapshotFormat snapshotFormat = SnapshotFormat.detect(file);
		LogConfig result = null;
		// unrecognized or too short files yield no session
		if (snapshotFormat == null) {
			return null;
		}
		switch (snapshotFormat) {
		case ZENDENO:
			result = new LoadConnection(listener, secure, file, port, snapshot,
					dumpsPath, dumpNameNode, dumpsPathLookup, mappingType, mappingPath);
			break;
		case HPROF:
			result = new HprofSession(listener, secure, file, port, snapshot,
					dumpsPath, dumpNameNode, dumpsPathLookup, mappingType, mappingPath);
			break;
		case PHD:
			result = new PhdConnection(listener, secure, file, port, snapshot,
					dumpsPath, dumpNameNode, dumpsPathLookup, mappingType, mappingPath);
			break;
		// Catches any format constant that has no case here, which then yields null just like an
		// unrecognized file.
		default:
			return null;
		}
		return result;
	}

	public static LogConfig createSession(AgentComListener listener) {
		return new OfflineConnection(listener);
	}

	public static LogConfig createRemoteSession(String host, int port, int timeout,
			LoadInfoHandler handler, AgentComListener listener,
			boolean heapDump) {
		return new LiveHeapSource(host, port, timeout, handler, listener,
				heapDump);
	}
}
