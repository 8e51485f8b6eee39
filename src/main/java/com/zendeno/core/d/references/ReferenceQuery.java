/*
 * Base for scoped queries. It keeps the target entry keys and scope for subclasses, and sets
 * matched once at construction from getIndex().hasWeakReference(targets).
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.ObjectIdSet;
import com.zendeno.core.heap.EntryKey;

import java.util.Set;

abstract class ReferenceQuery extends ReferenceVisitor
{
	protected Set<EntryKey> targets;
	protected boolean matched;
	protected ObjectIdSet scope;

	protected ReferenceQuery(HeapAnalysisSession session, ObjectIdSet scope, Set<EntryKey> targets)
	{
		super(session);
		this.scope = scope;
		this.targets = targets;
		this.matched = getIndex().hasWeakReference(targets);
	}
}
