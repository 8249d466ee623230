/*
 * Runs MTTorrentManager end to end on real files in a temporary folder, a local HTTP tracker and
 * loopback sockets. The test class is also the observer, queueing main events so that await can
 * block until one arrives. Torrents are built as Java maps and lists, bencoded by text and written
 * to files before openTorrent reads them.
 */
package CyroNor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import Bencode.MTBencode;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The jobs on torrents, a tracker and peers that the tests make on loopback. */
public class MTTorrentManagerTest implements MTTorrentObserver {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	BlockingQueue<Integer> mainEvents = new LinkedBlockingQueue<>();
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh manager observing it.
	 */
	MTTorrentManager manager = new MTTorrentManager(this);
	MTTorrentManager seeder;
	/**
	 * The data is zeros unless a test randomizes it, giving four 32768-byte pieces with the last
	 * one 1696 bytes.
	 */
	byte[] data = new byte[100000];
	volatile String query;
	/**
	 * These are volatile because the tracker's handler thread writes query and reads answer.
	 */
	volatile byte[] answer;

	@After
	public void end() {
		// Both managers are ended after every test, the seeder only when a test made one.
		manager.endTorrentManager();
		if (seeder != null)
			seeder.endTorrentManager();
	}

	static String text(Object aValue) {
		if (aValue instanceof Number)
			return "i" + aValue + "e";
		// ISO-8859-1 maps each byte to one char and back, so binary hashes survive the round trip.
		if (aValue instanceof byte[] b)
			return text(new String(b, ISO_8859_1));
		if (aValue instanceof String s)
			return s.length() + ":" + s;
		// Map keys come out in the map's own order, unsorted. The info hash still matches because
		// it is taken over these same bytes.
		StringBuilder text = new StringBuilder(aValue instanceof List ? "l" : "d");
		if (aValue instanceof List<?> l)
			l.forEach(v -> text.append(text(v)));
		else
			((Map<?, ?>) aValue).forEach((k, v) -> text.append(text(k)).append(text(v)));
		return text.append('e').toString();
	}

	static byte[] bencode(Object aValue) {
		return text(aValue).getBytes(ISO_8859_1);
	}

	static byte[] sha1(byte[] aData) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(aData);
	}

	/** A torrent over data in pieces of 32 KiB; aFiles null for one file. */
	Map<String, Object> torrent(String aName, List<?> aFiles) throws Exception {
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		// Piece hashes are taken for offsets 0, 32768, 65536 and 98304, the last over 1696 bytes.
		for (int i = 0; i < data.length; i += 32768)
			pieces.writeBytes(sha1(Arrays.copyOfRange(data, i, Math.min(data.length, i + 32768))));
		Map<String, Object> info = new HashMap<>(Map.of("name", aName, "piece length", 32768, "pieces", pieces.toByteArray()));
		info.put(aFiles == null ? "length" : "files", aFiles == null ? data.length : aFiles);
		return new HashMap<>(Map.of("announce", "http://127.0.0.1:1/", "info", info));
	}

	MTOpenTorrentResult open(MTTorrentManager aManager, Object aTorrent, byte[] aBitfield, String aFolder)
			throws Exception {
		File file = File.createTempFile("tor", ".torrent", dir.getRoot());
		Files.write(file.toPath(), aTorrent instanceof byte[] b ? b : bencode(aTorrent));
		// A bitfield marks the open as a saved torrent and gives its pieces.
		return aManager.openTorrent(file.getPath(), file.getName(), aBitfield != null, aBitfield, aFolder);
	}

	void await(int aEvent) throws Exception {
		// Other events are skipped, and 20 seconds with no event fails the test.
		for (Integer e; (e = mainEvents.poll(20, TimeUnit.SECONDS)) != null;)
			if (e == aEvent)
				return;
		fail("no main event " + aEvent);
	}

	@Test
	public void opensOneFileAndManyFileTorrents() throws Exception {
		String folder = dir.newFolder().getPath();
		Map<String, Object> one = torrent("one.bin", null);
		MTOpenTorrentResult opened = open(manager, one, null, folder);
		assertEquals(0, opened.result);
		assertEquals(4, opened.torrent.pieceCount());
		// The info hash must equal the SHA-1 of info's bytes as encoded here.
		assertArrayEquals(sha1(bencode(one.get("info"))), opened.torrent.getInfoHashByteArray());
		assertEquals(100000, opened.torrent.getBytesLeft());
		List<?> many = List.of(Map.of("path", List.of("a"), "length", 10000), Map.of("path", List.of("sub", "b"), "length", 90000));
		assertEquals(0, open(manager, torrent("many", many), null, folder).result);
		// The second file lands at folder/many/sub/b with its full length.
		assertEquals(90000, new File(folder, "many/sub/b").length());
		MTTorrent again = open(manager, one, null, folder).torrent;
		assertTrue(manager.thisTorrentAlreadyAdded(again, again.getInfoHash()));
	}

	@Test
	public void refusesWhatIsNotATorrentAndResumesASavedOne() throws Exception {
		String folder = dir.getRoot().getPath();
		assertEquals(-6, manager.openTorrent(folder + "/missing", "m", false, null, folder).result);
		assertEquals(-6, open(manager, "not bencode".getBytes(), null, folder).result);
		assertEquals(-6, open(manager, Map.of("announce", "http://127.0.0.1:1/"), null, folder).result);
		assertNull(manager.openTorrent(folder, "n", false, null, null));
		// Pieces 0 and 3 (the short last piece) are had.
		open(manager, torrent("s", null), new byte[] { (byte) 0x90 }, folder);
		// Pieces 0 and 3 hold 32768 + 1696 = 34464 of 100000 bytes, which is 34.464 percent.
		assertEquals((32768 + 1696) / 1000.0, manager.getSimpleDownloadPercent(3), 1e-9);
	}

	@Test
	public void announcesToTheFirstTrackerThatAnswers() throws Exception {
		HttpServer tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tracker.createContext("/announce", exchange -> {
			query = exchange.getRequestURI().getRawQuery();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		tracker.start();
		answer = bencode(Map.of("interval", 1, "peers", new byte[] { 127, 0, 0, 2, 27, 88 }));
		String url = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/announce";
		Map<String, Object> torrent = torrent("t", null);
		// The first tier points at port 1, and the test expects the answering tracker to be moved
		// to the front.
		torrent.put("announce-list", List.of(List.of("http://127.0.0.1:1/"), List.of(url)));
		MTTorrent started = open(manager, torrent, null, dir.getRoot().getPath()).torrent;
		started.start();
		await(EMTMainEventTorrentTrackerConnected);
		assertEquals(url, started.getAnnounceList().firstElement());
		String hash = query.replaceAll(".*info_hash=([^&]*).*", "$1");
		// The info hash is percent-decoded back to raw bytes through ISO-8859-1.
		assertArrayEquals(started.getInfoHashByteArray(), URLDecoder.decode(hash, ISO_8859_1).getBytes(ISO_8859_1));
		assertTrue(query, query.endsWith("&peer_id=" + manager.getPeerID() + "&key=" + manager.getKey()
				+ "&port=6882&uploaded=0&downloaded=0&left=100000&compact=1&event=started"));
		assertNotNull(started.peer("127.0.0.2", 7000));
		// The regular announce, once the interval has passed, meets a failure reason.
		answer = bencode(Map.of("failure reason", "not authorized"));
		await(EMTMainEventTorrentFailed);
		// A regular announce ends at compact=1, with no event.
		assertTrue(query, query.endsWith("&compact=1"));
		tracker.stop(0);
	}

	@Test
	public void downloadsFromAnAttachedIncomingPeer() throws Exception {
		// Random bytes give each piece a distinct hash, so the copy check means something.
		new Random().nextBytes(data);
		// Peer IDs come from the time in ms; ours is refused.
		Thread.sleep(5);
		seeder = new MTTorrentManager(this);
		Map<String, Object> torrent = torrent("d", null);
		File seedFolder = dir.newFolder();
		Files.write(new File(seedFolder, "d").toPath(), data);
		// 0xF0 marks all four pieces as had, so this manager seeds.
		MTTorrent seeding = open(seeder, torrent, new byte[] { (byte) 0xF0 }, seedFolder.getPath()).torrent;
		seeder.getNetworkManager().startListening();
		seeding.start();
		String folder = dir.newFolder().getPath();
		MTTorrent downloading = open(manager, torrent, null, folder).torrent;
		downloading.start();
		// 26 and -30, read unsigned as 226, give port 26*256+226 = 6882, the seeder's listening
		// port.
		byte[] seederAddress = { 127, 0, 0, 1, 26, -30 };
		// The tracker response is fed in directly, so no HTTP tracker is needed.
		downloading.processTrackerResponse(MTBencode.parse(bencode(Map.of("interval", 9, "peers", seederAddress))));
		await(EMTMainEventTorrentComplete);
		assertEquals(100, manager.getSimpleDownloadPercent(0), 0);
		assertArrayEquals(data, Files.readAllBytes(new File(folder, "d").toPath()));
		// The seeder keeps the one incoming connection from the downloader.
		assertEquals(1, seeding.getActiveConnectionCount());
	}

	@Test
	public void pieceWithAWrongHashIsNotKept() throws Exception {
		MTTorrent torrent = open(manager, torrent("w", null), null, dir.getRoot().getPath()).torrent;
		byte[] piece = new byte[32768];
		// One changed byte fails the piece's hash, so nothing is kept. Once restored, the piece is
		// stored and 32768 fewer bytes are left.
		piece[5]++;
		torrent.pieceDownloaded(0, piece);
		assertEquals(100000, torrent.getBytesLeft());
		piece[5]--;
		torrent.pieceDownloaded(0, piece);
		assertEquals(100000 - 32768, torrent.getBytesLeft());
	}

	@Test
	public void handshakeForAnUnknownInfoHashIsClosedAndPruned() throws Exception {
		manager.getNetworkManager().startListening();
		try (Socket socket = new Socket("127.0.0.1", 6882)) {
			byte[] handshake = new byte[68];
			handshake[0] = 19;
			// No torrent is open in this manager, so the handshake can match none, and the test
			// expects the socket closed: read gives -1.
			socket.getOutputStream().write(handshake);
			assertEquals(-1, socket.getInputStream().read());
		}
		var incoming = MTTorrentManager.class.getDeclaredField("incomingPeers");
		incoming.setAccessible(true);
		// This gives the manager time to drop the closed peer from incomingPeers, a private field
		// read by reflection.
		Thread.sleep(1500);
		assertEquals(0, ((Vector<?>) incoming.get(manager)).size());
	}

	public void torrentChanged(MTTorrent aTorrent, int aIndex, int aEventFlags) {
	}

	public void torrentMainChanged(MTTorrent aTorrent, int aIndex, int aEventFlags) {
		// Only main events are queued, for await.
		mainEvents.add(aEventFlags);
	}

	public void openTorrentStateChanged(int aMainEventFlags, MTTorrent aTorrent, String aFileName, double aPercent) {
	}

	public void statusChanged(String aMessage) {
	}
}
