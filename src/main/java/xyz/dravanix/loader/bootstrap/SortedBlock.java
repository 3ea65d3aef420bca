/*
 * Holds one record of a sorted stream: a list of long keys, four optional ints and a byte payload,
 * read from a DataInputStream and ordered by compareRecords for merging.
 */
package xyz.dravanix.loader.bootstrap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class SortedBlock implements Comparable {
	public ArrayList keys;
	public final int[] ints;
	public final byte[] data;

	public SortedBlock(final ArrayList keys, final int[] ints, final byte[] data) {
		this.keys = keys;
		this.ints = ints;
		this.data = data;
	}

	@Override
	public final int compareTo(final Object object) {
		final SortedBlock sortedBlock = (SortedBlock) object;
		return compareRecords(sortedBlock);
	}

	public final int compareRecords(final SortedBlock refBlock) {
		// Without ints, only the first key is compared, so blocks with equal first keys compare as
		// 0.
		if (ints == null) {
			final long prev = ((Long) keys.get(0)).longValue();
			final long next = ((Long) refBlock.keys.get(0)).longValue();
			if (prev < next) {
				return -1;
			} else if (prev > next) {
				return 1;
			}
			return 0;
		}
		// With ints, refBlock must also carry ints. The ints decide first: {1,2,3,4} against
		// {1,2,5,0} gives -1 at index 2.
		for (int i = 0; i < ints.length; ++i) {
			if (ints[i] < refBlock.ints[i]) {
				return -1;
			} else if (ints[i] > refBlock.ints[i]) {
				return 1;
			}
		}
		// A shorter payload sorts first, whatever its content.
		if (data.length < refBlock.data.length) {
			return -1;
		} else if (data.length > refBlock.data.length) {
			return 1;
		}
		for (int i = 0; i < data.length; ++i) {
			// Bytes compare unsigned, so 0x80 (128) sorts after 0x7f (127).
			final int prev = data[i] & 0xff;
			final int next = refBlock.data[i] & 0xff;
			if (prev < next) {
				return -1;
			} else if (prev > next) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Reads one block: zero-terminated keys, optionally four ints, then a length-prefixed byte array.
	 * Closes the stream and returns null when no keys are left.
	 */
	public static SortedBlock read(final DataInputStream src, final boolean hasInts) {
		try {
			final ArrayList keys = new ArrayList();
			long key;
			// A zero varint ends the key list, so zero can never be a key.
			while ((key = PackMerger.readVarLong(src)) != 0L) {
				keys.add(Long.valueOf(key));
			}
			if (keys.isEmpty()) {
				src.close();
				return null;
			}
			int[] ints = null;
			if (hasInts) {
				ints = new int[4];
				for (int i = 0; i < ints.length; ++i) {
					ints[i] = src.readInt();
				}
			}
			// The length varint is cast to int. If the stream ends before that many bytes,
			// readFully throws, and the exception is rethrown unchecked.
			final byte[] data = new byte[(int) PackMerger.readVarLong(src)];
			src.readFully(data);
			return new SortedBlock(keys, ints, data);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}
}
