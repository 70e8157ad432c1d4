/*
 * Saves and loads through the System tab of a running game. It checks that slot 1 brings back
 * position, level, gold and bag, that a game saved before the first summon can still summon, that
 * a no-save map refuses, that backing out of the slots loads nothing, and that settings are read
 * back after being written. system() and closeMenu() drive the menu by keys. walk() holds a
 * direction until the hero reaches a coordinate.
 */
package app.maze;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
	private GameCore game;

	@Before
	public void start() {
		Emu.start();
		game = Emu.newGame();
	}

	// the System tab's row (0 save, 1 load, 2 options)
	private void system(int row) {
		// The left soft key opens the menu, left goes to the System tab, and down enters its list
		// on row 0. Each further down moves one row before confirm.
		Emu.key(-6);
		Emu.key(-3);
		Emu.key(-2);
		for (int i = 0; i < row; i++)
			Emu.key(-2);
		Emu.key(-6);
	}

	private void closeMenu() {
		// The save or load box has to close first. Then the first back leaves the list and the
		// second leaves the menu.
		Emu.waitFor("the System screen", new Emu.Cond() { boolean ok() { return DataUtil.state == 101 && !Emu.boxOpen(); } });
		Emu.key(-7);
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4 && Menu.screen == -1; } });
	}

	private void walk(int key, final int axis, final int to) {
		Emu.canvas.keyPressed(key);
		// The key stays held until the hero's coordinate on axis (0 for x, 1 for y) equals to.
		Emu.waitFor("the hero at " + to, new Emu.Cond() { boolean ok() { return game.player.state[axis] == to; } });
		Emu.canvas.keyReleased(key);
		DataUtil.sleep(200);
	}

	// Hệ thống → Lưu → slot 1, then back to play
	private void saveToFirstSlot() {
		system(0);
		// Confirming Lưu leaves the canvas in state 103, the slot list that the next confirm
		// writes slot 1 from.
		assertEquals(103, DataUtil.state);
		Emu.key(-6);
		Emu.waitFor("the saved message", new Emu.Cond() { boolean ok() { return Emu.boxOpen(); } });
		Emu.key(-6);
		closeMenu();
	}

	// Hệ thống → Tải → slot 1, played once loaded
	private void loadFirstSlot() {
		system(1);
		assertEquals(103, DataUtil.state);
		Emu.key(-6);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return DataUtil.state == 101 && Emu.mode() == 4 && !Emu.boxOpen(); } });
	}

	@Test
	public void aSavedGameComesBackOnLoad() {
		PlayerState p = game.player;
		// These values are set before saving and overwritten after, so matching values after
		// loading can only come from the slot.
		p.gold = 1234;
		p.stats[25] = 7;
		p.itemSlots[p.consumableCount][2] = 5;
		int x = p.state[0], y = p.state[1];
		saveToFirstSlot();

		// to the east door of Làng Hạ (19,12): the Rừng Trúc scene
		walk(-2, 1, 10);
		walk(-4, 0, 18);
		walk(-2, 1, 12);
		Emu.canvas.keyPressed(-4);
		Emu.waitFor("Rừng Trúc", new Emu.Cond() { boolean ok() { return game.currentScene == 1; } });
		Emu.canvas.keyReleased(-4);
		// The new scene may open boxes; each is confirmed until play resumes.
		Emu.waitFor("play", new Emu.Cond() { boolean ok() {
			if (Emu.boxOpen())
				Emu.key(-6);
			return Emu.mode() == 4 && !Emu.boxOpen();
		} });
		p.gold = 5;
		p.stats[25] = 2;
		p.itemSlots[p.consumableCount][2] = 0;
		// the save point above the door (script op 4/7 c=0): heal, ask, then the save slots
		p.health[0] = 1;
		Emu.canvas.keyPressed(-1);
		Emu.waitFor("the save point's question", new Emu.Cond() { boolean ok() { return Emu.boxOpen(); } });
		Emu.canvas.keyReleased(-1);
		assertEquals(p.health[1], p.health[0]);
		Emu.key(-6);
		assertEquals(103, DataUtil.state);
		// Backing out of the slot list writes nothing, so slot 1 still holds the first save.
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return DataUtil.state == 101 && Emu.mode() == 4; } });

		loadFirstSlot();
		// game.player is read again because loading may replace the player object.
		p = game.player;
		assertEquals(0, game.currentScene);
		assertEquals(x, p.state[0]);
		assertEquals(y, p.state[1]);
		assertEquals(7, p.stats[25]);
		assertEquals(1234, p.gold);
		assertEquals(5, p.itemSlots[p.consumableCount][2]);
	}

	@Test
	public void aGameSavedBeforeTheFirstSummonLoadsAndSummonsTheSpirit() {
		saveToFirstSlot();
		// SpiritScreen's summon row has to work on a loaded game that has never summoned.
		loadFirstSlot();
		// the menu, left over the tabs to Tinh Linh, then its summon row
		for (int k = 0; k < 4; k++)
			Emu.key(k == 0 ? -6 : -3);
		assertEquals(12, Emu.mode());
		Emu.key(-2);
		Emu.key(-6);
		PlayerState p = game.player;
		assertTrue(p.companionVisible);
		assertNotNull(game.companion.frames);
		assertEquals(p.state[0], game.companion.state[0]);
		assertEquals(p.state[1], game.companion.state[1]);
		closeMenu();
	}

	@Test
	public void aNoSaveMapRefusesAndBackCancelsTheLoad() {
		// Scene 4 serves as a map that refuses saving, and the box's first line begins with "Bản
		// đồ này".
		game.currentScene = 4;
		system(0);
		Emu.waitFor("the refusal", new Emu.Cond() { boolean ok() { return Emu.boxOpen(); } });
		assertTrue(((String[]) Emu.field(Dialogs.instance, "lines"))[0].startsWith("Bản đồ này"));
		Emu.key(-6);
		// The scene goes back to 0 before loading. The list is still on Lưu, so one down reaches
		// Tải.
		game.currentScene = 0;
		assertEquals(101, DataUtil.state);
		PlayerState p = game.player;
		Emu.key(-2);
		Emu.key(-6);
		assertEquals(103, DataUtil.state);
		Emu.key(-7);
		assertEquals(101, DataUtil.state);
		// The player is the same object after backing out of the slots, so nothing was loaded.
		assertSame(p, game.player);
		closeMenu();
	}

	@Test
	public void settingsWrittenOnChangeSurviveARestart() {
		DataUtil c = Emu.canvas;
		byte volume = c.volume;
		// This is the HP threshold expected after one right press: the tens digit goes up by one
		// and wraps, so 30 becomes 40 and 90 becomes 0.
		int hp = (game.autoRecover[0] / 10 + 1) % 10 * 10;
		try {
			system(2);
			assertEquals(2, DataUtil.state);
			Emu.key(-2);
			Emu.key(-4);
			// volume and skillKeys[7] are set directly just before confirm, so the confirm writes
			// those values too.
			c.volume = 3;
			c.skillKeys[7] = 1;
			Emu.key(-6);
			closeMenu();
			// Everything is cleared in memory, then a new Dialog reads the stored settings back.
			// Resetting defaultsSet first shows that load sets it again.
			c.volume = 0;
			game.autoRecover[0] = 0;
			c.skillKeys[7] = 0;
			GlobalFlags.defaultsSet = false;
			Dialog d = new Dialog(game);
			d.init();
			d.load();
			assertEquals(3, c.volume);
			assertEquals(hp, game.autoRecover[0]);
			assertEquals(1, c.skillKeys[7]);
			assertTrue(GlobalFlags.defaultsSet);
		} finally {
			c.volume = volume;
			c.skillKeys[7] = 0;
			new Dialog(game).save();
		}
	}
}
