/*
 * Pairs an openTorrent result code, 0 on success, with its torrent.
 */
package CyroNor;

public class MTOpenTorrentResult {
	public final int result;
	public final MTTorrent torrent;

	public MTOpenTorrentResult(int aResult, MTTorrent aTorrent) {
		this.result = aResult;
		this.torrent = aTorrent;
	}
}
