/*
 * Probes an HTTP URL with one request and reads its status code.
 */
package CyroNor;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MTNetworkStatusManager {
	// Any HTTP status is an answer. No connection, or a scheme Connector can't open, is not.
	public static boolean testURL(String aUrl) {
		try {
			// The true argument asks for timeout exceptions, which also give false.
			HttpConnection hc = (HttpConnection) Connector.open(aUrl, Connector.READ, true);
			hc.getResponseCode();
			hc.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
