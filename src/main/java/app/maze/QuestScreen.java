package app.maze;

/**
 * Mode 11 / screen 5 "Nhiệm vụ": the active and finished quests with progress;
 * names and descriptions are the lines "name/desc" of string block 17, one per quest id. Built
 * by script op 10/1 (game.offeredQuest = the quest, view mode 1) it offers that quest, or shows it
 * once taken: confirm accepts it, back declines; both close, which ends event phase 12.
 */
final class QuestScreen extends Menu {
	// quest id of each list row
	private byte[] ids = new byte[game.questStates.length];
	private int offer;

	QuestScreen(GameCore g) {
		super(g);
		shapeIndex = 5;
		offer = game.offeredQuest;
	}

	final void build() {
		byte[][] q = game.questStates;
		listSize = 0;
		for (int i = 0; i < q.length; i++) {
			if (offer == -1 ? q[i][0] == 1 || q[i][0] == 2 : i == offer) {
				ids[listSize++] = (byte) i;
			}
		}
		rows = new String[listSize];
		values = new String[listSize];
		String[] lines = DataUtil.splitString(canvas.strings[17], '\n');
		for (int i = 0; i < listSize; i++) {
			rows[i] = field(lines, ids[i], 0);
			values[i] = q[ids[i]][0] == 2 ? "Xong" : q[ids[i]][4] + "/" + q[ids[i]][3];
		}
		text = listSize == 0 ? "Chưa nhận nhiệm vụ nào" : viewMode == 0 ? "Phím xuống xem nhiệm vụ." : field(lines, ids[cursor], 1);
		if (offer != -1 && q[offer][0] == 0) {
			text += "\nXác nhận: nhận nhiệm vụ. Trở về: từ chối.";
		}
	}

	// field n of quest q's line "name/desc"
	private static String field(String[] lines, int q, int n) {
		String[] f = DataUtil.splitString(q < lines.length ? lines[q] : "Nhiệm vụ " + q, '/');
		return n < f.length ? f[n] : "";
	}

	final void handleKey(int key) {
		if (key == -7 && offer != -1) {
			closeScreen();
			return;
		}
		super.handleKey(key);
	}

	final void choose(int row) {
		if (offer != -1) {
			if (game.questStates[offer][0] == 0) {
				game.questStates[offer][0] = 1;
			}
			closeScreen();
		}
	}
}
