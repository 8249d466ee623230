package CyroNor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

/** Test helpers: bencoded torrents, a loopback HTTP tracker, and an observer that records. */
class Support implements MTTorrentObserver {
	final LinkedBlockingQueue<Integer> mainEvents = new LinkedBlockingQueue<>();
	final List<String> files = new Vector<>();
	volatile String lastQuery;

	static byte[] bencode(Object aValue) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, aValue);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static void write(ByteArrayOutputStream aOut, Object aValue) {
		if (aValue instanceof Number)
			aOut.writeBytes(("i" + aValue + "e").getBytes());
		else if (aValue instanceof String s)
			write(aOut, s.getBytes(ISO_8859_1));
		else if (aValue instanceof byte[] b) {
			aOut.writeBytes((b.length + ":").getBytes());
			aOut.writeBytes(b);
		} else if (aValue instanceof List<?> l) {
			aOut.write('l');
			l.forEach(v -> write(aOut, v));
			aOut.write('e');
		} else {
			aOut.write('d');
			new TreeMap<>((Map<String, Object>) aValue).forEach((k, v) -> { write(aOut, k); write(aOut, v); });
			aOut.write('e');
		}
	}

	static byte[] sha1(byte[] aData) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(aData);
	}

	/** An info dictionary over aData, cut into pieces of aPieceLength; aFiles null for one file. */
	static Map<String, Object> info(String aName, byte[] aData, int aPieceLength, List<?> aFiles) throws Exception {
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		for (int i = 0; i < aData.length; i += aPieceLength)
			pieces.writeBytes(sha1(Arrays.copyOfRange(aData, i, Math.min(aData.length, i + aPieceLength))));
		Map<String, Object> info = new HashMap<>(Map.of("name", aName, "piece length", aPieceLength, "pieces", pieces.toByteArray()));
		if (aFiles == null)
			info.put("length", aData.length);
		else
			info.put("files", aFiles);
		return info;
	}

	static String write(File aDir, String aName, Object aTorrent) throws Exception {
		File file = new File(aDir, aName);
		Files.write(file.toPath(), aTorrent instanceof byte[] b ? b : bencode(aTorrent));
		return file.getPath();
	}

	static byte[] data(int aLength) {
		byte[] data = new byte[aLength];
		new Random(aLength).nextBytes(data);
		return data;
	}

	/** A tracker on loopback that answers every announce with aAnswer and keeps the last query. */
	HttpServer tracker(byte[] aAnswer) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/announce", exchange -> {
			if (exchange.getRequestURI().getRawQuery() != null)
				lastQuery = exchange.getRequestURI().getRawQuery();
			exchange.sendResponseHeaders(200, aAnswer.length);
			exchange.getResponseBody().write(aAnswer);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer aServer) {
		return "http://127.0.0.1:" + aServer.getAddress().getPort() + "/announce";
	}

	public void torrentChanged(MTTorrent aTorrent, int aIndex, int aEventFlags) {
	}

	public void torrentMainChanged(MTTorrent aTorrent, int aIndex, int aEventFlags) {
		mainEvents.add(aEventFlags);
	}

	public void openTorrentStateChanged(int aMainEventFlags, MTTorrent aTorrent, String aFileName, double aPercent) {
		if (aMainEventFlags == EMTOpenTorrentEventCreatingFileStatus)
			files.add(aFileName);
	}

	public void statusChanged(String aMessage) {
	}

	/** Waits for main event aEvent, failing after 20 seconds. */
	void await(int aEvent) throws Exception {
		for (Integer e; (e = mainEvents.poll(20, java.util.concurrent.TimeUnit.SECONDS)) != null;)
			if (e == aEvent)
				return;
		throw new AssertionError("no main event " + aEvent);
	}
}
