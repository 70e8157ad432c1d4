package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * The blocking message box. show, confirm and choose run their own loop on the game thread
 * (repaint, read the held key, sleep 40 ms) and return when the box is closed; the canvas draws
 * the box last in its paint while a call is active.
 */
public final class Dialogs {
	static Dialogs instance;
	// name plate for the next show (then cleared)
	static String speakerName;
	// portrait side: 2 = right, otherwise left
	byte faceSide;
	private GameCore game;
	private DataUtil canvas;
	boolean active;
	private String[] lines;
	private int first;
	private int pageLines;
	private short[] portrait;
	private int style;
	private String name;
	private String[] options;
	private int choice;
	private boolean cancel;

	private Dialogs(GameCore g) {
		game = g;
		canvas = g.data;
	}

	static Dialogs get(GameCore g) {
		if (instance == null) {
			instance = new Dialogs(g);
		}
		return instance;
	}

	static void reset() {
		instance = null;
	}

	// pages through text; -6/-5/'5' turns the page and closes after the last, -7 closes at once and, on a
	// script's speech line (phase 8 sets menuOpen), sets the skip flag that drops the rest of its text
	void show(String text, short[] portrait, int style) {
		this.portrait = portrait;
		this.style = style;
		this.options = null;
		this.cancel = false;
		open(text);
		while (active) {
			switch (nextKey()) {
			case -6:
			case -5:
			case 53:
				first += pageLines;
				if (first >= lines.length) {
					active = false;
				}
				canvas.resetInput();
				break;
			case -7:
				active = false;
				if (game.menuOpen) {
					game.shopDirty = true;
				}
				canvas.resetInput();
				break;
			}
		}
		finish();
	}

	// -6/-5/'5' answer true, -7 false; up/down scroll a long text
	boolean confirm(String text, int style) {
		this.portrait = null;
		this.style = style;
		this.options = null;
		this.cancel = true;
		open(text);
		boolean answer = false;
		while (active) {
			int k = nextKey();
			switch (k) {
			case -6:
			case -5:
			case 53:
				answer = true;
				active = false;
				break;
			case -7:
				active = false;
				break;
			case -1:
			case 50:
			case -2:
			case 56:
				first = DataUtil.moveCursor(first, lines.length - pageLines + 1, k, 2);
				break;
			}
			if (k != 0) {
				canvas.resetInput();
			}
		}
		finish();
		return answer;
	}

	// returns the 0-based option chosen; with cancel, -7 returns -1
	int choose(String question, String[] opts, boolean cancel) {
		this.portrait = null;
		this.style = 0;
		this.options = opts;
		this.cancel = cancel;
		this.choice = 0;
		open(question);
		int answer = -1;
		while (active) {
			int k = nextKey();
			switch (k) {
			case -6:
			case -5:
			case 53:
				answer = choice;
				active = false;
				break;
			case -7:
				if (cancel) {
					active = false;
				}
				break;
			case -1:
			case 50:
			case -2:
			case 56:
				choice = DataUtil.moveCursor(choice, opts.length, k, 6);
				break;
			}
			if (k != 0) {
				canvas.resetInput();
			}
		}
		finish();
		return answer;
	}

	private void open(String text) {
		lines = DataUtil.wrapText(text == null ? "" : text, DataUtil.screenWidth - 20, false, 0, true);
		first = 0;
		name = speakerName;
		speakerName = null;
		int room = style == 1 || style == 2 ? 3 : (DataUtil.screenHeight - 60) / canvas.lineHeight;
		if (options != null) {
			room -= options.length;
		}
		pageLines = room < 1 ? 1 : room;
		active = true;
		game.dialogOpen = true;
		canvas.resetInput();
	}

	private int nextKey() {
		canvas.repaintNow();
		DataUtil.sleep(40);
		return canvas.pollKey();
	}

	private void finish() {
		canvas.resetInput();
		active = false;
		name = null;
		portrait = null;
		options = null;
		game.menuOpen = false;
		game.dialogOpen = false;
		game.dirtyFlags |= 3;
	}

	// draws lines[first..] from the top down, one canvas.lineHeight apart, while they fit in h
	void drawLines(Graphics g, int x, int y, int w, int h, String[] lines, int first, short[] clip, int fg, int bg,
			boolean scroll) {
		for (int i = first < 0 ? 0 : first; i < lines.length && (i - first + 1) * canvas.lineHeight <= h; i++) {
			DataUtil.drawTwoColorText(lines[i], x, y + (i - first) * canvas.lineHeight, g, fg, bg, Graphics.TOP | Graphics.LEFT);
		}
	}

	// the box of the active call: styles 1/2 at the bottom, the portrait above it on its side and the
	// speaker's name plate beside the portrait; the others centred
	void draw(Graphics g) {
		if (!active) {
			return;
		}
		int w = DataUtil.screenWidth - 10;
		int shown = Math.min(pageLines, lines.length - first);
		int rows = options == null ? Math.max(1, Math.min(pageLines, lines.length)) : shown + options.length;
		int h = rows * canvas.lineHeight + 12;
		int x = 5;
		int y = style == 1 || style == 2 ? DataUtil.screenHeight - h - 20 : (DataUtil.screenHeight - h) / 2;
		if (portrait != null) {
			canvas.drawAnimation(g, portrait, faceSide == 2 ? DataUtil.screenWidth - 26 : 26, y - 18, game.stats[0], -1, null);
		}
		canvas.drawPanel(g, x, y, w, h, 0x130D0D, 12, 12, 0, 0, 0);
		if (name != null) {
			int nameX = portrait != null && faceSide != 2 ? 48 : x + 6;
			g.setColor(0x2B3A67);
			g.fillRect(nameX - 4, y - canvas.lineHeight - 2, DataUtil.font.stringWidth(name) + 8, canvas.lineHeight);
			DataUtil.drawTwoColorText(name, nameX, y - canvas.lineHeight, g, 0xFFFF00, 0, Graphics.TOP | Graphics.LEFT);
		}
		drawLines(g, x + 6, y + 6, w - 12, shown * canvas.lineHeight, lines, first, null, 0xFFFFFF, 0, false);
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				DataUtil.drawTwoColorText((i == choice ? "> " : "  ") + options[i], x + 6, y + 6 + (shown + i) * canvas.lineHeight, g,
						i == choice ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (options != null || cancel) {
			Menu.drawSoftKeys(g, "Xác nhận", cancel ? "Trở về" : "", 10, DataUtil.screenHeight - 4, 0xFFFFFF);
		}
	}
}
