package CyroNor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Reads whole files, and a torrent's data files as one run of bytes across their boundaries.
 */
public class MTFileManager {
	private Vector paths = new Vector();
	private Vector lengths = new Vector();

	/**
	 * A file's bytes, or null where it can't be read.
	 */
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

	/**
	 * Makes the next data file at its full length; data already there stays, so a resumed torrent
	 * keeps its pieces.
	 */
	public void createFile(String aPath, long aLength) throws IOException {
		new File(aPath).getAbsoluteFile().getParentFile().mkdirs();
		RandomAccessFile file = new RandomAccessFile(aPath, "rw");
		file.setLength(aLength);
		file.close();
		this.paths.addElement(aPath);
		this.lengths.addElement(new Long(aLength));
	}

	/**
	 * Reads or writes aBuffer at aOffset of the torrent's bytes.
	 */
	public synchronized void access(long aOffset, byte[] aBuffer, boolean aWrite) throws IOException {
		int done = 0;
		for (int i = 0; i < this.paths.size() && done < aBuffer.length; i++) {
			long length = ((Long) this.lengths.elementAt(i)).longValue();
			if (aOffset < length) {
				int count = (int) Math.min(length - aOffset, aBuffer.length - done);
				RandomAccessFile file = new RandomAccessFile((String) this.paths.elementAt(i), aWrite ? "rw" : "r");
				file.seek(aOffset);
				if (aWrite)
					file.write(aBuffer, done, count);
				else
					file.readFully(aBuffer, done, count);
				file.close();
				done += count;
				aOffset = 0;
			} else
				aOffset -= length;
		}
	}
}
