package com.zendeno.agent.io;

/**
 * A payload that is told whether its data may be passed through a temporary file.
 */
public interface TransferAwareSerializable extends SnapshotSerializable {
	/**
	 * true means the data may pass through a temporary file.
	 */
	void setTempTransfer(boolean tempTransfer);
}
