/*
 * Checks the k-way merge on runs written by hand in the run layout, where each block is a key
 * varint, a zero, optional ints, then a length-prefixed payload, and a zero in key position ends a
 * run. The first test lays runs end to end in one file and lets PackMerger.loadRecords open a
 * cursor at each start offset. The second builds cursors over in-memory runs itself. Both pull
 * blocks from a MergeIterator and compare their order with a fixed list.
 */
package xyz.dravanix.loader.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeTest {
	/** Writes one block in the run layout; ints are written when given. */
	private static void block(final DataOutputStream out, final long key, final int[] ints, final byte... data)
			throws IOException {
		PackMerger.writeVarLong(out, key);
		// The zero after the single key ends the key list, so every block here carries exactly one
		// key.
		PackMerger.writeVarLong(out, 0);
		if (ints != null) {
			for (final int value : ints) {
				out.writeInt(value);
			}
		}
		PackMerger.writeVarLong(out, data.length);
		out.write(data);
	}

	@Test
	void runsMergeSmallestKeyFirstKeepingEqualKeys(@TempDir final File dir) throws IOException {
		final File file = new File(dir, "runs");
		final long[][] runs = {{1, 4}, {2, 4}, {3}};
		final List<Long> offsets = new ArrayList<>();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int run = 0; run < runs.length; ++run) {
				// out.size() counts the bytes written so far, so each entry is the byte offset
				// where that run begins in the file.
				offsets.add(Long.valueOf(out.size()));
				for (final long key : runs[run]) {
					// The run number is the payload, so each merged block shows which run it came
					// from.
					block(out, key, null, (byte) run);
				}
				// A zero where the next key would go ends the run.
				PackMerger.writeVarLong(out, 0);
			}
		}
		final TreeSet<MergeCursor> cursors = new TreeSet<>();
		PackMerger.loadRecords(offsets, cursors, file.getPath());
		final MergeIterator merge = new MergeIterator(cursors);
		final long[] keys = {1, 2, 3, 4, 4};
		// The two key-4 blocks must come out run 0 before run 1, so equal keys keep their run
		// order.
		final byte[] runOf = {0, 1, 2, 0, 1};
		for (int i = 0; i < keys.length; ++i) {
			final SortedBlock block = (SortedBlock) merge.next();
			assertEquals(keys[i], ((Long) block.keys.get(0)).longValue());
			assertArrayEquals(new byte[] {runOf[i]}, block.data);
		}
		assertFalse(merge.hasNext());
	}

	@Test
	void blocksWithIntsSortByIntsThenLengthThenUnsignedBytes() throws IOException {
		final int[] low = {0, 0, 0, 5};
		final int[] high = {1, 0, 0, 0};
		final ByteArrayOutputStream[] runs = {new ByteArrayOutputStream(), new ByteArrayOutputStream(),
				new ByteArrayOutputStream()};
		final DataOutputStream run0 = new DataOutputStream(runs[0]);
		block(run0, 1, high, (byte) 9);
		block(run0, 1, high, (byte) 0, (byte) 0);
		final DataOutputStream run1 = new DataOutputStream(runs[1]);
		block(run1, 1, low, (byte) 7, (byte) 7, (byte) 7);
		block(run1, 1, high, (byte) 0x80);
		final DataOutputStream run2 = new DataOutputStream(runs[2]);
		block(run2, 1, high, (byte) 1);
		final TreeSet<MergeCursor> cursors = new TreeSet<>();
		for (int i = 0; i < runs.length; ++i) {
			PackMerger.writeVarLong(new DataOutputStream(runs[i]), 0);
			final MergeCursor cursor = new MergeCursor(i);
			cursor.hasInts = true;
			cursor.stream = new DataInputStream(new ByteArrayInputStream(runs[i].toByteArray()));
			// Each cursor reads its first block before it joins the TreeSet, which places it by
			// comparison at insertion.
			cursor.loadNext();
			cursors.add(cursor);
		}
		final MergeIterator merge = new MergeIterator(cursors);
		// low's first int 0 is below high's 1, so the 3-byte block leads despite its length. Among
		// the high blocks, length 1 comes before the 2-byte {0, 0}. 0x80 counts as 128, after 9,
		// not as -128.
		final byte[][] expected = {{7, 7, 7}, {1}, {9}, {(byte) 0x80}, {0, 0}};
		for (final byte[] data : expected) {
			assertArrayEquals(data, merge.nextBlock().data);
		}
		assertFalse(merge.hasNext());
	}
}
