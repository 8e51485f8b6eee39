/*
 * Maps VM states to ids 1 to 3 and back; fromId throws AssertionError for any other id, such as 4.
 */
package com.zendeno.core.session;

public enum VmState {

	LIVE( 1 ),
	DEAD( 2 ),
	UNKNOWN( 3 );

	public static VmState fromId( int id ) {
		for( VmState state : VmState.values() ) {
			if ( state.getId() == id ) {
				return state;
			}
		}
		throw new AssertionError( "no VM state with id " + id + " found" );
	}

	private int id;

	private VmState( int id ) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
