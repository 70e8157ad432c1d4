/*
 * Stores the settings and three game slots in the MIDP record store "save", and runs the slot-list
 * screen. init pads the store to four records so that ids 1 to 4 exist before read and write use
 * getRecord and setRecord. Record 1 holds the settings bytes of load and save, and records 2 to 4
 * each hold one writeGame dump. handleKey and draw share the cached slots labels, which readSlots
 * rebuilds whenever the field is null. handleKey reports its outcome through result and
 * canvas.pendingScreenChange, and the caller reads it back with getResult.
 */
package app.maze;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The save manager. Record store "save": record 1 holds the settings (music volume,
 * game.autoRecover, canvas.skillKeys, GlobalFlags.defaultsSet), records 2-4 the three game slots.
 * As canvas state 103 it shows the slot list: handleKey saves (saveMode) or loads a slot.
 */
public final class Dialog {
	private GameCore game;
	/**
	 * Shared canvas data object of the GameCore; it supplies volume, skillKeys, strings and the
	 * screen-change flags this class reads and sets.
	 */
	private DataUtil canvas;
	// 0 cancelled, 1 loaded, 2 new game
	private byte result;
	/**
	 * Selected slot, moved by DataUtil.moveCursor over a count of 3; the slot's record id is
	 * always 2 + cursor.
	 */
	private int cursor;
	/**
	 * Slot labels; null means stale, and the next handleKey or draw rebuilds them through
	 * readSlots.
	 */
	private String[] slots;

	Dialog(GameCore g) {
		game = g;
		canvas = g.data;
	}

	// creates the store with its four records on first use
	void init() {
		// In a new store addRecord hands out consecutive ids from 1, so the loop yields record 1
		// for settings and 2 to 4 for slots, all empty; an existing store with four or more
		// records is left as it is.
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			while (rs.getNumRecords() < 4) {
				rs.addRecord(null, 0, 0);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the record bytes, or null when the store cannot be opened or read; per MIDP,
	 * getRecord also gives null for a record with no data, which is why callers test both null and
	 * length.
	 */
	private byte[] read(int id) {
		// Calling init first recreates the store and its records if they are missing, so ids 1 to
		// 4 are valid here.
		init();
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Replaces the whole record with data; any exception is swallowed, and the record then keeps
	 * its previous content.
	 */
	private void write(int id, byte[] data) {
		init();
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	// reads the settings record
	void load() {
		// A missing or empty settings record keeps the in-memory values as they are.
		byte[] data = read(1);
		if (data == null || data.length == 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The read order must match save exactly; with a short record, the fields read before
			// the EOFException keep their new values and the rest keep their old ones.
			canvas.volume = in.readByte();
			game.autoRecover[0] = in.readByte();
			game.autoRecover[1] = in.readByte();
			// readFully reads exactly skillKeys.length bytes, so changing that array's length
			// shifts defaultsSet and breaks stored settings records.
			in.readFully(canvas.skillKeys);
			GlobalFlags.defaultsSet = in.readBoolean();
		} catch (Exception ex) {
		}
	}

	// writes the settings record
	void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeByte keeps only the low 8 bits of each value, the same width load reads back
			// with readByte.
			out.writeByte(canvas.volume);
			out.writeByte(game.autoRecover[0]);
			out.writeByte(game.autoRecover[1]);
			out.write(canvas.skillKeys);
			out.writeBoolean(GlobalFlags.defaultsSet);
			write(1, bytes.toByteArray());
		} catch (Exception ex) {
		}
	}

	// slot list: up/down, confirm saves (saveMode) or loads; an empty slot in load mode starts a
	// new game from the title (result 2) and is ignored in play; -7 cancels (result 0)
	void handleKey(boolean saveMode, int key) {
		// The labels are filled lazily here as well, because a key may arrive before the first
		// draw.
		if (slots == null) {
			readSlots();
		}
		switch (key) {
		case -1:
		case -2:
		case 50:
		case 56:
			// Keys -1/-2 and '2'/'8' move the selection among the 3 slots.
			cursor = DataUtil.moveCursor(cursor, 3, key, 6);
			break;
		case -6:
		case -5:
		case 53:
			if (saveMode) {
				try {
					// Slot i is record 2 + i; for example, cursor 1 writes record 3.
					write(2 + cursor, writeGame());
					// Clearing the labels makes the next draw read the new scene and level back
					// from the record.
					slots = null;
					// Dialogs.show blocks in its own repaint loop until the message box is closed.
					Dialogs.get(game).show("Lưu trữ thành công", null, 2);
				} catch (Exception ex) {
				}
				// A save reports 0, the same value as a cancel, and pendingScreenChange asks the
				// canvas to leave this screen.
				result = 0;
				canvas.pendingScreenChange = true;
			} else {
				byte[] data = read(2 + cursor);
				// A slot counts as filled when its record has any bytes.
				if (data != null && data.length > 0) {
					try {
						// If readGame throws partway, the result is 0 instead of 1; the fields it
						// had already written keep their new values.
						readGame(data);
						result = 1;
					} catch (Exception ex) {
						result = 0;
					}
					canvas.pendingScreenChange = true;
				} else if (canvas.returnState == 100) {
					result = 2;
					canvas.pendingScreenChange = true;
				}
			}
			break;
		case -7:
			result = 0;
			canvas.pendingScreenChange = true;
			break;
		}
		// Input is reset after any non-zero key, handled or not, so a held key is not read twice.
		if (key != 0) {
			canvas.resetInput();
		}
	}

	byte getResult() {
		return result;
	}

	// slot rows: scene name and level, or "Trống"
	void draw(Graphics g) {
		if (slots == null) {
			readSlots();
		}
		int w = DataUtil.screenWidth;
		int h = DataUtil.screenHeight;
		int lh = canvas.lineHeight;
		canvas.drawPanel(g, 0, 0, w, h, 0x130D0D, 12, 12, 0, 0, 0);
		// The title follows canvas.saving, which Effect sets together with state 103, not the
		// saveMode argument of handleKey.
		DataUtil.drawTwoColorText(canvas.saving ? "Lưu" : "Tải", w / 2, 10, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			// Rows are two line heights apart, starting three lines above the middle; with h 320
			// and lh 20 they sit at y 100, 140 and 180.
			int y = h / 2 - 3 * lh + i * 2 * lh;
			DataUtil.drawTwoColorText((i + 1) + ". " + slots[i], w / 2, y, g, i == cursor ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		}
		Menu.drawSoftKeys(g, "Xác nhận", "Trở về", 10, h - 4, 0xFFFFFF);
	}

	/**
	 * Builds each label from only the first two fields of a game record, the unsigned scene byte
	 * and the short level, which writeGame puts first for this use.
	 */
	private void readSlots() {
		slots = new String[3];
		for (int i = 0; i < 3; i++) {
			slots[i] = "Trống";
			byte[] data = read(2 + i);
			// At least 3 bytes are needed (1 for the scene, 2 for the level); with fewer bytes, or
			// when reading fails, the slot keeps the default label.
			if (data != null && data.length > 2) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					int scene = in.readUnsignedByte();
					// The scene byte selects a line of canvas.strings[7] through DataUtil.getLine,
					// followed by " Lv" and the level.
					slots[i] = DataUtil.getLine(canvas.strings[7], scene) + " Lv" + in.readShort();
				} catch (Exception ex) {
				}
			}
		}
	}

	// game record: scene and level first (for the slot list), then GameCore, hero, companion
	private byte[] writeGame() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		PlayerState p = game.player;
		out.writeByte(game.currentScene);
		// The level is stored as a short, so only its low 16 bits reach the slot label.
		out.writeShort(p.stats[25]);
		// writeRows with type 3 stores byte rows such as flagTable and questStates, and type 2
		// stores short rows such as the item and equipment tables.
		writeRows(out, game.flagTable, 3);
		writeRows(out, game.questStates, 3);
		out.write(game.counters);
		out.write(game.achievementFlags);
		out.write(game.unlockFlags);
		out.write(game.collectedFlags);
		out.writeShort(game.achievementPoints);
		out.writeShort(game.killCount);
		out.writeShort(game.redPotionsUsed);
		out.writeShort(game.bluePotionsUsed);
		out.write(game.autoRecover);
		out.writeBoolean(ActionPlanner.swapped);
		p.writeState(out);
		out.writeInt(p.gold);
		out.writeInt(p.souls);
		out.writeInt(p.levelExp[0]);
		out.writeInt(p.levelExp[1]);
		out.writeInt(p.statPoints);
		out.writeInt(p.skillPoints);
		writeRows(out, p.itemSlots, 2);
		writeRows(out, p.fruitSlots, 2);
		// bagEquipment is a Vector of rows that changes size; copyInto puts the rows into an array
		// so writeRows can store them with a count that readGame reads back by hand.
		short[][] owned = new short[p.bagEquipment.size()][];
		p.bagEquipment.copyInto(owned);
		writeRows(out, owned, 2);
		writeRows(out, p.equipment, 2);
		out.writeByte(p.targetType);
		out.writeBoolean(p.companionVisible);
		out.writeBoolean(p.hidden);
		out.writeInt(p.rangeLimit);
		out.writeInt(p.bagUsed);
		out.writeInt(p.spiritPoints);
		out.writeBoolean(p.skillTutorial);
		out.writeBoolean(p.equipTutorial);
		out.writeBoolean(p.craftTutorial);
		out.writeBoolean(p.enchantTutorial);
		out.writeBoolean(p.refineTutorial);
		out.writeBoolean(p.attributeTutorial);
		out.writeBoolean(p.arenaTutorial);
		out.writeBoolean(p.spiritTutorial);
		out.writeBoolean(p.questH);
		out.writeBoolean(p.questJ);
		// hotkeys is stored as a type-3 array; readGame casts it back to byte[].
		DataUtil.writeArray(out, p.hotkeys, 3);
		game.companion.writeState(out);
		return bytes.toByteArray();
	}

	// resetGame first, then everything from the record, then the scene
	private void readGame(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// resetGame runs first, so any table row that reads back as null keeps its reset value
		// instead of a stale one from the running game.
		game.resetGame();
		PlayerState p = game.player;
		int scene = in.readUnsignedByte();
		// The level is skipped here; only readSlots uses it.
		in.readShort();
		readRows(in, game.flagTable, 3);
		readRows(in, game.questStates, 3);
		in.readFully(game.counters);
		in.readFully(game.achievementFlags);
		in.readFully(game.unlockFlags);
		in.readFully(game.collectedFlags);
		game.achievementPoints = in.readShort();
		game.killCount = in.readShort();
		game.redPotionsUsed = in.readShort();
		game.bluePotionsUsed = in.readShort();
		in.readFully(game.autoRecover);
		ActionPlanner.swapped = in.readBoolean();
		p.readState(in);
		p.gold = in.readInt();
		p.souls = in.readInt();
		p.levelExp[0] = in.readInt();
		p.levelExp[1] = in.readInt();
		p.statPoints = in.readInt();
		p.skillPoints = in.readInt();
		readRows(in, p.itemSlots, 2);
		readRows(in, p.fruitSlots, 2);
		// The bag is emptied before refilling, so its size after loading equals the stored count;
		// a count of 0 leaves it empty.
		p.bagEquipment.removeAllElements();
		for (int i = in.readShort(); i > 0; i--) {
			p.bagEquipment.addElement(DataUtil.readArray(in, 0, 2));
		}
		readRows(in, p.equipment, 2);
		p.targetType = in.readByte();
		p.companionVisible = in.readBoolean();
		p.hidden = in.readBoolean();
		p.rangeLimit = in.readInt();
		p.bagUsed = in.readInt();
		p.spiritPoints = in.readInt();
		p.skillTutorial = in.readBoolean();
		p.equipTutorial = in.readBoolean();
		p.craftTutorial = in.readBoolean();
		p.enchantTutorial = in.readBoolean();
		p.refineTutorial = in.readBoolean();
		p.attributeTutorial = in.readBoolean();
		p.arenaTutorial = in.readBoolean();
		p.spiritTutorial = in.readBoolean();
		p.questH = in.readBoolean();
		p.questJ = in.readBoolean();
		// A null hotkeys array leaves the hotkeys set by resetGame in place.
		byte[] keys = (byte[]) DataUtil.readArray(in, 0, 3);
		if (keys != null) {
			p.hotkeys = keys;
		}
		game.companion.readState(in);
		Menu.viewMode = 0;
		// 0: the canvas leaves the mode to enterLevel (scene start, then play)
		canvas.nextAction = 0;
		// The hero's cell state[0]/state[1] and facing state[9], restored by readState above, give
		// the start position for the saved scene.
		game.enterLevel(scene, p.state[0], p.state[1], p.state[9], false);
	}

	// a count, then each row with DataUtil.writeArray (a null row reads back as null)
	private static void writeRows(DataOutputStream out, Object[] rows, int type) throws IOException {
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			DataUtil.writeArray(out, rows[i], type);
		}
	}

	// rows beyond the target or read back as null keep their value
	private static void readRows(DataInputStream in, Object[] rows, int type) throws IOException {
		// Every stored row is read, even one past the end of rows, so the stream stays aligned for
		// the fields after it; for example, 5 stored rows into a 4-row table read all 5 and drop
		// the last.
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			Object row = DataUtil.readArray(in, 0, type);
			if (i < rows.length && row != null) {
				rows[i] = row;
			}
		}
	}
}
