package app.maze;

import static org.junit.Assert.*;

import javax.sound.midi.MidiSystem;

import org.junit.Before;
import org.junit.Test;

public class TitleTest {
	private DataUtil canvas;

	@Before
	public void start() {
		canvas = Emu.start();
		Emu.toTitle();
	}

	private void choose(int item) {
		while (canvas.selected != item)
			Emu.key(canvas.selected < item ? -4 : -3);
		Emu.key(-6);
	}

	@Test
	public void startsAtTheTitleMenuWithItsItems() {
		assertEquals(100, DataUtil.state);
		assertEquals(6, DataUtil.splitString(canvas.strings[11], '\n').length);
	}

	@Test
	public void theTitleAndEachSceneFindTheirMusic() throws Exception {
		// the title plays 0, a scene the id of its entry in the canvas's scene music table
		byte[] scenes = (byte[]) Emu.field(canvas, "sceneMusic");
		int[] ids = { 0, scenes[0], scenes[1] };
		for (int i = 0; i < ids.length; i++)
			assertNotNull(MidiSystem.getSequence(DataUtil.class.getResourceAsStream("/" + ids[i] + ".mid")));
	}

	@Test
	public void aTextTakesItsArgumentAndKeepsADoubledPercentSign() {
		assertEquals("Đang tải...50%", DataUtil.formatText("Đang tải...%0%%", new String[] { "50" }));
	}

	@Test
	public void pauseWaitsForAKeyAndResumes() {
		canvas.hideNotify();
		assertEquals(102, DataUtil.state);
		Emu.key(-5);
		assertEquals(100, DataUtil.state);
	}

	@Test
	public void optionsChangeTheAutoPotionLevelsAndKeepThem() {
		choose(2);
		assertEquals(2, DataUtil.state);
		int hp = canvas.game.autoRecover[0];
		Emu.key(-2);
		Emu.key(-4);
		assertEquals(hp + 10, canvas.game.autoRecover[0]);
		Emu.key(-6);
		assertEquals(100, DataUtil.state);
		choose(2);
		assertEquals(hp + 10, canvas.game.autoRecover[0]);
	}

	@Test
	public void helpWrapsItsTextIntoScrollingLines() {
		choose(3);
		assertEquals(3, DataUtil.state);
		String[] lines = (String[]) Emu.field(canvas, "helpLines");
		assertTrue("more lines than a screen", lines.length > 320 / canvas.lineHeight - 5);
		for (int i = 0; i < lines.length; i++)
			assertTrue(DataUtil.font.stringWidth(lines[i]) <= DataUtil.screenWidth - 20);
		Emu.key(-2);
		assertTrue("scrolled", canvas.selected > 0);
	}
}
