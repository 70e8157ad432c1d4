/*
 * Runs a new game in the headless emulator and checks fighting on the start map. Each test gets
 * its own new game from start(). monsterInFront and place move units by writing their cell and
 * pixel position. Keys are pressed through Emu, and the live game state is polled with
 * Emu.waitFor, because the game loop runs on its own and reacts a few frames later. Some tests
 * write fields directly (HP, MP, kill count, bag usage) to set up a case, then wait for the loop
 * to respond.
 */
package app.maze;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Fighting on the first map: the monsters of its lower half, attacks, skills, drops, levels, potions and death. */
public class CombatTest {
	private GameCore game;
	private PlayerState hero;

	/**
	 * Emu.start launches the emulator only on its first call. Emu.newGame goes back to the title
	 * and starts again, so every test sees a fresh GameCore and hero.
	 */
	@Before
	public void start() {
		Emu.start();
		game = Emu.newGame();
		hero = game.player;
	}

	/**
	 * The first monster of the map, moved to the cell below the hero, who stands at his start (3,3) facing
	 * down, far from the others; it rests (bites no one) for the few seconds of a test.
	 */
	private Unit monsterInFront() {
		Unit wolf = null;
		// The scan stops at the first near object whose animInfo bits 4-9 hold 5.
		// monstersComeFromTheTemplateOfTheLowerHalf counts units by the same test.
		for (int i = 0; wolf == null; i++) {
			Unit u = (Unit) game.nearObjects.elementAt(i);
			if ((u.animInfo >> 4 & 63) == 5)
				wolf = u;
		}
		// The hero stands at (3,3) with direction 0, which the javadoc gives as facing down, so
		// the cell (3,4) filled next is the one in front of him.
		place(hero, 3, 3, 0);
		place(wolf, 3, 4, 2);
		wolf.state[38] = 100;
		return wolf;
	}

	private void place(Unit u, int x, int y, int dir) {
		u.state[0] = (byte) x;
		u.state[1] = (byte) y;
		// toPixel derives the pixel position in u.stats from the cell, so the grid cell in
		// state[0..1] and the pixel position move together.
		game.toPixel(x, y, u.stats);
		u.setAction(dir, dir, 0);
		game.dirtyFlags |= 2;
	}

	@Test
	public void monstersComeFromTheTemplateOfTheLowerHalf() {
		int count = 0;
		for (int i = 0; i < game.nearObjects.size(); i++) {
			Unit u = (Unit) game.nearObjects.elementAt(i);
			if ((u.animInfo >> 4 & 63) == 5) {
				count++;
				assertTrue(u.state[3] >= 14);
				assertEquals("template 3", 3, u.templateId);
				assertEquals(40, u.health[0]);
			}
		}
		assertEquals(4, count);
	}

	@Test
	public void theFireKeyHitsTheMonsterInFront() {
		final Unit wolf = monsterInFront();
		Emu.key(-5);
		// The hit lands on a later frame of the loop, so the test polls for it rather than
		// checking right after the key.
		Emu.waitFor("a hit", new Emu.Cond() { boolean ok() { return wolf.health[0] < 40; } });
		// The hit either queued a damage number or already killed the monster.
		assertTrue("a damage number", wolf.damageTexts.size() > 0 || wolf.health[0] <= 0);
	}

	@Test
	public void aHotkeySkillSpendsMpAndSendsAnEffectAtTheMonster() {
		final Unit wolf = monsterInFront();
		// Hotkey cell 0 holds skill 3 and fires on the character key '1'. With 9 MP the cast is
		// refused. With 50 MP it costs 10, leaving 40.
		hero.hotkeys[0] = 3;
		hero.stats[4] = 9;
		Emu.key('1');
		assertEquals("10 MP needed: nothing happens", 9, hero.stats[4]);
		hero.stats[4] = 50;
		Emu.key('1');
		assertEquals(40, hero.stats[4]);
		Emu.waitFor("the sword wave's hit", new Emu.Cond() { boolean ok() { return wolf.health[0] < 40; } });
	}

	/**
	 * The sword wave hits three times: also when its pooled effect last ended early (a target that died after two
	 * hits) and while the hero's shield is up, which protects the hero alone.
	 */
	@Test
	public void theSwordWaveHitsThreeTimes() throws Exception {
		final Unit wolf = monsterInFront();
		wolf.health[0] = wolf.health[1] = 3000;
		// hitCount is private, so reflection sets it to 2 on every pooled effect. Each one then
		// starts as if its last use ended after two hits.
		java.lang.reflect.Field count = SkillEffect.class.getDeclaredField("hitCount");
		count.setAccessible(true);
		for (int i = 0; i < game.spawner.agents.size(); i++)
			count.setInt(game.spawner.agents.elementAt(i), 2);
		hero.cooldown = 1000;
		hero.hotkeys[0] = 3;
		hero.stats[4] = 50;
		int hits = 0;
		Emu.canvas.keyPressed('1');
		// The loop polls every 5 ms for 300 rounds and counts each drop below the last seen HP as
		// one hit. Two hits landing between the same two polls would count as one. The key is
		// released at round 12, about 60 ms in.
		for (int hp = 3000, t = 0; t < 300; t++) {
			if (wolf.health[0] < hp) {
				hits++;
				hp = wolf.health[0];
			}
			if (t == 12)
				Emu.canvas.keyReleased('1');
			DataUtil.sleep(5);
		}
		hero.cooldown = 0;
		assertEquals(3, hits);
	}

	@Test
	public void aKillGivesExperienceAndItsDropsFlyIntoTheBag() {
		final Unit wolf = monsterInFront();
		// With 1 HP left the first blow kills, and killCount 49 makes it the 50th kill, which is
		// expected to set collectedFlags[0].
		wolf.health[0] = 1;
		game.killCount = 49;
		Emu.key(-5);
		Emu.waitFor("the drops picked up", new Emu.Cond() { boolean ok() {
			// Experience at 40, an empty drops list and some gold together show that the kill paid
			// out and every drop was picked up.
			return hero.levelExp[0] == 40 && game.spawner.drops.size() == 0 && hero.gold > 0;
		} });
		// Material slots follow the consumables in itemSlots: consumableCount is the first
		// material, consumableCount + 1 the next.
		assertTrue("Gỗ thô in the bag", hero.itemSlots[hero.consumableCount][2] > 0);
		assertTrue("Quặng sắt in the bag", hero.itemSlots[hero.consumableCount + 1][2] > 0);
		assertEquals("the 50th kill", 50, game.killCount);
		assertEquals("its achievement", 1, game.collectedFlags[0]);
	}

	@Test
	public void aFullBagLeavesTheDropOnTheGround() {
		// With bagUsed equal to bagSize the bag counts as full. The drop is added by hand at the
		// hero's pixel position, stats[0] and stats[1].
		hero.bagUsed = hero.bagSize;
		game.spawner.drops.addElement(new short[] { 0, hero.stats[0], hero.stats[1], 5, 1 });
		// Half a second of loop time with a full bag must leave the drop on the ground. Freeing
		// the bag afterwards lets the pickup go through.
		DataUtil.sleep(500);
		assertEquals(1, game.spawner.drops.size());
		assertEquals(0, hero.itemSlots[hero.consumableCount][2]);
		hero.bagUsed = 0;
		Emu.waitFor("the pickup", new Emu.Cond() { boolean ok() { return game.spawner.drops.size() == 0; } });
		assertEquals(1, hero.itemSlots[hero.consumableCount][2]);
	}

	@Test
	public void enoughExperienceRaisesTheLevelAndGivesPoints() {
		// 99 experience stays at level 1. The next 251 is 1 to reach the first threshold of 100,
		// 200 for the next level, and 50 left over, so level 3 needs 300 more.
		hero.gainExperience(99, false);
		assertEquals(1, hero.stats[25]);
		hero.gainExperience(1 + 200 + 50, false);
		assertEquals("two levels at once", 3, hero.stats[25]);
		assertEquals(50, hero.levelExp[0]);
		assertEquals(300, hero.levelExp[1]);
		assertEquals(6, hero.statPoints);
		assertEquals(6, hero.skillPoints);
		assertEquals(160, hero.health[1]);
	}

	@Test
	public void lowHpUsesTheStrongestPotion() {
		// The hero has two of consumable 0 and one of consumable 1. At 40 HP the loop drinks on
		// its own. Slot 1 emptied while slot 0 keeps 2 shows that item 1 was the one used.
		hero.addItem(0, 6, 2, false);
		hero.addItem(1, 6, 1, false);
		hero.health[0] = 40;
		Emu.waitFor("a potion", new Emu.Cond() { boolean ok() { return hero.health[0] > 40; } });
		assertEquals("Thuốc máu vừa: +80", 100, hero.health[0]);
		assertEquals(0, hero.itemSlots[1][2]);
		assertEquals(2, hero.itemSlots[0][2]);
	}

	@Test
	public void zeroHpEndsTheGameAtTheTitle() {
		// No key is pressed: the loop notices zero HP by itself, returns the canvas to state 100
		// and sets game.stopped.
		hero.health[0] = 0;
		Emu.waitFor("the title", new Emu.Cond() { boolean ok() { return DataUtil.state == 100; } });
		assertTrue(game.stopped);
	}
}
