/*
 * Pools skill-effect agents, rolls loot drops, turns item use into unit actions and attack state,
 * tracks bag occupancy, and creates units and overlay frames for the GameCore passed to the
 * constructor. Sprites are chosen by the six-bit type code in bits 4 to 9 of spriteFlags. Agents
 * stay in ascending pos[1] order through insertSorted. Drops written by spawnDrops wait in a
 * shared list until applyTurn collects the ones the hero overlaps.
 */
package app.maze;

import java.util.Vector;

public final class ActionPlanner {
	private GameCore owner;
	/**
	 * Kept in ascending pos[1] order; an agent whose attrs[3] is negative is a free slot that
	 * spawn reuses.
	 */
	protected Vector agents;
	/**
	 * Each entry is a short[5]: [0] value, [1] and [2] pixel position, [3] item type, [4] amount,
	 * as written by spawnDrops and read by applyTurn.
	 */
	protected Vector drops = new Vector();
	/**
	 * Row 0 is the unit's own tile and rows 1 to 4 its four neighbours, used in turn for
	 * successive drops.
	 */
	protected byte[][] offsets = new byte[][]{new byte[2], {0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	private DataUtil data;
	/**
	 * Static, so every ActionPlanner shares one toggle.
	 */
	static boolean swapped = false;

	/**
	 * Action planner constructor.
	 */
	public ActionPlanner(GameCore gameState) {
		this.owner = gameState;
		this.data = gameState.data;
	}

	/**
	 * Reuse a removed agent slot, or create a new agent, and insert it sorted.
	 * @param typeId Type looked up in the unit table
	 * @param parent Owning unit
	 */
	protected final void spawn(int x, int y, int direction, int typeId, int behaviorType, Unit parent) {
		// Takes the first effectAnimIds[1] entry whose type code equals typeId, or index 0 when
		// none matches.
		int shapeIdx = 0;
		for (int i = 0; i < this.owner.effectAnimIds[1].length; i++) {
			short entry = this.owner.effectAnimIds[1][i];
			if ((this.data.spriteFlags[entry] >> 4 & 63) == typeId) {
				shapeIdx = i;
				break;
			}
		}

		boolean found = false;
		int i = 0;
		// The first free agent is removed and reinserted after init, so the vector stays ordered
		// by its new pos[1].
		while (i < this.agents.size()) {
			SkillEffect agent;
			if ((agent = (SkillEffect)this.agents.elementAt(i)).attrs[3] < 0) {
				this.agents.removeElementAt(i);
				found = true;
				short entry = this.owner.effectAnimIds[1][shapeIdx];
				agent.init(x, y, this.data.animations[entry], this.data.spriteFlags[entry], typeId, direction, behaviorType, parent, i);
				insertSorted(agent, true);
				break;
			}
			i++;
		}

		SkillEffect agent;
		if (!found) {
			agent = new SkillEffect(this.owner);
			short entry = this.owner.effectAnimIds[1][shapeIdx];
			// With no free slot, a new agent gets index size() + 1.
			agent.init(x, y, this.data.animations[entry], this.data.spriteFlags[entry], typeId, direction, behaviorType, parent, this.agents.size() + 1);
			insertSorted(agent, true);
		}
	}

	/**
	 * Toggle the hero's swapped state and apply the matching action.
	 */
	public final void applyTurn(byte direction) {
		int mode;
		// Runs when mode is outside the listed values, or whenever swapped is already set, so
		// leaving the swapped state never depends on mode.
		if ((mode = this.owner.getStat(2, 0, false)) != 0 &&
		    mode != 1 && mode != 4 && mode != 6 && mode != 8 && mode != 12 &&
		    mode != 19 && mode != 25 && mode != 28 && mode != 38 && mode != 39 &&
		    mode != 42 && mode != 44 && mode != 45 && mode != 46 && mode != 54 &&
		    mode != 57 && mode != 59 && mode != 60 && mode != 61 && mode != 62 &&
		    mode != 65 && mode != 70 && mode != 71 && mode != 72 && mode != 73 && mode != 74 || swapped) {
			byte state;
			if ((state = this.owner.player.state[10]) == 0 || state == 1 || state == 11 || state == 12) {
				if ((state = this.owner.player.state[10]) == 6 || state == 9) return;
				
				this.owner.player.state[6] = 0;
				if (swapped) {
					// battleOver is true only during the blocker test. If the next tile is
					// blocked, the method returns before swapped flips, so the hero stays swapped.
					short[] next = this.owner.stepPosition(this.owner.player.stats[0], this.owner.player.stats[1], this.owner.player.state[22], this.owner.player.state[9]);
					short x = next[0];
					short y = next[1];
					this.owner.battleOver = true;
					if (this.owner.findBlocker(x, y, this.owner.player, true, null, 3) != null) {
						this.owner.battleOver = false;
						return;
					}

					this.owner.battleOver = false;
					this.owner.player.state[22] = this.owner.player.state[32];
					this.owner.player.setAction(direction, direction, 0);
					short[] drop = null;
					// Collects each drop whose box of 7 pixels either side of its position
					// overlaps the hero and that addItem accepts. The i-- keeps the drop that
					// shifts into the freed index from being skipped.
					for (int i = 0; i < this.drops.size(); i++) {
						drop = (short[])this.drops.elementAt(i);
						short[] bounds = new short[]{(short)(drop[1] - 7), (short)(drop[2] - 7), (short)(drop[1] + 7), (short)(drop[2] + 7)};
						if (this.owner.player.overlapsRect(bounds) && this.owner.player.addItem(drop[0], drop[3], drop[4], true)) 
							this.drops.removeElementAt(i--);
					}
				} else {
					// Entering the swapped state uses action 12; leaving it uses action 0.
					this.owner.player.setAction(direction, direction, 12);
				}
				swapped = !swapped;
			}
		}
	}

	/**
	 * Dispatch item activation based on item type and attack mode.
	 */
	public final boolean useItem(Unit unit, byte[] item, byte dir, int target, int attackMode) {
		// Only unit states 0, 1, 4 and 7 accept an item; otherwise nothing changes and false is
		// returned.
		if (unit.state[10] != 0 && unit.state[10] != 1 && unit.state[10] != 4 && unit.state[10] != 7) 
			return false;
		this.owner.skillLevel = (byte)attackMode;
		// Item types 9 to 14 map to actions 30, 26, 14, 17, 20 and 23; other types set no action
		// but still return true.
		switch (item[3]) {
			case 9:  unit.setAction(dir, dir, 30); break;
			case 10:
				if (this.owner.skillLevel == 2) 
					{ unit.state[42] = 5; unit.state[6] = 0; unit.setAction(dir, dir, 26); }
				else 
					unit.setAction(dir, dir, 26);
				break;
			case 11: unit.setAction(dir, dir, 14); break;
			case 12: unit.setAction(dir, dir, 17); break;
			case 13: unit.setAction(dir, dir, 20); break;
			case 14: unit.setAction(dir, dir, 23); break;
		}

		// Mode 0 arms an attack at level target with shakeTimer 60. Mode 1 needs type 10 with
		// item[1] >= 10 (timer 70) or item[1] >= 15 (timer 40), with attackCount one more than
		// random(5). Other cases clear the attack. Example: mode 1, item[1] = 12, type 11 clears
		// it.
		if (item[1] >= 5 && item[3] != 9) {
			if (this.owner.skillLevel == 0) {
				this.owner.attackLevel = (byte)target;
				this.owner.attackCount = 0;
				this.owner.attackEntry = item;
				this.owner.shakeTimer = 60;
			} else if (this.owner.skillLevel == 1) {
				if (item[1] >= 10 && item[3] == 10) {
					this.owner.attackLevel = 0;
					this.owner.attackCount = (byte)(this.owner.random(5) + 1);
					this.owner.attackEntry = item;
					this.owner.shakeTimer = 70;
				} else if (item[1] >= 15) {
					this.owner.attackLevel = 0;
					this.owner.attackCount = (byte)(this.owner.random(5) + 1);
					this.owner.attackEntry = item;
					this.owner.shakeTimer = 40;
				} else {
					this.owner.attackLevel = 0;
					this.owner.attackEntry = null;
					this.owner.shakeTimer = 0;
					this.owner.attackCount = 0;
				}
			} else if (this.owner.skillLevel == 2) {
				this.owner.attackLevel = 0;
				this.owner.attackEntry = null;
				this.owner.shakeTimer = 0;
				this.owner.attackCount = 0;
			}
		}

		return true;
	}

	/**
	 * Insert agent into agents vector sorted by pos[1].
	 */
	private boolean insertSorted(SkillEffect agent, boolean asc) {
		int lo;
		int hi;
		int mid;
		// Free agents are refused and false is returned.
		if (agent.attrs[3] < 0) 
			return false;
		if (agents.size() == 0) 
			agents.addElement(agent);
		else {
			short value = agent.pos[1];
			lo = 0;
			hi = agents.size() - 1;
			mid = (lo + hi) / 2;
			// The end cases leave pos[1] at lo below value and at hi above it for the search
			// below.
			if (value <= ((SkillEffect)agents.elementAt(lo)).pos[1]) 
				agents.insertElementAt(agent, lo);
			else if (value >= ((SkillEffect)agents.elementAt(hi)).pos[1]) 
				agents.insertElementAt(agent, hi + 1);
			else {
				// Narrows lo and hi until they are adjacent; an equal key stops with lo at the
				// match, so the agent goes after it. Example: keys 2, 5, 9 and value 7 give mid 1,
				// lo becomes 1, and 7 is inserted at index 2.
				while (true) {
					if (hi - lo <= 1) 
						break;
					short midVal = ((SkillEffect)agents.elementAt(mid)).pos[1];
					if (value != midVal) {
						if (value > midVal) 
							lo = mid;
						else 
							hi = mid;
						mid = (lo + hi) / 2;
					} else {
						lo = mid;
						break;
					}
				}
				agents.insertElementAt(agent, lo + 1);
			}
		}
		return true;
	}

	/**
	 * @return 1 for types 6 to 13, 0 otherwise
	 */
	static byte isAirTile(byte skillId) {
		boolean v;
		switch (skillId) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13: v = true; break;
			default: v = false; break;
		}
		return (byte)(v ? 1 : 0);
	}

	/**
	 * Rolls each of five loot slots i: state[i+49] is the kind, state[i+14] a percent chance
	 * compared with random(100), and stats[i+15] the value.
	 */
	final void spawnDrops(Unit unit) {
		byte count = 0;
		short[] pixelPos = new short[2];
		for (int i = 0; i < 5 && count < 5; i++) {
			int roll = this.owner.random(100);
			int x = unit.state[0] + this.offsets[count][0];
			int y = unit.state[1] + this.offsets[count][1];
			short[] entry = new short[5];
			byte amount = 1;
			// Kinds 0 to 5 give item types 4, 0, 5, 6, 7 and 8; kind 9 never drops, and any other
			// kind adds an entry with type and value 0.
			switch (unit.state[i + 49]) {
				case 0:
					if (roll < unit.state[i + 14] && unit.stats[i + 15] > 0) {
						entry[3] = 4;
						// Integer percent change: value 200 with pct -10 gives 200 + (-2000 / 100)
						// = 180.
						int pct = this.owner.random(31) - 15;
						entry[0] = (short)(unit.stats[i + 15] + unit.stats[i + 15] * pct / 100);
					} else 
						continue;
					break;
				case 1:
					if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
						entry[3] = 0;
						entry[0] = unit.stats[i + 15];
					} else 
						continue;
					break;
				case 2:
					if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
						entry[3] = 5;
						amount = (byte)(this.owner.random(3) + 1);
						entry[0] = unit.stats[i + 15];
					} else 
						continue;
					break;
				case 3:
					if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
						entry[3] = 6;
						amount = (byte)(this.owner.random(3) + 1);
						entry[0] = unit.stats[i + 15];
					} else 
						continue;
					break;
				case 4:
					if (roll < unit.state[i + 14] && unit.stats[i + 15] >= 0) {
						entry[3] = 7;
						amount = (byte)(this.owner.random(3) + 1);
						entry[0] = unit.stats[i + 15];
					} else 
						continue;
					break;
				case 5:
					if (roll < unit.state[i + 14] && unit.stats[i + 15] > 0) {
						entry[3] = 8;
						int pct = this.owner.random(31) - 15;
						entry[0] = (short)(unit.stats[i + 15] + unit.stats[i + 15] * pct / 100);
					} else 
						continue;
					break;
				case 9: continue;
				default: break;
			}

			// count grows only for a kept drop, so the next drop uses the next offsets row.
			++count;
			this.owner.toPixel(x, y, pixelPos);
			entry[1] = pixelPos[0];
			entry[2] = pixelPos[1];
			entry[4] = amount;
			this.drops.addElement(entry);
		}
	}

	/**
	 * Types above 8 take one bag place per slot, counted only when the slot goes from empty to
	 * filled or back to empty. Other types count one place per call, and a count of 0 counts as a
	 * removal. Slot quantities are not changed here.
	 */
	final boolean adjustCount(int slot, int itemType, int count, boolean allowOverflow) {
		if (itemType > 8) {
			if (count > 0) {
				if (this.owner.player.itemSlots[slot][2] <= 0) ++this.owner.player.bagUsed;
			} else if (count < 0 && this.owner.player.itemSlots[slot][2] + count <= 0) --this.owner.player.bagUsed;
		} else if (count > 0) ++this.owner.player.bagUsed; else --this.owner.player.bagUsed;
		// Over capacity without allowOverflow, bagUsed is clamped and false returned. Example:
		// bagSize 20 and bagUsed 20, adding type 3 gives 21, which is clamped to 20.
		if (this.owner.player.bagUsed > this.owner.player.bagSize && !allowOverflow) {
			this.owner.player.bagUsed = this.owner.player.bagSize;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Spawn a new unit at (x,y) from the type-3 prototype.
	 */
	final void addUnit(int kind, int side, int level, int x, int y, int stats) {
		Unit unit = new Unit(this.owner);
		int prototypeIndex = 0;
		// Uses the first sprite with type code 3, or index 0; allocate gets false when that sprite
		// has no frames.
		for (int i = 0; i < this.owner.effectAnimIds[1].length; i++) {
			short entry = this.owner.effectAnimIds[1][i];
			if ((this.owner.data.spriteFlags[entry] >> 4 & 63) == 3) {
				prototypeIndex = i;
				break;
			}
		}

		short spriteId = this.owner.effectAnimIds[1][prototypeIndex];
		int flags = this.data.spriteFlags[spriteId];
		short[][] frames = this.data.animations[spriteId];
		if (frames == null) unit.allocate(false); else unit.allocate(true);
		unit.setup(x, y, frames, flags, 0, spriteId);
		this.owner.nearObjects.addElement(unit);
		// Group 6 is matched against state[8] by updateTargets.
		unit.state[8] = 6;
		unit.state[13] = 6;
		unit.loadTemplate(1, 57, false);
		unit.setAction(unit.state[11], unit.state[11], 0);
		this.owner.dirtyFlags |= 3;
	}

	/**
	 * Update hero/unit overlay frames.
	 */
	final void updateTargets(int type, int group, int frame) {
		// Only type 0 acts: group 1 is the hero, and other groups are nearObjects units with
		// frames whose state[8] matches. Frame 5 clears the overlay; other frames come from the
		// first sprite with type code 53, or index 0.
		int prototypeIndex;
		switch (type) {
			case 0:
				if (group == 1) {
					if (frame == 5) {
						this.owner.player.overlayFrames = null;
					} else {
						prototypeIndex = 0;
						for (int i = 0; i < this.owner.effectAnimIds[1].length; i++) {
							short entry = this.owner.effectAnimIds[1][i];
							if ((this.owner.data.spriteFlags[entry] >> 4 & 63) == 53) {
								prototypeIndex = i;
								break;
							}
						}
						this.owner.player.overlayFrames = this.owner.data.animations[this.owner.effectAnimIds[1][prototypeIndex]][frame];
					}
				} else {
					for (int i = 0; i < this.owner.nearObjects.size(); i++) {
						Unit unit;
						if ((unit = (Unit)this.owner.nearObjects.elementAt(i)).frames != null && unit.state[8] == group) {
							if (frame != 5) {
								prototypeIndex = 0;
								for (int j = 0; j < this.owner.effectAnimIds[1].length; j++) {
									short entry = this.owner.effectAnimIds[1][j];
									if ((this.owner.data.spriteFlags[entry] >> 4 & 63) == 53) {
										prototypeIndex = j;
										break;
									}
								}
								unit.overlayFrames = this.owner.data.animations[this.owner.effectAnimIds[1][prototypeIndex]][frame];
							} else {
								unit.overlayFrames = null;
							}
						}
					}
				}
		}
	}
}
