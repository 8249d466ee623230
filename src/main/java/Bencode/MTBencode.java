/*
 * Parses bencoded bytes into a tree of MTBencode nodes whose value is a Long, byte[], Vector of
 * nodes or Hashtable from String key to node. read recurses over one shared input array, and each
 * node records its start and end there, so getRaw can return the exact bytes of any subtree. The
 * typed getters only cast value, so a caller must already know the node's kind.
 */
package Bencode;

import java.util.Hashtable;
import java.util.Vector;

// A bencoded value: Long, byte[], Vector or Hashtable. It keeps its place in the parsed bytes for the info hash.
public class MTBencode {
	private byte[] data;
	private int start;
	private int end;
	private Object value;

	public static MTBencode parse(byte[] aData) {
		try {
			return read(aData, 0);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static MTBencode read(byte[] aData, int aPos) {
		MTBencode b = new MTBencode();
		b.data = aData;
		b.start = aPos;
		byte type = aData[aPos];
		if (type == 'i') {
			// For "i42e" at 0, 'e' is at 3, so end is 4 and the digits are the 2 bytes starting at
			// 1.
			b.end = find(aData, aPos, 'e') + 1;
			b.value = new Long(Long.parseLong(new String(aData, aPos + 1, b.end - aPos - 2)));
		} else if (type == 'l' || type == 'd') {
			Vector list = new Vector();
			Hashtable dict = new Hashtable();
			aPos++;
			while (aData[aPos] != 'e') {
				MTBencode item = read(aData, aPos);
				aPos = item.end;
				if (type == 'l')
					list.addElement(item);
				else {
					MTBencode dictValue = read(aData, aPos);
					// A later duplicate key replaces the earlier one.
					dict.put(item.getString(), dictValue);
					aPos = dictValue.end;
				}
			}
			b.value = type == 'l' ? list : dict;
			b.end = aPos + 1;
		} else {
			int colon = find(aData, aPos, ':');
			// For "4:spam", the colon is at 1 and the length is 4, so bytes 2 to 5 are copied and
			// end is 6.
			byte[] bytes = new byte[Integer.parseInt(new String(aData, aPos, colon - aPos))];
			System.arraycopy(aData, colon + 1, bytes, 0, bytes.length);
			b.value = bytes;
			b.end = colon + 1 + bytes.length;
		}
		return b;
	}

	private static int find(byte[] aData, int aPos, char aChar) {
		while (aData[aPos] != aChar)
			aPos++;
		return aPos;
	}

	public MTBencode get(String aKey) {
		return (MTBencode) ((Hashtable) this.value).get(aKey);
	}

	public Object getValue() {
		return this.value;
	}

	public long getLong() {
		return ((Long) this.value).longValue();
	}

	public byte[] getBytes() {
		return (byte[]) this.value;
	}

	public String getString() {
		return new String(getBytes());
	}

	public Vector getList() {
		return (Vector) this.value;
	}

	// The value's bytes as they stand in the parsed input.
	public byte[] getRaw() {
		byte[] raw = new byte[this.end - this.start];
		System.arraycopy(this.data, this.start, raw, 0, raw.length);
		return raw;
	}
}
