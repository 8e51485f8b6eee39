/*
 * Unchecked exception that HprofSnapshotTask handles apart from other failures.
 */
package com.zendeno.core.comm;

public class NativeIoException extends RuntimeException {
}
