package xyz.dravanix.loader.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackMergerTest {
	@TempDir
	File dir;

	/** Merges the pack into a target file; the run folder must be empty afterwards. */
	private byte[] merge(final InputStream pack) throws IOException {
		final File runs = new File(this.dir, "runs");
		runs.mkdir();
		final File target = new File(this.dir, "target");
		try (TempFileOutputStream out = new TempFileOutputStream(target.getPath())) {
			PackMerger.mergeStreams(pack, out, new File(runs, "run").getPath());
		}
		assertEquals(0, runs.list().length);
		return Files.readAllBytes(target.toPath());
	}

	/** Opens a pack: the 4-byte header and the skipped varint, before the blocks. */
	private static DataOutputStream packHeader(final DeflaterOutputStream deflated) throws IOException {
		final DataOutputStream out = new DataOutputStream(deflated);
		out.write(new byte[] {1, 2, 3, 4});
		PackMerger.writeVarLong(out, 777);
		return out;
	}

	private static void block(final DataOutputStream out, final String data, final long... keys) throws IOException {
		for (final long key : keys) {
			PackMerger.writeVarLong(out, key);
		}
		PackMerger.writeVarLong(out, 0);
		PackMerger.writeVarLong(out, data.length());
		out.writeBytes(data);
	}

	@Test
	void mergeStreamsWritesDataInKeyOrder() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = packHeader(new DeflaterOutputStream(bytes))) {
			block(out, "c", 30);
			block(out, "ad", 10, 40);
			block(out, "b", 20);
			block(out, "C", 30);
			PackMerger.writeVarLong(out, 0);
		}
		final byte[] merged = merge(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("adbCad", new String(merged, StandardCharsets.US_ASCII));
	}

	@Test
	void cutOffPackThrows() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = packHeader(new DeflaterOutputStream(bytes))) {
			block(out, "a", 1);
			PackMerger.writeVarLong(out, 2);
		}
		final RuntimeException thrown = assertThrows(RuntimeException.class,
				() -> merge(new ByteArrayInputStream(bytes.toByteArray())));
		assertInstanceOf(EOFException.class, thrown.getCause());
	}

	@Test
	void varLongRoundTrips() throws IOException {
		final long[] values = {0, 300, -5};
		final int[] sizes = {1, 2, 10};
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; ++i) {
			assertEquals(sizes[i], PackMerger.writeVarLong(out, values[i]));
		}
		final byte[] written = bytes.toByteArray();
		assertEquals((byte) 0xAC, written[1]);
		assertEquals((byte) 0x02, written[2]);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(written));
		for (final long value : values) {
			assertEquals(value, PackMerger.readVarLong(in));
		}
		final DataInputStream cut = new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xAC}));
		assertThrows(EOFException.class, () -> PackMerger.readVarLong(cut));
	}
}
