/*
 * Checks FileSystemCache's block store, opened with 100-byte blocks. A file written through
 * openOutput is split into numbered block files inside a _BLOCKS_ folder, reports its full size,
 * and reads back unchanged both in 70-byte chunks and byte by byte. A file placed whole in the
 * root, outside any block folder, must still be found.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files larger than a block, written and read back through the block-splitting file system. */
public class BlockFileSystemTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesAndReadsFilesAcrossBlocks() throws Exception {
    // With 100-byte blocks, 250 bytes are stored as 100, 100 and 50, and 200 bytes as exactly two
    // full blocks.
    FileStorage fs = FileSystemCache.open(tmp.getRoot().getPath(), 100);
    // 250 bytes end inside the third block, 200 bytes end exactly on a block boundary.
    for (int size : new int[] {250, 200}) {
      String name = "data/a" + size + ".bin";
      byte[] data = new byte[size];
      // The pattern depends on size, so the two files hold different bytes.
      for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + size);
      OutputStream out = fs.openOutput(name);
      out.write(data);
      out.close();

      // The folder is named after the file with a _BLOCKS_ prefix; only block 1 is asserted here.
      assertTrue(new File(tmp.getRoot(), "data/_BLOCKS_a" + size + ".bin/1").exists());
      assertEquals(size, fs.getSize(name));

      // read in chunks that cross block ends
      ByteArrayOutputStream got = new ByteArrayOutputStream();
      InputStream in = fs.openInput(name);
      // 70-byte reads end at 70, 140 and 210, so they cross the block ends at 100 and 200.
      byte[] buf = new byte[70];
      int n;
      while ((n = in.read(buf)) >= 0) got.write(buf, 0, n);
      in.close();
      assertArrayEquals(name, data, got.toByteArray());

      // read byte by byte up to the end
      in = fs.openInput(name);
      for (int i = 0; i < size; i++) assertEquals(data[i] & 0xff, in.read());
      assertEquals(-1, in.read());
      in.close();
    }
  }

  @Test
  public void findsFilesStoredWhole() throws Exception {
    // Map files are downloaded whole, not in blocks; the block store still finds them.
    Files.write(tmp.newFile("version").toPath(), "7".getBytes("UTF-8"));
    FileStorage fs = FileSystemCache.open(tmp.getRoot().getPath(), 100);
    assertTrue(fs.exists("version"));
  }
}
