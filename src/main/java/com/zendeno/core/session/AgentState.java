/*
 * Maps agent states to fixed integer ids and back; fromId scans every constant and throws
 * AssertionError for an unknown id such as 0.
 */
package com.zendeno.core.session;

public enum AgentState {

	UNINITIALIZED( 1 ),
	INITIALIZED( 2 );

	private int id;

	public static AgentState fromId( int id ) {
		for( AgentState state : AgentState.values() ) {
			if ( state.getId() == id ) {
				return state;
			}
		}
		throw new AssertionError( "no agent state with id " + id + " found" );
	}

	private AgentState( int id ) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
