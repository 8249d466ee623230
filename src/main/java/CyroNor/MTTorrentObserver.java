/*
 * Callback interface through which the torrent manager reports changes, together with the
 * constants passed as arguments. The EMTEvent values are distinct powers of two, so torrentChanged
 * flags can be combined with | and tested with &. The EMTMainEvent values are sequential codes for
 * torrentMainChanged, and the EMTOpenTorrentEvent values are codes for openTorrentStateChanged.
 */
package CyroNor;

public interface MTTorrentObserver {
	public static final int EMTEventTorrentOpened = 1;

	public static final int EMTEventTorrentClosed = 2;

	public static final int EMTEventConnectionsChanged = 4;

	public static final int EMTEventDownloadedBytesChanged = 8;

	public static final int EMTEventUploadedBytesChanged = 16;

	public static final int EMTEventDownloadSpeedChanged = 32;

	public static final int EMTEventUploadSpeedChanged = 64;

	public static final int EMTEventStatusInfoChanged = 128;

	public static final int EMTEventTorrentStopped = 256;

	public static final int EMTEventTorrentStarted = 1024;

	public static final int EMTEventPieceDownloaded = 2048;

	public static final int EMTEventTorrentRemoved = 4096;

	public static final int EMTEventTorrentPaused = 8192;

	public static final int EMTEventTorrentFilesStateChanged = 16384;

	public static final int EMTEventIncomingConnectionsChanged = 32768;

	public static final int EMTEventPeersChanged = 65536;

	/**
	 * Plain codes rather than bits, so they are compared with == and never combined.
	 */
	public static final int EMTMainEventTorrentFailed = 0;

	public static final int EMTMainEventTorrentNotDuplicated = 1;

	public static final int EMTMainEventTorrentDownloading = 2;

	public static final int EMTMainEventTorrentTrackerConnecting = 3;

	public static final int EMTMainEventTorrentTrackerConnected = 4;

	public static final int EMTMainEventTorrentComplete = 5;

	public static final int EMTMainEventTorrentUploadStarted = 6;

	public static final int EMTMainEventTorrentUploadEnded = 7;

	public static final int EMTOpenTorrentEventCreatingFileStatus = 1;

	public static final int EMTOpenTorrentEventCreatingFilesFinished = 2;

	/**
	 * All bits set, so it matches every EMTEvent flag when tested with &.
	 */
	public static final int KSTAllTorrentObserverEvents = -1;

	/**
	 * torrent can be null and torrentIndex -1 for manager-wide events such as incoming connection
	 * changes.
	 */
	void torrentChanged(MTTorrent torrent, int torrentIndex, int eventFlags);

	void torrentMainChanged(MTTorrent torrent, int torrentIndex, int eventFlags);

	void openTorrentStateChanged(int mainEventFlags, MTTorrent torrent, String fileName, double percent);

	void statusChanged(String message);
}
