/*
 * Builds .rlib byte images for tests. dataset writes a file head and one cluster, cluster lays out
 * a record table followed by the record blocks, and classInfo turns a table of class rows into the
 * columns of the first record. Every piece goes through Bits, which collects bits as characters
 * and packs them in block, so each head, table and record is packed and word-swapped on its own
 * before the pieces are joined. ends and chars produce the string columns that records carry, and
 * write stores the finished bytes.
 */
package prirotor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writes small offline-map files in the .rlib format (notes/prirotor.md §9) for the tests. */
public final class RlibWriter {

	private RlibWriter() {}

	/**
	 * A dynamic dataset (capability 0x02000000): the head, then one cluster holding the ClassInfo
	 * record of the classes (class id = row; each class is { name, attr, type, attr, type, ... })
	 * and the records of the given class ids.
	 */
	public static byte[] dataset(int version, String[][] classes, int[] classIds, Bits... records)
			throws IOException {
		// Slot 0 always holds the ClassInfo record under id -24 and the records follow in argument
		// order. classIds must therefore have at least records.length entries, or the loop throws;
		// any extra entries are ignored.
		int[] ids = new int[records.length + 1];
		byte[][] blocks = new byte[ids.length][];
		ids[0] = -24;
		blocks[0] = classInfo(classes).block();
		for (int i = 0; i < records.length; i++) {
			ids[i + 1] = classIds[i];
			blocks[i + 1] = records[i].block();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The head is 96 bits, so block packs it into 12 bytes and byte-reverses only the first
		// two words; the third, holding the version and the zero field, stays in written order.
		out.write(new Bits().put(32, 0x65766172).put(32, 0x02000000).put(16, version).put(16, 0).block());
		out.write(cluster(ids, blocks));
		return out.toByteArray();
	}

	/** The ClassInfo record. */
	private static Bits classInfo(String[][] classes) {
		List<String> names = new ArrayList<String>(), attrs = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		int[] attrEnds = new int[classes.length];
		for (int c = 0; c < classes.length; c++) {
			names.add(classes[c][0]);
			// Attribute pairs start at index 1, so each row needs an odd length; an even one makes
			// a + 1 run off the row and throws.
			for (int a = 1; a < classes[c].length; a += 2) {
				attrs.add(classes[c][a]);
				types.add(Integer.valueOf(classes[c][a + 1]));
			}
			// attrEnds holds the running attribute count: rows with 2 and then 0 attributes give
			// {2, 2}.
			attrEnds[c] = attrs.size();
		}
		int[] typeIds = new int[types.size()];
		for (int i = 0; i < typeIds.length; i++)
			typeIds[i] = types.get(i).intValue();
		String[] n = names.toArray(new String[0]), a = attrs.toArray(new String[0]);
		// Columns are in a fixed order. The zero-filled ones get one entry per class or per
		// attribute, and the last two are empty, which record writes as a bare length 0.
		return new Bits().record(ends(n), chars(n), new int[classes.length], attrEnds, ends(a), chars(a), typeIds,
				new int[typeIds.length], new int[classes.length], new int[0], new int[0]);
	}

	/** A cluster: 6-byte head, the record table (class id, size), then the records. */
	private static byte[] cluster(int[] classIds, byte[][] records) throws IOException {
		int[] sizes = new int[records.length];
		for (int i = 0; i < records.length; i++)
			sizes[i] = records[i].length;
		// The table is itself a two-column record of class ids and byte sizes, and the sizes count
		// the record blocks after they have been packed.
		byte[] table = new Bits().record(classIds, sizes).block();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Six bytes: block byte-reverses only the first four and leaves the last two as written;
		// the middle field is the packed table's length.
		out.write(new Bits().put(16, 0).put(16, table.length).put(16, 0).block());
		out.write(table);
		for (byte[] record : records)
			out.write(record);
		return out.toByteArray();
	}

	/** The end offset of each string in the strings joined. */
	public static int[] ends(String... strings) {
		int[] ends = new int[strings.length];
		// end carries the running total, so ends("LAKE", "AB") gives {4, 6}; an empty string
		// repeats the previous end.
		for (int i = 0, end = 0; i < strings.length; i++)
			ends[i] = end += strings[i].length();
		return ends;
	}

	/** The characters of the strings joined. */
	public static int[] chars(String... strings) {
		String all = String.join("", strings);
		int[] chars = new int[all.length()];
		for (int i = 0; i < chars.length; i++)
			chars[i] = all.charAt(i);
		return chars;
	}

	public static void write(File file, byte[] data) throws IOException {
		// getParentFile must not be null, so the file needs a directory in its path.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** One block: bits written MSB first; every 32-bit word but the last stored little-endian. */
	public static final class Bits {
		/**
		 * One character per bit, '0' or '1', in the order written.
		 */
		private final StringBuilder bits = new StringBuilder();

		Bits put(int count, int value) {
			// Only the low count bits of value are written, highest first; with count 32 a
			// negative value such as -24 goes out as its two's-complement pattern.
			for (int i = count - 1; i >= 0; i--)
				bits.append((value >>> i & 1) != 0 ? '1' : '0');
			return this;
		}

		Bits uvlc(int b, int value) {
			// Short form: a 0, then b bits. Otherwise m is the highest set bit, and m - b + 1
			// ones, a 0 and the low m bits follow, with the top bit implied. For example, uvlc(3,
			// 32) has m = 5 and writes 111, 0, 00000.
			if (value < 1 << b)
				return put(1, 0).put(b, value);
			int m = 31 - Integer.numberOfLeadingZeros(value);
			for (int p = m - b + 1; p > 0; p--)
				put(1, 1);
			return put(1, 0).put(m, value);
		}

		/** A record: one ignored uvlc1, then one array per column (type 2, 32-bit values). */
		public Bits record(int[]... columns) {
			uvlc(1, 0);
			for (int[] column : columns) {
				// An empty column is only its length 0; a non-empty one then carries the 7-bit tag
				// 2, the width 32 via uvlc(3, 32), and each value in 32 bits.
				uvlc(8, column.length);
				if (column.length == 0)
					continue;
				put(7, 2).uvlc(3, 32);
				for (int v : column)
					put(32, v);
			}
			return this;
		}

		byte[] block() {
			// Rounds up to whole bytes; the unused low bits of the last byte stay 0.
			byte[] out = new byte[(bits.length() + 7) / 8];
			for (int i = 0; i < bits.length(); i++)
				if (bits.charAt(i) == '1')
					out[i / 8] |= 0x80 >>> (i % 8);
			// The test w + 4 < length skips the final group of bytes. With 8 bytes only bytes 0-3
			// are swapped; with 10 bytes, 0-3 and 4-7 are swapped and 8-9 are left alone.
			for (int w = 0; w + 4 < out.length; w += 4) {
				byte t = out[w];
				out[w] = out[w + 3];
				out[w + 3] = t;
				t = out[w + 1];
				out[w + 1] = out[w + 2];
				out[w + 2] = t;
			}
			return out;
		}
	}
}
