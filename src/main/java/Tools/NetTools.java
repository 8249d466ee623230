/*
 * Compares byte arrays and percent-encodes text for URLs.
 */
package Tools;

public class NetTools {
	public static boolean byteArrayEqual(byte[] aFirst, byte[] aSecond) {
		// Null or a length mismatch gives false, even for two nulls.
		if (aFirst == null || aSecond == null || aFirst.length != aSecond.length)
			return false;
		for (int i = 0; i < aFirst.length; i++)
			if (aFirst[i] != aSecond[i])
				return false;
		return true;
	}

	// Each char is a byte: unreserved ones stay, others become %XX.
	public static String urlEncoder(String aText) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1)
				buf.append(c);
			else
				buf.append('%').append(Integer.toHexString(c | 256).substring(1));
		}
		return buf.toString();
	}
}
