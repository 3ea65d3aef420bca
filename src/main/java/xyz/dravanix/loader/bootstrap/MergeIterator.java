/*
 * Performs a k-way merge: sources holds each cursor that has a current block, sorted by
 * MergeCursor ordering, and each call returns the smallest block and then advances its cursor.
 */
package xyz.dravanix.loader.bootstrap;

import java.util.Iterator;
import java.util.TreeSet;

public final class MergeIterator implements Iterator {
	public final TreeSet sources;

	@Override
	public final boolean hasNext() {
		return !this.sources.isEmpty();
	}

	@Override
	public final Object next() {
		final MergeCursor next = (MergeCursor) this.sources.first();
		// The cursor is removed before loadNext because advancing changes its sort key. It is
		// re-added only if a block remains.
		this.sources.remove(next);
		final SortedBlock result = next.block;
		next.loadNext();
		if (next.block != null) {
			this.sources.add(next);
		}
		return result;
	}

	public SortedBlock nextBlock() {
		final MergeCursor next = (MergeCursor) this.sources.first();
		this.sources.remove(next);
		final SortedBlock result = next.block;
		next.loadNext();
		if (next.block != null) {
			this.sources.add(next);
		}
		return result;
	}

	public MergeIterator(final TreeSet sources) {
		this.sources = sources;
	}
}
