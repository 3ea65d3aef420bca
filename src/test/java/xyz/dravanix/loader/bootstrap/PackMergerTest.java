/*
 * Runs PackMerger.mergeStreams end to end on deflated packs and round-trips its varint helpers. A
 * pack is a 4-byte header and a varint, then blocks of key varints, a zero, a varint length and
 * the payload, closed by a zero where a key would be. The merge helper writes through a run path
 * in an empty folder and requires that folder to be empty afterwards.
 */
package xyz.dravanix.loader.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackMergerTest {
	@TempDir
	File dir;

	/** Merges the pack into a target file; the run folder must be empty afterwards. */
	private File merge(final InputStream pack) throws IOException {
		final File runs = new File(this.dir, "runs");
		runs.mkdir();
		final File target = new File(this.dir, "target");
		try (TempFileOutputStream out = new TempFileOutputStream(target.getPath())) {
			PackMerger.mergeStreams(pack, out, new File(runs, "run").getPath());
		}
		assertEquals(0, runs.list().length);
		return target;
	}

	/** Opens a pack: the 4-byte header and the skipped varint, before the blocks. */
	private static DataOutputStream packHeader(final DeflaterOutputStream deflated) throws IOException {
		final DataOutputStream out = new DataOutputStream(deflated);
		out.write(new byte[] {1, 2, 3, 4});
		PackMerger.writeVarLong(out, 777);
		return out;
	}

	private static void block(final DataOutputStream out, final byte[] data, final long... keys) throws IOException {
		for (final long key : keys) {
			PackMerger.writeVarLong(out, key);
		}
		PackMerger.writeVarLong(out, 0);
		PackMerger.writeVarLong(out, data.length);
		out.write(data);
	}

	@Test
	void mergeStreamsWritesDataInKeyOrder() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = packHeader(new DeflaterOutputStream(bytes))) {
			block(out, "c".getBytes(StandardCharsets.US_ASCII), 30);
			block(out, "ad".getBytes(StandardCharsets.US_ASCII), 10, 40);
			block(out, "b".getBytes(StandardCharsets.US_ASCII), 20);
			block(out, "C".getBytes(StandardCharsets.US_ASCII), 30);
			PackMerger.writeVarLong(out, 0);
		}
		final byte[] merged = Files.readAllBytes(merge(new ByteArrayInputStream(bytes.toByteArray())).toPath());
		// In key order this gives ad (10), b (20), C (30), ad (40): a block with two keys appears
		// once per key, and of the two key-30 blocks only the later C is written.
		assertEquals("adbCad", new String(merged, StandardCharsets.US_ASCII));

		final ByteArrayOutputStream empty = new ByteArrayOutputStream();
		try (DataOutputStream out = packHeader(new DeflaterOutputStream(empty))) {
			PackMerger.writeVarLong(out, 0);
		}
		// A pack holding only the closing zero yields an empty target.
		assertEquals(0, merge(new ByteArrayInputStream(empty.toByteArray())).length());
	}

	@Test
	void cutOffPackThrows() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = packHeader(new DeflaterOutputStream(bytes))) {
			block(out, "a".getBytes(StandardCharsets.US_ASCII), 1);
			// A key with no length or data after it makes the reader hit end of stream mid-block;
			// mergeStreams reports this as a RuntimeException wrapping the EOFException.
			PackMerger.writeVarLong(out, 2);
		}
		final RuntimeException thrown = assertThrows(RuntimeException.class,
				() -> merge(new ByteArrayInputStream(bytes.toByteArray())));
		assertInstanceOf(EOFException.class, thrown.getCause());
	}

	@Test
	void packOfMoreThan64RunsMergesInPasses() throws IOException {
		// 16 << 20 is 16,777,216 bytes, so the 65 blocks total 1,090,519,040 bytes.
		final int size = 16 << 20;
		final File pack = new File(this.dir, "pack");
		try (DataOutputStream out = packHeader(new DeflaterOutputStream(new FileOutputStream(pack)))) {
			final byte[] data = new byte[size];
			// Keys run from 65 down to 1, so the merge must fully reverse the pack. The key is
			// also written big-endian into the payload's first 8 bytes so the output can be
			// checked.
			for (long key = 65; key > 0; --key) {
				ByteBuffer.wrap(data).putLong(0, key);
				block(out, data, key);
			}
			PackMerger.writeVarLong(out, 0);
		}
		final File target;
		try (InputStream in = new FileInputStream(pack)) {
			target = merge(in);
		}
		assertEquals(65L * size, target.length());
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(target)))) {
			for (long key = 1; key <= 65; ++key) {
				assertEquals(key, in.readLong());
				// Skip the rest of the payload to reach the next block's key.
				in.skipNBytes(size - 8);
			}
		}
	}

	@Test
	void varLongRoundTrips() throws IOException {
		final long[] values = {0, 300, -5};
		// 0 fits in one byte and 300 needs two 7-bit groups. -5 needs ten, since all 64 bits of
		// its two's-complement form take ceil(64/7) = 10 groups.
		final int[] sizes = {1, 2, 10};
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; ++i) {
			assertEquals(sizes[i], PackMerger.writeVarLong(out, values[i]));
		}
		final byte[] written = bytes.toByteArray();
		// 300 is 0b100101100. Its low 7 bits 0x2C plus the continuation bit give 0xAC, and 300 >>
		// 7 = 2 gives 0x02. Index 0 holds the encoding of 0.
		assertEquals((byte) 0xAC, written[1]);
		assertEquals((byte) 0x02, written[2]);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(written));
		for (final long value : values) {
			assertEquals(value, PackMerger.readVarLong(in));
		}
		final DataInputStream cut = new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xAC}));
		// 0xAC has its continuation bit set but no byte follows, so reading ends in an
		// EOFException.
		assertThrows(EOFException.class, () -> PackMerger.readVarLong(cut));
	}
}
