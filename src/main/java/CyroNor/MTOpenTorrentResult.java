package CyroNor;

/**
 * What openTorrent returns: 0 or an error code, and the torrent it listed.
 */
public class MTOpenTorrentResult {
	public final int result;
	public final MTTorrent torrent;

	public MTOpenTorrentResult(int aResult, MTTorrent aTorrent) {
		this.result = aResult;
		this.torrent = aTorrent;
	}
}
