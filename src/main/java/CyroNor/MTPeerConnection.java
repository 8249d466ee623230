/*
 * Runs one peer's socket on its own thread. An outgoing connection dials and sends its handshake
 * first. An incoming one reads the peer's handshake, asks the manager to attach it to the torrent
 * with that info hash, then answers. Both then send our bit field and loop reading length-prefixed
 * messages, each handled under the peer's lock, with a new request tried after each. Any exception
 * closes the connection.
 */
package CyroNor;

import Tools.NetTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// A peer's socket and reading thread: the handshake, then length-prefixed messages.
public class MTPeerConnection extends Thread {
	private MTPeer peer;
	private MTTorrentManager manager;
	private MTTorrent torrent;
	private SocketConnection socket;
	private boolean incoming;
	private OutputStream out;

	// aSocket is an accepted connection, or null to connect to the peer's address.
	public MTPeerConnection(MTPeer aPeer, MTTorrentManager aManager, SocketConnection aSocket) {
		this.peer = aPeer;
		this.manager = aManager;
		this.socket = aSocket;
		this.incoming = aSocket != null;
	}

	public void run() {
		try {
			if (this.incoming) {
				// The address comes back as "/127.0.0.1".
				this.peer.address = this.socket.getAddress().substring(this.socket.getAddress().lastIndexOf('/') + 1);
				this.peer.port = this.socket.getPort();
			} else
				this.socket = (SocketConnection) Connector
						.open(new StringBuffer().append("socket://").append(this.peer.address).append(':')
								.append(this.peer.port).toString());
			DataInputStream in = this.socket.openDataInputStream();
			this.out = this.socket.openOutputStream();
			if (!this.incoming)
				sendHandshake();
			// The 68 bytes are a length byte, the 19-byte name, 8 reserved bytes, the 20-byte info
			// hash from 28 and the 20-byte peer ID from 48.
			byte[] handshake = new byte[68];
			in.readFully(handshake);
			this.peer.state = MTPeer.EStateHandshakeReceived;
			byte[] infoHash = new byte[20];
			System.arraycopy(handshake, 28, infoHash, 0, 20);
			if (this.incoming) {
				// A nonzero result closes the connection. this.torrent is set only by setTorrent
				// and is needed just below.
				if (this.manager.attachPeerToTorrent(infoHash, this) != 0)
					throw new IOException();
				sendHandshake();
			}
			// Our own peer ID is a connection to ourselves.
			if (!NetTools.byteArrayEqual(infoHash, this.torrent.getInfoHashByteArray())
					|| new String(handshake, 48, 20).equals(this.manager.getPeerID()))
				throw new IOException();
			send(5, new int[0], this.torrent.getBitfield());
			this.peer.state = MTPeer.EStateConnected;
			while (true) {
				// A zero length is a keep-alive and only resets idleSeconds.
				byte[] message = new byte[in.readInt()];
				in.readFully(message);
				this.peer.idleSeconds = 0;
				if (message.length > 0)
					onMessage(message);
			}
		} catch (Exception e) {
			close();
		}
	}

	private void sendHandshake() throws Exception {
		ByteArrayOutputStream handshake = new ByteArrayOutputStream();
		handshake.write(19);
		handshake.write("BitTorrent protocol".getBytes());
		handshake.write(new byte[8]);
		handshake.write(this.torrent.getInfoHashByteArray());
		handshake.write(this.manager.getPeerID().getBytes());
		this.out.write(handshake.toByteArray());
		this.out.flush();
		this.peer.state = MTPeer.EStateHandshakeSent;
	}

	private void onMessage(byte[] aMessage) throws Exception {
		// The stream skips the id byte, leaving only the payload.
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(aMessage, 1, aMessage.length - 1));
		MTPeer p = this.peer;
		synchronized (p) {
			switch (aMessage[0]) {
			case 0:
				// A choke drops our requests, so the piece is free for other peers.
				p.choked = true;
				p.piece = -1;
				break;
			case 1:
				p.choked = false;
				break;
			case 2:
				// Not interested and cancel need nothing: requests are answered at once.
				send(1, new int[0], null);
				break;
			case 4:
				p.bitField[data.readInt()] = true;
				break;
			case 5:
				MTTorrent.readBitfield(p.bitField, aMessage, 1);
				break;
			case 6:
				int index = data.readInt();
				int begin = data.readInt();
				byte[] block = new byte[data.readInt()];
				if (this.torrent.pieces[index]) {
					// With 32768-byte pieces, piece 1 at begin 16384 reads from byte 49152 of the
					// data. A request for a piece we lack gets no answer.
					this.torrent.fileManager.access((long) index * this.torrent.pieceLength + begin, block, false);
					send(7, new int[] { index, begin }, block);
					this.manager.incBytesUploaded(block.length);
					this.manager.notifyTorrentObserver(this.torrent, MTTorrentObserver.EMTEventUploadedBytesChanged);
				}
				break;
			case 7:
				if (data.readInt() == p.piece) {
					// The 9 bytes are the id byte plus index and begin, so the rest is the block,
					// copied at begin. Blocks for any other piece, such as those arriving after a
					// choke, are dropped.
					data.readFully(p.pieceData, data.readInt(), aMessage.length - 9);
					p.received += aMessage.length - 9;
					// Hash checking is left to pieceDownloaded.
					if (p.received >= p.pieceData.length) {
						this.torrent.pieceDownloaded(p.piece, p.pieceData);
						p.piece = -1;
					}
				}
				break;
			}
			p.request();
		}
	}

	// An id of -1 is a keep-alive.
	synchronized void send(int aId, int[] aInts, byte[] aData) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(buf);
		// The length counts the id byte, 4 bytes per int and the data: a have is 5, a request is
		// 13, and a keep-alive is 0 with no id.
		message.writeInt(aId < 0 ? 0 : 1 + 4 * aInts.length + (aData == null ? 0 : aData.length));
		if (aId >= 0)
			message.write(aId);
		for (int i = 0; i < aInts.length; i++)
			message.writeInt(aInts[i]);
		if (aData != null)
			message.write(aData);
		// The whole message is built first and written in one call, and send is synchronized, so
		// the timer's keep-alives never split a message.
		this.out.write(buf.toByteArray());
		this.out.flush();
		this.peer.silentSeconds = 0;
	}

	void close() {
		synchronized (this.peer) {
			// Because this check is made under the lock, close runs once, so the incoming count
			// drops only once.
			if (this.peer.state == MTPeer.EStateClosed)
				return;
			this.peer.state = MTPeer.EStateClosed;
			// Freeing the piece lets pieceToFetch give it to another peer.
			this.peer.piece = -1;
		}
		try {
			this.socket.close();
		} catch (Exception e) {
		}
		if (this.incoming)
			this.manager.decIncomingConnectionCount();
	}

	public String getRemoteAddress() {
		return this.peer.address;
	}

	public int getPort() {
		return this.peer.port;
	}

	public MTPeer getPeer() {
		return this.peer;
	}

	public void setTorrent(MTTorrent aTorrent) {
		this.torrent = aTorrent;
		this.peer.torrent = aTorrent;
	}
}
