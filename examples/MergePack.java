import java.io.FileInputStream;
import java.io.InputStream;

import xyz.dravanix.loader.bootstrap.PackMerger;
import xyz.dravanix.loader.bootstrap.TempFileOutputStream;

/**
 * Writes the block data of the pack file PACK to OUT in key order, sorting through a run file
 * beside OUT. Run after the build: java -cp target/classes examples/MergePack.java PACK OUT
 */
public class MergePack {
	public static void main(final String[] args) throws Exception {
		try (InputStream pack = new FileInputStream(args[0]);
				TempFileOutputStream out = new TempFileOutputStream(args[1])) {
			PackMerger.mergeStreams(pack, out, args[1] + ".run");
		}
	}
}
