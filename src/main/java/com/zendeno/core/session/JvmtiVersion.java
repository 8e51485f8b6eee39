/*
 * Orders agent interface levels so they can be compared by position; latest() returns JVMTI11, the
 * last constant.
 */
package com.zendeno.core.session;

public enum JvmtiVersion {

	JVMTI10( "JVMTI 1.0 (Java 1.5)" ),
	JVMTI11_RESTRICTED( "Restricted JVMTI 1.1 (IBM Java 1.6 and higher)" ),
	JVMTI11( "JVMTI 1.1 (Java 1.6 and higher)" );

	public static JvmtiVersion latest() {
		return JVMTI11;
	}

	private String description;

	private JvmtiVersion( String description ) {
		this.description = description;
	}

	/**
	 * Comparison uses declaration order, so JVMTI11_RESTRICTED.isAtLeast(JVMTI10) is true but
	 * JVMTI11_RESTRICTED.isAtLeast(JVMTI11) is false; reordering the constants changes these
	 * results.
	 */
	public boolean isAtMost( JvmtiVersion version ) {
		return ordinal() <= version.ordinal();
	}

	public boolean isAtLeast( JvmtiVersion version ) {
		return ordinal() >= version.ordinal();
	}

	@Override
	public String toString() {
		return description;
	}
}
