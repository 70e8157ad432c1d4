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

	/** One press and release, read once by the game loop. */
	static void key(int k) {
		canvas.keyPressed(k);
		DataUtil.sleep(10);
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

	/** Back to the title menu from any canvas state the tests leave it in. */
	static void toTitle() {
		for (int i = 0; i < 10 && DataUtil.state != 100; i++)
			key(-7);
		waitFor("the title menu", new Cond() { boolean ok() { return DataUtil.state == 100; } });
	}
}
