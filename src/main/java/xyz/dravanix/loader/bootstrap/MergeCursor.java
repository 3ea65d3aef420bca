/*
 * Holds one input stream as a merge source, with block as its current record. Cursors sort by
 * block, and ties go to the lower order, so equal blocks from different sources stay distinct.
 */
package xyz.dravanix.loader.bootstrap;

import java.io.DataInputStream;

public final class MergeCursor implements Comparable {
	public SortedBlock block;
	public DataInputStream stream;
	public boolean hasInts;
	public int order;

	@Override
	public final int compareTo(final Object object) {
		final MergeCursor other = (MergeCursor) object;
		final int result = this.block.compareRecords(other.block);
		// For equal blocks, an order of 2 against 5 gives -1, so the cursor with order 2 sorts
		// first.
		return (0 != result) ? result : Integer.signum(this.order - other.order);
	}

	public int compareCursor(final MergeCursor other) {
		final int result = this.block.compareRecords(other.block);
		return ((0 != result) ? result : Integer.signum(this.order - other.order));
	}

	public MergeCursor(final int order) {
		this.order = order;
	}

	public final int loadNext() {
		this.block = null;
		this.block = SortedBlock.read(this.stream, this.hasInts);
		// Returns 0 once the stream is exhausted and block is null.
		return (null != this.block) ? this.block.data.length : 0;
	}
}
