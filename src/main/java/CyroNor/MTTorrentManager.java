/*
 * Keeps the list of open torrents and a list of incoming peers not yet tied to a torrent, and
 * drives both from one background thread that ticks each torrent and each incoming peer about once
 * a second. The constructor derives a tracker key and a peer id from the current time, creates the
 * network manager and starts the timer, so an instance is running as soon as it is built. Accepted
 * sockets become peers in incomingPeers, and attachPeerToTorrent moves such a peer into the
 * torrent whose info hash matches. Events go to the observer together with the torrent's position
 * in the list, and endTorrentManager stops the timer loop, every torrent and listening.
 */
package CyroNor;

import Bencode.MTBencode;

import Settings.Preferences;

import Tools.NetTools;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

public class MTTorrentManager {
	/**
	 * Read by the timer thread while other threads add and remove torrents; list positions are the
	 * indexes reported to the observer.
	 */
	private Vector torrents;
	private String peerID;
	/**
	 * Millisecond time at construction; it seeds both the key and the peer id generators.
	 */
	private long seed;
	private int key;
	/**
	 * Loop condition of the timer thread, cleared by endTorrentManager.
	 */
	private boolean enabledTimer = true;
	private TimerThread timerThread;
	private MTTorrentObserver observer;
	private MTNetworkManager networkManager;
	/**
	 * Peers from accepted sockets that are not yet attached to a torrent; they leave when attached
	 * or when the timer prunes them.
	 */
	private Vector incomingPeers;
	/**
	 * Only changed by the inc and dec methods, which also notify the observer.
	 */
	private int incomingConnectionCount = 0;

	/**
	 * Owns the periodic tick, reading the manager's lists directly.
	 */
	static class TimerThread extends Thread {
		private final MTTorrentManager manager;

		TimerThread(MTTorrentManager manager) {
			this.manager = manager;
		}

		public void run() {
			// A Throwable from any tick skips the rest of that pass and the sleep, so after an
			// error the next pass starts at once.
			while (this.manager.enabledTimer)
				try {
					// Sizes are re-read on each pass, so torrents and peers added meanwhile are
					// ticked too.
					for (int i = 0; i < this.manager.torrents.size(); i++) {
						((MTTorrent) this.manager.torrents.elementAt(i)).onTimer();
					}
					for (int i = 0; i < this.manager.incomingPeers.size(); i++)
						((MTPeer) this.manager.incomingPeers.elementAt(i)).onTimer();
					// Pruning runs after every peer has ticked. The i-- makes sure the element
					// shifted into slot i is still checked, and closed or unconnected peers are dropped
					// here.
					for (int i = 0; i < this.manager.incomingPeers.size(); i++) {
						MTPeer tempPeer = (MTPeer) this.manager.incomingPeers.elementAt(i);
						if (tempPeer.state() == MTPeer.EStateClosed || tempPeer.state() == MTPeer.EStateNotConnected) {
							this.manager.incomingPeers.removeElementAt(i);
							i--;
						}
					}
					sleep(1000L);
				} catch (Throwable t) {
					t.printStackTrace();
					System.gc();
				}
		}
	}

	/**
	 * The observer must be ready before construction ends, because the timer thread starts here.
	 */
	public MTTorrentManager(MTTorrentObserver aObserver) {
		this.observer = aObserver;
		this.torrents = new Vector();
		this.incomingPeers = new Vector();
		Date d = new Date();
		this.seed = d.getTime();
		Random r = new Random();
		r.setSeed(this.seed);
		// Same seed as generatePeerId, so the key and the peer id come from the same sequence
		// start.
		this.key = Math.abs(r.nextInt());
		// Must follow the seed assignment, since the peer id generator is seeded from it.
		generatePeerId();
		this.networkManager = new MTNetworkManager(this);
		this.timerThread = new TimerThread(this);
		// Started last so the lists and network manager exist before run reads them.
		getTimerThread().start();
	}

	public void setAddressBooster(boolean aEnableAddressBooster) {
		Preferences.EnableAddressBooster = aEnableAddressBooster;
	}

	/**
	 * Returns null without a download path; otherwise the torrent joins the list before the file
	 * is read, so a -6 result still leaves it in torrents. For example, an unreadable file gives
	 * result -6 with that torrent at the end of the list. Any nonzero result from
	 * readFromBencodedData is reported as -6.
	 */
	public MTOpenTorrentResult openTorrent(String aPath, String aTorrentWithoutPath, boolean aSavedTorrent,
			byte[] aBitfield, String aDownloadPath) {
		if (aDownloadPath == null)
			return null;
		MTTorrent tempTorrent = new MTTorrent(this, aDownloadPath);
		this.torrents.addElement(tempTorrent);
		byte[] torrentBytes = MTFileManager.viewFile(aPath);
		if (torrentBytes == null)
			return new MTOpenTorrentResult(-6, tempTorrent);
		MTBencode bencoded = MTBencode.parse(torrentBytes);
		if (bencoded == null)
			return new MTOpenTorrentResult(-6, tempTorrent);
		tempTorrent.setTorrentNameWithoutPath(aTorrentWithoutPath);
		tempTorrent.setTorrentFilePath(aPath);
		int result = tempTorrent.readFromBencodedData(bencoded, aSavedTorrent);
		if (result == 0) {
			// The saved bitfield is applied only for saved torrents that parsed with result 0.
			if (aSavedTorrent)
				tempTorrent.initializeByBitfield(aBitfield);
			return new MTOpenTorrentResult(result, tempTorrent);
		}
		return new MTOpenTorrentResult(-6, tempTorrent);
	}

	/**
	 * Skips aTorrent itself, so a torrent already in the list is not counted against its own hash;
	 * entries without an info hash never match.
	 */
	public boolean thisTorrentAlreadyAdded(MTTorrent aTorrent, String aInfoHash) {
		for (int i = 0; i < this.torrents.size(); i++) {
			MTTorrent tempTorrent = (MTTorrent) this.torrents.elementAt(i);
			if (!tempTorrent.equals(aTorrent)) {
				String tempInfoHash = tempTorrent.getInfoHash();
				if (tempInfoHash != null)
					if (tempInfoHash.equals(aInfoHash))
						return true;
			}
		}
		return false;
	}

	/**
	 * Builds the fixed 8-character prefix plus 12 generated characters, 20 in all. Each character
	 * is Math.abs(nextInt()) % 25 + 97; for example a value of 30 gives 30 % 25 = 5 and 5 + 97 =
	 * 102, which is 'f'.
	 */
	private void generatePeerId() {
		this.peerID = "-MO0001-";
		Random r = new Random();
		r.setSeed(this.seed);
		for (int i = 0; i < 12; i++)
			this.peerID = new StringBuffer().append(this.peerID).append((char) (Math.abs(r.nextInt()) % 25 + 97))
					.toString();
	}

	public MTTorrent simpleTorrentAtIndex(int aIndex) {
		// Indexes at or past the end give null; a negative index reaches elementAt and throws.
		if (this.torrents.size() > aIndex)
			return (MTTorrent) this.torrents.elementAt(aIndex);
		return null;
	}

	public int getSimpleTorrentsNum() {
		return this.torrents.size();
	}

	public int getSimpleTorrentIndexByName(String aName) {
		MTTorrent tempTorrent = null;
		for (int i = 0; i < this.torrents.size(); i++) {
			tempTorrent = (MTTorrent) this.torrents.elementAt(i);
			// Substring match, so the first torrent whose name contains aName wins.
			if (tempTorrent.getTorrentNameWithoutPath().indexOf(aName) != -1)
				return i;
		}
		return -1;
	}

	public int getTorrentIndex(MTTorrent aTorrent) {
		return this.torrents.indexOf(aTorrent);
	}

	public void removeSimpleTorrentFromVector(int aIndex) {
		// elementAt throws for an index out of range; the null check only covers a null element.
		MTTorrent tempTorrent = (MTTorrent) this.torrents.elementAt(aIndex);
		if (tempTorrent != null) {
			this.torrents.removeElementAt(aIndex);
			System.gc();
		}
	}

	public void removeTorrentFromVector(MTTorrent aTorrent) {
		this.torrents.removeElement(aTorrent);
		System.gc();
	}

	/**
	 * Tries the torrents in list order and returns the first result that is not -7: 0 when
	 * attached, -6 when the matching torrent refused the peer. -6 also when no torrent has the
	 * hash.
	 */
	public int attachPeerToTorrent(byte[] aInfoHash, MTPeerConnection aPeerConnection) {
		for (int i = 0; i < this.torrents.size(); i++) {
			MTTorrent torrent = (MTTorrent) this.torrents.elementAt(i);
			int result = executeAttachPeerToTorrent(aInfoHash, aPeerConnection, torrent);
			if (result != -7)
				return result;
		}
		return -6;
	}

	// Returns -7 when the info hash belongs to another torrent, so the caller keeps searching.
	private int executeAttachPeerToTorrent(byte[] aInfoHash, MTPeerConnection aPeerConnection, MTTorrent aTorrent) {
		if (NetTools.byteArrayEqual(aTorrent.getInfoHashByteArray(), aInfoHash)) {
			// A torrent with 12 or more active connections refuses the peer; because this returns
			// -6 and not -7, the search stops there.
			if (aTorrent.getActiveConnectionCount() >= 12)
				return -6;
			MTPeer peer = aTorrent.peer(aPeerConnection.getRemoteAddress(), aPeerConnection.getPort());
			// A known peer at the same address and port is replaced only while not connected. The
			// old entry is removed before the new one is added.
			if (peer != null) {
				if (peer.state() != MTPeer.EStateNotConnected)
					return -6;
				aTorrent.removePeer(aPeerConnection.getRemoteAddress(), aPeerConnection.getPort());
				// The peer's bitfield is sized to the torrent's piece count before it is added, on
				// both paths.
				aPeerConnection.getPeer().setBitFieldLength(aTorrent.pieceCount());
				aPeerConnection.setTorrent(aTorrent);
				if (aTorrent.addPeer(aPeerConnection.getPeer()) != 0)
					return -6;
				// Removed from incomingPeers only after addPeer succeeds; a refused peer stays
				// there and keeps being ticked until pruned.
				this.incomingPeers.removeElement(aPeerConnection.getPeer());
				return 0;
			}
			aPeerConnection.setTorrent(aTorrent);
			aPeerConnection.getPeer().setBitFieldLength(aTorrent.pieceCount());
			if (aTorrent.addPeer(aPeerConnection.getPeer()) != 0)
				return -6;
			this.incomingPeers.removeElement(aPeerConnection.getPeer());
			return 0;
		}
		return -7;
	}

	public String getPeerID() {
		return this.peerID;
	}

	public TimerThread getTimerThread() {
		return this.timerThread;
	}

	public void notifyTorrentObserver(MTTorrent aTorrent, int aEventFlags) {
		// The index is -1 when the torrent is null, as from the incoming-connection counters, or
		// no longer in the list.
		this.observer.torrentChanged(aTorrent, this.torrents.indexOf(aTorrent), aEventFlags);
	}

	public void notifyTorrentObserverMain(MTTorrent aTorrent, int aEventFlags) {
		this.observer.torrentMainChanged(aTorrent, this.torrents.indexOf(aTorrent), aEventFlags);
	}

	public void notifyOpenTorrentStateChanged(int aMainEventFlags, MTTorrent aTorrent, String aFileName,
			double aPercent) {
		this.observer.openTorrentStateChanged(aMainEventFlags, aTorrent, aFileName, aPercent);
	}

	public void notifyStatusChanged(String aMessage) {
		this.observer.statusChanged(aMessage);
	}

	public void incBytesUploaded(int aBytesUploaded) {
	}

	/**
	 * The new peer is ticked by the timer thread from its next pass.
	 */
	public void registerIncomingConnection(SocketConnection aSocket) {
		MTPeer peer = new MTPeer(aSocket, this);
		this.incomingPeers.addElement(peer);
	}

	public void incIncomingConnectionCount() {
		this.incomingConnectionCount++;
		notifyTorrentObserver(null, MTTorrentObserver.EMTEventIncomingConnectionsChanged);
	}

	public void decIncomingConnectionCount() {
		this.incomingConnectionCount--;
		notifyTorrentObserver(null, MTTorrentObserver.EMTEventIncomingConnectionsChanged);
	}

	public double getSimpleDownloadPercent(int aTorrentIndex) {
		return ((MTTorrent) this.torrents.elementAt(aTorrentIndex)).getDownloadPercent();
	}

	public void endTorrentManager() {
		// The timer checks this flag only at the top of its loop, so it may finish a pass and its
		// one-second sleep first.
		this.enabledTimer = false;
		for (int i = 0; i < this.torrents.size(); i++)
			((MTTorrent) this.torrents.elementAt(i)).stop(false);
		this.networkManager.stopListening();
	}

	public MTNetworkManager getNetworkManager() {
		return this.networkManager;
	}

	public int getKey() {
		return this.key;
	}
}
