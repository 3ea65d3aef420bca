package xyz.dravanix.loader.bootstrap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The target of PackMerger.mergeStreams: an output stream onto the file that the caller names.
 */
public final class TempFileOutputStream extends FileOutputStream {
	public TempFileOutputStream(final String path) throws FileNotFoundException {
		super(path);
	}
}
