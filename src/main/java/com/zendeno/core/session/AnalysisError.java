/*
 * Lists the reasons a saved heap dump analysis cannot be reused, each carrying a message meant for
 * display.
 */
package com.zendeno.core.session;

public enum AnalysisError {
	WRONG_SNAPSHOT( "The saved heap dump analysis belonged to a different snapshot." ),
	INCOMPLETE( "The saved heap dump analysis was incomplete." ),
	OLD_ZENDENO_VERSION( "The saved heap dump analysis was from an older ZendeNo version." ),
	WRONG_ENDIANESS( "The heap dump analysis was saved on a machine with a different endianess." ),
	DIFFERENT_OBFUSCATION( "The saved heap dump analysis was created with a different obfuscation mapping." ),
	;

	private String message;

	private AnalysisError( String message ) {
		this.message = message;
	}

	/**
	 * Returns the message rather than the constant name, so printing or concatenating a constant
	 * shows readable text, while name() still gives the identifier.
	 */
	@Override
	public String toString() {
		return message;
	}
}
