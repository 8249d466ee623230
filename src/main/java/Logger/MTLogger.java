/*
 * Writes each log line to standard output.
 */
package Logger;

public class MTLogger {
	public static void writeLine(String aLine) {
		System.out.println(aLine);
	}
}
