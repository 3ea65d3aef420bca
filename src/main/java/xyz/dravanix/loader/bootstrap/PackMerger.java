/*
 * Sorts compressed block data by key with an external merge sort spread over temporary files.
 * mergeStreams inflates the input, gathers SortedBlock records into key-sorted runs of about 16
 * MiB and writes them one after another to the run file, keeping each run's byte offset. While
 * more than 64 runs remain, groups of 64 are merged into a new file through loadRecords and
 * MergeIterator, and the old file is deleted. A last merge writes only the block data, in key
 * order, to the target stream. The shared classNameKey string drives the byte helpers that
 * decodeText turns into the pass file suffix.
 */
package xyz.dravanix.loader.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class PackMerger {
    /**
     * Each byte from the helper arrays tests one character of this string at a fixed index up to
     * 18, so changing it changes the pass file suffix, and a string under 19 characters makes
     * those helpers throw StringIndexOutOfBoundsException.
     */
    public static volatile String classNameKey = "xyz.dravanix.loader.e";

    // Opens one cursor per run offset in the file; cursors that still hold a block go into the set.
    public static long loadRecords(List<Long> offsets, TreeSet<MergeCursor> cursors, String path) throws IOException {
        long loaded = 0;
        // Splits a 64 MiB buffer budget across the cursors, so 64 runs get 1 MiB each. An empty
        // list, from a pack with no blocks, opens no cursor.
        int bufferSize = 67108864 / Math.max(offsets.size(), 1);
        for (int i = 0; i < offsets.size(); i++) {
            // Each cursor opens its own stream on the same file, so every run is read from its own
            // position without sharing a file pointer.
            FileInputStream is = new FileInputStream(path);
            is.skip(offsets.get(i).longValue());
            MergeCursor mc = new MergeCursor(i);
            mc.hasInts = false;
            mc.stream = new DataInputStream(new BufferedInputStream(is, bufferSize));
            // Reads the cursor's first block; a run that holds only its trailing zero leaves block
            // null and is not added to the set.
            loaded += mc.loadNext();
            if (mc.block != null) {
                cursors.add(mc);
            }
        }
        return loaded;
    }

    // Inflates the input, writes key-sorted runs to a file, merges them in passes of 64 runs
    // and finally writes the merged block data to the target stream.
    public static void mergeStreams(InputStream inputStream, TempFileOutputStream targetStream, String runPath) throws IOException {
        FileOutputStream stream = new FileOutputStream(runPath);
        int bufferSize = 1048576;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream, bufferSize));
        Inflater inflater = new Inflater();
        int inflaterBufferSize = 1048576;
        DataInputStream in = new DataInputStream(new InflaterInputStream(inputStream, inflater, inflaterBufferSize));
        // The 4-byte header and the following varlong are read and discarded so the stream sits on
        // the first SortedBlock.
        byte[] headerData = new byte[4];
        in.readFully(headerData);
        readVarLong(in);
        // Counts every byte written to the run file, from writeVarLong's return values and data
        // lengths, so each value stored in offsets is the byte position where a run starts.
        long offset = 0;
        List offsets = new ArrayList();
        boolean finished = false;
        while (!finished) {
            int runSize = 0;
            TreeMap run = new TreeMap();
            while (true) {
                int maxRunSize = 16777216;
                // The limit is checked before each read, so a run can pass 16 MiB by up to one
                // block: with 10 MiB blocks the first gives 10 MiB, a second is still read to give
                // 20 MiB, then the run closes.
                if (runSize < maxRunSize) {
                    SortedBlock sb = SortedBlock.read(in, false);
                    if (sb == null) {
                        // The run gathered so far is still written below; the flag only stops the
                        // outer loop afterwards.
                        finished = true;
                        break;
                    } else {
                        int valueSize = sb.data.length;
                        runSize = runSize + valueSize;
                        Iterator<Long> keyIter = sb.keys.iterator();
                        while (keyIter.hasNext()) {
                            // Every key of a block maps to the same data array, while runSize
                            // counts that data once. A key that repeats within a run keeps the
                            // data of the block read last.
                            run.put(keyIter.next(), sb.data);
                        }
                    }
                } else {
                    break;
                }
            }
            if (run.keySet().size() != 0) {
                offsets.add(Long.valueOf(offset));
                Iterator<Long> keyIter2 = run.keySet().iterator();
                while (keyIter2.hasNext()) {
                    long key = keyIter2.next().longValue();
                    // Record layout is key, a zero varlong, data length, then the data; key 300
                    // with 5 data bytes adds 2+1+1+5 = 9 bytes to offset.
                    offset += writeVarLong(out, key);
                    offset += writeVarLong(out, 0);
                    byte[] data = (byte[]) run.get(Long.valueOf(key));
                    offset += writeVarLong(out, data.length);
                    out.write(data);
                    offset += data.length;
                }
                // A single zero byte closes each run.
                offset += writeVarLong(out, 0);
            } else {
                break;
            }
        }
        // Closing flushes the buffered output so loadRecords can read the complete runs from the
        // file.
        out.close();
        // Each pass cuts the run count to about a 64th: 200 runs become groups of 64, 64, 64 and
        // 8, giving 4 runs for the final merge.
        while (offsets.size() > 64) {
            List offsets2 = new ArrayList();
            long offset2 = 0;
            DataOutputStream stream2 = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(runPath + decodeText(outputSuffixBytes(), 2066557456)), bufferSize));
            while (offsets.size() > 0) {
                offsets2.add(Long.valueOf(offset2));
                TreeSet records = new TreeSet();
                int count = Math.min(offsets.size(), 64);
                // group is a view of the first count offsets, and loadRecords opens one cursor per
                // entry.
                List group = offsets.subList(0, count);
                loadRecords(group, records, runPath);
                MergeIterator mi = new MergeIterator(records);
                while (mi.hasNext()) {
                    SortedBlock sb2 = (SortedBlock) mi.next();
                    // Only the first key of each merged block is written, so every record in the
                    // new file carries one key.
                    offset2 += writeVarLong(stream2, ((Long) sb2.keys.get(0)).longValue());
                    offset2 += writeVarLong(stream2, 0);
                    offset2 += writeVarLong(stream2, sb2.data.length);
                    stream2.write(sb2.data);
                    offset2 += sb2.data.length;
                }
                // Drops the merged group; the next loop turn takes the following 64 offsets.
                offsets = offsets.subList(count, offsets.size());
                offset2 += writeVarLong(stream2, 0);
            }
            offsets = offsets2;
            stream2.close();
            // The old run file is deleted only after the new one is closed, and runPath then moves
            // to the new name, so the suffix is appended once per pass.
            new File(runPath).delete();
            runPath = runPath + decodeText(outputSuffixBytes(), 2066557456);
        }
        TreeSet records2 = new TreeSet();
        // Wraps the caller's stream without closing it; only flush is called, so targetStream
        // stays open.
        DataOutputStream out2 = new DataOutputStream(targetStream);
        loadRecords(offsets, records2, runPath);
        MergeIterator mi2 = new MergeIterator(records2);
        while (mi2.hasNext()) {
            // Keys and lengths are dropped here, so the target receives only the data bytes, in
            // key order.
            out2.write(((SortedBlock) mi2.next()).data);
        }
        new File(runPath).delete();
        out2.flush();
        in.close();
        // end releases the Inflater's native resources.
        inflater.end();
    }

    // Reads a variable-length value stored as 7-bit groups, low group first.
    public static long readVarLong(DataInputStream in) throws IOException {
        // A byte with its high bit set means more groups follow; the cast to byte turns that bit
        // into a negative sign.
        int first = in.read();
        if (first < 0) {
            throw new EOFException();
        }
        long head = (byte) first;
        if (head >= 0) {
            return head;
        }
        // Example: bytes 0xAC 0x02 give 0x2C, then 0x2C | (2 << 7) = 300.
        long result = 127 & head;
        int shift = 7;
        int maxShift = 64;
        // Reads at most 10 bytes in all; if the tenth still has its high bit set, the value built
        // so far is returned without an error.
        while (shift < maxShift) {
            int next = in.read();
            if (next < 0) {
                throw new EOFException();
            }
            long part = (byte) next;
            result |= (part & 127) << shift;
            if (part >= 0) {
                return result;
            }
            shift += 7;
        }
        return result;
    }

    /**
     * Builds two bytes, each picking one of two constants by testing one character of
     * classNameKey.
     */
    public static byte[] nextInputSuffixBytes() {
        return new byte[]{classNameKey.charAt(18) == '.' ? (byte) 93 : (byte) 25, classNameKey.charAt(15) == 'e' ? (byte) -74 : (byte) 48};
    }

    /**
     * Returns a new array on every call, which matters because decodeText overwrites the array it
     * is given.
     */
    public static byte[] outputSuffixBytes() {
        return new byte[]{classNameKey.charAt(12) == 'l' ? (byte) 66 : (byte) -37, classNameKey.charAt(15) == 'e' ? (byte) -44 : (byte) 51};
    }

    /**
     * Writes the inverse of readVarLong and returns the byte count; 0 takes 1 byte, 300 writes
     * 0xAC 0x02 and returns 2. The unsigned shift lets a negative value end after 10 bytes.
     */
    public static int writeVarLong(DataOutputStream stream, long value) throws IOException {
        long v = value;
        int size = 0;
        while ((v & -128L) != 0) {
            stream.write((byte) ((v & 0x7F) | 0x80));
            v >>>= 7;
            size++;
        }
        stream.write((byte) v);
        return size + 1;
    }

    /**
     * Each element picks one of two constants by testing one character of classNameKey; decodeText
     * uses the result as its second repeating mask.
     */
    public static byte[] keyBytes() {
        return new byte[]{classNameKey.charAt(11) == 'o' ? (byte) 69 : (byte) 94, classNameKey.charAt(7) == 'd' ? (byte) -58 : (byte) 97, classNameKey.charAt(9) == '.' ? (byte) -109 : (byte) 71, classNameKey.charAt(10) == 'o' ? (byte) 86 : (byte) 61, classNameKey.charAt(10) == 'e' ? (byte) -124 : (byte) -122, classNameKey.charAt(17) == 'x' ? (byte) -83 : (byte) 6, classNameKey.charAt(13) == 'x' ? (byte) -114 : (byte) -50, classNameKey.charAt(13) == 'o' ? (byte) -52 : (byte) -49, classNameKey.charAt(13) == 'o' ? (byte) 114 : (byte) 113, classNameKey.charAt(18) == 'y' ? (byte) 84 : (byte) 43, classNameKey.charAt(18) == 'r' ? (byte) -35 : (byte) 14, classNameKey.charAt(8) == 'd' ? (byte) -42 : (byte) -36, classNameKey.charAt(1) == 'y' ? (byte) -110 : (byte) -101, classNameKey.charAt(2) == 'z' ? (byte) -66 : (byte) -51, classNameKey.charAt(0) == 'l' ? (byte) -63 : (byte) -83, classNameKey.charAt(11) == '.' ? (byte) -69 : (byte) -60, classNameKey.charAt(3) == '.' ? (byte) 65 : (byte) 36, classNameKey.charAt(8) == 'd' ? (byte) -54 : (byte) 74, classNameKey.charAt(16) == 'e' ? (byte) -58 : (byte) -47, classNameKey.charAt(8) == 'd' ? (byte) 37 : (byte) -93, classNameKey.charAt(14) == 'y' ? (byte) -79 : (byte) -8, classNameKey.charAt(3) == '.' ? (byte) 52 : (byte) 16, classNameKey.charAt(8) == 'y' ? (byte) 56 : (byte) 52, classNameKey.charAt(16) == 'l' ? (byte) -114 : (byte) 95, classNameKey.charAt(13) == 'd' ? (byte) -98 : (byte) -72, classNameKey.charAt(14) == 'a' ? (byte) 17 : (byte) -101, classNameKey.charAt(5) == 'o' ? (byte) -61 : (byte) -120, classNameKey.charAt(9) == 'e' ? (byte) -16 : (byte) 51, classNameKey.charAt(4) == 'd' ? (byte) 121 : (byte) 64, classNameKey.charAt(5) == 'o' ? (byte) 98 : (byte) -91, classNameKey.charAt(12) == 'l' ? (byte) -68 : (byte) 12, classNameKey.charAt(13) == 'o' ? (byte) 31 : (byte) 92, classNameKey.charAt(3) == 'z' ? (byte) -20 : (byte) 110, classNameKey.charAt(1) == 'x' ? (byte) 111 : (byte) -90, classNameKey.charAt(15) == 'r' ? (byte) 60 : (byte) -63, classNameKey.charAt(16) == 'e' ? (byte) 76 : (byte) -128, classNameKey.charAt(3) == 'v' ? (byte) -87 : (byte) -73, classNameKey.charAt(3) == 'e' ? (byte) -43 : (byte) 109, classNameKey.charAt(8) == 'z' ? (byte) 38 : (byte) -102, classNameKey.charAt(8) == 'o' ? (byte) 49 : (byte) -103, classNameKey.charAt(7) == 'k' ? (byte) -87 : (byte) -81, classNameKey.charAt(10) == 'v' ? (byte) 100 : (byte) 116, classNameKey.charAt(14) == 'x' ? (byte) -7 : (byte) -19, classNameKey.charAt(3) == '.' ? (byte) 106 : (byte) -28, classNameKey.charAt(12) == 'l' ? (byte) 40 : (byte) -33, classNameKey.charAt(17) == 'r' ? (byte) -49 : (byte) 122, classNameKey.charAt(5) == 'o' ? (byte) -107 : (byte) -24, classNameKey.charAt(1) == 'k' ? (byte) 32 : (byte) 107, classNameKey.charAt(13) == 'd' ? (byte) 52 : (byte) 11, classNameKey.charAt(8) == '.' ? (byte) 33 : (byte) -95, classNameKey.charAt(12) == 'd' ? (byte) 34 : (byte) 89, classNameKey.charAt(6) == 'z' ? (byte) -35 : (byte) 103, classNameKey.charAt(3) == '.' ? (byte) 84 : (byte) -90, classNameKey.charAt(16) == 'e' ? (byte) -83 : (byte) -29, classNameKey.charAt(0) == 'e' ? (byte) -72 : (byte) 79, classNameKey.charAt(5) == 'o' ? (byte) 19 : (byte) -85, classNameKey.charAt(16) == '.' ? (byte) -31 : (byte) -48, classNameKey.charAt(4) == 'l' ? (byte) -66 : (byte) 118, classNameKey.charAt(12) == 'y' ? (byte) 115 : (byte) -52, classNameKey.charAt(5) == 'o' ? (byte) 50 : (byte) -21, classNameKey.charAt(4) == 'd' ? (byte) 85 : (byte) 49, classNameKey.charAt(11) == '.' ? (byte) 41 : (byte) 55, classNameKey.charAt(8) == 'z' ? (byte) -3 : (byte) 12, classNameKey.charAt(6) == 'r' ? (byte) 37 : (byte) 81, classNameKey.charAt(3) == 'f' ? (byte) 95 : (byte) 58, classNameKey.charAt(16) == 'e' ? (byte) 117 : (byte) 35, classNameKey.charAt(4) == 'f' ? (byte) -70 : (byte) -77, classNameKey.charAt(0) == 'v' ? (byte) 91 : (byte) -114, classNameKey.charAt(18) == '.' ? (byte) -51 : (byte) -41, classNameKey.charAt(17) == 'x' ? (byte) 38 : (byte) 30, classNameKey.charAt(1) == 'y' ? (byte) 78 : (byte) -83, classNameKey.charAt(10) == 'v' ? (byte) 95 : (byte) 91, classNameKey.charAt(4) == 'f' ? (byte) 41 : (byte) -47, classNameKey.charAt(2) == 'z' ? (byte) 44 : (byte) -15, classNameKey.charAt(14) == 'd' ? (byte) 87 : (byte) -80, classNameKey.charAt(16) == '.' ? (byte) -107 : (byte) -45, classNameKey.charAt(2) == 'x' ? (byte) -80 : (byte) 52, classNameKey.charAt(17) == '.' ? (byte) -7 : (byte) 24, classNameKey.charAt(6) == 'z' ? (byte) -44 : (byte) 56, classNameKey.charAt(6) == 'r' ? (byte) 34 : (byte) -29, classNameKey.charAt(1) == 'y' ? (byte) 115 : (byte) -107, classNameKey.charAt(3) == '.' ? (byte) -117 : (byte) -84, classNameKey.charAt(1) == 'o' ? (byte) 65 : (byte) -45, classNameKey.charAt(10) == 'k' ? (byte) 35 : (byte) 113, classNameKey.charAt(13) == 'v' ? (byte) 57 : (byte) -80, classNameKey.charAt(16) == 'e' ? (byte) 104 : (byte) -47};
    }

    /**
     * Both steps are XOR written as (a & ~b) | (b & ~a): first with the decimal digits of key,
     * then with keyBytes, each repeating by index modulo its length. The input array is changed in
     * place, then read as UTF-8.
     */
    public static String decodeText(byte[] encoded, int key) {
        byte[] seed = Integer.toString(key).getBytes();
        byte[] salt = keyBytes();
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = (byte) ((seed[i % seed.length] & (~encoded[i])) | (encoded[i] & (~seed[i % seed.length])));
            encoded[i] = (byte) ((encoded[i] & (~salt[i % salt.length])) | (salt[i % salt.length] & (~encoded[i])));
        }
        return new String(encoded, StandardCharsets.UTF_8);
    }
}
