package app.maze;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Scripted scenes: the opening cutscene, ông Ba's questions and quest, the chest, the forest's sign. */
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

	/** Ông Ba touched from the right, past his greeting (and his key offer, refused), to the choice's third answer. */
	private void fence() {
		walk(3, 5, 3, 6, -3, 200);
		nextBox();
		Emu.key(-6);
		if (nextBox().startsWith("Ta có chìa khóa")) {
			Emu.key(-7);
			nextBox();
		}
		Emu.key(-6);
		assertTrue(nextBox().startsWith("Cháu muốn nghe"));
		Emu.key(-2);
		Emu.key(-2);
		Emu.key(-6);
	}

	/** The fence while it is not handed in: his line, then the quest screen on quest 0, confirmed. */
	private void fenceQuest() {
		fence();
		assertTrue(nextBox().startsWith("Sói hoang phá hỏng hàng rào"));
		Emu.key(-6);
		Emu.waitFor("the quest screen", new Emu.Cond() { boolean ok() { return Menu.screen == 5 && game.screens.size() == 1; } });
		Emu.key(-6);
	}

	/** His last line of a talk, closed; back to play. */
	private String reply() {
		String text = nextBox();
		Emu.key(-6);
		play();
		return text;
	}

	/** The Nhiệm vụ tab's value of the first quest row. */
	private String questTab() {
		Emu.key(-6);
		for (int i = 0; i < 5; i++)
			Emu.key(-4);
		Emu.waitFor("the Nhiệm vụ tab", new Emu.Cond() { boolean ok() { return Emu.mode() == 11 && game.screens.size() == 1; } });
		DataUtil.sleep(200);
		String value = ((Menu) game.screens.elementAt(0)).values[0];
		Emu.key(-7);
		play();
		return value;
	}

	/** Ông Ba's fence (quest 0): offered on the quest screen, the wood still missing, handed in once for the reward. */
	@Test
	public void theFenceQuestIsTakenThenHandedInOnce() {
		Emu.start();
		game = Emu.newGame();
		PlayerState p = game.player;
		fenceQuest();
		assertTrue(reply().startsWith("Ta vẫn cần 3 Gỗ thô"));
		assertEquals("accepted", 1, game.questStates[0][0]);

		// two Gỗ thô: the quest screen shows it again, its progress is counted, still missing
		p.addItem(0, 5, 2, false);
		fenceQuest();
		assertTrue(reply().startsWith("Ta vẫn cần"));
		assertEquals("2/3", questTab());

		// the third: taken for 150 gold and 80 experience, done
		p.addItem(0, 5, 1, false);
		int gold = p.gold, exp = p.levelExp[0];
		fenceQuest();
		assertTrue(reply().startsWith("Đủ 3 Gỗ thô rồi!"));
		assertEquals(0, p.itemSlots[p.consumableCount][2]);
		assertEquals(gold + 150, p.gold);
		assertEquals(exp + 80, p.levelExp[0]);
		assertEquals("Xong", questTab());

		// three more are not taken again
		p.addItem(0, 5, 3, false);
		fence();
		assertTrue(reply().startsWith("Hàng rào đã chắc chắn"));
		assertEquals(3, p.itemSlots[p.consumableCount][2]);
		assertEquals(gold + 150, p.gold);
	}

	/** The sign by Rừng Trúc's west door starts the spirit tutorial, which gives two spirit fruits and summons the spirit. */
	@Test
	public void theForestSignGivesTheSpiritFruit() {
		Emu.start();
		game = Emu.newGame();
		final PlayerState p = game.player;
		walk(18, 12, 1, 0, -4, 600);
		assertTrue(nextBox().startsWith("Rừng Trúc"));
		Emu.key(-6);
		play();
		// from the door (2,11) to the right
		Emu.canvas.keyPressed(-4);
		Emu.waitFor("the Tinh Linh screen", new Emu.Cond() { boolean ok() { return Emu.mode() == 12; } });
		Emu.canvas.keyReleased(-4);
		Emu.waitFor("the tutorial done", new Emu.Cond() { boolean ok() {
			if (Emu.boxOpen())
				Emu.key(-6);
			return Emu.mode() == 4 && !p.spiritTutorial && !Emu.boxOpen();
		} });
		assertEquals(1, p.fruitSlots[0][2]);
		assertEquals(1, p.fruitSlots[1][2]);
		assertTrue(p.companionVisible);
		assertEquals("once", 2, game.flagTable[1][4]);
	}

	/** The chest (1,6), opened with the action key from the right: locked without ông Ba's key, then gives once. */
	@Test
	public void theChestGivesTheSwordIntoTheBagOnce() {
		Emu.start();
		game = Emu.newGame();
		PlayerState p = game.player;
		int bag = p.bagEquipment.size();
		walk(2, 6, 3, 8, -5, 60);
		assertTrue(nextBox().startsWith("Rương đã khóa"));
		Emu.key(-6);
		play();
		assertEquals(bag, p.bagEquipment.size());

		game.counters[0] = 1;
		int gold = p.gold;
		walk(2, 6, 3, 8, -5, 60);
		assertTrue(nextBox().startsWith("Mở rương"));
		Emu.key(-6);
		play();
		assertEquals(bag + 1, p.bagEquipment.size());
		assertEquals("Kiếm gỗ", 0, ((short[]) p.bagEquipment.lastElement())[0]);
		assertEquals(gold + 50, p.gold);

		walk(2, 6, 3, 8, -5, 60);
		assertTrue(nextBox().startsWith("Rương trống rỗng"));
		Emu.key(-6);
		play();
		assertEquals(bag + 1, p.bagEquipment.size());
	}
}
