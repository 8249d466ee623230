package CyroNor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opening, resuming and listing torrents through the manager. */
public class MTTorrentManagerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	Support observer = new Support();
	MTTorrentManager manager = new MTTorrentManager(observer);

	@org.junit.After
	public void end() {
		manager.endTorrentManager();
	}

	@Test
	public void opensOneFileAndManyFileTorrents() throws Exception {
		Map<String, Object> one = Support.info("one.bin", Support.data(40000), 16384, null);
		String path = Support.write(dir.getRoot(), "one.torrent", Map.of("announce", "http://127.0.0.1:1/announce", "info", one));
		String folder = dir.newFolder("down").getPath();
		MTOpenTorrentResult opened = manager.openTorrent(path, "one.torrent", false, null, folder);
		assertEquals(0, opened.result);
		assertEquals(3, opened.torrent.pieceCount());
		assertArrayEquals(Support.sha1(Support.bencode(one)), opened.torrent.getInfoHashByteArray());
		assertEquals(40000, opened.torrent.getBytesLeft());
		assertEquals(40000, new File(folder, "one.bin").length());
		assertEquals(0, manager.getSimpleTorrentIndexByName("one"));

		List<?> files = List.of(Map.of("path", List.of("a.txt"), "length", 10000),
				Map.of("path", List.of("sub", "b.txt"), "length", 30000));
		Map<String, Object> many = Support.info("many", Support.data(40000), 32768, files);
		path = Support.write(dir.getRoot(), "many.torrent", Map.of("announce", "http://127.0.0.1:1/announce", "info", many));
		opened = manager.openTorrent(path, "many.torrent", false, null, folder);
		assertEquals(0, opened.result);
		assertEquals(2, opened.torrent.pieceCount());
		assertEquals(30000, new File(folder, "many/sub/b.txt").length());
		assertTrue(observer.files.get(2).endsWith("many/sub/b.txt"));

		// The same torrent opened twice is found; a torrent never matches itself.
		MTTorrent again = manager.openTorrent(path, "again", false, null, folder).torrent;
		assertTrue(manager.thisTorrentAlreadyAdded(again, again.getInfoHash()));
		manager.removeTorrentFromVector(again);
		assertFalse(manager.thisTorrentAlreadyAdded(opened.torrent, opened.torrent.getInfoHash()));
	}

	@Test
	public void refusesWhatIsNotATorrent() throws Exception {
		String folder = dir.getRoot().getPath();
		assertEquals(-6, manager.openTorrent(folder + "/missing", "m", false, null, folder).result);
		String text = Support.write(dir.getRoot(), "text.torrent", "not bencode".getBytes());
		assertEquals(-6, manager.openTorrent(text, "t", false, null, folder).result);
		String noInfo = Support.write(dir.getRoot(), "noinfo.torrent", Map.of("announce", "http://x/announce"));
		assertEquals(-6, manager.openTorrent(noInfo, "n", false, null, folder).result);
		assertNull(manager.openTorrent(noInfo, "n", false, null, null));
		assertEquals(3, manager.getSimpleTorrentsNum());
	}

	@Test
	public void resumesASavedTorrentFromItsBitfield() throws Exception {
		Map<String, Object> info = Support.info("saved.bin", Support.data(40000), 16384, null);
		String path = Support.write(dir.getRoot(), "s.torrent", Map.of("announce", "http://127.0.0.1:1/announce", "info", info));
		// Pieces 0 and 2 (the short last piece) are had.
		manager.openTorrent(path, "s.torrent", true, new byte[] { (byte) 0xA0 }, dir.getRoot().getPath());
		assertEquals((16384 + 7232) * 100.0 / 40000, manager.getSimpleDownloadPercent(0), 1e-9);
	}
}
