/*
 * Drives each menu screen with keys on a new game's hero and checks the player state it changes:
 * tab wrapping, attribute points, potions, equipping, refining and enchanting, crafting, skills
 * and hotkeys, the item picker, the spirit, and the sign's tutorial. goTo opens the menu and turns
 * tabs to one mode. Most tests end with two backs, one leaving the list and one the menu.
 */
package app.maze;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The menu screens of the left soft key, driven by keys on a new game's hero. */
public class ScreensTest {
	private GameCore game;
	private PlayerState p;

	@Before
	public void start() {
		Emu.start();
		game = Emu.newGame();
		p = game.player;
	}

	private static void keys(int... k) {
		for (int i = 0; i < k.length; i++)
			Emu.key(k[i]);
	}

	/** The left soft key, then the tabs to the screen of that mode (the shorter way round). */
	private void goTo(final int mode) {
		// The modes run from 6 to 14 and wrap. A mode above 10 is reached going left from 6 (12
		// takes three steps: 14, 13, 12), the rest going right. Waiting for a single entry in
		// game.screens lets that screen be in place.
		Emu.key(-6);
		while (Emu.mode() != mode)
			Emu.key(mode - 6 > 4 ? -3 : -4);
		Emu.waitFor("the screen of mode " + mode, new Emu.Cond() { boolean ok() { return game.screens.size() == 1; } });
	}

	private Menu screen() {
		return (Menu) game.screens.elementAt(0);
	}

	@Test
	public void tabsWrapOverTheNineScreensAndBackReturnsToPlay() {
		// Eight rights go from 6 to 14, a ninth wraps back to 6, and left from 6 wraps to 14.
		Emu.key(-6);
		assertEquals(6, Emu.mode());
		for (int m = 7; m <= 14; m++) {
			Emu.key(-4);
			assertEquals(m, Emu.mode());
		}
		Emu.key(-4);
		assertEquals(6, Emu.mode());
		Emu.key(-3);
		assertEquals(14, Emu.mode());
		// Down enters the list (viewMode 1), where left and right no longer change tabs. The two
		// backs then end in play, mode 4, with Menu.screen -1.
		Emu.key(-2);
		assertEquals(1, Menu.viewMode);
		Emu.key(-4);
		assertEquals("in the list left/right stay on the screen", 14, Emu.mode());
		keys(-7, -7);
		assertEquals(4, Emu.mode());
		assertEquals(-1, Menu.screen);
	}

	@Test
	public void aPointSpentRaisesTheAttributeAndLowersThePoints() {
		p.statPoints = 1;
		int strength = p.stats[7];
		goTo(6);
		// Down puts the cursor on the first attribute, stat 7, and confirm spends the one point. A
		// second confirm finds no point to spend.
		keys(-2, -6);
		assertEquals(strength + 1, p.stats[7]);
		assertEquals(0, p.statPoints);
		Emu.key(-6);
		assertEquals("no point left", strength + 1, p.stats[7]);
		keys(-7, -7);
	}

	@Test
	public void aPotionUsedHealsAndIsCountedDown() {
		goTo(7);
		assertTrue(p.addItem(0, 6, 2, false));
		p.health[0] = 10;
		// the first bag cell is below the six equipped ones
		keys(-2, -2, -6, -6);
		// The heal is column 2 of consumable 0 in the table, and the potion count drops from 2 to
		// 1.
		assertEquals(10 + DataUtil.lookup(game.data.consumableTable, 0, 2, 0, null, false), p.health[0]);
		assertEquals(1, p.itemSlots[0][2]);
		keys(-7, -7);
	}

	@Test
	public void anEquippedPieceChangesTheStatsAndTakingItOffUndoesIt() {
		// The first bag piece, item 0 of kind 0, is expected to go into equipment slot 0 and add
		// its column 6 to attack (stats[23]).
		assertTrue(p.addItem(0, 0, 1, false));
		int attack = p.stats[23];
		goTo(7);
		keys(-2, -2, -6, -6);
		assertEquals(1, p.stats[15]);
		assertEquals(1, p.equipment[0][0]);
		assertEquals(attack + DataUtil.lookup(game.data.itemTable, 0, 6, 0, null, false), p.stats[23]);
		assertEquals(0, p.bagEquipment.size());
		// the weapon slot: [Tinh luyện, Tháo, Phụ ma], take it off
		keys(-1, -6, -2, -6);
		assertEquals(attack, p.stats[23]);
		assertEquals(0, p.stats[15]);
		assertEquals(1, p.bagEquipment.size());
		keys(-7, -7);
	}

	@Test
	public void aStoneRefinesAndAScrollEnchantsTheEquippedWeapon() {
		assertTrue(p.addItem(0, 0, 1, false));
		assertTrue(p.addItem(8, 6, 1, false));
		assertTrue(p.addItem(9, 6, 1, false));
		goTo(7);
		// Up returns to the equipped weapon's slot. Attack is read there, after the weapon's bonus
		// has been added.
		keys(-2, -2, -6, -6, -1);
		int attack = p.stats[23];
		keys(-6, -6, -6);
		assertEquals(1, p.equipment[0][8]);
		// After refining, the asserted attack adds three times column 13 of item 0, with refine
		// level 1 in equipment[0][8] and the stone in slot 9 used up.
		assertEquals(attack + 3 * DataUtil.lookup(game.data.itemTable, 0, 13, 0, null, false), p.stats[23]);
		assertEquals(0, p.itemSlots[9][2]);
		// Phụ ma: pick the scroll, confirm it
		keys(-6, -2, -2, -6, -6, -6);
		// The scroll in slot 8 is stored in equipment[0][4] as 8 minus equipmentOffset plus 1.
		assertEquals(8 - p.equipmentOffset + 1, p.equipment[0][4]);
		assertEquals(0, p.itemSlots[8][2]);
		keys(-7, -7);
	}

	@Test
	public void craftTakesTheMaterialsAndGoldAndAddsThePiece() {
		// Two of material 0, one of material 1 and 60 gold go into the craft. Afterwards both
		// material slots are empty, the gold has dropped by column 23 of item 2, and the new bag
		// piece is item 2.
		assertTrue(p.addItem(0, 5, 2, false));
		assertTrue(p.addItem(1, 5, 1, false));
		p.gold = 60;
		goTo(8);
		keys(-2, -6, -6, -6);
		assertEquals(0, p.itemSlots[p.consumableCount][2]);
		assertEquals(0, p.itemSlots[p.consumableCount + 1][2]);
		assertEquals(60 - DataUtil.lookup(game.data.itemTable, 2, 23, 0, null, false), p.gold);
		assertEquals(1, p.bagEquipment.size());
		assertEquals(2, ((short[]) p.bagEquipment.elementAt(0))[0]);
		// nothing left to craft with: the box says so and nothing is added
		keys(-6, -6);
		Emu.canvas.keyPressed(-6);
		DataUtil.sleep(60);
		Emu.canvas.keyReleased(-6);
		Emu.waitFor("not enough materials", new Emu.Cond() { boolean ok() { return Emu.boxOpen(); } });
		Emu.key(-6);
		assertEquals(1, p.bagEquipment.size());
		keys(-7, -7);
	}

	@Test
	public void aSkillPointRaisesTheLevelAndAHotkeySetFiresTheSkill() {
		// Column 5 set to 1 marks skill 0 as learned, so it is SkillScreen's first row, at level
		// 1.
		p.skills[0][5] = 1;
		p.skills[0][1] = 1;
		p.skillPoints = 1;
		goTo(9);
		// Down, then confirm opens [Thêm điểm, Phím tắt]; confirm on row 0 spends the point and
		// raises the level from 1 to 2.
		keys(-2, -6, -6);
		assertEquals(2, p.skills[0][1]);
		assertEquals(0, p.skillPoints);
		// [Thêm điểm, Phím tắt] → the first hotkey cell
		keys(-6, -2, -6, -6);
		assertEquals(0, p.hotkeys[0]);
		keys(-7, -7);
		final int cost = DataUtil.lookup(game.data.skillTable, 0, 3, 0, null, false);
		final int mp = p.stats[4];
		assertTrue(cost > 0 && mp >= cost);
		Emu.key(PlayerState.HOTKEY_KEYS[0]);
		// The skill may fire more than once before a poll, so any whole multiple of the cost paid
		// counts.
		Emu.waitFor("the skill paid with MP", new Emu.Cond() { boolean ok() { return p.stats[4] < mp && (mp - p.stats[4]) % cost == 0; } });
	}

	@Test
	public void theItemPickerEndsThePickOnConfirmAndOnBack() {
		assertTrue(p.addItem(0, 5, 1, false));
		int[] answers = { -7, -6 };
		for (int i = 0; i < answers.length; i++) {
			// built as event phase 13 drives it, with an item asked for
			game.selectedItem = 0;
			Menu.screen = 4;
			game.screens.addElement(new ItemScreen(game));
			game.getStat(0, 10, true);
			// One pass answers with back (-7), the other with confirm (-6). Either way
			// selectedItem must return to -1, play must resume, and the material must stay in the
			// bag.
			Emu.key(answers[i]);
			assertEquals(-1, game.selectedItem);
			assertEquals(4, Emu.mode());
			assertEquals(1, p.itemSlots[p.consumableCount][2]);
		}
	}

	@Test
	public void summonShowsTheCompanionBesideTheHero() {
		goTo(12);
		// Down, then confirm on row 0 summons. The first summon records type 47 and places the
		// companion on the hero's cell; the next confirm dismisses it.
		keys(-2, -6);
		assertTrue(p.companionVisible);
		assertEquals(47, p.targetType);
		assertNotNull(game.companion.frames);
		assertEquals(p.state[0], game.companion.state[0]);
		assertEquals(p.state[1], game.companion.state[1]);
		Emu.key(-6);
		assertFalse("dismissed", p.companionVisible);
		keys(-7, -7);
	}

	@Test
	public void spiritFruitGivesPointsForTheSpiritsAttributes() {
		// One fruit, item 1 of kind 7, goes into fruitSlots. The spirit is summoned first, because
		// SpiritScreen's attribute rows act only once targetType is set.
		assertTrue(p.addItem(1, 7, 1, false));
		goTo(12);
		keys(-2, -6);
		int spirit = game.companion.stats[24];
		// rows: summon, four attributes, the fruit
		keys(-2, -2, -2, -2, -2, -6);
		int points = DataUtil.lookup(game.data.fruitTable, 1, 1, 0, null, false);
		assertEquals(points, p.spiritPoints);
		assertEquals(0, p.fruitSlots[1][2]);
		// the fruit row is gone: the cursor stands on the last attribute
		Emu.key(-6);
		// Confirm on the last attribute, stat 24, spends one of the fruit's points.
		assertEquals(spirit + 1, game.companion.stats[24]);
		assertEquals(points - 1, p.spiritPoints);
		keys(-7, -7);
	}

	@Test
	public void theSignStartsTheAttributeTutorial() {
		// Up is held for 1.5 s, then right is held until mode 6 appears, with the tutorial flag
		// set.
		Emu.canvas.keyPressed(-1);
		DataUtil.sleep(1500);
		Emu.canvas.keyReleased(-1);
		Emu.canvas.keyPressed(-4);
		Emu.waitFor("the attribute screen", new Emu.Cond() { boolean ok() { return Emu.mode() == 6; } });
		Emu.canvas.keyReleased(-4);
		assertTrue(p.attributeTutorial);
		// Each tutorial box is confirmed until the flag is cleared and play resumes.
		Emu.waitFor("the tutorial done", new Emu.Cond() { boolean ok() {
			if (Emu.boxOpen())
				Emu.key(-6);
			return Emu.mode() == 4 && !p.attributeTutorial && !Emu.boxOpen();
		} });
		assertEquals(-1, Menu.screen);
	}
}
