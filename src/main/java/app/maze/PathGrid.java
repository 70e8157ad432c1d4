/*
 * Finds grid routes with an A*-style search and keeps one SaveData record in the device record
 * store. Bit 0 of cellFlags marks a blocked cell; markObstacles and blockCell set it, unblockCell
 * clears it, and findPath reads it, so obstacles must be set first. findPath resets every Cell and
 * leaves path holding {x, y} steps from the first move to the target, or empty when the target is
 * unreachable. loadSave and saveSave share openStore's store naming and one field order.
 */
package app.maze;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.SaveData;

/**
 * A* path-finding grid.
 */
public class PathGrid {
	private short targetX = 0;
	private short targetY = 0;
	Vector openList;
	Vector closedList;
	Vector path;
	private Cell current;
	/**
	 * Reused by every search; findPath resets parent, coordinates and state.
	 */
	private Cell[][] cells;
	private short[][] directions;
	/**
	 * Indexed [y][x]; bit 0 means blocked.
	 */
	private int[][] cellFlags;
	private GameCore gameState;

	/**
	 * Grid constructor.
	 * @param gameState Game reference
	 * @param startX Start X coordinate
	 * @param startY Start Y coordinate
	 * @param endX Target X coordinate
	 * @param endY Target Y coordinate
	 * @param directions Direction offsets (x,y pairs)
	 * @param cols Number of columns
	 * @param rows Number of rows
	 */
	public PathGrid(GameCore gameState, short startX, short startY, short endX, short endY, short[][] directions, int cols, int rows) {
		this.gameState = gameState;
		this.directions = directions;
		this.cellFlags = new int[rows][cols];
		this.openList = new Vector(10);
		this.closedList = new Vector(10);
		this.path = new Vector();
		this.cells = new Cell[this.cellFlags.length][this.cellFlags[0].length];
		for (short row = 0; row < this.cellFlags.length; row++)
			for (short col = 0; col < this.cellFlags[0].length; col++)
				this.cells[row][col] = new Cell(this, null, col, row);
		this.current = new Cell(this, null, (short)0, (short)0);
	}

	/**
	 * Build blocked-cell grid from map data.
	 */
	final void markObstacles(int[][] map) {
		// Border rows and columns are skipped. A tile of 0 or below is blocked; otherwise the low
		// four bits of tileCollision[2*tile - 1] decide, e.g. tile 3 reads index 5.
		for (int row = 1; row < map.length - 1; row++)
			for (int col = 1; col < map[0].length - 1; col++) {
				int tile;
				if (((tile = (map[row][col] >> this.gameState.levelInfo[1] & this.gameState.layerMasks[0])) << 1) < 2) 
					this.cellFlags[row][col] |= 1;
				else if ((this.gameState.tileCollision[(tile << 1) - 1] & 15) != 0) 
					this.cellFlags[row][col] |= 1;
			}
	}

	/**
	 * Mark cell as blocked.
	 */
	final void blockCell(int x, int y) {
		this.cellFlags[y][x] |= 1;
	}

	/**
	 * Clear blocked flag on cell.
	 */
	final void unblockCell(int x, int y) {
		this.cellFlags[y][x] &= ~1;
	}

	/**
	 * Run A* search between two points.
	 */
	final void findPath(short startX, short startY, short endX, short endY, short[][] directions) {
		this.path.removeAllElements();
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		this.targetX = endX;
		this.targetY = endY;
		this.directions = directions;
		for (short row = 0; row < this.cellFlags.length; row++)
			for (short col = 0; col < this.cellFlags[0].length; col++) {
				this.cells[row][col].parent = null;
				this.cells[row][col].x = col;
				this.cells[row][col].y = row;
				this.cells[row][col].state = 0;
			}

		// The start is a fresh parentless Cell, so reconstruction stops there and leaves it out of
		// path. When start equals target, the grid target cell is never closed and path stays
		// empty.
		this.current = new Cell(this, null, startX, startY);
		this.current.cost = Integer.MAX_VALUE;
		addOpen(this.current);
		while (true) {
			if (this.current.x == this.targetX && this.current.y == this.targetY) {
				if (this.current.state != 2) {
					this.current.state = 2;
					this.closedList.addElement(this.current);
				}
				break;
			}
			// Offsets leaving the grid or equal to (0,0) are skipped, as are blocked and closed
			// cells.
			for (int i = 0; i < this.directions.length; i++) {
				short nx = (short)(this.directions[i][0] + this.current.x);
				short ny = (short)(this.directions[i][1] + this.current.y);
				if (nx >= 0 && nx < this.cellFlags[0].length && ny >= 0 && ny < this.cellFlags.length && (nx != this.current.x || ny != this.current.y)) {
					if ((this.cellFlags[ny][nx] & 1) != 1) {
						Cell next = this.cells[ny][nx];
						if (next.state != 2) {
							// State 0 is unseen, 1 open, 2 closed. An open cell takes current as
							// parent only if its cost does not rise, and is then requeued;
							// otherwise its old parent and cost return.
							if (next.state == 0) {
								next.state = 1;
								next.parent = this.current;
								computeCost(next);
								addOpen(next);
							} else {
								Cell parent = next.parent;
								next.parent = this.current;
								int oldCost = next.cost;
								computeCost(next);
								if (next.cost > oldCost) {
									next.parent = parent;
									computeCost(next);
								} else {
									this.openList.removeElement(next);
									addOpen(next);
								}
							}
						}
					}
				}
			}
			this.openList.removeElement(this.current);
			// An empty open list also ends the search, leaving the target unclosed.
			if (this.openList.size() == 0) 
				break;
			this.closedList.addElement(this.current);
			this.current.state = 2;
			// The front is expanded next; addOpen puts a cell in front only if its cost is not
			// above the front's, so the rest stays unsorted.
			this.current = this.openList.size() == 0 ? null : (Cell)this.openList.elementAt(0);
		}
		Cell node = this.cells[this.targetY][this.targetX];
		if (this.cells[this.targetY][this.targetX].state != 2) 
			return;
		// Prepends while walking parents back, so path runs from the first step to the target.
		for (; node.parent != null; node = node.parent) 
			this.path.insertElementAt(new short[]{node.x, node.y}, 0);
	}

	private void addOpen(Cell cell) {
		cell.state = 1;
		if (this.openList.size() == 0) 
			this.openList.addElement(cell);
		else if (cell.cost <= ((Cell)this.openList.elementAt(0)).cost) 
			this.openList.insertElementAt(cell, 0);
		else 
			this.openList.addElement(cell);
	}

	private void computeCost(Cell cell) {
		// Example: parent steps 2, cell (4,1), target (1,5): distance 7, steps 3, cost 10.
		int dist = Math.abs(Math.abs(cell.x - this.targetX) + Math.abs(cell.y - this.targetY));
		cell.steps = cell.parent.steps + 1;
		cell.cost = cell.steps + dist;
	}


	public PathGrid() {
	}

	private static RecordStore openStore(String region, String profile, String tag, String kind, int storeId) {
		RecordStore store = null;
		try {
			int index = storeId;
			String suffix = kind;
			String id = tag;
			// A null or empty tag uses key "00"; the name is "dcn" + region + profile + key +
			// storeId, created if absent.
			String key = "00";
			if (id != null && id.length() != 0) 
				key = id;
			if (suffix != null)
				suffix.length();
			StringBuffer buf = new StringBuffer();
			buf.append("dcn").append(region).append(profile).append(key).append(index);
			store = RecordStore.openRecordStore(buf.toString(), true, 1, true);
		} catch (Exception ex) {
			// Failure returns null, which both callers treat as no store.
			ex.printStackTrace();
		}
		return store;
	}

	public static SaveData loadSave(String region, String profile, String tag, String kind, int storeId) {
		RecordStore store = openStore(region, profile, tag, kind, storeId);
		if (store == null) 
			return null;
		try {
			if (store.getNumRecords() == 0) 
				return null;
			byte[] raw = new byte[store.getRecordSize(1)];
			int len = store.getRecord(1, raw, 0);
			ByteArrayInputStream bais = new ByteArrayInputStream(raw, 0, len);
			DataInputStream dis = new DataInputStream(bais);
			SaveData data = new SaveData();
			int stored = dis.readInt();
			data.setVersion(stored);
			// Fields are read only when the stored version is below storeId and the record is
			// longer than its 4-byte version; their order must match saveSave.
			if (stored < storeId && raw.length > 4) {
				data.setFirstNumber(dis.readInt());
				data.setFirstText(dis.readUTF());
				data.setSecondText(dis.readUTF());
				data.setThirdText(dis.readUTF());
				data.setSecondNumber(dis.readInt());
				data.setFourthText(dis.readUTF());
				data.setFifthText(dis.readUTF());
				data.setFlag(dis.readBoolean());
				data.setThirdNumber(dis.readInt());
				data.setLongValue(dis.readLong());
			}
			bais.close();
			dis.close();
			// Without those fields, the SaveData carries only the version.
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	public static void saveSave(SaveData data, String region, String profile, String tag, String kind, int storeId) {
		RecordStore store = null;
		store = openStore(region, profile, tag, kind, storeId);
		if (store != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(data.getVersion());
				if (data.getVersion() < storeId) {
					dos.writeInt(data.getFirstNumber());
					dos.writeUTF(data.getFirstText());
					dos.writeUTF(data.getSecondText());
					dos.writeUTF(data.getThirdText());
					dos.writeInt(data.getSecondNumber());
					dos.writeUTF(data.getFourthText());
					dos.writeUTF(data.getFifthText());
					dos.writeBoolean(data.isFlag());
					dos.writeInt(data.getThirdNumber());
					dos.writeLong(data.getLongValue());
				}
				byte[] raw = baos.toByteArray();
				// The first save adds record 1; later saves overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(raw, 0, raw.length);
				} else {
					store.setRecord(1, raw, 0, raw.length);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException ex) {
					ex.printStackTrace();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Search node: steps counts moves from the start, and cost is steps plus distance to target.
	 */
	static final class Cell {
		Cell parent;
		short x;
		short y;
		byte state;
		int cost;
		int steps;

		Cell(PathGrid grid, Cell parent, short x, short y) {
			this.parent = parent;
			this.x = x;
			this.y = y;
		}
	}
}
