package app.maze;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Starts the MIDlet once in headless MicroEmulator and drives its canvas with key presses. */
final class Emu {
	static DataUtil canvas;

	static DataUtil start() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "app.maze.MainMIDlet" });
			canvas = MainMIDlet.canvas;
			waitFor("the sound screen", new Cond() { boolean ok() { return DataUtil.state == 107; } });
			key(-6);
			waitFor("the title menu", new Cond() { boolean ok() { return DataUtil.state == 100; } });
		}
		return canvas;
	}

	abstract static class Cond {
		abstract boolean ok();
	}

	static void waitFor(String what, Cond c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			DataUtil.sleep(20);
		}
	}

	/** One press and release, held over a frame as a finger does (the soft keys act only while held). */
	static void key(int k) {
		canvas.keyPressed(k);
		DataUtil.sleep(60);
		canvas.keyReleased(k);
		DataUtil.sleep(200);
	}

	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean boxOpen() {
		return Dialogs.instance != null && Dialogs.instance.active;
	}

	static int mode() {
		return canvas.game.getStat(0, 0, false);
	}

	/** Title item 0: a new game, played once its opening lines are read. */
	static GameCore newGame() {
		toTitle();
		while (canvas.selected != 0)
			key(-3);
		key(-6);
		waitFor("play", new Cond() { boolean ok() {
			if (boxOpen())
				key(-6);
			return DataUtil.state == 101 && mode() == 4 && !boxOpen();
		} });
		return canvas.game;
	}

	/** The System tab (left of the first tab) and its row "Về màn hình chính"; answer is the confirm key. */
	static void quit(int answer) {
		key(-6);
		key(-3);
		key(-2);
		for (int i = 0; i < 4; i++)
			key(-2);
		canvas.keyPressed(-6);
		DataUtil.sleep(60);
		canvas.keyReleased(-6);
		waitFor("the quit question", new Cond() { boolean ok() { return boxOpen(); } });
		key(answer);
	}

	/** Back to the title menu from any canvas state the tests leave it in. */
	static void toTitle() {
		for (int i = 0; i < 10 && DataUtil.state != 100; i++) {
			if (DataUtil.state == 101 && Menu.screen == -1 && !boxOpen())
				quit(-6);
			else
				key(-7);
		}
		waitFor("the title menu", new Cond() { boolean ok() { return DataUtil.state == 100; } });
	}
}
