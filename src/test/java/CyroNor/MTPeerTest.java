package CyroNor;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two managers exchanging a torrent over the peer wire protocol, and the rules beneath. */
public class MTPeerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	Support seederObserver = new Support();
	Support observer = new Support();
	MTTorrentManager seeder = new MTTorrentManager(seederObserver);
	MTTorrentManager manager = new MTTorrentManager(observer);
	byte[] data = Support.data(100000);
	Map<String, Object> info;

	@After
	public void end() {
		seeder.endTorrentManager();
		manager.endTorrentManager();
	}

	MTTorrent open(MTTorrentManager aManager, String aFolder, byte[] aBitfield) throws Exception {
		info = Support.info("d.bin", data, 32768, null);
		String path = Support.write(dir.getRoot(), "d.torrent", Map.of("announce", "http://127.0.0.1:1/announce", "info", info));
		return aManager.openTorrent(path, "d.torrent", aBitfield != null, aBitfield, dir.newFolder(aFolder).getPath()).torrent;
	}

	@Test
	public void downloadsFromAnAttachedIncomingPeer() throws Exception {
		MTTorrent seeding = open(seeder, "seed", new byte[] { (byte) 0xF0 });
		Files.write(new File(dir.getRoot(), "seed/d.bin").toPath(), data);
		seeder.getNetworkManager().startListening();
		seeding.start();
		MTTorrent torrent = open(manager, "down", null);
		torrent.start();
		torrent.processTrackerResponse(Bencode.MTBencode.parse(Support.bencode(
				Map.of("interval", 1800, "peers", new byte[] { 127, 0, 0, 1, 0x1A, (byte) 0xE2 }))));
		observer.await(MTTorrentObserver.EMTMainEventTorrentComplete);
		assertEquals(100, manager.getSimpleDownloadPercent(0), 0);
		assertArrayEquals(data, Files.readAllBytes(new File(dir.getRoot(), "down/d.bin").toPath()));
		assertEquals(1, seeding.getActiveConnectionCount());
	}

	@Test
	public void pieceWithAWrongHashIsNotKept() throws Exception {
		MTTorrent torrent = open(manager, "down", null);
		byte[] piece = Arrays.copyOf(data, 32768);
		piece[5]++;
		torrent.pieceDownloaded(0, piece);
		assertEquals(100000, torrent.getBytesLeft());
		piece[5]--;
		torrent.pieceDownloaded(0, piece);
		assertEquals(100000 - 32768, torrent.getBytesLeft());
	}

	@Test
	public void handshakeForAnUnknownInfoHashIsClosedAndPruned() throws Exception {
		open(manager, "down", null);
		manager.getNetworkManager().startListening();
		try (Socket socket = new Socket("127.0.0.1", 6882)) {
			byte[] handshake = new byte[68];
			handshake[0] = 19;
			socket.getOutputStream().write(handshake);
			assertEquals(-1, socket.getInputStream().read());
		}
		var incoming = MTTorrentManager.class.getDeclaredField("incomingPeers");
		incoming.setAccessible(true);
		Thread.sleep(1500);
		assertEquals(0, ((Vector<?>) incoming.get(manager)).size());
	}
}
