/*
 * Runs one listening server socket on its own accept thread, counting each accepted connection and
 * handing it to the manager. Start and stop are synchronized on this object and may be called
 * again.
 */
package CyroNor;

import Logger.MTLogger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

// Listens on 6882, the port every announce sends, and accepts.
public class MTNetworkManager implements Runnable {
	private MTTorrentManager manager;
	private ServerSocketConnection server;

	public MTNetworkManager(MTTorrentManager aManager) {
		this.manager = aManager;
	}

	public synchronized void startListening() {
		if (this.server != null)
			return;
		try {
			this.server = (ServerSocketConnection) Connector.open("socket://:6882");
			new Thread(this).start();
			this.manager.notifyStatusChanged("Listening on port 6882");
		} catch (IOException e) {
			// server stays null, so a later startListening tries again.
			MTLogger.writeLine(new StringBuffer().append("Listening failed: ").append(e.getMessage()).toString());
		}
	}

	public synchronized void stopListening() {
		try {
			if (this.server != null)
				this.server.close();
		} catch (IOException e) {
		}
		this.server = null;
	}

	public void run() {
		// The local copy keeps the loop on the socket it began with after stopListening clears the
		// field.
		ServerSocketConnection listening = this.server;
		// Ends when stopListening closes the socket.
		try {
			while (true) {
				SocketConnection socket = (SocketConnection) listening.acceptAndOpen();
				this.manager.incIncomingConnectionCount();
				this.manager.registerIncomingConnection(socket);
			}
		} catch (IOException e) {
		}
	}
}
