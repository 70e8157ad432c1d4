package app.maze;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The paid shop (mode 15) and the merchant with its arena (mode 17), opened as a player does. */
public class ShopTest {
	private GameCore game;

	@Before
	public void start() {
		Emu.start();
		game = Emu.newGame();
	}

	private static String boxText() {
		String[] lines = (String[]) Emu.field(Dialogs.instance, "lines");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			b.append(lines[i]).append(' ');
		return b.toString();
	}

	private static void waitBox() {
		Emu.waitFor("the message box", new Emu.Cond() { boolean ok() { return Emu.boxOpen(); } });
	}

	/** Walks to the merchant (cell 7,4), talks to him, reads the first talk and picks the answer. */
	private BeastBattleScreen merchant(int answer) {
		Emu.key(-2);
		Emu.canvas.keyPressed(-4);
		DataUtil.sleep(1500);
		Emu.canvas.keyReleased(-4);
		DataUtil.sleep(200);
		Emu.key(-5);
		waitBox();
		while (Emu.field(Dialogs.instance, "options") == null) {
			Emu.key(-6);
			waitBox();
		}
		assertEquals("the first talk gives 300 gold", 300, game.player.gold);
		for (int i = 0; i < answer; i++)
			Emu.key(-2);
		Emu.key(-6);
		Emu.waitFor("the merchant", new Emu.Cond() { boolean ok() { return Emu.mode() == 17 && game.screens.size() > 0; } });
		return (BeastBattleScreen) game.screens.elementAt(0);
	}

	@Test
	public void everyPaidGoodIsRefusedAndTheGameGoesOn() {
		int gold = game.player.gold;
		int level = game.player.stats[25];
		int bag = game.player.bagUsed;
		byte[] keys = (byte[]) Emu.canvas.skillKeys.clone();
		Emu.key(-7);
		Emu.waitFor("the paid shop", new Emu.Cond() { boolean ok() { return Emu.mode() == 15; } });
		for (int row = 0; row < 5; row++) {
			assertEquals(row, ((ShopMenu) game.screens.elementAt(0)).cursor);
			Emu.key(-6);
			if (row == 2) {
				// flying is not open yet (rangeLimit 10): refused before billing
				waitBox();
				assertTrue(boxText().startsWith("Chưa mở chức năng phi hành"));
				Emu.key(-6);
			} else {
				// canBuy returned unpaid; the stand-in handed the display back and the canvas paused
				Emu.waitFor("the pause after billing", new Emu.Cond() { boolean ok() { return DataUtil.state == 102; } });
				Emu.key(-7);
				Emu.waitFor("the shop again", new Emu.Cond() { boolean ok() { return DataUtil.state == 101; } });
			}
			assertFalse(Emu.boxOpen());
			assertEquals(gold, game.player.gold);
			assertEquals(level, game.player.stats[25]);
			assertEquals(bag, game.player.bagUsed);
			assertEquals(0, game.spawner.drops.size());
			assertArrayEquals(keys, Emu.canvas.skillKeys);
			Emu.key(-2);
		}
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4; } });
	}

	@Test
	public void theTopLevelAndBoughtGoodsAnswerWithoutBilling() {
		game.player.stats[25] = 255;
		Emu.canvas.skillKeys[7] = 1;
		Emu.canvas.skillKeys[0] = 1;
		try {
			Emu.key(-7);
			Emu.waitFor("the paid shop", new Emu.Cond() { boolean ok() { return Emu.mode() == 15; } });
			String[] answers = { "Đã đạt tới cấp cao nhất", null, "Bạn đã mua phi hành", "Đã mua giảm giá" };
			for (int row = 0; row < 4; row++) {
				if (answers[row] != null) {
					Emu.key(-6);
					waitBox();
					assertEquals(answers[row] + " ", boxText());
					Emu.key(-6);
					assertEquals("no billing", 101, DataUtil.state);
				}
				Emu.key(-2);
			}
		} finally {
			Emu.canvas.skillKeys[7] = 0;
			Emu.canvas.skillKeys[0] = 0;
		}
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4; } });
	}

	@Test
	public void buyingTakesThePriceOrShowsNotEnoughGold() {
		final BeastBattleScreen m = merchant(0);
		Emu.key(-6);
		assertEquals(2, m.mode);
		short[] sword = m.entries[0];
		int price = m.getPrice(sword, 0);
		int owned = game.player.bagEquipment.size();
		Emu.key(-6);
		waitBox();
		assertTrue(boxText().startsWith("Mua thành công"));
		Emu.key(-6);
		assertEquals(300 - price, game.player.gold);
		assertEquals(owned + 1, game.player.bagEquipment.size());
		assertEquals(sword[0], ((short[]) game.player.bagEquipment.lastElement())[0]);

		game.player.gold = price - 1;
		Emu.key(-6);
		waitBox();
		assertEquals(game.messages[85] + " ", boxText());
		Emu.key(-6);
		assertEquals(price - 1, game.player.gold);
		assertEquals(owned + 1, game.player.bagEquipment.size());

		// a stackable: two through the quantity box, at half price with the voucher flag
		int i = 0;
		while (m.entries[i][1] != 1)
			i++;
		m.cursor = (short) i;
		int potion = m.entries[i][0];
		int unit = m.getPrice(m.entries[i], 0) / 2;
		int count = game.player.itemSlots[potion][2];
		game.player.gold = 1000;
		Emu.canvas.skillKeys[0] = 1;
		try {
			Emu.key(-6);
			assertEquals(1, m.subMode);
			Emu.key(-4);
			Emu.key(-6);
			waitBox();
			Emu.key(-6);
		} finally {
			Emu.canvas.skillKeys[0] = 0;
		}
		assertEquals(0, m.subMode);
		assertEquals(count + 2, game.player.itemSlots[potion][2]);
		assertEquals(1000 - 2 * unit, game.player.gold);
		Emu.key(-7);
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4; } });
	}

	@Test
	public void sellingGivesATenthOfThePrice() {
		game.player.addItem(0, 0, 1, false);
		final BeastBattleScreen m = merchant(0);
		Emu.key(-2);
		Emu.key(-6);
		assertEquals(3, m.mode);
		short[] sword = m.entries[0];
		assertEquals("the bag's equipment comes first", 0, sword[1]);
		int price = m.getPrice(sword, 0);
		int bag = game.player.bagUsed;
		Emu.key(-6);
		waitBox();
		assertEquals(game.messages[86] + price / 10 + " ", boxText());
		Emu.key(-6);
		assertEquals(300 + price / 10, game.player.gold);
		assertEquals(0, game.player.bagEquipment.size());
		assertEquals(bag - 1, game.player.bagUsed);

		// the three potions of the first talk: two sold through the quantity box
		assertEquals(1, m.entries[0][1]);
		int potion = m.entries[0][0];
		int each = m.getPrice(m.entries[0], 0) / 10;
		Emu.key(-6);
		assertEquals(2, m.subMode);
		Emu.key(-4);
		Emu.key(-6);
		waitBox();
		Emu.key(-6);
		assertEquals(1, game.player.itemSlots[potion][2]);
		assertEquals(300 + price / 10 + 2 * each, game.player.gold);
		Emu.key(-7);
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4; } });
	}

	@Test
	public void arenaFightsAreWonWithTheRewardOrLost() {
		// a summoned spirit (SpiritScreen) fights for the hero
		game.companion.frames = game.player.frames;
		game.companion.reset();
		final BeastBattleScreen m = merchant(2);
		assertEquals(5, m.mode);
		// the arena tutorial's hints, then its confirm: the first row (20 HP, 0 defence) is won
		waitBox();
		assertTrue(boxText().startsWith("Nơi này là có thể khiêu chiến"));
		while (!boxText().startsWith("Khiêu chiến")) {
			Emu.key(-6);
			waitBox();
		}
		assertTrue(boxText(), boxText().startsWith("Khiêu chiến thành công, đạt được Kim tiền"));
		int reward = game.player.gold - (300 - 10);
		assertTrue("gold 50 ± 20 %: " + reward, reward >= 40 && reward <= 60);
		Emu.key(-6);
		assertEquals(5, m.mode);
		assertFalse(game.player.arenaTutorial);

		// confirm pressed as the log ends closes its result and starts no second fight
		int gold = game.player.gold;
		Emu.key(-6);
		assertEquals(6, m.mode);
		// polled without Emu.waitFor's pause, so that the key lands before the frame that shows the result
		long end = System.currentTimeMillis() + 20000;
		while (!((Boolean) Emu.field(m, "listAtEnd")).booleanValue())
			assertTrue("waited for the log's end", System.currentTimeMillis() < end);
		Emu.key(-6);
		waitBox();
		assertTrue(boxText(), boxText().startsWith("Khiêu chiến thành công"));
		Emu.key(-6);
		assertEquals(5, m.mode);
		reward = game.player.gold - (gold - 10);
		assertTrue("one fight paid: " + reward, reward >= 40 && reward <= 60);

		// the last row (defence 50) cannot be hurt: lost, the log skipped with the back key
		game.player.gold = 500;
		for (int i = 0; i < 5; i++)
			Emu.key(-2);
		Emu.key(-6);
		assertEquals(6, m.mode);
		Emu.key(-7);
		waitBox();
		assertTrue(boxText().startsWith("Khiêu chiến thất bại"));
		Emu.key(-6);
		assertEquals(300, game.player.gold);
		assertEquals(5, m.mode);
		Emu.key(-7);
		Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.mode() == 4; } });
	}
}
