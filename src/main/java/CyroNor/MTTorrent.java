/*
 * Keeps one torrent: its metainfo, which pieces are had, its peers and its current tracker
 * connection. readFromBencodedData fills it and lays out the files, start announces,
 * processTrackerResponse adds peers, and onTimer ticks every peer, connects new ones and
 * re-announces. Peers on their own threads call pieceToFetch to claim pieces and pieceDownloaded
 * to store them. Both lock this torrent, so a piece has at most one fetcher.
 */
package CyroNor;

import Bencode.MTBencode;

import Tools.NetTools;

import java.security.MessageDigest;
import java.util.Vector;

public class MTTorrent {
	private MTTorrentManager manager;
	private String downloadPath;
	private String torrentNameWithoutPath;
	private String torrentFilePath;
	private String announce;
	private Vector announceList;
	private byte[] infoHash;
	int pieceLength;
	/**
	 * Holds 20 SHA-1 bytes per piece, in piece order.
	 */
	private byte[] pieceHashes;
	boolean[] pieces = new boolean[0];
	/**
	 * The sum of all file lengths, so only the last piece can be shorter than pieceLength.
	 */
	private long totalLength;
	MTFileManager fileManager = new MTFileManager();
	private Vector peers = new Vector();
	private boolean started;
	private MTTrackerConnection trackerConnection;
	// Seconds to the next regular announce; 0 until a tracker gives its interval.
	private int nextAnnounce;

	public MTTorrent(MTTorrentManager aManager, String aDownloadPath) {
		this.manager = aManager;
		this.downloadPath = aDownloadPath;
	}

	// The data files are made here.
	public int readFromBencodedData(MTBencode aData, boolean aSavedTorrent) {
		try {
			this.announce = aData.get("announce").getString();
			MTBencode tiers = aData.get("announce-list");
			if (tiers != null) {
				this.announceList = new Vector();
				// Tiers are flattened into one list, in order.
				for (int i = 0; i < tiers.getList().size(); i++) {
					Vector tier = ((MTBencode) tiers.getList().elementAt(i)).getList();
					for (int j = 0; j < tier.size(); j++)
						this.announceList.addElement(((MTBencode) tier.elementAt(j)).getString());
				}
			}
			MTBencode info = aData.get("info");
			// Hashing the raw bytes, not a re-encoding, keeps the hash exact whatever the key
			// order.
			this.infoHash = sha1(info.getRaw());
			String name = info.get("name").getString();
			this.pieceLength = (int) info.get("piece length").getLong();
			this.pieceHashes = info.get("pieces").getBytes();
			this.pieces = new boolean[this.pieceHashes.length / 20];
			MTBencode files = info.get("files");
			Vector list = new Vector();
			// A one-file torrent uses info itself as its only file, placed at downloadPath/name.
			if (files == null) {
				list.addElement(info);
				files = info;
			} else
				list = files.getList();
			for (int i = 0; i < list.size(); i++) {
				MTBencode file = (MTBencode) list.elementAt(i);
				// For name many and path sub, b this builds downloadPath/many/sub/b.
				StringBuffer path = new StringBuffer(this.downloadPath).append('/').append(name);
				// A many-file torrent's path list lies under the folder named by info's name.
				for (int j = 0; files != info && j < file.get("path").getList().size(); j++)
					path.append('/').append(((MTBencode) file.get("path").getList().elementAt(j)).getString());
				long length = file.get("length").getLong();
				this.fileManager.createFile(path.toString(), length);
				this.totalLength += length;
				// Progress is reported per file, so two files report 50 and then 100.
				this.manager.notifyOpenTorrentStateChanged(MTTorrentObserver.EMTOpenTorrentEventCreatingFileStatus, this,
						path.toString(), (i + 1) * 100.0 / list.size());
			}
			this.manager.notifyOpenTorrentStateChanged(MTTorrentObserver.EMTOpenTorrentEventCreatingFilesFinished, this,
					name, 100);
			return 0;
		} catch (Exception e) {
			// Any missing key or wrong kind ends here, and files made so far remain.
			return -1;
		}
	}

	static byte[] sha1(byte[] aData) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(aData);
	}

	// Piece 0 is the high bit of byte 0, as in the peer protocol.
	public void initializeByBitfield(byte[] aBitfield) {
		readBitfield(this.pieces, aBitfield, 0);
	}

	static void readBitfield(boolean[] aPieces, byte[] aBitfield, int aOffset) {
		for (int i = 0; i < aPieces.length; i++)
			aPieces[i] = (aBitfield[aOffset + (i >> 3)] >> (7 - (i & 7)) & 1) != 0;
	}

	byte[] getBitfield() {
		// The size is rounded up to whole bytes, so 4 pieces take 1 byte and the spare bits stay
		// 0.
		byte[] bitfield = new byte[(this.pieces.length + 7) / 8];
		for (int i = 0; i < this.pieces.length; i++)
			if (this.pieces[i])
				bitfield[i >> 3] |= 0x80 >> (i & 7);
		return bitfield;
	}

	int pieceSize(int aIndex) {
		// The long product avoids int overflow. With 100000 bytes in 32768-byte pieces, piece 3 is
		// 100000 - 98304 = 1696 bytes.
		return (int) Math.min(this.pieceLength, this.totalLength - (long) aIndex * this.pieceLength);
	}

	// A piece we lack that aPeer has and no other peer is fetching; aClaim makes it aPeer's.
	synchronized int pieceToFetch(MTPeer aPeer, boolean aClaim) {
		for (int i = 0; i < this.pieces.length; i++) {
			// A piece is skipped if it is had, if aPeer lacks it, or if any peer, aPeer included,
			// holds it as its piece.
			boolean fetched = this.pieces[i] || !aPeer.bitField[i];
			for (int j = 0; j < this.peers.size(); j++)
				fetched |= ((MTPeer) this.peers.elementAt(j)).piece == i;
			if (!fetched) {
				// Without aClaim the index only tells request that something is wanted.
				if (aClaim)
					aPeer.piece = i;
				return i;
			}
		}
		return -1;
	}

	synchronized void pieceDownloaded(int aIndex, byte[] aData) throws Exception {
		byte[] hash = new byte[20];
		System.arraycopy(this.pieceHashes, aIndex * 20, hash, 0, 20);
		// A piece that is already had, or whose hash fails, is dropped. The caller then frees the
		// piece, so it can be fetched again.
		if (this.pieces[aIndex] || !NetTools.byteArrayEqual(hash, sha1(aData)))
			return;
		this.fileManager.access((long) aIndex * this.pieceLength, aData, true);
		this.pieces[aIndex] = true;
		// Each connected peer gets a have message for the new piece.
		for (int i = 0; i < this.peers.size(); i++) {
			MTPeer peer = (MTPeer) this.peers.elementAt(i);
			if (peer.state() == MTPeer.EStateConnected)
				peer.connection.send(4, new int[] { aIndex }, null);
		}
		this.manager.notifyTorrentObserver(this,
				MTTorrentObserver.EMTEventPieceDownloaded | MTTorrentObserver.EMTEventDownloadedBytesChanged);
		this.manager.notifyTorrentObserverMain(this, MTTorrentObserver.EMTMainEventTorrentDownloading);
		// Only the piece that leaves no bytes missing sends the completed announce.
		if (getBytesLeft() == 0) {
			this.manager.notifyTorrentObserverMain(this, MTTorrentObserver.EMTMainEventTorrentComplete);
			announce(MTTrackerConnection.ETrackerEventCompleted);
		}
	}

	public void start() {
		this.started = true;
		this.manager.notifyTorrentObserver(this, MTTorrentObserver.EMTEventTorrentStarted);
		announce(MTTrackerConnection.ETrackerEventStarted);
	}

	private void announce(int aTrackerEvent) {
		// Each announce makes a new tracker connection and drops the reference to the previous
		// one.
		this.trackerConnection = new MTTrackerConnection(this, aTrackerEvent);
		this.manager.notifyTorrentObserverMain(this, MTTorrentObserver.EMTMainEventTorrentTrackerConnecting);
		this.trackerConnection.connectToTracker();
	}

	// The app's end clears aNotifyObserver: the observer is going away.
	public void stop(boolean aNotifyObserver) {
		if (!this.started)
			return;
		this.started = false;
		for (int i = 0; i < this.peers.size(); i++)
			((MTPeer) this.peers.elementAt(i)).close();
		// stop runs only after start, so trackerConnection is set. The running announce is
		// interrupted before the stopped one is sent.
		this.trackerConnection.setInterrupted(true);
		announce(MTTrackerConnection.ETrackerEventStopped);
		if (aNotifyObserver)
			this.manager.notifyTorrentObserver(this, MTTorrentObserver.EMTEventTorrentStopped);
	}

	public int processTrackerResponse(MTBencode aResponse) {
		if (aResponse.get("failure reason") != null)
			return -1;
		// Each response restarts the countdown from the tracker's interval.
		this.nextAnnounce = (int) aResponse.get("interval").getLong();
		Object peerList = aResponse.get("peers").getValue();
		if (peerList instanceof byte[]) {
			byte[] compact = (byte[]) peerList;
			for (int i = 0; i + 6 <= compact.length; i += 6)
				addPeer(new MTPeer(this, new StringBuffer().append(compact[i] & 255).append('.').append(compact[i + 1] & 255)
						.append('.').append(compact[i + 2] & 255).append('.').append(compact[i + 3] & 255).toString(),
						(compact[i + 4] & 255) << 8 | compact[i + 5] & 255));
		} else
			for (int i = 0; i < ((Vector) peerList).size(); i++) {
				MTBencode peer = (MTBencode) ((Vector) peerList).elementAt(i);
				// addPeer drops peers already known by address and port.
				addPeer(new MTPeer(this, peer.get("ip").getString(), (int) peer.get("port").getLong()));
			}
		this.manager.notifyTorrentObserverMain(this, MTTorrentObserver.EMTMainEventTorrentTrackerConnected);
		this.manager.notifyTorrentObserver(this, MTTorrentObserver.EMTEventPeersChanged);
		return 0;
	}

	// At most 12 active peers, as attachPeerToTorrent keeps.
	public void onTimer() {
		if (!this.started)
			return;
		// The active count is taken again for each peer, and connect sets Connecting at once, so
		// no more than 12 peers become active.
		for (int i = 0; i < this.peers.size(); i++) {
			MTPeer peer = (MTPeer) this.peers.elementAt(i);
			peer.onTimer();
			// Removing a closed peer steps i back so the next peer is not skipped.
			if (peer.state() == MTPeer.EStateClosed)
				this.peers.removeElementAt(i--);
			else if (peer.state() == MTPeer.EStateNotConnected && getActiveConnectionCount() < 12)
				peer.connect();
		}
		// The countdown drops by one per call. An interval of 1 announces on the next call, and 0
		// means no regular announce.
		if (this.nextAnnounce > 0 && --this.nextAnnounce == 0)
			announce(MTTrackerConnection.ETrackerEventNotSpecified);
	}

	public MTPeer peer(String aAddress, int aPort) {
		for (int i = 0; i < this.peers.size(); i++) {
			MTPeer peer = (MTPeer) this.peers.elementAt(i);
			if (peer.address.equals(aAddress) && peer.port == aPort)
				return peer;
		}
		return null;
	}

	public synchronized int addPeer(MTPeer aPeer) {
		if (peer(aPeer.address, aPeer.port) != null)
			return -1;
		this.peers.addElement(aPeer);
		return 0;
	}

	public void removePeer(String aAddress, int aPort) {
		// No match passes null, which removes nothing.
		this.peers.removeElement(peer(aAddress, aPort));
	}

	public int getActiveConnectionCount() {
		int count = 0;
		for (int i = 0; i < this.peers.size(); i++) {
			int state = ((MTPeer) this.peers.elementAt(i)).state();
			// Connecting and handshaking peers count as active.
			if (state != MTPeer.EStateNotConnected && state != MTPeer.EStateClosed)
				count++;
		}
		return count;
	}

	public long getBytesLeft() {
		long left = 0;
		// With pieces 0 and 3 had, 32768 + 32768 = 65536 bytes are left.
		for (int i = 0; i < this.pieces.length; i++)
			if (!this.pieces[i])
				left += pieceSize(i);
		return left;
	}

	public double getDownloadPercent() {
		return (this.totalLength - getBytesLeft()) * 100.0 / this.totalLength;
	}

	public int pieceCount() {
		return this.pieces.length;
	}

	public String getInfoHash() {
		if (this.infoHash == null)
			return null;
		StringBuffer hash = new StringBuffer();
		// Each byte becomes one char from 0 to 255, giving a 20-char key for comparing torrents.
		for (int i = 0; i < 20; i++)
			hash.append((char) (this.infoHash[i] & 255));
		return hash.toString();
	}

	public byte[] getInfoHashByteArray() {
		return this.infoHash;
	}

	public MTTorrentManager getTorrentManager() {
		return this.manager;
	}

	public boolean isMultitrackerEnabled() {
		// True whenever the metainfo had an announce-list.
		return this.announceList != null;
	}

	public String getAnnounce() {
		return this.announce;
	}

	public Vector getAnnounceList() {
		return this.announceList;
	}

	public void setTorrentNameWithoutPath(String aName) {
		this.torrentNameWithoutPath = aName;
	}

	public String getTorrentNameWithoutPath() {
		return this.torrentNameWithoutPath;
	}

	public void setTorrentFilePath(String aPath) {
		this.torrentFilePath = aPath;
	}
}
