/*
 * Holds one peer's state, which the torrent's timer and the peer's connection thread both read and
 * write under this object's lock. A peer moves from not connected through connecting and the
 * handshakes to connected, then closed, and the torrent drops closed peers. request keeps at most
 * one piece per peer in flight.
 */
package CyroNor;

import java.io.IOException;

import javax.microedition.io.SocketConnection;

// A peer from a tracker or an accepted one. Its connection and torrent share its fields.
public class MTPeer {
	static final int EStateNotConnected = 0;
	static final int EStateConnecting = 1;
	static final int EStateHandshakeSent = 2;
	static final int EStateHandshakeReceived = 3;
	static final int EStateConnected = 4;
	static final int EStateClosed = 5;
	static final int KBlockSize = 16384;

	int state;
	String address;
	int port;
	MTTorrent torrent;
	MTPeerConnection connection;
	boolean[] bitField;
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

	/**
	 * An accepted peer has no torrent or bit field yet, and its connection starts reading at once.
	 */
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

	public synchronized void onTimer() {
		if (this.state == EStateNotConnected || this.state == EStateClosed)
			return;
		try {
			// Each call counts a tick. Any received message resets idleSeconds, and any send
			// resets silentSeconds, so 60 quiet ticks send a keep-alive.
			if (++this.idleSeconds > 120)
				throw new IOException("timed out");
			if (++this.silentSeconds >= 60 && this.state == EStateConnected)
				this.connection.send(-1, new int[0], null);
			request();
		} catch (IOException e) {
			close();
		}
	}

	// Once unchoked, asks for all blocks of a piece no other peer is fetching.
	synchronized void request() throws IOException {
		// The first call only says interested and claims nothing. The piece is claimed once the
		// peer has unchoked us.
		if (this.state != EStateConnected || this.piece >= 0
				|| this.torrent.pieceToFetch(this, this.interested && !this.choked) < 0)
			return;
		if (!this.interested) {
			this.interested = true;
			this.connection.send(2, new int[0], null);
		} else if (!this.choked) {
			this.pieceData = new byte[this.torrent.pieceSize(this.piece)];
			this.received = 0;
			// All blocks are requested at once: a 32768-byte piece asks for blocks at 0 and 16384,
			// and a 1696-byte piece asks for one block of 1696.
			for (int begin = 0; begin < this.pieceData.length; begin += KBlockSize)
				this.connection.send(6,
						new int[] { this.piece, begin, Math.min(KBlockSize, this.pieceData.length - begin) }, null);
		}
	}
}
