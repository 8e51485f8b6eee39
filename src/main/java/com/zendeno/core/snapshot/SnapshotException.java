/*
 * Checked exception for a snapshot file that is corrupted, has an invalid format or could not be
 * loaded. It can carry a message, a cause or both.
 */
package com.zendeno.core.snapshot;

public class SnapshotException extends Exception {

	public SnapshotException(String message) {
		super(message);
	}

	public SnapshotException(String message, Throwable cause) {
		super(message, cause);
	}

	public SnapshotException(Throwable cause) {
		super(cause);
	}
	
}
