/*
 * Treats the files made by createFile, in the order they were made, as one contiguous byte range,
 * and maps an offset in that range onto the right files for reads and writes.
 */
package CyroNor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

// Reads whole files, and a torrent's data files as one run of bytes.
public class MTFileManager {
	private Vector paths = new Vector();

	public static byte[] viewFile(String aPath) {
		try {
			RandomAccessFile file = new RandomAccessFile(aPath, "r");
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			file.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// Data already there stays, so a resumed torrent keeps its pieces.
	public void createFile(String aPath, long aLength) throws IOException {
		new File(aPath).getAbsoluteFile().getParentFile().mkdirs();
		RandomAccessFile file = new RandomAccessFile(aPath, "rw");
		// setLength extends or cuts the file to exactly the torrent's length.
		file.setLength(aLength);
		file.close();
		this.paths.addElement(aPath);
	}

	public synchronized void access(long aOffset, byte[] aBuffer, boolean aWrite) throws IOException {
		int done = 0;
		for (int i = 0; i < this.paths.size() && done < aBuffer.length; i++) {
			RandomAccessFile file = new RandomAccessFile((String) this.paths.elementAt(i), "rw");
			if (aOffset < file.length()) {
				// With files of 10000 and 90000 bytes, offset 8000 and a 32768-byte buffer, 2000
				// bytes go to the first file, then 30768 from offset 0 of the second.
				int count = (int) Math.min(file.length() - aOffset, aBuffer.length - done);
				file.seek(aOffset);
				if (aWrite)
					file.write(aBuffer, done, count);
				else
					file.readFully(aBuffer, done, count);
				done += count;
				aOffset = 0;
			} else
				aOffset -= file.length();
			file.close();
		}
	}
}
