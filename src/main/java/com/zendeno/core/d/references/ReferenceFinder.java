/*
 * Given one object index and a NamedReferenceClass, reports to a callback each object index
 * reached from that object through that kind of reference. Collection kinds go through the
 * session's outgoing-reference graph. Other kinds walk the object's outgoing record: accept
 * inspects the header to choose a branch, and visit then sees each reference with its field
 * number. Class-level kinds are read from the ClassDump in visitClassReferences.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.query.ObjectGraph;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassData;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassLoaderRef;
import com.zendeno.core.heap.Field2;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.NamedReferenceClass;
import com.zendeno.core.heap.ObjectList;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.heap.ValueRecord;

import java.io.IOException;

public class ReferenceFinder
{
	public interface IndexCallback
	{
		void accept(int index) throws IOException;
	}

	private HeapAnalysisSession session;

	public ReferenceFinder(HeapAnalysisSession session)
	{
		this.session = session;
	}

	public void visitReferrers(final int index, final NamedReferenceClass ref, final IndexCallback callback) throws IOException
	{
		if (index == -1)
			return;
		final boolean dup = session.hasDuplicateFields();
		if (ref.getReferenceType().isCollectionReference())
		{
			// MAP_KEY keeps only references flagged toObject; every other collection kind keeps
			// only those not flagged.
			final boolean mapKey = ref.getReferenceType() == ReferenceType.MAP_KEY;
			session.getOutgoingRefs().visitReferences(index, true, new ObjectGraph.ReferenceVisitor()
			{
				@Override
				public void visit(int targetIndex, boolean toObject) throws IOException
				{
					if ((toObject && mapKey) || (!toObject && !mapKey))
						callback.accept(targetIndex);
				}
			});
		}
		else
		{
			session.visitOutgoing(index, new ReferenceVisitor()
			{
				// Set only when accept takes the INSTANCE_FIELD branch; while it is null, visit
				// ignores plain references.
				private ClassData classData;

				@Override
				public boolean accept(HeapEntry e) throws IOException
				{
					// Class-related kinds match only the class whose address equals the ref's
					// holder id. That class's references are then reported directly and false is
					// returned, as in the INSTANCES branch.
					if (ref.getReferenceType().isClassRelated() && e.getValueType() == HeapValueType.CONCRETE_CLASS && ref.getHolderId().equals(e.getInfo().getAddress()))
					{
						ClassDump classDump = (ClassDump) session.getObjectMap().get(e.getInfo());
						visitClassReferences(classDump, ref, callback);
						return false;
					}
					else if (ref.getReferenceType() == ReferenceType.INSTANCES)
					{
						ClassDump classDump = (ClassDump) session.getObjectMap().get(e.getInfo());
						callback.accept((int) classDump.getLength());
						return false;
					}
					else if (ref.getReferenceType() == ReferenceType.INSTANCE_FIELD && e.getValueType() == HeapValueType.INSTANCE_OF_CLASS)
					{
						classData = e.getInfo();
						return true;
					}
					else if (ref.getReferenceType() == ReferenceType.CLASS_ARRAY_CONTENT && e.getValueType() == HeapValueType.OBJECT_ARRAY)
					{
						return true;
					}
					else
					{
						return false;
					}
				}

				@Override
				public boolean visit(int targetIndex, int fieldNum, boolean nullRef) throws IOException
				{
					// For array contents, every element is reported regardless of field number.
					if (ref.getReferenceType() == ReferenceType.CLASS_ARRAY_CONTENT)
					{
						callback.accept(targetIndex);
						return true;
					}

					if (classData == null)
						return true;

					// An empty name means any instance field, but only when the object's class is
					// the holder.
					if (ref.getName().equals(""))
					{
						if (ref.getHolderId().equals(classData.getAddress()))
							callback.accept(targetIndex);
						return true;
					}
					else
					{
						// fieldNum indexes getAllFields, and a match needs both the name and the
						// defining class's address. Returning dup lets the walk continue past a
						// match only when the session has duplicate field names.
						Field2 field = (Field2) classData.getAllFields().get(fieldNum);
						if (field.getName().equals(ref.getName()) && ref.getHolderId().equals(field.getDefiningClass().getAddress()))
						{
							callback.accept(targetIndex);
							return dup;
						}
						else
						{
							return true;
						}
					}
				}

				@Override
				public void finish()
				{
				}
			});
		}
	}

	private void visitClassReferences(ClassDump classDump, NamedReferenceClass ref, IndexCallback callback) throws IOException
	{
		ClassData classData = classDump.getInfo();
		switch (ref.getReferenceType())
		{
		case CONSTANT:
			for (ValueRecord vr : classDump.getFieldRefs())
				if (vr != null && vr.getObjectId() != null)
					callback.accept(vr.getObjectId().intValue());
			break;
		case CLASS_LOADER:
			ClassLoaderRef classLoaderRef = classDump.getClassLoaderRef();
			if (classLoaderRef != null && classLoaderRef.getObjectId() != null)
				callback.accept(classLoaderRef.getObjectId().intValue());
			break;
		case INTERFACES:
			for (ObjectList list : classDump.getArrayRefs())
				if (list != null && list.getObjectId() != null)
					callback.accept(list.getObjectId().intValue());
			break;
		case SUPERCLASS:
			if (classData.getSuperclass() != null)
			{
				// The superclass is reported by its ClassDump's getLength() value, and is skipped
				// when no dump is mapped for it.
				ClassDump superClassDump = (ClassDump) session.getObjectMap().get(classData.getSuperclass());
				if (superClassDump != null)
					callback.accept((int) superClassDump.getLength());
			}
			break;
		case STATIC_FIELD:
			// With an empty name, every Number in the static data is reported, in order.
			if (ref.getName().equals(""))
			{
				for (int i = 0; i < classDump.getData().size(); i++)
				{
					Object o = classDump.getData().get(i);
					if (o instanceof Number)
						callback.accept(((Number) o).intValue());
				}
			}
			else
			{
				// Static fields and data are matched by position. Only the first field with the
				// name is used, and a non-Number value there reports nothing.
				for (int i = 0; i < classData.getStaticFields().size(); i++)
				{
					if (((Field2) classData.getStaticFields().get(i)).getName().equals(ref.getName()))
					{
						Object o = classDump.getData().get(i);
						if (o instanceof Number)
							callback.accept(((Number) o).intValue());
						break;
					}
				}
			}
			break;
		default:
			break;
		}
	}

}
