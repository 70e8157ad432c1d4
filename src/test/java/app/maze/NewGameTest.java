/*
 * Checks a game just started from the title: its start scene and cell, walls that stop walking, a
 * cell without ground showing on the minimap, and a quit that asks before leaving. Each test gets
 * a new game from start().
 */
package app.maze;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class NewGameTest {
	private GameCore game;

	@Before
	public void start() {
		Emu.start();
		game = Emu.newGame();
	}

	/**
	 * The key is held for ms milliseconds so the loop sees it kept down, then there is a 300 ms
	 * wait for the move to settle.
	 */
	private void hold(int key, int ms) {
		Emu.canvas.keyPressed(key);
		DataUtil.sleep(ms);
		Emu.canvas.keyReleased(key);
		DataUtil.sleep(300);
	}

	@Test
	public void newGamePlaysOnTheStartScene() {
		assertEquals(101, DataUtil.state);
		assertEquals(4, Emu.mode());
		assertEquals(0, game.currentScene);
		assertEquals(3, game.player.state[0]);
		assertEquals(3, game.player.state[1]);
	}

	@Test
	public void wallsStopTheHeroAndOpenGroundLetHimWalk() {
		// Holding up for 1.5 s moves the hero from row 3 to row 1, where the border wall stops
		// him. Holding down then moves him at least one row, while his column stays 3.
		hold(-1, 1500);
		assertEquals("stopped by the border wall", 1, game.player.state[1]);
		hold(-2, 600);
		assertTrue("walked down", game.player.state[1] > 1);
		assertEquals(3, game.player.state[0]);
	}

	@Test
	public void aCellWithoutGroundIsSolidOnTheMinimap() throws Exception {
		// the cell right of the hero's start, open ground, loses its ground; the level's minimap is built again
		assertEquals(1, game.layout[3][4] >> game.levelInfo[1] & game.layerMasks[0]);
		// The mask of layer 0, shifted by levelInfo[1], is the ground bit checked just above.
		// Clearing it leaves cell [3][4] without ground.
		game.layout[3][4] &= ~(game.layerMasks[0] << game.levelInfo[1]);
		java.lang.reflect.Method build = GameCore.class.getDeclaredMethod("buildMinimap");
		build.setAccessible(true);
		// buildMinimap is private, so reflection calls it to build the minimap again from the
		// changed layout.
		build.invoke(game);
		// 2 pixels a tile after a 1-pixel border: the cell's top-left quarter is pixel (9,7)
		int[] pixel = new int[1];
		game.minimapImage.getRGB(pixel, 0, 1, 9, 7, 1, 1);
		// A nonzero alpha byte means something was drawn on that pixel.
		assertTrue("drawn", pixel[0] >>> 24 != 0);
	}

	@Test
	public void quitAsksFirst() {
		// Answering -7 says no, so play goes on. Two backs close what is left open, then -6
		// answers yes and the title follows.
		Emu.quit(-7);
		assertEquals(101, DataUtil.state);
		Emu.key(-7);
		Emu.key(-7);
		Emu.quit(-6);
		Emu.waitFor("the title menu", new Emu.Cond() { boolean ok() { return DataUtil.state == 100; } });
	}
}
