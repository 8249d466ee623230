/*
 * Sends one announce to a tracker over HTTP on a background thread and hands the bencoded reply to
 * the torrent. The constructor builds the query string once; connectToTracker then starts a thread
 * that picks the announce URL, sends a GET, reads the whole body and passes it to
 * processTrackerResponse. With multitracker enabled, the announce list is probed in order and the
 * first reachable URL is swapped to the front. Exceptions during the announce are reported to the
 * observer as EMTMainEventTorrentFailed.
 */
package CyroNor;

import Bencode.MTBencode;

import Logger.MTLogger;

import Tools.NetTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MTTrackerConnection {
	private MTTorrent torrent;
	private int trackerEvent;
	public static final int ETrackerEventNotSpecified = 0;
	public static final int ETrackerEventStarted = 1;
	public static final int ETrackerEventStopped = 2;
	public static final int ETrackerEventCompleted = 3;
	/**
	 * Query string starting with "?", built once in the constructor, so left is the byte count
	 * remaining at that moment.
	 */
	private String uriEnd;
	private TrackerHttpConnection trackerHttpConnectionThread;
	private boolean interrupted;

	public MTTrackerConnection(MTTorrent aTorrent, int aTrackerEvent) {
		this.torrent = aTorrent;
		this.trackerEvent = aTrackerEvent;
		createUri();
	}

	/**
	 * Produces for example
	 * "?info_hash=...&peer_id=...&key=...&port=6882&uploaded=0&downloaded=0&left=N&compact=1&event=started",
	 * with the info hash URL-encoded.
	 */
	private void createUri() {
		StringBuffer uriBuf = new StringBuffer("?");

		uriBuf.append("info_hash=").append(NetTools.urlEncoder(this.torrent.getInfoHash()));

		uriBuf.append("&peer_id=").append(this.torrent.getTorrentManager().getPeerID());

		uriBuf.append("&key=").append(this.torrent.getTorrentManager().getKey());

		uriBuf.append("&port=").append(6882);

		uriBuf.append("&uploaded=").append(0);

		uriBuf.append("&downloaded=").append(0);

		uriBuf.append("&left=").append(this.torrent.getBytesLeft());

		// Asks the tracker for peers in the compact binary form.
		uriBuf.append("&compact=").append(1);

		// An unspecified event omits the parameter.
		if (this.trackerEvent != ETrackerEventNotSpecified) {
			uriBuf.append("&event=");
			switch (this.trackerEvent) {
			case ETrackerEventStarted:
				uriBuf.append("started");
				break;
			case ETrackerEventStopped:
				uriBuf.append("stopped");
				break;
			case ETrackerEventCompleted:
				uriBuf.append("completed");
				break;
			}
		}
		this.uriEnd = uriBuf.toString();
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	static class TrackerHttpConnection extends Thread {
		private boolean announceURLCheckOK;
		private final MTTrackerConnection connection;

		TrackerHttpConnection(MTTrackerConnection connection) {
			this.connection = connection;
			this.announceURLCheckOK = false;
		}

		public void run() {
			try {
				String uri = "";
				if (!this.connection.torrent.isMultitrackerEnabled()) {
					uri = new StringBuffer().append(this.connection.torrent.getAnnounce())
							.append(this.connection.uriEnd).toString();
					this.announceURLCheckOK = true;
				} else {
					int index = 0;
					// Stops at the first reachable URL, when setInterrupted(true) was called, or
					// at the end of the list; if none is reachable no request is sent and no
					// failure is reported.
					while (!this.announceURLCheckOK && !this.connection.interrupted
							&& index < this.connection.torrent.getAnnounceList().size()) {
						String tempUrl = (String) this.connection.torrent.getAnnounceList().elementAt(index++);
						if (MTNetworkStatusManager.testURL(tempUrl)) {
							this.announceURLCheckOK = true;
							uri = new StringBuffer().append(tempUrl).append(this.connection.uriEnd).toString();
							// Move the reachable tracker to the front of the announce list
							if (index > 1) {
								String tempFirstURL = (String) this.connection.torrent.getAnnounceList().firstElement();
								this.connection.torrent.getAnnounceList().setElementAt(tempUrl, 0);
								this.connection.torrent.getAnnounceList().setElementAt(tempFirstURL, index - 1);
							}
						}
					}
				}
				if (this.announceURLCheckOK) {
					if (uri.indexOf("http://") != 0)
						uri = new StringBuffer().append("http://").append(uri).toString();
					MTLogger.writeLine(new StringBuffer().append("Trying to connect to tracker: ").append(uri)
							.toString());
					// true asks for timeout exceptions.
					HttpConnection hc = (HttpConnection) Connector.open(uri, Connector.READ_WRITE, true);
					// Released on every path, also when the read or the response fails.
					InputStream is = null;
					try {
						MTLogger.writeLine(new StringBuffer().append("Connect ok to tracker: ").append(uri).toString());
						hc.setRequestMethod("GET");
						is = hc.openInputStream();
						MTLogger
								.writeLine(new StringBuffer().append("InputStream ok to tracker: ").append(uri).toString());
						ByteArrayOutputStream bf = new ByteArrayOutputStream();
						int inputChar;
						while ((inputChar = is.read()) != -1)
							bf.write(inputChar);
						// Listening for peers starts only for started or completed announces,
						// after the body is read and before it is parsed.
						if (this.connection.trackerEvent == ETrackerEventStarted
								|| this.connection.trackerEvent == ETrackerEventCompleted)
							this.connection.torrent.getTorrentManager().getNetworkManager().startListening();
						MTBencode bencodedResponse = MTBencode.parse(bf.toByteArray());
						// A reply that does not parse is dropped without notice; a nonzero result
						// from processTrackerResponse is reported as a failure.
						if (bencodedResponse != null) {
							int res = this.connection.torrent.processTrackerResponse(bencodedResponse);
							if (res != 0)
								this.connection.torrent.getTorrentManager().notifyTorrentObserverMain(
										this.connection.torrent, MTTorrentObserver.EMTMainEventTorrentFailed);
						}
					} finally {
						try {
							if (is != null)
								is.close();
							// Close failures are only logged, so they do not raise a second
							// failure event.
							hc.close();
						} catch (Exception ex) {
							MTLogger.writeLine(new StringBuffer().append("Tracker connection close failed: ")
									.append(ex.getMessage()).toString());
						}
					}
				}
			} catch (IOException ex) {
				MTLogger.writeLine(new StringBuffer().append("Tracker connection iofailed: ").append(ex.getMessage())
						.toString());
				this.connection.torrent.getTorrentManager().notifyTorrentObserverMain(this.connection.torrent,
						MTTorrentObserver.EMTMainEventTorrentFailed);
			} catch (Exception ex) {
				MTLogger.writeLine(new StringBuffer().append("Tracker connection failed: ").append(ex.getMessage())
						.toString());
				this.connection.torrent.getTorrentManager().notifyTorrentObserverMain(this.connection.torrent,
						MTTorrentObserver.EMTMainEventTorrentFailed);
			}
		}
	}

	/**
	 * Each call starts a new thread; the field keeps only the latest one.
	 */
	public void connectToTracker() {
		this.trackerHttpConnectionThread = new TrackerHttpConnection(this);
		this.trackerHttpConnectionThread.start();
	}

	public TrackerHttpConnection getTrackerHttpConnectionThread() {
		return this.trackerHttpConnectionThread;
	}
}
