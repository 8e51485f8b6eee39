/*
 * Vertices are object indexes shifted by 2, so the synthetic root (rootIndex -1) is vertex 1, and
 * 0 can mean unvisited, no ancestor, or no dominator. compute runs a fixed order: buildTree
 * collects the root set, markReachable numbers vertices in DFS preorder along outgoing references,
 * and accumulateRetained turns the edges from visitEdges into semidominators and immediate
 * dominators. The working arrays are closed once the dominators are known. Progress runs 0 to 50
 * during the DFS and 50 to 100 during the dominator pass.
 */
package com.zendeno.core.d.dominator;

import com.zendeno.core.event.ProgressStage;
import com.zendeno.core.decode.ProgressReporter;
import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.HeapItem;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.nativearray.NativeArrayBase;
import com.zendeno.core.nativearray.NativeIntStore;
import com.zendeno.core.dump.outgoing.HeapEntry;
import com.zendeno.core.dump.outgoing.ReferenceVisitor;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.HeapValueType;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.sets.BitVisitedSet;
import com.zendeno.core.util.collections.sets.VisitedSet;
import com.zendeno.core.util.collections.lists.IdTree;

import java.io.IOException;

/**
 * Computes the immediate dominators of the heap reference graph with a
 * Lengauer-Tarjan style algorithm (iterative DFS, semidominators, buckets and
 * path compression) and hands them to a {@link DominatorTreeBuilder}.
 */
public class RetainedSizeCalculator implements AutoCloseable
{
	private HeapAnalysisSession snapshot;

	/** Members of the root set, the children of the synthetic root. */
	private NativeIntStore parents;

	/**
	 * Root-set ids as a set; visitEdges uses membership to give those vertices the root as their
	 * only edge. It is cleared at the end of compute.
	 */
	private VisitedSet tree;
	/** Vertices by preorder number. */
	private NativeIntStore order;

	/** Immediate dominator of each vertex. */
	private NativeIntStore dominators;

	/** DFS parent of each vertex. */
	private NativeIntStore firstChild;

	/** Ancestor links of the path-compressed forest; 0 means no ancestor. */
	private NativeIntStore ancestors;

	/** Label of each vertex used when evaluating paths. */
	private NativeIntStore minPreorder;

	/** Preorder number of each vertex, later replaced by its semidominator number. */
	private NativeIntStore sizes;

	/**
	 * First a size bound (item count + 1) for order, then reset and reused as the preorder
	 * counter; it ends as the number of reached vertices.
	 */
	private int nodeCount;

	public static int rootIndex = -1;

	private final DominatorTreeBuilder resultBuilder;

	private NativeArrayBase result;

	public RetainedSizeCalculator(HeapAnalysisSession snapshot, NativeIntStore rootSet) throws IOException
	{
		this.snapshot = snapshot;
		snapshot.reportProgress(ProgressStage.CALCULATING_RETAINED_SIZES, 0);
		this.resultBuilder = new DominatorTreeBuilder(snapshot, rootSet);
	}

	@Override
	public void close()
	{
		if (parents != null) parents.close();
		if (dominators != null) dominators.close();
		if (firstChild != null) firstChild.close();
		if (ancestors != null) ancestors.close();
		if (order != null) order.close();
		if (minPreorder != null) minPreorder.close();
		if (sizes != null) sizes.close();
		resultBuilder.deleteTempFile();
	}

	/**
	 * Computes the immediate dominators of all reachable vertices and builds
	 * the dominator tree from them.
	 */
	public DominatorFile compute(ProgressReporter progress) throws IOException
	{
		// initialize n
		nodeCount = snapshot.getItemCount() + 1;

		// The largest vertex is maxId + 2, so arrays indexed by vertex need maxId + 3 slots.
		int maxIndex = snapshot.getMaxId() + 3;
		try
		{
			NativeIntStore bucket = null;
			try
			{
				buildTree();

				order = new NativeIntStore(nodeCount + 1);

				// initialize firstChild, minPreorder, sizes arrays
				firstChild = new NativeIntStore(maxIndex);
				minPreorder = new NativeIntStore(maxIndex);
				sizes = new NativeIntStore(maxIndex);

				// Restarting at 0 makes the root vertex (rootIndex + 2 = 1) preorder number 1.
				nodeCount = 0;
				markReachable(rootIndex + 2);

				// initialize ancestors[]
				ancestors = new NativeIntStore(maxIndex);

				// initialize dominators array
				dominators = new NativeIntStore(maxIndex);

				// bucket is initially empty
				// It is actually a linked list.
				bucket = new NativeIntStore(maxIndex);
				// -1 ends a list. A vertex's slot serves both as the head of its own bucket and as
				// the next link within the bucket it sits in.
				bucket.fill(-1);
				accumulateRetained(bucket);
			}
			finally
			{
				if (order != null) order.close();
				if (firstChild != null) firstChild.close();
				if (minPreorder != null) minPreorder.close();
				if (sizes != null) sizes.close();
				if (ancestors != null) ancestors.close();
				if (bucket != null) bucket.close();
				if (parents != null) parents.close();
				tree = null;
			}

			/* write dominators */
			result = createRetainedSizes(snapshot.getItemCount());
			// dominators is still open here; the outer finally closes it only after the builder
			// returns.
			return resultBuilder.buildDominatorTree(dominators, result, progress);
		}
		finally
		{
			if (dominators != null) dominators.close();
		}
	}

	public static NativeArrayBase createRetainedSizes(int maxIndex)
	{
		return NativeArrayBase.createSparse(0, maxIndex, HeapAnalysisSession.ID_SIZE);
	}

	private void accumulateRetained(NativeIntStore bucket) throws IOException
	{
		EdgeCallback callback = new EdgeCallback()
		{
			@Override
			public void visit(int v, int w)
			{
				v += 2;
				w += 2;

				// w >= 0 admits the root (shifted to 1) and every real index. The check sizes(u) >
				// 0 ignores vertices the DFS never reached, whose number is 0.
				if (w >= 0)
				{
					int u = findRoot(w);
					if (sizes.get(u) < sizes.get(v) && sizes.get(u) > 0)
					{
						// lower the semidominator of v
						sizes.set(v, sizes.get(u));
					}
				}
			}
		};

		// Walks reverse preorder down to 2, skipping the root, so higher-numbered vertices are
		// already linked into the forest. Progress example: with nodeCount 1000, i 1000 reports 50
		// and i 2 reports 99.
		for (int i = nodeCount; i >= 2; i--)
		{
			snapshot.reportProgress(ProgressStage.CALCULATING_RETAINED_SIZES, 50L + (nodeCount - i) * 50L / nodeCount);

			int w = order.get(i);
			visitEdges(w - 2, callback);

			// add w to the bucket of its semidominator
			bucket.set(w, bucket.get(order.get(sizes.get(w))));
			bucket.set(order.get(sizes.get(w)), w);

			// Links w under its DFS parent only after w's own edges were evaluated.
			setParent(firstChild.get(w), w);

			// implicitly define the immediate dominators of the vertices in the parent's bucket
			int v = bucket.get(firstChild.get(w));
			while (v != -1)
			{
				int ww = findRoot(v);
				if (sizes.get(ww) < sizes.get(v))
				{
					dominators.set(v, ww);
				}
				else
				{
					dominators.set(v, firstChild.get(w));
				}
				v = bucket.get(v);
			}

			// The parent's bucket is emptied once each member has a provisional dominator.
			bucket.set(firstChild.get(w), -1);
		}

		// In this preorder pass, a vertex whose provisional dominator differs from its
		// semidominator vertex takes that dominator's dominator. That value is already final
		// because it has a smaller preorder number.
		for (int i = 2; i <= nodeCount; i++)
		{
			int w = order.get(i);
			if (dominators.get(w) != order.get(sizes.get(w)))
				dominators.set(w, dominators.get(dominators.get(w)));
		}

		dominators.set(rootIndex + 2, 0);
	}

	private void buildTree()
	{
		// Pending items of every type except INSTANCES form the root set. The bit set drops
		// duplicate ids, and parents receives them in the set's iteration order.
		tree = new BitVisitedSet();
		for (int i = 0; i < snapshot.getPendingItems().size(); i++)
		{
			HeapItem hi = (HeapItem) snapshot.getPendingItems().get(i);
			if (hi.getType() != ReferenceType.INSTANCES)
				tree.add((int) hi.getId());
		}
		parents = new NativeIntStore(tree.size());
		int i = 0;
		for (IntIterator it = tree.iterator(); it.hasNext();)
		{
			parents.set(i++, it.next());
		}
	}

	private void markReachable(int start) throws UnsupportedOperationException, IOException
	{
		// perform non-recursive DFS from the given start vertex
		int stackSize = 1 << 11;
		int[] stack = new int[stackSize];
		NativeIntStore[] children = new NativeIntStore[stackSize];
		int[] indexes = new int[stackSize];

		int top = 0;

		int v = start;
		NativeIntStore childs = parents;
		int index = 0;

		stack[top] = v;
		children[top] = childs;
		indexes[top] = index;
		top++;

		while (top > 0)
		{
			// v is current vertex
			v = stack[top - 1];
			childs = children[top - 1];
			index = indexes[top - 1];

			// hasn't been visited yet => Visiting
			if (sizes.get(v) == 0)
			{
				// assign the next preorder number
				nodeCount++;
				sizes.set(v, nodeCount);
				// preorder-ing
				order.set(nodeCount, v);
				// the label starts as the vertex itself
				minPreorder.set(v, v);
			}
			if (index < childs.length())
			{
				int ww = childs.get(index++);
				indexes[top - 1] = index;
				// Child lists hold object indexes, so each one is shifted to a vertex number
				// before the visited check.
				ww += 2;
				if (sizes.get(ww) == 0)
				{
					// unvisited: record the DFS parent and descend
					firstChild.set(ww, v);
					// The child's outgoing list is fetched as the child is pushed, and closed when
					// that level is popped.
					childs = collectReachable(ww - 2);
					if (top == stackSize)
					{
						int newStackSize = stackSize << 1;
						int[] newStack = new int[newStackSize];
						System.arraycopy(stack, 0, newStack, 0, stackSize);
						stack = newStack;
						int[] newIndexes = new int[newStackSize];
						System.arraycopy(indexes, 0, newIndexes, 0, stackSize);
						indexes = newIndexes;

						NativeIntStore[] newChildren = new NativeIntStore[newStackSize];
						System.arraycopy(children, 0, newChildren, 0, stackSize);
						children = newChildren;

						stackSize = newStackSize;
					}
					stack[top] = ww;
					children[top] = childs;
					indexes[top] = 0;
					++top;
					if (nodeCount % 1000 == 0)
					{
						// Reports progress every 1000 numbers on a 0 to 50 scale; for example,
						// 5000 of 20000 items gives 12.
						snapshot.reportProgress(ProgressStage.CALCULATING_RETAINED_SIZES, nodeCount * 50L / snapshot.getItemCount());
					}
				}
			}
			else
			{
				// parents belongs to the field and is closed by compute, not here.
				if (childs != parents)
					childs.close();
				top--;
			}
		}
	}

	private NativeIntStore collectReachable(int index) throws IOException
	{
		// Collects the non-null outgoing target indexes, plus the getLength() value of the
		// ClassDump for an entry with class info. The caller owns the returned store and must
		// close it.
		IdTree ids = new IdTree();
		snapshot.visitOutgoing(index, new ReferenceVisitor()
		{
			@Override
			public boolean accept(HeapEntry e)
			{
				if (e.getInfo() != null)
				{
					ClassDump classDump = (ClassDump) snapshot.getObjectMap().get(e.getInfo());
					if (classDump != null)
						ids.add((int) classDump.getLength());
				}
				return true;
			}

			@Override
			public boolean visit(int targetIndex, int fieldNum, boolean nullRef)
			{
				if (targetIndex >= 0 && !nullRef)
					ids.add(targetIndex);
				return true;
			}
		});
		NativeIntStore nis = new NativeIntStore(ids.size());
		nis.copyFromList(ids);
		return nis;
	}

	public NativeArrayBase getResult()
	{
		return result;
	}

	private void visitEdges(int index, EdgeCallback callback) throws IOException
	{
		// A root-set member reports a single edge to rootIndex. Other vertices report each index
		// from the session iterator, where -2 marks that the class's instances follow as extra
		// edges, excluding the object itself.
		if (tree.contains(index))
		{
			callback.visit(index, rootIndex);
		}
		else
		{
			boolean isClass = false;
			for (IntIterator it = snapshot.getIterator(index, false, false); it.hasNext();)
			{
				int targetIndex = it.next();
				if (targetIndex == -2)
				{
					isClass = true;
					continue;
				}
				callback.visit(index, targetIndex);
			}

			if (isClass)
			{
				RecordInfo recordInfo = snapshot.getItemData(index);
				if (recordInfo.getValueType() == HeapValueType.CONCRETE_CLASS && recordInfo.getInfo().getInstances() != null)
				{
					for (IntIterator it = recordInfo.getInfo().getInstances().iterator(); it.hasNext();)
					{
						int targetIndex = it.next();
						if (targetIndex != index)
							callback.visit(index, targetIndex);
					}
				}
			}
		}
	}

	/**
	 * Example: ancestors run v to a to b to r, and r has none. v and a are pushed, then a and then
	 * v are popped, each taking its ancestor's label when that label has a smaller number and
	 * pointing past it to r.
	 */
	private void compressPath(int v)
	{
		IntStack stack = new IntStack();
		while (ancestors.get(ancestors.get(v)) != 0)
		{
			stack.push(v);
			v = ancestors.get(v);
		}
		while (stack.count() > 0)
		{
			v = stack.pop();
			if (sizes.get(minPreorder.get(ancestors.get(v))) < sizes.get(minPreorder.get(v)))
				minPreorder.set(v, minPreorder.get(ancestors.get(v)));
			ancestors.set(v, ancestors.get(ancestors.get(v)));
		}
	}

	/**
	 * Returns the vertex itself when it has no ancestor; otherwise it returns the lowest-numbered
	 * label on its compressed path.
	 */
	private int findRoot(int v)
	{
		/* A vertex without an ancestor is its own root. */
		if (ancestors.get(v) == 0)
			return v;

		compressPath(v);
		return minPreorder.get(v);
	}

	private void setParent(int ww, int v)
	{
		ancestors.set(v, ww);
	}

	/**
	 * Receives an edge as raw indexes; the calculator's callback shifts both by 2.
	 */
	public interface EdgeCallback
	{
		void visit(int v, int w);
	}
}
