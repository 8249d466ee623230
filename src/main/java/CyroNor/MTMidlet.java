/*
 * Drives the app's life. startApp builds one MTTorrentManager, opens each listed torrent and then
 * shows a form, and the manager's observer callbacks rewrite the per-torrent lines and the single
 * status line. destroyApp ends the manager, and the Exit command goes through it before
 * notifyDestroyed.
 */
package CyroNor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The start: opens and starts the torrents its JAD names as Torrent-1, Torrent-2, ... into
 * Torrent-Folder, and shows a line per torrent and the latest status.
 */
public class MTMidlet extends MIDlet implements MTTorrentObserver, CommandListener {
	/**
	 * A main event's flags index this array directly, so those flags must run from 0 to 7.
	 */
	private static final String[] KMainEvents = { "failed", "not duplicated", "downloading", "connecting to tracker",
			"tracker connected", "complete", "upload started", "upload ended" };
	private MTTorrentManager manager;
	private Form form = new Form("Torrents");
	// A line per torrent in the manager's list, at its index.
	private Vector lines = new Vector();
	private StringItem status = new StringItem(null, "");

	protected void startApp() {
		// startApp runs again on resume after pauseApp, and an existing manager means setup is
		// already done.
		if (this.manager != null)
			return;
		this.manager = new MTTorrentManager(this);
		String path;
		// The loop stops at the first missing number, so Torrent-1 and Torrent-3 without Torrent-2
		// opens only the first.
		for (int i = 1; (path = getAppProperty(new StringBuffer("Torrent-").append(i).toString())) != null; i++) {
			MTOpenTorrentResult opened = this.manager.openTorrent(path, path.substring(path.lastIndexOf('/') + 1),
					false, null, getAppProperty("Torrent-Folder"));
			if (opened == null) {
				this.form.append(new StringItem(path, "no Torrent-Folder"));
				continue;
			}
			// A duplicate leaves the manager and gets no line, so lines keep the same indexes as
			// the manager.
			if (opened.result == 0 && this.manager.thisTorrentAlreadyAdded(opened.torrent, opened.torrent.getInfoHash())) {
				this.manager.removeTorrentFromVector(opened.torrent);
				continue;
			}
			// A good open shows "error 0" until torrentChanged writes its percent.
			this.lines.addElement(new StringItem(path, new StringBuffer("error ").append(opened.result).toString()));
			this.form.append((StringItem) this.lines.lastElement());
			if (opened.result == 0)
				opened.torrent.start();
		}
		this.form.append(this.status);
		this.form.addCommand(new Command("Exit", Command.EXIT, 1));
		this.form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(this.form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean aUnconditional) {
		this.manager.endTorrentManager();
	}

	public void commandAction(Command aCommand, Displayable aDisplayable) {
		destroyApp(true);
		notifyDestroyed();
	}

	public void torrentChanged(MTTorrent aTorrent, int aTorrentIndex, int aEventFlags) {
		// Negative indexes have no line. The percent is cut to an int, so 34.464 shows as 34%.
		if (aTorrentIndex >= 0)
			((StringItem) this.lines.elementAt(aTorrentIndex)).setText(new StringBuffer()
					.append((int) this.manager.getSimpleDownloadPercent(aTorrentIndex)).append('%').toString());
	}

	public void torrentMainChanged(MTTorrent aTorrent, int aTorrentIndex, int aEventFlags) {
		statusChanged(new StringBuffer(aTorrent.getTorrentNameWithoutPath()).append(": ")
				.append(KMainEvents[aEventFlags]).toString());
	}

	public void openTorrentStateChanged(int aMainEventFlags, MTTorrent aTorrent, String aFileName, double aPercent) {
		statusChanged(new StringBuffer(aFileName).append(' ').append((int) aPercent).append('%').toString());
	}

	public void statusChanged(String aMessage) {
		this.status.setText(aMessage);
	}
}
