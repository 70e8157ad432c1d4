package app.maze;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Scripted scenes of the first map: the opening cutscene, ông Ba's questions and the chest. */
public class ScriptTest {
	private GameCore game;
	private String[] last;

	/** Waits for the next message box (a new call, not the one already read) and returns its text. */
	private String nextBox() {
		Emu.waitFor("the next message box", new Emu.Cond() { boolean ok() {
			return Emu.boxOpen() && Emu.field(Dialogs.instance, "lines") != last;
		} });
		last = (String[]) Emu.field(Dialogs.instance, "lines");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < last.length; i++)
			b.append(last[i]).append(' ');
		return b.toString();
	}

	private Unit unit(int id) {
		for (int i = 0; i < game.nearObjects.size(); i++) {
			Unit u = (Unit) game.nearObjects.elementAt(i);
			if (u.frames != null && u.state[13] == id)
				return u;
		}
		return null;
	}

	/** The hero stands still at cell (x,y) facing dir and, once the view shows him and id, holds key for ms. */
	private void walk(int x, int y, int dir, final int id, int key, int ms) {
		final PlayerState p = game.player;
		p.state[0] = (byte) x;
		p.state[1] = (byte) y;
		game.toPixel(x, y, p.stats);
		p.setAction(dir, dir, 0);
		Emu.waitFor("the view", new Emu.Cond() { boolean ok() {
			return game.curX == p.stats[0] && game.curY == p.stats[1] && (id == 0 || unit(id).inView);
		} });
		Emu.canvas.keyPressed(key);
		DataUtil.sleep(ms);
		Emu.canvas.keyReleased(key);
	}

	private void play() {
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4 && !Emu.boxOpen(); } });
	}

	@Test
	public void theOpeningCutsceneRunsOnceAndBackSkipsTheRestOfAText() {
		Emu.start();
		Emu.toTitle();
		while (Emu.canvas.selected != 0)
			Emu.key(-3);
		Emu.key(-6);
		Vector shown = new Vector();
		for (int i = 0; i < 4; i++) {
			String text = nextBox();
			shown.addElement(text);
			Emu.key(text.startsWith("Đêm qua") ? -7 : -6);
		}
		game = Emu.canvas.game;
		play();
		assertTrue(((String) shown.elementAt(0)).startsWith("Anh ơi, anh dậy rồi à?"));
		assertTrue("back skipped the hero's answer", ((String) shown.elementAt(2)).startsWith("Ối, đất rung!"));
		assertTrue(((String) shown.elementAt(3)).startsWith("Anh đi cẩn thận."));
		assertEquals("run-once flag", 2, game.flagTable[0][1]);
		assertEquals("Lan left the scene", -1, unit(7).state[7]);
		assertEquals(3, game.player.state[0]);
		assertEquals(3, game.player.state[1]);

		// through the east door to the forest and back: scene 0 starts again without the cutscene
		walk(18, 12, 1, 0, -4, 600);
		assertTrue(nextBox().startsWith("Rừng Trúc"));
		Emu.key(-6);
		play();
		assertEquals(1, game.currentScene);
		walk(2, 11, 3, 0, -3, 600);
		Emu.waitFor("the village", new Emu.Cond() { boolean ok() { return game.currentScene == 0 && Emu.mode() == 4; } });
		DataUtil.sleep(500);
		assertFalse(Emu.boxOpen());
		assertNull("no new Lan", unit(7));
		assertEquals(2, game.flagTable[0][1]);
	}

	/** Ông Ba (2,5), touched from the right: the three answers of the key offer and both of the choice. */
	@Test
	public void theAnswersTakeTheirOwnBranches() {
		Emu.start();
		game = Emu.newGame();
		PlayerState p = game.player;
		int exp = p.levelExp[0];

		// no money: the cannot-pay branch, no question; the choice's first answer tells of the village
		walk(3, 5, 3, 6, -3, 200);
		assertTrue(nextBox().startsWith("Chào cháu!"));
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Cháu chưa đủ 100 kim tiền"));
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Cháu muốn nghe chuyện gì?"));
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Làng Hạ đã yên bình"));
		Emu.key(-6);
		play();

		// no: nothing changes; the second answer tells of the forest
		p.gold = 300;
		walk(3, 5, 3, 6, -3, 200);
		nextBox();
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Ta có chìa khóa"));
		Emu.key(-7);
		assertTrue(nextBox().startsWith("Khi nào cần"));
		Emu.key(-6);
		nextBox();
		Emu.key(-2);
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Rừng Trúc có sói hoang"));
		Emu.key(-6);
		play();
		assertEquals(300, p.gold);
		assertEquals(0, game.counters[0]);
		assertEquals(1, game.flagTable[0][6]);

		// yes: pays, gets the key and experience, and the offer is not made again
		walk(3, 5, 3, 6, -3, 200);
		nextBox();
		Emu.key(-6);
		nextBox();
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Chìa khóa đây"));
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Cháu muốn nghe"));
		Emu.key(-6);
		nextBox();
		Emu.key(-6);
		play();
		assertEquals(200, p.gold);
		assertEquals(1, game.counters[0]);
		assertEquals(exp + 30, p.levelExp[0]);
		assertEquals(2, game.flagTable[0][6]);
		walk(3, 5, 3, 6, -3, 200);
		nextBox();
		Emu.key(-6);
		assertTrue("no offer at stage 2", nextBox().startsWith("Cháu muốn nghe"));
		Emu.key(-6);
		nextBox();
		Emu.key(-6);
		play();
	}

	/** The chest (1,6), opened with the action key from the right: locked without ông Ba's key, then gives once. */
	@Test
	public void theChestGivesTheSwordIntoTheBagOnce() {
		Emu.start();
		game = Emu.newGame();
		PlayerState p = game.player;
		int bag = p.rewards.size();
		walk(2, 6, 3, 8, -5, 60);
		assertTrue(nextBox().startsWith("Rương đã khóa"));
		Emu.key(-6);
		play();
		assertEquals(bag, p.rewards.size());

		game.counters[0] = 1;
		int gold = p.gold;
		walk(2, 6, 3, 8, -5, 60);
		assertTrue(nextBox().startsWith("Mở rương"));
		Emu.key(-6);
		play();
		assertEquals(bag + 1, p.rewards.size());
		assertEquals("Kiếm gỗ", 0, ((short[]) p.rewards.lastElement())[0]);
		assertEquals(gold + 50, p.gold);

		walk(2, 6, 3, 8, -5, 60);
		assertTrue(nextBox().startsWith("Rương trống rỗng"));
		Emu.key(-6);
		play();
		assertEquals(bag + 1, p.rewards.size());
	}
}
