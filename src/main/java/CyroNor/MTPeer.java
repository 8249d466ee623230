package CyroNor;

import java.io.IOException;

import javax.microedition.io.SocketConnection;

/**
 * A torrent's peer, known from a tracker, or accepted on the listening socket. Its fields are
 * shared with its MTPeerConnection and its torrent.
 */
public class MTPeer {
	public static final int EStateNotConnected = 0;
	public static final int EStateConnecting = 1;
	public static final int EStateHandshakeSent = 2;
	public static final int EStateHandshakeReceived = 3;
	public static final int EStateConnected = 4;
	public static final int EStateClosed = 5;
	// Pieces are requested in blocks of 16 KiB.
	static final int KBlockSize = 16384;

	int state;
	String address;
	int port;
	MTTorrent torrent;
	MTPeerConnection connection;
	boolean[] bitField;
	// The remote chokes us until it unchokes.
	boolean choked = true;
	boolean interested;
	// The piece being fetched from this peer, or -1.
	int piece = -1;
	byte[] pieceData;
	int received;
	int idleSeconds;
	int silentSeconds;

	public MTPeer(MTTorrent aTorrent, String aAddress, int aPort) {
		this.torrent = aTorrent;
		this.address = aAddress;
		this.port = aPort;
		setBitFieldLength(aTorrent.pieceCount());
	}

	public MTPeer(SocketConnection aSocket, MTTorrentManager aManager) {
		this.state = EStateConnecting;
		this.connection = new MTPeerConnection(this, aManager, aSocket);
		this.connection.start();
	}

	void connect() {
		this.state = EStateConnecting;
		this.connection = new MTPeerConnection(this, this.torrent.getTorrentManager(), null);
		this.connection.setTorrent(this.torrent);
		this.connection.start();
	}

	void close() {
		if (this.connection != null)
			this.connection.close();
	}

	public int state() {
		return this.state;
	}

	public void setBitFieldLength(int aLength) {
		this.bitField = new boolean[aLength];
	}

	/**
	 * The one-second tick: time-out, keep-alive and requests.
	 */
	public synchronized void onTimer() {
		if (this.state == EStateNotConnected || this.state == EStateClosed)
			return;
		try {
			if (++this.idleSeconds > 120)
				throw new IOException("timed out");
			if (++this.silentSeconds >= 60)
				this.connection.send(-1, new int[0], null);
			request();
		} catch (IOException e) {
			close();
		}
	}

	/**
	 * Interested in a peer that has a piece we lack; once unchoked, asks for all blocks of a piece
	 * no other peer is fetching.
	 */
	synchronized void request() throws IOException {
		if (this.state != EStateConnected || this.piece >= 0
				|| this.torrent.pieceToFetch(this, this.interested && !this.choked) < 0)
			return;
		if (!this.interested) {
			this.interested = true;
			this.connection.send(2, new int[0], null);
		} else if (!this.choked) {
			this.pieceData = new byte[this.torrent.pieceSize(this.piece)];
			this.received = 0;
			for (int begin = 0; begin < this.pieceData.length; begin += KBlockSize)
				this.connection.send(6,
						new int[] { this.piece, begin, Math.min(KBlockSize, this.pieceData.length - begin) }, null);
		}
	}
}
