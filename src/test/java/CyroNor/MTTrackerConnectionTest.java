package CyroNor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Announces to a tracker on loopback. */
public class MTTrackerConnectionTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	Support observer = new Support();
	MTTorrentManager manager = new MTTorrentManager(observer);
	HttpServer tracker;

	@After
	public void end() {
		manager.endTorrentManager();
		tracker.stop(0);
	}

	MTTorrent start(Object aAnswer, String aFirstUrl) throws Exception {
		tracker = observer.tracker(Support.bencode(aAnswer));
		Map<String, Object> torrent = Map.of("announce", Support.url(tracker), "info",
				Support.info("t.bin", Support.data(5000), 16384, null));
		if (aFirstUrl != null)
			torrent = Map.of("announce", aFirstUrl, "info", torrent.get("info"), "announce-list",
					List.of(List.of(aFirstUrl), List.of(Support.url(tracker))));
		String path = Support.write(dir.getRoot(), "t.torrent", torrent);
		MTTorrent opened = manager.openTorrent(path, "t.torrent", false, null, dir.getRoot().getPath()).torrent;
		opened.start();
		return opened;
	}

	@Test
	public void startedAnnounceAddsTheCompactPeers() throws Exception {
		MTTorrent torrent = start(Map.of("interval", 1800, "peers", new byte[] { 127, 0, 0, 2, 0x1B, 0x58 }), null);
		observer.await(MTTorrentObserver.EMTMainEventTorrentTrackerConnected);
		String query = observer.lastQuery;
		String hash = query.replaceAll(".*info_hash=([^&]*).*", "$1");
		assertArrayEquals(torrent.getInfoHashByteArray(), URLDecoder.decode(hash, ISO_8859_1).getBytes(ISO_8859_1));
		assertTrue(query, query.contains("&peer_id=" + manager.getPeerID() + "&"));
		assertTrue(query, query.endsWith("&port=6882&uploaded=0&downloaded=0&left=5000&compact=1&event=started"));
		assertNotNull(torrent.peer("127.0.0.2", 7000));
	}

	@Test
	public void failureReasonIsMainEventZero() throws Exception {
		start(Map.of("failure reason", "not authorized"), null);
		observer.await(MTTorrentObserver.EMTMainEventTorrentFailed);
	}

	@Test
	public void announceListMovesTheTrackerThatAnswersToTheFront() throws Exception {
		MTTorrent torrent = start(Map.of("interval", 1800, "peers", List.of()), "http://127.0.0.1:1/announce");
		observer.await(MTTorrentObserver.EMTMainEventTorrentTrackerConnected);
		assertEquals(List.of(Support.url(tracker), "http://127.0.0.1:1/announce"), torrent.getAnnounceList());
	}
}
