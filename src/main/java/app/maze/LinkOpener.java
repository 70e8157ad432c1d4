/*
 * Runnable that asks the running MIDlet to open Urls.link through platformRequest, ignoring any
 * failure.
 */
package app.maze;

import javax.microedition.midlet.MIDlet;

import unnamed.Urls;

final class LinkOpener implements Runnable {
	public final void run() {
		try {
			((MIDlet)MainMIDlet.instance).platformRequest(Urls.link);
		} catch (Exception ex) {
			// Do nothing
		}
	}

	LinkOpener(DataUtil data) {
	}
}
