/*
 * Runs the core of a tile-map game. It loads a level into header, layout and collision arrays and
 * builds the unit lists. It tests moves against units, item drops and quarter-tile collision
 * masks, and scrolls the view. A per-frame mode machine drives everything, and its current mode is
 * packed into stats and read through getStat. resetGame must run first, because it creates player,
 * companion, eventRunner and spawner. enterLevel then loads a scene, and after that update and
 * draw() alternate each frame, passing work to each other through dirtyFlags. Quest, achievement
 * and per-scene flag arrays are shared with the menu screen classes.
 */
package app.maze;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FeeTable;
import unnamed.PaymentScreen;

public final class GameCore {
	/**
	 * Shared loader whose texts, sprites, spriteFlags and data tables every method here reads;
	 * loadMap also fills this class's level arrays.
	 */
	protected DataUtil data;
	/**
	 * Units drawn this frame, kept in ascending getDepth depth by insertSorted; update rebuilds it
	 * whenever dirtyFlags bit 2 is set.
	 */
	protected Vector actors;
	protected short[] mapImageIds;
	protected short[] mapShapeIds;
	/**
	 * Level header filled by loadMap: [0] projection type, [1]-[4] bit shifts for the layout
	 * layers, [6]-[9] projection coefficients, [10]-[11] tile pixel width and height.
	 */
	protected byte[] levelInfo;
	/**
	 * Collision tile size in pixels; enterLevel overwrites it from levelInfo for every level.
	 */
	protected byte[] tileSize = {16, 16};
	/**
	 * Masks applied after shifting a layout cell: [0] ground tile, [1] fixed object, [2] sprite,
	 * [3] extra value.
	 */
	protected int[] layerMasks;
	/**
	 * Indexed by (ground id << 1) - 1; the low 4 bits mark blocked tile quarters, bits 4-9 and
	 * 10-15 hold turn offsets stored with a bias of 31.
	 */
	protected short[] tileCollision;
	/**
	 * [0] maps fixed-object ids and [1] maps sprite ids to indices in data.animations; layout stores
	 * these ids 1-based, with 0 meaning none.
	 */
	protected short[][] effectAnimIds;
	protected String[][] tileTexts;
	protected int[][] scripts;
	/**
	 * One packed int per cell, indexed [row][col]; each layer is read back as (cell >>
	 * levelInfo[n]) & layerMasks[m].
	 */
	protected int[][] layout;
	/**
	 * Shared view record: [0]-[1] scratch output of stepPosition, toPixel and convertPosition,
	 * [2]-[5] visible tile range, [6]-[7] scroll offset, [8]-[9] map pixel size, [10]-[11] map
	 * size in tiles. Copy the scratch pair before the next conversion call overwrites it.
	 */
	protected short[] viewRect;
	/**
	 * Bit 1 asks draw() to redraw the map and bit 2 asks update to re-sort actors; every bit starts
	 * set so the first frame does both, and draw() resets it to 0.
	 */
	protected byte dirtyFlags = Byte.MAX_VALUE;
	/**
	 * Screen clip rectangle as left, top, right, bottom; scrollView centres on it and insertSorted
	 * culls against it.
	 */
	protected short[] bounds;
	protected short[] lastBounds;
	public boolean stopped = true;
	/**
	 * Per-scene object flags, one array per scene; enterLevel creates it on the first visit and
	 * resetGame clears every entry back to null.
	 */
	protected byte[][] flagTable;
	/**
	 * Per quest: [0] status (1 active, 2 done), [1] type, [2] item id, [3] required count, [4]
	 * current count.
	 */
	protected byte[][] questStates = new byte[70][5];
	/**
	 * [0] frame counter, [1] four byte-wide slots, [2] 16-bit slots; slots are only read and
	 * written through getStat.
	 */
	protected int[] stats = new int[3];
	/**
	 * Stack of Effect events; mode 18 always advances the last element, so a newly pushed child
	 * runs before its parent resumes.
	 */
	protected Vector effects = new Vector<>();
	/**
	 * Holds at most the one open menu screen at index 0; Menu.screen tells draw() which class
	 * it is.
	 */
	Vector screens = new Vector<>();
	protected PlayerState player;
	protected BonusPanel companion;
	protected MapRenderer renderer;
	protected Effect eventRunner;
	protected ActionPlanner spawner;
	protected PathGrid route;
	protected Vector hotspots;
	protected Vector nearObjects;
	private Random rng = new Random();
	public boolean loading = false;
	/**
	 * One grid step per direction index 0-3, as {dx, dy}; stepPosition scales it and PathGrid
	 * receives it.
	 */
	static short[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	/**
	 * Rectangle handed to eventRunner.stepViewToward while events wait for the view or a speaker.
	 */
	public short curX;
	public short curY;
	public short viewTargetX;
	public short viewTargetY;
	public Unit activeObject;
	public boolean waitDone;
	public int waitOp;
	public int pauseLength;
	public int pauseFrame;
	public boolean autoMove;
	public int questIndex;
	public int dialogRow;
	public int dialogMode;
	public int dialogLine;
	public int mapRows;
	public int mapCols;
	public String[] messages;
	/**
	 * Stays -1 until enterLevel stores the scene number here.
	 */
	protected int currentScene = -1;
	protected byte merchantMode;
	protected byte sceneParam;
	protected long lastTick;
	protected boolean pendingEvent;
	protected boolean inBattle;
	protected byte[] statusDurations = {40, 15, 20};
	protected byte questFlagAux;
	protected byte primaryAnim; // read by MapRenderer for the banner; nothing sets it
	protected byte offeredQuest = -1;
	protected byte selectedItem = -1;
	protected boolean shopDirty = false;
	protected boolean menuOpen = false;
	protected boolean dialogOpen = false;
	protected boolean battleOver = false;
	protected boolean inputLocked;
	protected byte[] achievementFlags;
	protected byte[] unlockFlags;
	protected boolean achievementPending;
	protected boolean achievementOpen; // cleared by AchievementScreen on close; nothing reads it
	protected int bannerTick;
	protected int achievementLast;
	protected short achievementPoints;
	protected byte[] collectedFlags;
	protected String[] achievementNames = {"Ti\u1ec3u th\u1eed th\u00e2n th\u1ee7", "Qu\u00e1i v\u1eadt th\u1ee3 s\u0103n", "Truy\u1ec1n k\u1ef3 Du hi\u1ec7p", "T\u00e0i ch\u1ee7", "Phong Th\u1ea7n Ph\u00fa Nh\u1ecb \u0110\u1ea1i", "\u0110\u1ea1i l\u1ee5c Ph\u00fa \u00f4ng", "Linh h\u1ed3n ngh\u1ec9 ng\u01a1i", "Sa m\u1ea1c H\u00e0nh gi\u1ea3", "\u0111\u1ec3 cho ng\u01b0\u01a1i kh\u00f4ng ngoan", "K\u1ebf ho\u1ea1ch Ph\u00fac H\u1eafc th\u1ea5t b\u1ea1i", "H\u1ea1 th\u00e0nh khu ch\u00e2n h\u1eafc", "V\u0129nh bi\u1ec7t", "B\u1ea1n l\u00e0 m\u1ed9t ng\u01b0\u1eddi h\u01b0\u1edbng d\u1eabn t\u1ed1t", "T\u00e2m nh\u01b0 ki\u1ebfm phong", "gi\u1ea3i tho\u00e1t", "Nh\u1ecb v\u01b0\u01a1ng t\u01b0\u01a1ng ng\u1ed9", "Ti\u1ec3u H\u1eafc Long", "H\u1eafc Ki\u1ebfm Th\u00e1nh Ma", "Th\u1ebf th\u00e2n bi k\u1ecbch", "Chi\u1ebfn th\u1eafng m\u00ecnh", "\u0110\u1ea1i l\u1ee5c ng\u01b0\u1eddi th\u00e1m hi\u1ec3m", "Gi\u00e1o \u00e1n c\u1ee7a Tr\u01b0\u1eddng h\u1ecdc Tr\u1ea3o T\u1eedu", "Chi Ma Khai M\u00f4n", "B\u00ed m\u1eadt h\u00e9 l\u1ed9", "Huy\u1ec7t \u0111\u1ed9ng t\u1ed1t nghi\u1ec7p", "L\u1ecbch hi\u1ec3m chi\u1ebfn s\u0129", "Hoang M\u1ea1c L\u1eef nh\u00e2n", "Kinh Ni\u00ean D\u0169ng Gi\u1ea3", "Ph\u00e1 Thi\u00ean Th\u1ea7n T\u1eed", "Phong Th\u1ea7n Th\u1ee9c T\u1ec9nh", "Ng\u01b0\u1eddi t\u1ed1t h\u1ed3i b\u00e1o", "B\u0103ng h\u01b0 c\u00f9ng di\u1ec7t th\u1ebf", "Thi\u1ebfu n\u1eef Phong ca", "Cu\u1ed3ng phong ch\u1ee9ng ki\u1ebfn", "Ti\u1ec3u ng\u1ea3i tham th\u01b0\u1ee3ng", "K\u1ef3 di\u1ec7u gi\u1ea3i c\u1ea5u", "Phong Ch\u00e2n T\u01b0\u1edbng", "H\u1ed3ng S\u1eafc V\u01b0\u01a1ng \u0110\u1ea1o", "N\u01b0\u1edbc d\u00e2u xanh", "Phong Tr\u00ec \u0110i\u1ec7n X\u1ebf", "Ch\u01b0 Th\u1ea7n \u0110i\u1ec7n C\u1eed", "Phong Ng\u1eef Gi\u1ea3", "H\u01b0\u1edbng \u0111\u00e2m a l\u00e3o huynh", "L\u1ee3i h\u1ea1i a l\u00e3o huynh", "Linh h\u1ed3n \u0111\u1ea1i s\u01b0", "H\u1eafc Long H\u1ee7y Di\u1ec7t", "Tin t\u1ee9c Tuy\u1ec7t M\u1eadt", "Th\u00ec L\u01b0u Nh\u01b0 Sa", "Ki\u1ebfm Chi Th\u1ec7 Ng\u00f4n"};
	/**
	 * One entry per achievement id, parallel to achievementRewards; both hold 49 entries.
	 */
	protected String[] achievementTexts = {"Gi\u1ebft ch\u1ebft 50 qu\u00e1i v\u1eadt", "Gi\u1ebft ch\u1ebft 500 qu\u00e1i v\u1eadt", "Gi\u1ebft ch\u1ebft 1000 qu\u00e1i v\u1eadt", "Thu th\u1eadp 1 v\u1ea1n kim t\u1ec7", "Thu th\u1eadp 5 v\u1ea1n kim t\u1ec7", "Thu th\u1eadp 30 v\u1ea1n kim t\u1ec7", "H\u1ea1n \u0111\u1ecbnh 2 ph\u00fat ti\u00eau di\u1ec7t Tinh linh T\u1ebf t\u01b0", "H\u1ea1n \u0111\u1ecbnh 3 ph\u00fat ti\u00eau di\u1ec7t Sa \u0110\u1ea1o l\u00e3o \u0111\u1ea1i", "K\u00edch b\u1ea1i b\u00f3ng ma Tanidi", "L\u1ea7n \u0111\u1ea7u ti\u00ean \u0111\u00e1nh b\u1ea1i Roza", "L\u1ea7n th\u1ee9 hai \u0111\u00e1nh b\u1ea1i Roza", "L\u1ea7n th\u1ee9 ba \u0111\u00e1nh b\u1ea1i Roza", "\u0110\u00e1nh b\u1ea1i Randall", "\u0110\u00e1nh b\u1ea1i Ralph", "\u0110\u00e1nh b\u1ea1i Tanidi", "\u0110\u00e1nh b\u1ea1i L\u00f4i Tu", "\u0110\u00e1nh b\u1ea1i H\u1eafc Long V\u01b0\u01a1ng Heitisi", "H\u1ea1n \u0111\u1ecbnh 2 ph\u00fat \u0111\u00e1nh b\u1ea1i Th\u1ef1c nghi\u1ec7m th\u1ec3 13", "H\u1ea1n \u0111\u1ecbnh n\u1eeda ph\u00fat \u0111\u00e1nh b\u1ea1i Pho t\u01b0\u1ee3ng Maerkubu", "Ho\u00e0n th\u00e0nh bi\u1ebfn h\u00f3a \u0111\u1ea1i s\u1ea3nh m\u1ed9t lo\u1ea1t th\u1eed luy\u1ec7n", "Th\u0103m d\u00f2 t\u1ea5t c\u1ea3 c\u00e1c khu v\u1ef1c \u1ea9n", "\u0110\u00e1nh b\u1ea1i th\u1ee7 l\u0129nh si\u00eau c\u1ea5p T\u1ea3o Tr\u1eedu V\u01b0\u01a1ng", "T\u00ecm c\u1eeda b\u00ed m\u1eadt v\u00e0o M\u00ea Chi \u0110o\u1ea1n T\u1ea7ng", "Bi\u1ebft \u0111\u01b0\u1ee3c m\u1eabu th\u00e2n c\u00f2n \u0111\u1ec3 l\u1ea1i b\u00ed m\u1eadt", "\u0110\u1ea1t t\u1edbi c\u1ea5p 10", "\u0110\u1ea1t t\u1edbi c\u1ea5p 30", "\u0110\u1ea1t t\u1edbi c\u1ea5p 50", "\u0110\u1ea1t t\u1edbi c\u1ea5p 125", "\u0110\u1ea1t t\u1edbi c\u1ea5p 200", "\u0110\u1ea1t t\u1edbi c\u1ea5p 255", "Th\u00e0nh c\u00f4ng m\u1edf ra bi\u1ebfn h\u00f3a \u0111\u1ea1i s\u1ea3nh \u0111\u1ea1i m\u00f4n", "Nh\u1eadn \u0111\u01b0\u1ee3c Tr\u1ee5c Th\u1ea7n \u0110ao", "\u0110o\u00e1n l\u00e0m ra Phong Ki\u1ebfm \u0110\u1ec1 Nh\u00e3", "\u0110\u1ea1t \u0111\u01b0\u1ee3c Phong Th\u1ea7n \u0110ao", "Thu n\u1ea1p Phong Tinh Linh Aimo", "Ho\u00e0n th\u00e0nh 3 h\u1ea1ng b\u00ed m\u1eadt k\u1ef3 ng\u1ed9", "\u0110\u1ea7y \u0111\u1ee7 ti\u1ebfn v\u00e0o \u1ea9n n\u00fap l\u1ed9 tuy\u1ebfn", "S\u1eed d\u1ee5ng 222 b\u00ecnh m\u00e0u \u0111\u1ecf n\u01b0\u1edbc thu\u1ed1c", "S\u1eed d\u1ee5ng 222 b\u00ecnh m\u00e0u xanh da tr\u1eddi n\u01b0\u1edbc thu\u1ed1c", "Th\u00f4ng qua tinh luy\u1ec7n gi\u00fap Phong Ki\u1ebfm \u0110\u1ec1 Nh\u00e3 +9", "\u0110\u1ea1t \u0111\u01b0\u1ee3c Cu\u1ed3ng Nh\u00e2n \u0110i\u1ec7n C\u1eed (c\u1ea7n t\u00e1i chi\u1ebfn Ralph)", "Thu \u0111\u01b0\u1ee3c 4 m\u00f3n Phong Th\u1ea7n V\u00f5 Trang", "\u0110\u1ea1t 100 li\u00ean k\u00edch", "\u0110\u1ea1t 500 li\u00ean k\u00edch", "C\u00f3 99999 h\u1ed3n", "\u0110\u00e1nh b\u1ea1i H\u1eafc Long V\u01b0\u01a1ng", "T\u1eeb ch\u1ed7 YYCat t\u00ecm tin t\u00ecnh b\u00e1o", "Thu th\u1eadp \u0111\u01b0\u1ee3c li\u00ean quan t\u1edbi th\u1eddi gian m\u1ea5u ch\u1ed1t tin t\u1ee9c", "\u0110\u1ea1t \u0111\u01b0\u1ee3c kh\u1ebf \u01b0\u1edbc v\u1edbi v\u0169 kh\u00ed"};
	/**
	 * Points added to achievementPoints the first time an id is collected in unlock.
	 */
	private short[] achievementRewards = {100, 100, 200, 100, 100, 400, 200, 200, 100, 200, 400, 1500, 200, 200, 200, 400, 600, 200, 300, 800, 400, 600, 300, 300, 100, 100, 100, 300, 1000, 2000, 600, 1200, 1000, 400, 100, 400, 1500, 100, 100, 500, 400, 1000, 200, 400, 800, 1000, 200, 200, 100};
	protected short killCount;
	protected short playerExp;
	protected short redPotionsUsed;
	protected short bluePotionsUsed;
	protected byte attackCount;
	protected byte attackLevel;
	protected byte[] attackEntry;
	protected short shakeTimer;
	protected byte skillLevel;
	protected short[] lastTargetPos = {-1, -1};
	protected byte[] lastTargetCell = {-1, -1};
	protected ParticleEffect[] visualEffects;
	protected byte effectPhase;
	/**
	 * update uses [0] as the health percentage and [1] as the mana percentage below which potions
	 * are used automatically; 50 means below half.
	 */
	protected byte[] autoRecover = {50, 50};
	/**
	 * Cleared to zeros by resetGame.
	 */
	protected byte[] counters = new byte[31];
	protected boolean branchFlag = false;
	protected int idleTimer = 0;
	protected boolean introFlag = false;
	/**
	 * Pairs of entries, with the text at 2k and an int[] at 2k+1 whose [0] update raises by one
	 * each dirty frame.
	 */
	protected Vector records = new Vector<>();
	/**
	 * Pairs of entries: the text at 2k and int[]{y, colour} at 2k+1; update scrolls y upward and
	 * drops the pair at its limit.
	 */
	private Vector messageQueue = new Vector<>();
	protected boolean messageHidden = false;
	protected boolean transitionDone = false;
	/**
	 * Frame countdown for mode 19, restarted at 60; draw() turns it into the green progress bar.
	 */
	private short moveCooldown;
	private byte confirmCount;
	/**
	 * Fixed strings passed unchanged to PaymentScreen; canBuy overwrites payTypeIndex,
	 * payTitle and payDescription from FeeTable before each use.
	 */
	private String serviceCodeMain = "526";
	private String serviceCodeSub = "024";
	private String serviceCodeSuffix = "00";
	private String serviceCodeExtra = "000";
	private int payTypeIndex = 4;
	private String payTitle = " ";
	private String payDescription = " ";
	private String supportContact = "000-00000000";
	/**
	 * Rebuilt by buildMinimap on every enterLevel and then replaced by its translucent RGB copy.
	 */
	public Image minimapImage;
	private Graphics minimapGraphics;
	/**
	 * 0 hides the minimap, 1 draws the image plus markers at scale 1, and any other value draws
	 * only the markers at scale 2.
	 */
	public int minimapMode = 0;
	private int minimapOffsetX;
	private int minimapOffsetY;
	private int minimapWidth;
	private int minimapHeight;
	private int minimapCellsW;
	private int minimapCellsH;
	/**
	 * Each tile covers minimapCellSize / 2 minimap pixels; buildMinimap picks 4, 2 or 1 from the
	 * map size.
	 */
	int minimapCellSize = 2;
	int minimapScale = 1;

	/**
	 * Only prepares containers; player, companion, eventRunner and spawner stay null until
	 * resetGame, so resetGame must run before enterLevel or update.
	 */
	public GameCore(DataUtil data, int sceneCount) {
		this.data = data;
		this.viewRect = new short[12];
		this.effectAnimIds = new short[2][];
		this.bounds = new short[4];
		this.bounds[0] = 0;
		this.bounds[1] = 0;
		this.bounds[2] = DataUtil.screenWidth;
		this.bounds[3] = DataUtil.screenHeight;
		this.lastBounds = new short[4];
		this.lastBounds[0] = 0;
		this.lastBounds[1] = 0;
		this.lastBounds[2] = DataUtil.screenWidth;
		this.lastBounds[3] = DataUtil.screenHeight;
		// One slot per scene number, so every scene passed to enterLevel must be below sceneCount.
		this.flagTable = new byte[sceneCount][];
		this.hotspots = new Vector();
		this.nearObjects = new Vector();
		this.actors = new Vector();
		// Text block 8 is split into lines once and the source string is dropped, so any later
		// read of data.strings[8] gets null.
		this.messages = DataUtil.splitString(this.data.strings[8], '\n');
		this.data.strings[8] = null;
		// Seeding from the clock gives a different random sequence each run.
		this.rng.setSeed(System.currentTimeMillis());
		this.achievementFlags = new byte[80];
		this.unlockFlags = new byte[4];
		this.collectedFlags = new byte[60];
	}

	/**
	 * Loads a scene and places the player at tile x, y facing direction. If x is negative, the
	 * player keeps its position and only its frames are swapped. If loadMap fails, it shows the
	 * error text, stops the game and returns false. keepObjects true keeps the current hotspots,
	 * nearObjects and flags. Scene 136 returns right after the minimap is built, skipping the renderer,
	 * spawner, banner and path-grid setup.
	 */
	public final boolean enterLevel(int scene, int x, int y, int direction, boolean keepObjects) {
		// The pending reset is consumed here, before any code below reads player state.
		if (this.player.pendingReset) {
			this.player.pendingReset = false;
			this.player.reset();
		}

		// Clearing the key state stops a key held during the transition from acting in the new
		// scene.
		this.data.heldKey = 0;
		this.player.state[75] = this.player.state[31];
		this.player.state[22] = this.player.state[32];
		this.player.turnTimer = 0;
		// Text, banner and floating-text queues from the previous scene are emptied so nothing
		// carries over.
		this.player.textQueue.removeAllElements();
		this.messageQueue.removeAllElements();
		this.records.removeAllElements();
		this.currentScene = scene;
		// Entering one of these scenes clears ActionPlanner.swapped, which makes the player use
		// action 0 rather than 12 below; in every other scene the flag keeps its value.
		if (this.currentScene == 0 || this.currentScene == 1 || this.currentScene == 4 || this.currentScene == 6 || this.currentScene == 8 || this.currentScene == 12 || this.currentScene == 19 || this.currentScene == 25 || this.currentScene == 28 || this.currentScene == 38 || this.currentScene == 39 || this.currentScene == 42 || this.currentScene == 44 || this.currentScene == 45 || this.currentScene == 46 || this.currentScene == 54 || this.currentScene == 57 || this.currentScene == 59 || this.currentScene == 60 || this.currentScene == 61 || this.currentScene == 62 || this.currentScene == 65 || this.currentScene == 70 || this.currentScene == 71 || this.currentScene == 72 || this.currentScene == 73 || this.currentScene == 74) {
			ActionPlanner.swapped = false;
		}

		this.visualEffects = null;
		this.effectPhase = 0;
		// loadMap fills levelInfo, layout, effectAnimIds, scripts and tileCollision; on failure the
		// scene number is formatted into text 10 and shown.
		if (!this.data.loadMap(scene, this, true)) {
			String[] args = {scene + ""};
			Dialogs.get(this).show(DataUtil.formatText(this.data.strings[10], args), null, 0);
			this.stopped = true;
			return false;
		}

		// Requested right after the new level arrays are in place, when the previous level's
		// arrays are no longer referenced here.
		System.gc();
		// Types 2-4 scale the header tile width by 24/44, 24/42 or 24/33; for example, type 2 with
		// levelInfo[10] = 44 gives 44 * 24 / 44 = 24, so the tile is 24 pixels square. Type 5 uses
		// the width for both sides, and other types take width and height separately.
		switch (this.levelInfo[0]) {
			case 2:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.levelInfo[10] * 24 / 44);
				break;
			case 3:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.levelInfo[10] * 24 / 42);
				break;
			case 4:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.levelInfo[10] * 24 / 33);
				break;
			case 5:
				this.tileSize[0] = this.tileSize[1] = this.levelInfo[10];
				break;
			default:
				this.tileSize[0] = this.levelInfo[10];
				this.tileSize[1] = this.levelInfo[11];
				break;
		}

		// The scene number goes into byte slot 2, so it must fit in 0-255; getFlag reads it when
		// called with scene < 0. Zeroing stats[2] then clears every 16-bit slot.
		this.getStat(2, scene, true);
		this.stats[2] = 0;
		// The first sprite in effectAnimIds[1] is the player sprite; a level with no sprites leaves the
		// player's frames as they were.
		if (this.effectAnimIds[1].length > 0) {
			short sprite = this.effectAnimIds[1][0];
			if (x >= 0) {
				this.player.setup(x, y, this.data.animations[sprite], this.data.spriteFlags[sprite], 0, sprite);
				if (!ActionPlanner.swapped) {
					this.player.setAction(direction, direction, 0);
				} else {
					this.player.setAction(direction, direction, 12);
				}
			} else {
				this.player.frames = this.data.animations[sprite];
				this.player.animInfo = this.data.spriteFlags[sprite];
			}
		}

		// A companion is placed using the first sprite whose type field (spriteFlags bits 4-9)
		// equals player.targetType; if none matches, index 0 is used.
		if (this.player.targetType > 0) {
			this.companion.state[40] = 0;
			int found = 0;
			for (int index = 0; index < this.effectAnimIds[1].length; index++) {
				short sprite = this.effectAnimIds[1][index];
				if ((this.data.spriteFlags[sprite] >> 4 & 0x3f) == this.player.targetType) {
					found = index;
					break;
				}
			}

			short sprite = this.effectAnimIds[1][found];
			int flags = this.data.spriteFlags[sprite];
			short[][] frames = this.data.animations[sprite];
			if (x >= 0) {
				this.companion.setup(x, y, frames, flags, 0, sprite);
				this.companion.setAction(direction, direction, 0);
			} else {
				this.companion.frames = this.data.animations[sprite];
				this.companion.animInfo = this.data.spriteFlags[sprite];
			}
		}

		if (!keepObjects) {
			this.hotspots.removeAllElements();
			this.nearObjects.removeAllElements();
			// A first visit creates the scene's flag array with every entry set to 1 and sets mode
			// 2; a revisit sets mode 1. Either way update then runs the scene-start steps and
			// falls through to mode 16.
			if (this.flagTable[scene] == null) {
				this.flagTable[scene] = new byte[this.scripts.length + 1];
				for (int index = 0; index < this.flagTable[scene].length; index++) {
					this.flagTable[scene][index] = 1;
				}

				this.getStat(0, 2, true);
			} else {
				this.getStat(0, 1, true);
			}

			// Every layout cell with a non-zero fixed, sprite or extra value becomes a Unit; cells
			// whose three values are all zero get no object.
			for (int row = 0; row < this.layout.length; row++) {
				for (int col = 0; col < this.layout[row].length; col++) {
					// Example: with levelInfo[2] = 8 and layerMasks[1] = 0xFF, cell 0x0305 gives
					// fixedId 3, which then selects effectAnimIds[0][2].
					int fixedId = this.layout[row][col] >> this.levelInfo[2] & this.layerMasks[1];
					int spriteId = this.layout[row][col] >> this.levelInfo[3] & this.layerMasks[2];
					int extra = this.layout[row][col] >> this.levelInfo[4] & this.layerMasks[3];
					if (spriteId > 0 || extra > 0 || fixedId > 0) {
						int flags = 0;
						short[][] frames = null;
						boolean active = true;
						if (spriteId > 0) {
							spriteId = this.effectAnimIds[1][spriteId - 1];
							flags = this.data.spriteFlags[spriteId];
							frames = this.data.animations[spriteId];
						}

						// When a cell has both ids, the fixed object's flags and frames win, but
						// setup still receives the sprite index.
						if (fixedId > 0) {
							fixedId = this.effectAnimIds[0][fixedId - 1];
							flags = this.data.spriteFlags[fixedId];
							frames = this.data.animations[fixedId];
						}

						// Objects with no frames, or of type 50 or 40, are allocated inactive.
						if (frames == null || (flags >> 4 & 0x3f) == 50 || (flags >> 4 & 0x3f) == 40) {
							active = false;
						}

						Unit unit = new Unit(this);
						unit.allocate(active);
						unit.setup(col, row, frames, flags, extra, spriteId);
						// Fixed objects are kept only when they have type 50 or 40; these get
						// state[7] cleared and go to hotspots. Other fixed objects are built but
						// stored in neither list. Sprite-only cells go to nearObjects.
						if (fixedId > 0) {
							if ((flags >> 4 & 0x3f) == 50 || (flags >> 4 & 0x3f) == 40) {
								unit.state[7] = 0;
								this.hotspots.addElement(unit);
							}
						} else {
							this.nearObjects.addElement(unit);
						}
					}
				}
			}
		}

		// The minimap always depends on the new layout, so it is rebuilt here even when
		// keepObjects is true.
		this.buildMinimap();
		if (this.currentScene != 136) {
			if (this.renderer == null) {
				this.renderer = new MapRenderer(this);
			}

			this.renderer.reset();
			// Any open menu is closed, and Menu.screen = -1 tells draw() to draw the map
			// instead.
			this.screens.removeAllElements();
			Menu.screen = -1;
			this.player.targetBarTimer = 0;
			this.player.bossBarShown = false;
			this.inBattle = false;
			this.pendingEvent = false;
			this.questFlagAux = 0;
			this.player.initState(scene);
			// Drops are discarded and the 10 agent slots are recreated; updateMonsters only ticks
			// agents whose attrs[3] is not -1.
			this.spawner.drops.removeAllElements();
			this.spawner.agents = new Vector(20);

			for (int index = 0; index < 10; index++) {
				this.spawner.agents.addElement(new SkillEffect(this));
			}

			this.messageHidden = false;
			// The scene's banner text comes from text table 7, keyed by scene number.
			String sceneName = DataUtil.getLine(this.data.strings[7], this.currentScene);
			// avoid stacking the same banner twice in a row
			if (this.messageQueue.size() <= 1 || !this.messages[39].equals(this.messageQueue.elementAt(this.messageQueue.size() - 2).toString())) {
				// A banner is two queue entries, the text and then int[]{y, 0xFFFFFF white}; y
				// starts 30 pixels above the screen bottom and is raised by one lineHeight for
				// each message already queued.
				int[] entry = new int[2];
				entry[0] = DataUtil.screenHeight - 30 + this.messageQueue.size() / 2 * this.data.lineHeight;
				entry[1] = 16777215;
				this.messageQueue.addElement(sceneName);
				this.messageQueue.addElement(entry);
			}

			// The visited mark for this scene feeds achievement 20; scene numbers of 80 or more
			// are never marked.
			if (this.currentScene < this.achievementFlags.length) {
				this.achievementFlags[this.currentScene] = 1;
			}

			this.unlock(20, true);
			// A new path grid sized to the layout's columns and rows is built for each level, with
			// obstacles taken from the layout.
			this.route = new PathGrid(this, (short) 0, (short) 0, (short) 0, (short) 0, DIRECTIONS, this.layout[0].length, this.layout.length);
			this.route.markObstacles(this.layout);
			return true;
		}

		return true;
	}

	/**
	 * Tests whether unit, or the skill projectile when skill is not null, can stand at pixel px,
	 * py, and returns what blocks it or null. Mode bit 1 checks objects and drops; mode bit 2
	 * checks terrain. A return of the unit itself means the map edge or a solid tile blocked it.
	 * Player contact with some objects also queues their events, and overlapping drops are picked
	 * up.
	 */
	final Unit findBlocker(int px, int py, Unit unit, boolean silent, SkillEffect skill, int mode) {
		byte left;
		byte top;
		byte right;
		byte bottom;
		// The hit box is built from the skill's extent, from an empty box for the companion so it
		// only collides as a point, or from the unit's own bounds.
		if (skill != null) {
			left = skill.extent[0];
			top = skill.extent[1];
			right = skill.extent[2];
			bottom = skill.extent[3];
		} else if (unit == this.companion) {
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
		} else {
			left = unit.bounds[0];
			top = unit.bounds[1];
			right = unit.bounds[2];
			bottom = unit.bounds[3];
		}

		short[] box = {(short) (px + left), (short) (py + top), (short) (px + right), (short) (py + bottom)};
		int tileX = px / this.tileSize[0];
		int tileY = py / this.tileSize[1];
		if (skill != null) {
			// Any box edge outside the map's pixel size counts as blocked and returns the moving
			// unit.
			if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewRect[10] * this.tileSize[0] || box[3] >= this.viewRect[11] * this.tileSize[1]) {
				return unit;
			}

			// A skill whose attrs[12] is not 1 can only hit the player; with attrs[12] equal to 1
			// it hits the first collidable, visible actor other than the player. Skills never run
			// the object checks of mode bit 1.
			if (skill.attrs[12] != 1 && this.player.overlapsRect(box)) {
				return this.player;
			}

			if (skill.attrs[12] == 1) {
				for (int index = 0; index < this.actors.size(); index++) {
					Unit other = (Unit) this.actors.elementAt(index);
					if (other.inView && other != this.player && other.overlapsRect(box) && other.frames != null) {
						return other;
					}
				}
			}
		} else {
			if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewRect[10] * this.tileSize[0] || box[3] >= this.viewRect[11] * this.tileSize[1]) {
				return unit;
			}

			if ((mode & 1) != 0) {
				// A non-player unit is blocked by the player, by any type-49 near object and by
				// any hotspot; all three cases report the player as the blocker.
				if (unit != this.player) {
					if (this.player.overlapsRect(box)) {
						return this.player;
					}

					for (int index = 0; index < this.nearObjects.size(); index++) {
						Unit other = (Unit) this.nearObjects.elementAt(index);
						if ((other.animInfo >> 4 & 0x3f) == 49 && other.overlapsRect(box)) {
							return this.player;
						}
					}

					for (int index = 0; index < this.hotspots.size(); index++) {
						Unit other = (Unit) this.hotspots.elementAt(index);
						if (other.overlapsRect(box)) {
							return this.player;
						}
					}
				}

				// When the player collides with a unit that has frames, the unit blocks, except in
				// player states 11 and 12 unless battleOver. A frameless unit blocks in states 2
				// and up, apart from the listed exceptions. Otherwise state[42] is cleared and, if
				// the object has skill 4, its event is queued.
				if (unit == this.player) {
					for (int index = 0; index < this.nearObjects.size(); index++) {
						Unit other = (Unit) this.nearObjects.elementAt(index);
						if (other.inView && other != this.player && other.overlapsRect(box)) {
							if (other.frames != null) {
								if (unit.state[10] != 11 && unit.state[10] != 12 || this.battleOver) {
									return other;
								}

								return null;
							}

							if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12 && unit.state[10] != 20 && unit.state[10] != 29) {
								return other;
							}

							unit.state[42] = 0;
							if (other.hasTrigger(4)) {
								// The event is keyed by other.state[8], with the current scene's
								// flag at that index as its value. Mode 18 then runs it, and
								// nextAction 4 returns play to mode 4 once the stack is empty.
								Effect event = new Effect(other.state[8], 4, this.getFlag(-1, other.state[8], 0, false), other);
								this.effects.addElement(event);
								this.data.nextAction = 4;
								this.getStat(0, 18, true);
								return other;
							}
						}
					}

					for (int index = 0; index < this.hotspots.size(); index++) {
						Unit other = (Unit) this.hotspots.elementAt(index);
						if (other.overlapsRect(box)) {
							if (other.frames != null) {
								// Type-50 hotspots block even in player states 11 and 12.
								if (unit.state[10] != 11 && unit.state[10] != 12 || this.battleOver || (other.animInfo >> 4 & 0x3f) == 50) {
									return other;
								}

								return null;
							}

							if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12) {
								return other;
							}

							unit.state[42] = 0;
							if (other.hasTrigger(4)) {
								Effect event = new Effect(other.state[8], 4, this.getFlag(-1, other.state[8], 0, false), other);
								this.effects.addElement(event);
								this.data.nextAction = 4;
								this.getStat(0, 18, true);
								return other;
							}
						}
					}

					// A drop is collected when the player overlaps its 14 by 14 box around the
					// centre and addItem accepts the item id, kind and [4] value.
					for (int index = 0; index < this.spawner.drops.size(); index++) {
						short[] drop = (short[]) this.spawner.drops.elementAt(index);
						short[] area = {(short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7), (short) (drop[2] + 7)};
						if (this.player.overlapsRect(area) && unit.state[10] != 11 && unit.state[10] != 12 && this.player.addItem(drop[0], drop[3], drop[4], true)) {
							this.spawner.drops.removeElementAt(index);
						}
					}
				}
			}
		}

		if ((mode & 2) != 0) {
			// Type-47 units ignore terrain, and units in states 11 or 12 pass through it unless
			// battleOver.
			if (unit.state[10] != 11 && unit.state[10] != 12 || this.battleOver) {
				if ((unit.animInfo >> 4 & 0x3f) == 47) {
					return null;
				}

				// Picks the 2 by 2 block of cells that the box can touch. Example with 16-pixel
				// tiles: px = 40 sits at its tile's centre (offset 0), so columns 1-2 are tested
				// from cellLeft 16. px = 41 has offset 1, so columns 2-3 are tested from cellLeft
				// 32.
				byte halfW = (byte) (this.tileSize[0] >> 1);
				byte halfH = (byte) (this.tileSize[1] >> 1);
				int offsetX = px - (tileX * this.tileSize[0] + halfW);
				int offsetY = py - (tileY * this.tileSize[1] + halfH);
				int startCol = -1;
				int startRow = -1;
				int cellLeft = (tileX - 1) * this.tileSize[0];
				int cellTop = (tileY - 1) * this.tileSize[1];
				if (offsetX > 0) {
					startCol++;
					cellLeft += this.tileSize[0];
				}

				if (offsetY > 0) {
					startRow++;
					cellTop += this.tileSize[1];
				}

				// top-left corner of each quarter of a tile, indexed by collision bit
				byte[][] corners = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

				for (int row = 0; row < 2; row++) {
					for (int col = 0; col < 2; col++) {
						int cellX = tileX + startCol + col;
						int cellY = tileY + startRow + row;
						if (cellX >= 0 && cellX < this.viewRect[10] && cellY >= 0 && cellY < this.viewRect[11]) {
							short[] cellBox = new short[4];
							cellBox[0] = (short) (cellLeft + col * this.tileSize[0]);
							cellBox[1] = (short) cellTop;
							cellBox[2] = (short) (cellBox[0] + this.tileSize[0]);
							cellBox[3] = (short) (cellBox[1] + this.tileSize[1]);
							if (DataUtil.intersects(box, cellBox)) {
								// Ground id 0 gives tile 0, which is always solid; otherwise the
								// id is doubled and tileCollision[tile - 1] is read.
								int tile = (this.layout[cellY][cellX] >> this.levelInfo[1] & this.layerMasks[0]) << 1;
								if (tile < 2) {
									return unit;
								}

								if ((this.tileCollision[tile - 1] & 0xf) == 15) {
									return unit;
								}

								// Each set low bit makes one quarter solid, shrunk by 2 pixels on
								// every side so units can brush past corners. With 16-pixel tiles
								// each 8 by 8 quarter becomes a 4 by 4 hit area.
								if ((this.tileCollision[tile - 1] & 0xf) != 0) {
									for (int corner = 0; corner < 4; corner++) {
										if ((this.tileCollision[tile - 1] >> corner & 1) != 0) {
											short[] part = new short[4];
											part[0] = (short) (cellLeft + col * this.tileSize[0] + corners[corner][0] + 2);
											part[1] = (short) (cellTop + corners[corner][1] + 2);
											part[2] = (short) (part[0] + halfW - 4);
											part[3] = (short) (part[1] + halfH - 4);
											if (DataUtil.intersects(box, part)) {
												// For a unit with state[13] equal to 1, a solid
												// quarter can also turn the player. Even headings
												// add bits 4-9 minus 31 and odd headings add bits
												// 10-15 minus 31, so a stored 31 means no turn.
												// Example: heading 0 with offset -1 gives -1 % 4 =
												// -1, which is then wrapped to 3.
												if (unit.state[13] == 1 && skill == null) {
													int turnEven = (this.tileCollision[tile - 1] >> 4 & 0x3f) - 31;
													int turnOdd = (this.tileCollision[tile - 1] >> 10 & 0x3f) - 31;
													if (turnEven != 0 || turnOdd != 0) {
														if (unit.state[9] % 2 == 0) {
															this.player.facingDir = (byte) ((unit.state[9] + turnEven) % 4);
														} else {
															this.player.facingDir = (byte) ((unit.state[9] + turnOdd) % 4);
														}

														if (this.player.facingDir < 0) {
															this.player.facingDir = 3;
														}
													}
												}

												return unit;
											}
										}
									}
								}
							}
						}
					}

					// Move down one tile row; column positions come from col * tileSize, so
					// cellLeft needs no reset.
					cellTop += this.tileSize[1];
				}

				return null;
			}

			return null;
		}

		return null;
	}

	/**
	 * Moves point x, y by distance grid steps in direction and converts that map delta into a
	 * screen delta with levelInfo[6]-[9] divided by levelInfo[11]. Example: direction 1, distance
	 * 10, [6] = 24, [7] = 12, [11] = 24 gives +10, -5. The result is written into viewRect[0]-[1],
	 * and that same shared array is returned.
	 */
	final short[] stepPosition(int x, int y, int distance, int direction) {
		int dx = distance * DIRECTIONS[direction][0];
		int dy = distance * DIRECTIONS[direction][1];
		int screenDx = dx * this.levelInfo[6] / this.levelInfo[11] + dy * this.levelInfo[9] / this.levelInfo[11];
		int screenDy = dy * this.levelInfo[8] / this.levelInfo[11] + -dx * this.levelInfo[7] / this.levelInfo[11];
		this.viewRect[0] = (short) (x + screenDx);
		this.viewRect[1] = (short) (y + screenDy);
		return this.viewRect;
	}

	/**
	 * Returns the pixel centre of cell col, row in out, or in viewRect when out is null. Rows
	 * count down from the far column, using viewRect[10]. Example, orthogonal with [6] = [8] = 16,
	 * [7] = [9] = 0 and 16-pixel tiles: col 2, row 3 gives 40, 56. Type 5 adds half a tile more to
	 * x, which offsets alternate layouts.
	 */
	final short[] toPixel(int col, int row, short[] out) {
		if (out == null) {
			out = this.viewRect;
		}

		out[0] = (short) (this.levelInfo[6] * col + this.levelInfo[9] * row);
		out[1] = (short) (this.levelInfo[8] * row + this.levelInfo[7] * (this.viewRect[10] - col - 1));
		if (this.levelInfo[0] == 5) {
			out[0] += (this.levelInfo[10] >> 1);
		}

		out[0] += (this.levelInfo[10] >> 1);
		out[1] += (this.levelInfo[11] >> 1);
		return out;
	}

	/**
	 * Inverts the linear part of toPixel by solving the 2 by 2 system with determinant [7]*[9]
	 * + [6]*[8]. The result always lands in viewRect[0]-[1]. Example, orthogonal 16-pixel tiles: x
	 * = 40 gives 16*40/256 = col 2. With clampNegative true, a negative numerator yields -1
	 * instead of a truncated 0. With false, both numerators are first multiplied by tileSize,
	 * which scales the result by tileSize.
	 */
	final short[] convertPosition(int x, int y, short[] out, boolean clampNegative) {
		short[] result = this.viewRect;
		int rowValue = this.levelInfo[7] * x + this.levelInfo[6] * y - this.viewRect[10] * this.levelInfo[7] * this.levelInfo[6];
		if (!clampNegative) {
			rowValue *= this.tileSize[1];
		}

		if (rowValue < 0 && clampNegative) {
			result[1] = -1;
		} else {
			result[1] = (short) (rowValue / (this.levelInfo[7] * this.levelInfo[9] + this.levelInfo[6] * this.levelInfo[8]));
		}

		if (this.levelInfo[0] == 5) {
			x -= (this.levelInfo[10] >> 1);
		}

		int colValue = this.levelInfo[8] * x - this.levelInfo[9] * y + this.levelInfo[9] * this.levelInfo[7] * this.viewRect[10];
		if (!clampNegative) {
			colValue *= this.tileSize[0];
		}

		if (colValue < 0 && clampNegative) {
			result[0] = -1;
		} else {
			result[0] = (short) (colValue / (this.levelInfo[6] * this.levelInfo[8] + this.levelInfo[9] * this.levelInfo[7]));
		}

		return result;
	}

	/**
	 * Centres the view on centerX, centerY within bounds, clamped so the map never scrolls past
	 * its edges. It returns false when the offset is unchanged and force is false. Example:
	 * 240-pixel bounds, centerX 50 gives 120 - 50 = 70, which is clamped to 0. With an 800-pixel
	 * map and centerX 700, the offset -580 leaves a 20-pixel gap, so it becomes 240 - 800 = -560.
	 */
	final boolean scrollView(int centerX, int centerY, boolean animate, boolean force) {
		short oldX = this.viewRect[6];
		short oldY = this.viewRect[7];
		this.viewRect[6] = (short) ((this.bounds[2] + this.bounds[0] >> 1) - centerX);
		if (this.viewRect[6] > this.bounds[0]) {
			this.viewRect[6] = this.bounds[0];
		}

		if (this.bounds[2] - this.viewRect[6] > this.viewRect[8]) {
			this.viewRect[6] = (short) (this.bounds[2] - this.viewRect[8]);
		}

		this.viewRect[7] = (short) ((this.bounds[3] + this.bounds[1] >> 1) - centerY);
		if (this.viewRect[7] > this.bounds[1]) {
			this.viewRect[7] = this.bounds[1];
		}

		if (this.bounds[3] - this.viewRect[7] > this.viewRect[9]) {
			this.viewRect[7] = (short) (this.bounds[3] - this.viewRect[9]);
		}

		if (!force && oldX == this.viewRect[6] && oldY == this.viewRect[7]) {
			return false;
		} else {
			// For types below 2, the visible tile range follows from the offset, with the right
			// edge rounded up. Example: offset -560 with 16-pixel tiles gives columns 35 to 50,
			// clamped to the map. Other projections mark the whole map visible.
			if (this.levelInfo[0] < 2) {
				this.viewRect[2] = (short) ((this.bounds[0] - this.viewRect[6]) / this.levelInfo[10]);
				this.viewRect[4] = (short) ((this.bounds[2] - this.viewRect[6] + this.levelInfo[10] - 1) / this.levelInfo[10]);
				this.viewRect[3] = (short) ((this.bounds[1] - this.viewRect[7]) / this.levelInfo[11]);
				this.viewRect[5] = (short) ((this.bounds[3] - this.viewRect[7] + this.levelInfo[11] - 1) / this.levelInfo[11]);
				if (this.viewRect[2] < 0) {
					this.viewRect[2] = 0;
				}

				if (this.viewRect[3] < 0) {
					this.viewRect[3] = 0;
				}

				if (this.viewRect[5] > this.viewRect[11]) {
					this.viewRect[5] = this.viewRect[11];
				}

				if (this.viewRect[4] > this.viewRect[10]) {
					this.viewRect[4] = this.viewRect[10];
				}
			} else {
				this.viewRect[3] = 0;
				this.viewRect[2] = 0;
				this.viewRect[4] = this.viewRect[10];
				this.viewRect[5] = this.viewRect[11];
			}

			// Any change to the offset means the map must be repainted.
			this.dirtyFlags = (byte) (this.dirtyFlags | 1);
			return true;
		}
	}

	/**
	 * Adds a visible unit with frames to actors at the position its getDepth depth requires, and
	 * returns false if the unit is culled. A unit at or below the first depth goes to the front,
	 * and one at or above the last depth goes to the end.
	 */
	public final boolean insertSorted(Unit unit) {
		if (unit.checkInView(this.bounds) && unit.frames != null) {
			if (this.actors.size() == 0) {
				this.actors.addElement(unit);
			} else {
				int depth = unit.getDepth(this.levelInfo[0]);
				int low = 0;
				int high = this.actors.size() - 1;
				int middle = high / 2;
				if (depth <= ((Unit) this.actors.elementAt(0)).getDepth(this.levelInfo[0])) {
					this.actors.insertElementAt(unit, 0);
				} else {
					if (depth < ((Unit) this.actors.elementAt(high)).getDepth(this.levelInfo[0])) {
						// binary search for the depth-sorted insertion point
						while (high - low > 1) {
							int middleDepth = ((Unit) this.actors.elementAt(middle)).getDepth(this.levelInfo[0]);
							if (depth == middleDepth) {
								low = middle;
								break;
							}

							if (depth > middleDepth) {
								low = middle;
							} else {
								high = middle;
							}

							middle = (low + high) / 2;
						}

						this.actors.insertElementAt(unit, low + 1);
						return true;
					}

					this.actors.insertElementAt(unit, high + 1);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passes the key to each near object that has frames, stopping at the first whose update
	 * returns true, so one object takes the key per frame.
	 */
	public final void updateNearObjects(int key) {
		for (int index = 0; index < this.nearObjects.size(); index++) {
			if (((Unit) this.nearObjects.elementAt(index)).frames != null && ((Unit) this.nearObjects.elementAt(index)).update(key)) {
				return;
			}
		}
	}

	/**
	 * Ticks every agent slot whose attrs[3] is not -1.
	 */
	public final void updateMonsters() {
		for (int index = 0; index < this.spawner.agents.size(); ++index) {
			if (((SkillEffect) this.spawner.agents.elementAt(index)).attrs[3] != -1) {
				((SkillEffect) this.spawner.agents.elementAt(index)).update();
			}
		}

	}

	/**
	 * Each drop, held as short[]{id, x, y, kind, ...}, moves 8 pixels toward the player on each
	 * axis while more than 7 pixels away. Example: x 100 with the player at 120 gives 108. A drop
	 * is removed once the player overlaps it and addItem accepts it.
	 */
	private void updateDrops() {
		for (int index = 0; index < this.spawner.drops.size(); ++index) {
			short[] drop = (short[]) this.spawner.drops.elementAt(index);
			short playerX = this.player.stats[0];
			short playerY = this.player.stats[1];
			if (drop[1] + 7 < playerX) {
				drop[1] += 8;
			} else if (drop[1] - 7 > playerX) {
				drop[1] -= 8;
			}

			if (drop[2] + 7 < playerY) {
				drop[2] += 8;
			} else if (drop[2] - 7 > playerY) {
				drop[2] -= 8;
			}

			short[] area = new short[]{(short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7), (short) (drop[2] + 7)};
			if (this.player.overlapsRect(area) && this.player.addItem(drop[0], drop[3], drop[4], true)) {
				this.spawner.drops.removeElementAt(index);
			}
		}

	}

	/**
	 * Runs one frame of the mode stored in stat slot 0 and returns true only while stopped. The
	 * mode is read once at the top, so a mode change takes effect next frame except inside
	 * fall-through. After the mode work, any dirty frame re-sorts actors and scrolls the text
	 * queues.
	 */
	final boolean update(int key) {
		if (this.stopped) {
			return true;
		}

		// Frame counter; modes 18 phases 12 and 13 also advance it while a menu is driven from an
		// event.
		++this.stats[0];
		int mode = this.getStat(0, 0, false);
		// A one-shot refresh requested by setting loading; draw() draws nothing while loading is
		// true.
		if (this.loading) {
			this.loading = false;
			this.data.resetInput();
		}

		// When shakeTimer runs out, the buff fields tied to it are cleared.
		if (this.shakeTimer > 0) {
			--this.shakeTimer;
			if (this.shakeTimer <= 0) {
				this.shakeTimer = 0;
				this.attackCount = 0;
				this.attackLevel = 0;
				this.attackEntry = null;
			}
		}

		switch (mode) {
			// Mode 2 (first visit) deliberately falls through modes 1 and 3. It runs the kind-0
			// (first visit) and kind-1 (every entry) ops of scene script 0, casts skill 1 on every
			// near object with frames, requests a full repaint and re-sort, and then switches to
			// mode 16.
			case 2:
				this.eventRunner.runSceneScript(0, true);
			case 1:
				this.eventRunner.runSceneScript(1, true);

				for (int index = 0; index < this.nearObjects.size(); ++index) {
					if (((Unit) this.nearObjects.elementAt(index)).frames != null) {
						((Unit) this.nearObjects.elementAt(index)).runScript(1);
					}
				}

				this.dirtyFlags = (byte) (this.dirtyFlags | 3);
			case 3:
				this.getStat(0, 16, true);
				break;
			// Mode 4 is normal play: count down timers, move drops, use potions, then update the
			// player and, if it does not end the frame, everything else.
			case 4:
				for (int index = 0; index < 6; ++index) {
					if (this.player.buffCounters[index] > 0) {
						--this.player.buffCounters[index];
						if (this.player.buffCounters[index] <= 0) {
							this.player.buffCounters[index] = 0;
						}
					}
				}

				if (this.player.turnTimer > 0) {
					--this.player.turnTimer;
					if (this.player.turnTimer <= 0) {
						this.player.turnTimer = 0;
					}
				}

				if (this.player.comboTimer > 0) {
					--this.player.comboTimer;
					if (this.player.comboTimer <= 0) {
						this.player.comboTimer = 0;
						this.player.comboCount = 0;
					}
				}

				if (this.player.cooldown > 0) {
					--this.player.cooldown;
					if (this.player.cooldown <= 0) {
						this.player.cooldown = 0;
					}
				}

				if (this.idleTimer > 0) {
					--this.idleTimer;
					if (this.idleTimer <= 0) {
						this.idleTimer = 0;
					}
				}

				this.updateDrops();
				// auto-use the strongest health potion below the threshold
				if (this.player.health[0] < this.player.health[1] * this.autoRecover[0] / 100) {
					// Reached when health is below health[1] * autoRecover[0] / 100; with a
					// maximum of 200 at 50 percent, that is below 100. At zero health the
					// game-over action starts once, guarded by Unit.gameOver. Otherwise the
					// highest filled slot from 3 down to 0 is used, and both its count and the
					// spawner's count drop by one.
					if (this.player.health[0] <= 0 && !Unit.gameOver) {
						this.player.state[46] = 7;
						Unit.gameOver = true;
						this.player.setAction(this.player.state[9], this.player.state[11], 5);
					} else if (!Unit.gameOver) {
						if (this.player.itemSlots[3][2] > 0) {
							this.player.consumeItem(3);
							this.spawner.adjustCount(3, 8, -1, false);
							this.player.itemSlots[3][2]--;
						} else if (this.player.itemSlots[2][2] > 0) {
							this.player.consumeItem(2);
							this.spawner.adjustCount(2, 8, -1, false);
							this.player.itemSlots[2][2]--;
						} else if (this.player.itemSlots[1][2] > 0) {
							this.player.consumeItem(1);
							this.spawner.adjustCount(1, 8, -1, false);
							this.player.itemSlots[1][2]--;
						} else if (this.player.itemSlots[0][2] > 0) {
							this.player.consumeItem(0);
							this.spawner.adjustCount(0, 8, -1, false);
							this.player.itemSlots[0][2]--;
						}
					}
				}

				// auto-use the strongest mana potion below the threshold
				if (this.player.stats[4] < this.player.stats[6] * this.autoRecover[1] / 100) {
					if (this.player.itemSlots[7][2] > 0) {
						this.player.consumeItem(7);
						this.spawner.adjustCount(7, 8, -1, false);
						this.player.itemSlots[7][2]--;
					} else if (this.player.itemSlots[6][2] > 0) {
						this.player.consumeItem(6);
						this.spawner.adjustCount(6, 8, -1, false);
						this.player.itemSlots[6][2]--;
					} else if (this.player.itemSlots[5][2] > 0) {
						this.player.consumeItem(5);
						this.spawner.adjustCount(5, 8, -1, false);
						this.player.itemSlots[5][2]--;
					} else if (this.player.itemSlots[4][2] > 0) {
						this.player.consumeItem(4);
						this.spawner.adjustCount(4, 8, -1, false);
						this.player.itemSlots[4][2]--;
					}
				}

				// A true result from player.update ends the frame with false, skipping the
				// companion, objects, monsters, effects and camera follow. The renderer's camera follows
				// the player only outside battle.
				if (!this.player.update(key)) {
					if (this.player.companionVisible && !this.player.hidden) {
						this.companion.update(key);
					}

					this.updateNearObjects(key);
					this.updateMonsters();
					if (this.visualEffects != null) {
						for (int index = 0; index < this.visualEffects.length; ++index) {
							this.visualEffects[index].update(this.effectPhase);
						}
					}

					if (!this.inBattle) {
						this.renderer.moveTowardTarget(this.player);
					}
					break;
				}

				return false;
			// Mode 5 does nothing and returns at once, so no dirty-flag housekeeping runs.
			case 5:
				return false;
			case 6:
				// Menu modes 6-15 and 17 create their screen on the first frame and set
				// Menu.screen so draw() draws the same class; later frames only forward the
				// key. The screen stays until enterLevel clears screens.
				if (this.screens.size() == 0) {
					Menu.screen = 0;
					StatusScreen screen = new StatusScreen(this);
					this.screens.addElement(screen);
				}

				((StatusScreen) this.screens.elementAt(0)).update(key);
				break;
			case 7:
				if (this.screens.size() == 0) {
					Menu.screen = 1;
					EquipScreen screen = new EquipScreen(this);
					this.screens.addElement(screen);
				}

				((EquipScreen) this.screens.elementAt(0)).update(key);
				break;
			case 8:
				if (this.screens.size() == 0) {
					Menu.screen = 2;
					ForgeScreen screen = new ForgeScreen(this);
					this.screens.addElement(screen);
				}

				((ForgeScreen) this.screens.elementAt(0)).update(key);
				break;
			case 9:
				if (this.screens.size() == 0) {
					Menu.screen = 3;
					SkillScreen screen = new SkillScreen(this);
					this.screens.addElement(screen);
				}

				((SkillScreen) this.screens.elementAt(0)).update(key);
				break;
			case 10:
				if (this.screens.size() == 0) {
					Menu.screen = 4;
					ItemScreen screen = new ItemScreen(this);
					this.screens.addElement(screen);
				}

				((ItemScreen) this.screens.elementAt(0)).update(key);
				break;
			case 11:
				if (this.screens.size() == 0) {
					Menu.screen = 5;
					QuestScreen screen = new QuestScreen(this);
					this.screens.addElement(screen);
				}

				((QuestScreen) this.screens.elementAt(0)).update(key);
				break;
			case 12:
				if (this.screens.size() == 0) {
					Menu.screen = 6;
					SpiritScreen screen = new SpiritScreen(this);
					this.screens.addElement(screen);
				}

				((SpiritScreen) this.screens.elementAt(0)).update(key);
				break;
			case 13:
				if (this.screens.size() == 0) {
					Menu.screen = 7;
					AchievementScreen screen = new AchievementScreen(this);
					this.screens.addElement(screen);
				}

				((AchievementScreen) this.screens.elementAt(0)).handleKey(key);
				break;
			case 14:
				if (this.screens.size() == 0) {
					Menu.screen = 8;
					SystemScreen screen = new SystemScreen(this);
					this.screens.addElement(screen);
				}

				((SystemScreen) this.screens.elementAt(0)).update(key);
				break;
			case 15:
				if (this.screens.size() == 0) {
					Menu.screen = 9;
					ShopMenu screen = new ShopMenu(this);
					this.screens.addElement(screen);
				}

				((ShopMenu) this.screens.elementAt(0)).handleKey(key);
				break;
			// Mode 16 pushes the event of type 12 for key 1 and enters mode 18; nextAction 4
			// returns play to mode 4 once the stack empties.
			case 16: {
				Effect event = new Effect(1, 12, this.getFlag(-1, 1, 0, false), null);
				this.effects.addElement(event);
				this.data.nextAction = 4;
				this.getStat(0, 18, true);
				break;
			}
			case 17:
				if (this.screens.size() == 0) {
					Menu.screen = 10;
					BeastBattleScreen screen = new BeastBattleScreen(this);
					this.screens.addElement(screen);
				}

				((BeastBattleScreen) this.screens.elementAt(0)).update(key);
				break;
			// Mode 18 runs the event stack. The top event is advanced, and an empty stack switches
			// to data.nextAction. Phases 1-5 push a child event of type 9, 10, 13, 14 or 11; the
			// child becomes the top and runs first, and the parent's counter is already stepped
			// for when it resumes.
			case 18: {
				Effect event = null;
				if (this.effects.size() > 0) {
					(event = (Effect) this.effects.elementAt(this.effects.size() - 1)).complete();
				}

				if (event == null) {
					this.getStat(0, this.data.nextAction, true);
					break;
				}

				switch (event.phase) {
					case 0:
						this.eventRunner.run(event);
						break;
					case 1: {
						Effect next = new Effect(event.scriptIndex, 9, event.value, event.owner);
						this.effects.addElement(next);
						event.phase = 0;
						++event.counter;
						break;
					}
					case 2: {
						Effect next = new Effect(event.scriptIndex, 10, event.value, event.owner);
						this.effects.addElement(next);
						event.phase = 0;
						++event.counter;
						break;
					}
					case 3: {
						Effect next = new Effect(event.scriptIndex, 13, event.value, event.owner);
						this.effects.addElement(next);
						event.phase = 0;
						++event.counter;
						break;
					}
					case 4: {
						Effect next = new Effect(event.scriptIndex, 14, event.value, event.owner);
						this.effects.addElement(next);
						event.phase = 0;
						++event.counter;
						break;
					}
					case 5: {
						Effect next = new Effect(event.scriptIndex, 11, event.value, event.owner);
						this.effects.addElement(next);
						event.phase = 0;
						++event.counter;
						break;
					}
					// Phase 6 waits for the renderer's fade. A fade-out is done when fadeHeight reaches 40
					// and the renderer is not busy; a fade-in is done when fadeHeight is back at 0.
					case 6:
						this.dirtyFlags = (byte) (this.dirtyFlags | 1);
						if (this.renderer.fadingIn) {
							if (this.renderer.fadeHeight >= 40 && !this.renderer.resetPending) {
								event.phase = 0;
								++event.counter;
							}
							break;
						}

						if (this.renderer.fadeHeight == 0) {
							event.phase = 0;
							++event.counter;
						}
						break;
					// Phase 7 waits until eventRunner.stepViewToward accepts the hit rectangle, then
					// clears pendingEvent and resumes the script.
					case 7:
						if (this.eventRunner.stepViewToward(this.curX, this.curY, this.viewTargetX, this.viewTargetY, 8)) {
							this.pendingEvent = false;
							event.phase = 0;
							++event.counter;
						}
						break;
					// Phase 8 shows one dialogue line per call from
					// tileTexts[event.scriptIndex][dialogRow], split on newlines, with dialogLine
					// selecting the line. lines is split fresh on every call, so stripping
					// prefixes below never changes tileTexts. dialogMode 6 shows one fixed text in
					// style 7.
					case 8: {
						boolean matched = false;
						String[] lines = null;
						int lineCount;
						if (this.dialogMode == 6) {
							lineCount = 1;
						} else {
							lineCount = (lines = DataUtil.splitString(this.tileTexts[event.scriptIndex][this.dialogRow], '\n')).length;
						}

						switch (this.dialogMode) {
							case 1:
							case 2: {
								if (this.shopDirty && this.dialogMode == 1) {
									break;
								}

								short[] portrait = null;
								char marker = lines[this.dialogLine].charAt(0);
								int animStep = 0;
								// In modes 1 and 2, a line must start with '@' or '^' or nothing
								// is shown this call. Example: "@1203$05Ann:Hi" gives animation
								// step 1, side 2, portrait 3, speaker 5, name "Ann" and the text
								// "Hi".
								if (marker != '@' && marker != '^') {
									break;
								}

								lines[this.dialogLine] = lines[this.dialogLine].substring(1);
								// '@' prefix: animation step, portrait side, portrait index
								if (marker == '@') {
									animStep = Integer.parseInt(lines[this.dialogLine].substring(0, 1));
									lines[this.dialogLine] = lines[this.dialogLine].substring(1);
									int side = Integer.parseInt(lines[this.dialogLine].substring(0, 1));
									lines[this.dialogLine] = lines[this.dialogLine].substring(1);
									int portraitIndex = Integer.parseInt(lines[this.dialogLine].substring(0, 2));
									Dialogs.get(this).faceSide = (byte) side;
									lines[this.dialogLine] = lines[this.dialogLine].substring(2);
									if (portraitIndex > 0) {
										int found = 0;
										for (int index = 0; index < this.effectAnimIds[1].length; index++) {
											short sprite = this.effectAnimIds[1][index];
											if ((this.data.spriteFlags[sprite] >> 4 & 0x3f) == 51) {
												found = index;
												break;
											}
										}

										// The portrait is frame portraitIndex - 1 of the first
										// type-51 sprite, or of sprite index 0 if none has type
										// 51.
										portrait = this.data.animations[this.effectAnimIds[1][found]][portraitIndex - 1];
									}
								}

								// '$' prefix: id of the speaking unit, one or two digits
								if (lines[this.dialogLine].charAt(0) == '$') {
									lines[this.dialogLine] = lines[this.dialogLine].substring(1);
									String idText = lines[this.dialogLine].substring(0, 2);
									byte speaker;
									try {
										// If the two characters after '$' do not parse as a
										// number, as in "$5A", only one digit is taken.
										speaker = (byte) Integer.parseInt(idText);
										lines[this.dialogLine] = lines[this.dialogLine].substring(2);
									} catch (Exception ex) {
										speaker = (byte) Integer.parseInt(lines[this.dialogLine].substring(0, 1));
										lines[this.dialogLine] = lines[this.dialogLine].substring(1);
									}

									// Speaker 1 is the player; any other non-zero id picks near
									// objects whose state[13] matches it. A match counts only if
									// that speaker passes stepViewToward, and only then can a mode-1 line
									// proceed.
									if (speaker != 1) {
										for (int index = 0; index < this.nearObjects.size(); index++) {
											Unit other = (Unit) this.nearObjects.elementAt(index);
											if (speaker != 0 && other.state[13] == speaker) {
												if (this.eventRunner.stepViewToward(this.curX, this.curY, other.stats[0], other.stats[1], 8)) {
													matched = true;
												}

												if (animStep > 0) {
													other.animStep = (byte) animStep;
												}
											}
										}
									} else {
										if (this.eventRunner.stepViewToward(this.curX, this.curY, this.player.stats[0], this.player.stats[1], 8)) {
											matched = true;
										}

										if (animStep > 0) {
											this.player.animStep = (byte) animStep;
										}
									}
								}

								// Text before the first ':' becomes the speaker name, and the rest
								// is what the dialogue shows.
								for (int index = 0; index < lines[this.dialogLine].length(); index++) {
									if (lines[this.dialogLine].charAt(index) == ':') {
										Dialogs.get(this);
										Dialogs.speakerName = lines[this.dialogLine].substring(0, index);
										lines[this.dialogLine] = lines[this.dialogLine].substring(index + 1);
										break;
									}
								}

								this.menuOpen = true;
								// In mode 1 the line is neither shown nor advanced until its
								// speaker matches, so the script waits on the same dialogLine.
								if (!matched && this.dialogMode == 1) {
									break;
								}

								Dialogs.get(this).show(lines[this.dialogLine], portrait, this.dialogMode);
								break;
							}
							case 3:
								if (!this.shopDirty) {
									Dialogs.get(this).show(lines[this.dialogLine], null, 4);
								}
								break;
							case 4:
								if (!this.shopDirty) {
									Dialogs.get(this).show(lines[this.dialogLine], null, 5);
								}
								break;
							case 5:
								if (!this.shopDirty) {
									Dialogs.get(this).show(lines[this.dialogLine], null, 6);
								}
								break;
							case 6:
								Dialogs.get(this).show("1$2", null, 7);
								break;
							default:
								break;
						}

						if (matched || this.dialogMode != 1 || this.shopDirty) {
							++this.dialogLine;
						}

						// After the last line, shopDirty is cleared and the parent script resumes.
						if (this.dialogLine >= lineCount) {
							this.shopDirty = false;
							event.phase = 0;
							++event.counter;
						}
						break;
					}
					// Phase 9 runs eventRunner.resetView once per frame until pauseFrame reaches
					// pauseLength; monsters tick only when autoMove is set, but drops always keep
					// moving.
					case 9:
						if (this.pauseFrame < this.pauseLength) {
							++this.pauseFrame;
							this.eventRunner.resetView(true, true);
							if (this.autoMove) {
								this.updateMonsters();
							}

							this.updateDrops();
							break;
						}

						event.phase = 0;
						++event.counter;
						break;
					// Phase 10 waits for the battle to end, then clears every unit's readyToAct,
					// stops the player, asks for a re-sort and leaves battle.
					case 10:
						if (this.eventRunner.isIdle()) {
							for (int index = 0; index < this.nearObjects.size(); ++index) {
								Unit other;
								if ((other = (Unit) this.nearObjects.elementAt(index)).frames != null) {
									other.readyToAct = false;
								}
							}

							this.player.readyToAct = false;
							this.player.moving = false;
							this.dirtyFlags = (byte) (this.dirtyFlags | 2);
							this.inBattle = false;
							this.pendingEvent = false;
							event.phase = 0;
							++event.counter;
						}
						break;
					// Phase 11 waits for eventRunner to finish, then unlocks input and clears
					// activeObject's finished flag.
					case 11:
						if (this.eventRunner.isActionDone()) {
							this.inputLocked = false;
							this.pendingEvent = false;
							this.activeObject.finished = false;
							event.phase = 0;
							++event.counter;
						}
						break;
					// Phase 12 keeps driving the quest screen, with a 100 ms pause per frame,
					// while a quest is offered; it then jumps straight to phase 13 without
					// stepping the counter.
					case 12:
						if (this.offeredQuest != -1) {
							++this.stats[0];
							((QuestScreen) this.screens.elementAt(0)).update(key);
							DataUtil.sleep(100);
							break;
						}

						event.phase = 13;
						break;
					case 13:
						// Phase 13 does the same for the item screen. Afterwards it recounts the
						// current quest: type 1 counts the material slot at item id plus consumableCount,
						// type 3 counts owned rewards plus one equipped copy, and other types
						// reset progress to 0.
						if (this.selectedItem != -1) {
							++this.stats[0];
							Menu.screen = 4;
							((ItemScreen) this.screens.elementAt(0)).update(key);
							DataUtil.sleep(100);
							break;
						}

						if (this.questStates[this.questIndex][0] == 1) {
							if (this.questStates[this.questIndex][1] == 1) {
								this.questStates[this.questIndex][4] = this.countQuest(this.questStates[this.questIndex][2] + this.player.consumableCount, false, false);
								this.checkQuestDone(this.questIndex);
							} else if (this.questStates[this.questIndex][1] == 3) {
								this.questStates[this.questIndex][4] = this.countQuest(this.questStates[this.questIndex][2], true, true);
								this.checkQuestDone(this.questIndex);
							} else {
								this.questStates[this.questIndex][4] = 0;
							}
						}

						this.data.nextAction = 4;
						event.phase = 0;
						++event.counter;
						break;
					default:
						break;
				}
				break;
			}
			case 19: {
				this.updateMonsters();
				int result;
				check: {
					if (key != 0) {
						if (key == ((byte[]) null)[this.confirmCount]) {
							if (this.confirmCount >= -1) {
								result = 1;
								break check;
							}

							++this.confirmCount;
							this.moveCooldown = 60;
						}

						this.data.resetInput();
					}

					// The countdown drops once per frame; reaching zero returns to mode 4, and
					// until then a repaint keeps the progress bar moving.
					--this.moveCooldown;
					if (this.moveCooldown <= 0) {
						this.moveCooldown = 0;
						result = 2;
					} else {
						this.dirtyFlags = (byte) (this.dirtyFlags | 1);
						result = 0;
					}
				}

				if (result > 0) {
					this.getStat(0, 4, true);
					this.data.resetInput();
				}
				break;
			}
			default:
				break;
		}

		// Housekeeping runs only on dirty frames. Text and banner pairs rise 2 pixels per frame,
		// gain a fading colour value below screenHeight - 60, and are removed at screenHeight -
		// 80. Example with screenHeight 320: y = 250 gives 255 * 10 / 30 + 140 = 225. Each loop
		// also sets bit 1 so draw() redraws them.
		if (this.dirtyFlags != 0) {
			// A re-sort starts from an empty list and reinserts the player, the companion and
			// every near object; hotspots are not reinserted.
			if ((this.dirtyFlags & 2) != 0) {
				this.actors.removeAllElements();
				this.insertSorted(this.player);
				this.insertSorted(this.companion);

				for (int index = 0; index < this.nearObjects.size(); ++index) {
					this.insertSorted((Unit) this.nearObjects.elementAt(index));
				}
			}

			int textLimit = DataUtil.screenHeight - 30 - 50;

			for (int index = 0; index < this.player.textQueue.size() / 2; index++) {
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				int[] entry;
				if ((entry = (int[]) this.player.textQueue.elementAt((index << 1) + 1))[0] > textLimit) {
					entry[0] -= 2;
					if (entry[0] < DataUtil.screenHeight - 60) {
						entry[1] = 255 * (entry[0] - textLimit) / 30 + 140;
					}
				} else {
					// Removing twice at the same index drops both the text and its int[] entry,
					// because the second element slides down into the freed slot.
					this.player.textQueue.removeElementAt(index << 1);
					this.player.textQueue.removeElementAt(index << 1);
				}
			}

			int messageLimit = DataUtil.screenHeight - 30 - 50;

			for (int index = 0; index < this.messageQueue.size() / 2; index++) {
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				int[] entry;
				if ((entry = (int[]) this.messageQueue.elementAt((index << 1) + 1))[0] > messageLimit) {
					entry[0] -= 2;
					if (entry[0] < DataUtil.screenHeight - 60) {
						entry[1] = 255 * (entry[0] - messageLimit) / 30 + 140;
					}
				} else {
					this.messageQueue.removeElementAt(index << 1);
					this.messageQueue.removeElementAt(index << 1);
				}
			}

			for (int index = 0; index < this.records.size() / 2; index++) {
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				int[] entry = (int[]) this.records.elementAt((index << 1) + 1);
				++entry[0];
			}

			return false;
		}

		return false;
	}

	/**
	 * Returns false only while the mode is 4 (normal play), and true for every other mode.
	 */
	protected final boolean isBusy() {
		if (this.getStat(0, 0, false) != 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts a new game. It clears scene flags and stats, sets mode 16, and creates eventRunner,
	 * spawner, player and companion. It then sizes the player's tables from the data tables and
	 * loads quest definitions and trigger rows. It also zeroes counters, gold and achievement
	 * state. Each table's row count is taken as size() / 2 - 1.
	 */
	final boolean resetGame() {
		for (int index = 0; index < this.flagTable.length; ++index) {
			this.flagTable[index] = null;
		}

		for (int index = 0; index < this.stats.length; ++index) {
			this.stats[index] = 0;
		}

		this.stopped = false;
		this.getStat(0, 16, true);
		this.initSystems();
		this.player = new PlayerState(this);
		this.companion = new BonusPanel(this);
		this.eventRunner.runSceneScript(0, false);
		this.player.fruitSlots = new short[this.data.fruitTable.size() / 2 - 1][5];
		// Consumable slots come first and material slots follow, so consumableCount (the consumable row
		// count) is the index of the first material slot.
		this.player.itemSlots = new short[this.data.consumableTable.size() / 2 - 1 + this.data.materialTable.size() / 2 - 1][5];
		this.player.consumableCount = (short) (this.data.consumableTable.size() / 2 - 1);
		this.player.bonusB = (short) (this.data.itemTable.size() / 2 - 1);
		this.player.triggers = new short[this.data.triggerTable.size() / 2 - 1][5];
		this.player.reset();
		this.companion.reset();
		Menu.viewMode = 0;

		// Each quest's status is reset. A quest with a row in questTable, matched by column 0,
		// also gets its type, item id and target count, with progress 0. A quest with no row keeps
		// its old values beyond the status.
		for (int quest = 0; quest < this.questStates.length; ++quest) {
			this.questStates[quest][0] = 0;

			for (int row = 0; row <= this.data.questTable.size() / 2 - 2; ++row) {
				if (DataUtil.lookup(this.data.questTable, row, 0, 0, null, false) == quest) {
					this.questStates[quest][0] = 0;
					this.questStates[quest][1] = (byte) DataUtil.lookup(this.data.questTable, row, 1, 0, null, false);
					this.questStates[quest][2] = (byte) DataUtil.lookup(this.data.questTable, row, 2, 0, null, false);
					this.questStates[quest][3] = (byte) DataUtil.lookup(this.data.questTable, row, 3, 0, null, false);
					this.questStates[quest][4] = 0;
				}
			}
		}

		for (int index = 0; index < this.data.equipSlots.length; ++index) {
			this.data.equipSlots[index] = 0;
		}

		this.killCount = 0;
		this.redPotionsUsed = 0;
		this.bluePotionsUsed = 0;

		for (int index = 0; index < this.achievementFlags.length; ++index) {
			this.achievementFlags[index] = 0;
		}

		for (int index = 0; index < this.unlockFlags.length; ++index) {
			this.unlockFlags[index] = 0;
		}

		for (int index = 0; index < this.collectedFlags.length; ++index) {
			this.collectedFlags[index] = 0;
		}

		this.achievementPoints = 0;

		for (int index = 0; index < this.player.skills.length; ++index) {
			this.player.skills[index][5] = (byte) DataUtil.lookup(this.data.skillTable, index, 8, 0, null, false);
		}

		for (int index = 0; index < this.player.triggers.length; ++index) {
			byte type = (byte) DataUtil.lookup(this.data.triggerTable, index, 0, 0, null, false);
			short id;
			// The id is read as a byte and lifted into 0-255; for example, -56 becomes 200.
			if ((id = (byte) DataUtil.lookup(this.data.triggerTable, index, 1, 0, null, false)) < 0) {
				id += 256;
			}

			byte amount = (byte) DataUtil.lookup(this.data.triggerTable, index, 2, 0, null, false);
			this.player.triggers[index][0] = type;
			if (this.player.triggers[index][0] != 0) {
				this.player.triggers[index][1] = id;
				this.player.triggers[index][2] = amount;
				// Types 1, 2 and 3 cache two columns from the equipment, material or consumable
				// table for that id; type 0 rows store only their type.
				if (this.player.triggers[index][0] == 1) {
					this.player.triggers[index][3] = (short) DataUtil.lookup(this.data.itemTable, this.player.triggers[index][1], 1, 0, null, false);
					this.player.triggers[index][4] = (short) DataUtil.lookup(this.data.itemTable, this.player.triggers[index][1], 14, 0, null, false);
				} else if (this.player.triggers[index][0] == 2) {
					this.player.triggers[index][3] = (short) DataUtil.lookup(this.data.materialTable, this.player.triggers[index][1], 2, 0, null, false);
					this.player.triggers[index][4] = (short) DataUtil.lookup(this.data.materialTable, this.player.triggers[index][1], 6, 0, null, false);
				} else if (this.player.triggers[index][0] == 3) {
					this.player.triggers[index][3] = (short) DataUtil.lookup(this.data.consumableTable, this.player.triggers[index][1], 1, 0, null, false);
					this.player.triggers[index][4] = (short) DataUtil.lookup(this.data.consumableTable, this.player.triggers[index][1], 14, 0, null, false);
				}
			}
		}

		this.player.rangeLimit = 10;
		this.player.hasTarget = false;

		for (int index = 0; index < this.counters.length; ++index) {
			this.counters[index] = 0;
		}

		this.player.ready = true;
		this.achievementPending = false;
		// The data layer is reset last, after every table read above.
		this.data.loadResMaps(true);
		return true;
	}

	/**
	 * Creates the event runner and the spawner and hands this core to DataUtil.getInstance;
	 * resetGame calls it before building the player.
	 */
	final void initSystems() {
		this.eventRunner = new Effect(this);
		this.spawner = new ActionPlanner(this);
		DataUtil.getInstance(this.data, this);
	}

	/**
	 * Asks for confirmation with text 6. On yes it unloads the level, drops the renderer, minimap,
	 * dialog state and player, and returns true. Because player is then null, resetGame must run
	 * before enterLevel or update is used again.
	 */
	final boolean tryQuit() {
		if (Dialogs.get(this).confirm(this.data.getString(6, -1), 0)) {
			this.data.clearSession(this);
			if (this.renderer != null) {
				this.renderer = null;
			}

			if (this.minimapImage != null) {
				this.minimapImage = null;
			}

			Dialogs.get(this);
			Dialogs.reset();
			this.player = null;
			this.data.clearSpriteLists();
			System.gc();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives a value in 0 to bound - 1 by taking the remainder; a bound of 0 or less returns 0.
	 */
	protected final int random(int bound) {
		int value = Math.abs(this.rng.nextInt());
		if (bound > 0) {
			return value % bound;
		} else {
			return 0;
		}
	}

	/**
	 * Draws one frame. The map layer is drawn only when dirtyFlags bit 1 or bit 2 is set, no
	 * dialog overlay is open and a renderer exists; otherwise what was drawn before stays. An open menu
	 * screen is drawn on top, and draw() returns before dirtyFlags is cleared. Nothing is drawn
	 * while loading.
	 */
	final void draw(Graphics graphics) {
		if (this.loading) {
			return;
		}

		if ((this.dirtyFlags & 3) != 0 && !this.dialogOpen && this.renderer != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, DataUtil.screenWidth, DataUtil.screenHeight);
			this.renderer.applyShake(graphics);
			// A flash or blackout frame replaces the map render for that frame.
			if (!this.renderer.paintFlash(graphics) && !this.renderer.paintBlackout(graphics)) {
				this.renderer.render(graphics);
			}

			for (int index = 0; index < this.spawner.drops.size(); ++index) {
				short[] drop;
				byte icon;
				// The drop icon depends on kind [3]: 4 and 8 use fixed icons, 5 uses material
				// column 6, 6 uses consumable column 14, 7 uses skill column 10, and anything else
				// uses equipment column 14. The -8 centres a 16-pixel icon on the drop's map
				// position plus the scroll offset.
				if ((drop = (short[]) this.spawner.drops.elementAt(index))[3] == 4) {
					icon = 30;
				} else if (drop[3] == 5) {
					icon = (byte) DataUtil.lookup(this.data.materialTable, drop[0], 6, 0, null, false);
				} else if (drop[3] == 6) {
					icon = (byte) DataUtil.lookup(this.data.consumableTable, drop[0], 14, 0, null, false);
				} else if (drop[3] == 7) {
					icon = (byte) DataUtil.lookup(this.data.fruitTable, drop[0], 10, 0, null, false);
				} else if (drop[3] == 8) {
					icon = 13;
				} else {
					icon = (byte) DataUtil.lookup(this.data.itemTable, drop[0], 14, 0, null, false);
				}

				this.data.drawShapeFromList(graphics, this.data.iconSprites, drop[1] + this.viewRect[6] - 8, drop[2] + this.viewRect[7] - 8, 9, icon, this.bounds);
			}

			this.renderer.paintSprites(graphics);
			if (this.renderer.flashTimer > 0) {
				--this.renderer.flashTimer;
			}

			// Undoing the shake translation here leaves effects, minimap and UI unshaken.
			if (this.renderer.shakeTimer > 0) {
				graphics.translate(-this.renderer.shakeX, -this.renderer.shakeY);
			}

			if (this.visualEffects != null && !this.renderer.blackout) {
				for (int index = 0; index < this.visualEffects.length; ++index) {
					this.visualEffects[index].paint(graphics, this.effectPhase);
				}
			}

			// The minimap shows type-50 hotspots in red and the player in blue, each at offset +
			// tile * scale * cellSize / 2. Example: cellSize 4, scale 2, player column 10 gives 1
			// + 80 / 2 = 41, with a 4-pixel marker; other combinations use 2-pixel markers.
			if (this.minimapMode != 0) {
				if (this.minimapMode == 1) {
					graphics.drawImage(this.minimapImage, 0, 0, 0);
				}

				graphics.setColor(16711680);

				for (int index = 0; index < this.hotspots.size(); ++index) {
					Unit spot;
					if (((spot = (Unit) this.hotspots.elementAt(index)).animInfo >> 4 & 0x3f) == 50) {
						graphics.fillRect(this.minimapOffsetX + spot.state[0] * this.minimapScale * this.minimapCellSize / 2, this.minimapOffsetY + spot.state[1] * this.minimapScale * this.minimapCellSize / 2, this.minimapCellSize > 2 && this.minimapScale == 2 ? 4 : 2, this.minimapCellSize > 2 && this.minimapScale == 2 ? 4 : 2);
					}
				}

				graphics.setColor(255);
				graphics.fillRect(this.minimapOffsetX + this.player.state[0] * this.minimapScale * this.minimapCellSize / 2, this.minimapOffsetY + this.player.state[1] * this.minimapScale * this.minimapCellSize / 2, this.minimapCellSize > 2 && this.minimapScale == 2 ? 4 : 2, this.minimapCellSize > 2 && this.minimapScale == 2 ? 4 : 2);
			}

			this.player.drawPlayer(graphics);
			// Only the first banner is drawn, over sprite 3 at y 75, while player.ready is false.
			// Its text appears once the entry's y has risen to screenHeight - 30.
			if (!this.player.ready && !this.messageHidden) {
				for (int index = 0; index < this.messageQueue.size() / 2; ++index) {
					if (index == 0) {
						this.data.drawShapeFromList(graphics, this.data.iconSprites, DataUtil.screenWidth / 2, 75, 1, 3, null);
					}

					if (index > 0) {
						break;
					}

					int[] entry;
					if ((entry = (int[]) this.messageQueue.elementAt(1))[0] <= DataUtil.screenHeight - 30) {
						DataUtil.drawTwoColorText(this.messageQueue.elementAt(0).toString(), DataUtil.screenWidth / 2, 75 + (30 - DataUtil.font.getHeight()) / 2, graphics, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			if (this.player.bossBarShown) {
				graphics.setColor(0);
				graphics.drawRect(5, DataUtil.screenHeight - 85, DataUtil.screenWidth - 11, 10);
				graphics.setColor(16711680);
				// The width is worked out at half resolution and doubled. Example: screenWidth 240
				// at 50 of 100 gives 114 * 50 / 100 = 57, shifted to 114, and a full bar is 228
				// pixels.
				graphics.fillRect(6, DataUtil.screenHeight - 84, (DataUtil.screenWidth - 12) / 2 * this.player.targetInfo[1] / this.player.targetInfo[0] << 1, 9);
				graphics.setFont(DataUtil.font);
				DataUtil.drawTwoColorText(this.player.bossName, DataUtil.screenWidth / 2 - DataUtil.font.stringWidth(this.player.bossName) / 2, DataUtil.screenHeight - 86, graphics, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
			}

			this.renderer.paintFade(graphics);
		}

		// While a menu is open, only its screen is drawn over the map and draw() returns, so the
		// mode-19 bar and the blackout below are skipped.
		if (Menu.screen != -1) {
			if (this.screens != null && this.screens.size() != 0) {
				this.dialogOpen = false;
				switch (Menu.screen) {
					case 0:
						((StatusScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 1:
						((EquipScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 2:
						((ForgeScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 3:
						((SkillScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 4:
						((ItemScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 5:
						((QuestScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 6:
						((SpiritScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 7:
						((AchievementScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 8:
						((SystemScreen) this.screens.elementAt(0)).paint(graphics);
						return;
					case 9:
						((ShopMenu) this.screens.elementAt(0)).drawItems(graphics);
						return;
					case 10:
						((BeastBattleScreen) this.screens.elementAt(0)).paint(graphics);
						break;
					default:
						break;
				}
			}

			return;
		}

		if (this.getStat(0, 0, false) == 19) {
			this.data.drawShapeFromList(graphics, this.data.iconSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2 - 80, 7, ((byte[]) null)[this.confirmCount] - 48, null);
			// Mode 19 bar: 79 * moveCooldown / 60 pixels of green, so a cooldown of 30 fills 39
			// pixels.
			graphics.setColor(16777215);
			graphics.drawRect(DataUtil.screenWidth / 2 - 40, DataUtil.screenHeight / 2 - 60, 80, 5);
			graphics.setColor(65280);
			graphics.fillRect(DataUtil.screenWidth / 2 - 39, DataUtil.screenHeight / 2 + 1 - 60, 79 * this.moveCooldown / 60, 4);
		}

		// A blackout covers everything drawn above.
		if (this.renderer.blackout) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, DataUtil.screenWidth, DataUtil.screenHeight);
		}

		// Clearing the flags means the next draw() redraws the map only if update or scrollView
		// dirties it again.
		this.dirtyFlags = 0;
	}

	final byte getFlag(int scene, int index, int value, boolean write) {
		// A negative scene means the current one, read from stat slot 2. The result is 7 for a
		// scene never visited or an index out of range, and 0 after a write. Example: after a
		// first visit every flag reads 1.
		if (scene < 0) {
			scene = this.getStat(2, 0, false);
		}

		byte[] flags;
		if ((flags = this.flagTable[scene]) == null) {
			return 7;
		}

		if (index >= 0 && index < flags.length) {
			if (flags == null) {
				return 0;
			}

			if (write) {
				flags[index] = (byte) value;
				return 0;
			}

			return flags[index];
		}

		return 7;
	}

	// slots 0-3 are packed as bytes into stats[1], higher slots as 16-bit values into stats[2]
	final int getStat(int slot, int value, boolean write) {
		int result = 0;
		// Example: writing 5 to slot 2 clears bits 16-23 of stats[1] and ORs in 5 << 16. value is
		// not masked, so anything over 255 spills into the next slot.
		if (write) {
			if (slot < 4) {
				int shift = slot << 3;
				this.stats[1] &= ~(255 << shift);
				this.stats[1] |= value << shift;
			} else {
				// Java masks int shift counts to 5 bits, so slot 4 shifts by 64 & 31 = 0 (the low
				// half) and slot 5 shifts by 80 & 31 = 16 (the high half) of stats[2].
				int shift = slot << 4;
				this.stats[2] &= ~(65535 << shift);
				this.stats[2] |= value << shift;
			}
		} else if (slot < 4) {
			result = this.stats[1] >> (slot << 3) & 255;
		} else {
			result = this.stats[2] >> (slot << 4) & 0xffff;
		}

		return result;
	}

	/**
	 * With countOwned false, this returns the stack count itemSlots[itemId][2] cast to a byte.
	 * With true, it counts reward entries whose [0] equals itemId. includeEquipped then adds at
	 * most one if any of stats[15]-stats[20] holds itemId + 1.
	 */
	final byte countQuest(int itemId, boolean countOwned, boolean includeEquipped) {
		byte count = 0;
		if (countOwned) {
			for (int index = 0; index < this.player.bagEquipment.size(); ++index) {
				if (itemId == ((short[]) this.player.bagEquipment.elementAt(index))[0]) {
					++count;
				}
			}

			if (includeEquipped) {
				for (int slot = 0; slot < 6; ++slot) {
					if (itemId == this.player.stats[slot + 15] - 1) {
						return (byte) (count + 1);
					}
				}
			}

			return count;
		}

		return (byte) this.player.itemSlots[itemId][2];
	}

	final void checkQuestDone(int quest) {
		// An active quest becomes done once progress reaches the target, for example 5 of 5.
		// questFlagAux is set to 9 only if no earlier value is pending.
		if (this.questStates[quest][0] == 1 && this.questStates[quest][4] >= this.questStates[quest][3]) {
			this.questStates[quest][0] = 2;
			if (this.questFlagAux == 0) {
				this.questFlagAux = 9;
			}
		}

	}

	/**
	 * Returns 1 + 2 + ... + count, for example 10 for 4, and 0 when count is 0 or less.
	 */
	static int triangularSum(int count) {
		int sum = 0;

		for (int index = 0; index < count; ++index) {
			sum += index + 1;
		}

		return sum;
	}

	/**
	 * Loads the fee table, selects entry feeIndex, sets payTypeIndex to twice its price and takes
	 * its title and description from the table. It then shows the payment screen with the fixed
	 * service strings. The calling thread waits in the empty loop until the callback sets
	 * result.finished, then rearms finished and returns whether payment succeeded.
	 */
	final boolean canBuy(int feeIndex) {
		FeeTable.mread(MainMIDlet.instance);
		FeeTable.ix = feeIndex;
		this.payTypeIndex = 2 * FeeTable.prices[feeIndex];
		this.payTitle = FeeTable.v[feeIndex];
		this.payDescription = FeeTable.vv[feeIndex];
		PaymentScreen screen = new PaymentScreen(MainMIDlet.instance, this.data, this.serviceCodeMain, this.serviceCodeSub, this.serviceCodeSuffix, this.serviceCodeExtra, this.payTypeIndex, this.payTitle, this.payDescription, this.supportContact);
		ResultListener result = new ResultListener();
		screen.setCallback(result);
		Display.getDisplay(MainMIDlet.instance).setCurrent(screen);
		// waits until the payment screen reports back
		while (!result.finished) {
		}
		System.out.println("continue");
		result.finished = false;
		return result.succeeded;
	}

	/**
	 * Mode 0 leaves the scale untouched; mode 1 uses scale 1 and any other mode uses 2.
	 */
	protected final void updateZoom() {
		if (this.minimapMode == 0) {
			return;
		}

		if (this.minimapMode == 1) {
			this.minimapScale = 1;
			return;
		}

		this.minimapScale = 2;
	}

	/**
	 * Redraws the minimap for the current layout. Maps up to 40 by 40 get 4 (2 pixels per tile),
	 * up to 80 by 80 get 2 (1 pixel), and larger maps get 1 (half a pixel). Example: a 30 by 20
	 * map gives a 60 by 40 image plus a 1-pixel border on each side.
	 */
	private void buildMinimap() {
		if (this.layout[0].length <= 80 && this.layout.length <= 80) {
			if (this.layout[0].length <= 40 && this.layout.length <= 40) {
				this.minimapCellSize = 4;
			} else {
				this.minimapCellSize = 2;
			}
		} else {
			this.minimapCellSize = 1;
		}

		this.minimapCellsW = this.layout[0].length * this.minimapCellSize / 2;
		this.minimapCellsH = this.layout.length * this.minimapCellSize / 2;
		this.minimapOffsetX = 1;
		this.minimapOffsetY = 1;
		this.minimapWidth = this.minimapCellsW;
		this.minimapHeight = this.minimapCellsH;
		this.minimapImage = Image.createImage(this.minimapWidth + 2, this.minimapHeight + 2);
		this.minimapGraphics = this.minimapImage.getGraphics();
		this.minimapWidth = this.minimapCellsW << 1;
		this.minimapHeight = this.minimapCellsH << 1;
		this.minimapGraphics.setColor(0);

		for (int row = 0; row < (this.minimapCellsH << 1) / this.minimapCellSize; ++row) {
			for (int col = 0; col < (this.minimapCellsW << 1) / this.minimapCellSize; ++col) {
				int tile;
				// Each solid quarter becomes one pixel, since drawRect with zero size draws a
				// single pixel. Bit 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
				// At smaller cell sizes, neighbouring tiles share pixels.
				if ((tile = (this.layout[row][col] >> this.levelInfo[1] & this.layerMasks[0]) << 1) < 2 || (this.tileCollision[tile - 1] & 0xf) != 0) {
					for (int corner = 0; corner < 4; ++corner) {
						if (tile < 2 || (this.tileCollision[tile - 1] >> corner & 1) == 1) {
							switch (corner) {
								case 0:
									this.minimapGraphics.drawRect(this.minimapOffsetX + col * this.minimapCellSize / 2, this.minimapOffsetY + row * this.minimapCellSize / 2, 0, 0);
									break;
								case 1:
									this.minimapGraphics.drawRect(this.minimapOffsetX + col * this.minimapCellSize / 2 + 1, this.minimapOffsetY + row * this.minimapCellSize / 2, 0, 0);
									break;
								case 2:
									this.minimapGraphics.drawRect(this.minimapOffsetX + col * this.minimapCellSize / 2 + 1, this.minimapOffsetY + row * this.minimapCellSize / 2 + 1, 0, 0);
									break;
								case 3:
									this.minimapGraphics.drawRect(this.minimapOffsetX + col * this.minimapCellSize / 2, this.minimapOffsetY + row * this.minimapCellSize / 2 + 1, 0, 0);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}

		// Type-40 hotspots mark the quarters their bounds reach into, judged by the signs of
		// bounds[0]-[3] around the spot's cell.
		for (int index = 0; index < this.hotspots.size(); ++index) {
			Unit spot;
			if (((spot = (Unit) this.hotspots.elementAt(index)).animInfo >> 4 & 0x3f) == 40) {
				if (spot.bounds[0] < 0 && spot.bounds[1] < 0) {
					this.minimapGraphics.drawRect(this.minimapOffsetX + spot.state[0] * this.minimapCellSize / 2, this.minimapOffsetY + spot.state[1] * this.minimapCellSize / 2, 0, 0);
				}

				if (spot.bounds[2] > 0 && spot.bounds[1] < 0) {
					this.minimapGraphics.drawRect(this.minimapOffsetX + spot.state[0] * this.minimapCellSize / 2 + 1, this.minimapOffsetY + spot.state[1] * this.minimapCellSize / 2, 0, 0);
				}

				if (spot.bounds[2] > 0 && spot.bounds[3] > 0) {
					this.minimapGraphics.drawRect(this.minimapOffsetX + spot.state[0] * this.minimapCellSize / 2 + 1, this.minimapOffsetY + spot.state[1] * this.minimapCellSize / 2 + 1, 0, 0);
				}

				if (spot.bounds[0] < 0 && spot.bounds[3] > 0) {
					this.minimapGraphics.drawRect(this.minimapOffsetX + spot.state[0] * this.minimapCellSize / 2, this.minimapOffsetY + spot.state[1] * this.minimapCellSize / 2 + 1, 0, 0);
				}
			}
		}

		this.minimapGraphics.drawRect(0, 0, this.minimapCellsW + 1, this.minimapCellsH + 1);
		// Converting to RGB must come after all drawing, because later drawing through
		// minimapGraphics no longer reaches the new minimapImage.
		this.minimapToRGB();
		this.updateZoom();
	}

	// turns the minimap semi-transparent; background-colored pixels become fully transparent
	private void minimapToRGB() {
		// The comparison uses the full ARGB int returned by getRGB, so background must match
		// including its alpha byte. Every other pixel gets alpha 0x96, which is 150 of 255.
		int background = this.data.backgroundColor;
		Image image = this.minimapImage;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);

		for (int index = 0; index < pixels.length; ++index) {
			if (pixels[index] != background) {
				pixels[index] &= 0xffffff;
				pixels[index] |= 0x96000000;
			} else {
				pixels[index] = 0;
			}
		}

		this.minimapImage = Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Awards achievement id at most once. A met condition sets collectedFlags[id], records id in
	 * achievementLast, sets achievementPending and adds achievementRewards[id] to
	 * achievementPoints. Example: id 24 with stats[25] at 12 adds 100 points. Ids 0-2 check
	 * killCount, 3-5 player.gold, 24-29 stats[25], 37 redPotionsUsed, 38 bluePotionsUsed and 44 souls. Ids
	 * 32, 39, 42, 43 and all unlisted ids award unconditionally.
	 */
	final void unlock(int id, boolean announce) {
		switch (id) {
			case 0:
				if (this.killCount >= 50 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 1:
				if (this.killCount >= 500 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 2:
				if (this.killCount >= 1000 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 3:
				if (this.player.gold >= 10000 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 4:
				if (this.player.gold >= 50000 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 5:
				if (this.player.gold >= 300000 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 20: {
				boolean complete = true;
				// Achievement 20 needs every listed scene to have been entered, using the visit
				// marks set in enterLevel.
				if (this.achievementFlags[17] == 0 || this.achievementFlags[18] == 0 || this.achievementFlags[38] == 0 || this.achievementFlags[52] == 0 || this.achievementFlags[53] == 0 || this.achievementFlags[58] == 0
						|| this.achievementFlags[59] == 0 || this.achievementFlags[60] == 0 || this.achievementFlags[61] == 0 || this.achievementFlags[62] == 0 || this.achievementFlags[69] == 0 || this.achievementFlags[72] == 0
						|| this.achievementFlags[73] == 0 || this.achievementFlags[74] == 0) {
					complete = false;
				}

				if (complete && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			}
			case 24:
				if (this.player.stats[25] >= 10 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 25:
				if (this.player.stats[25] >= 30 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 26:
				if (this.player.stats[25] >= 50 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 27:
				if (this.player.stats[25] >= 125 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 28:
				if (this.player.stats[25] >= 200 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 29:
				if (this.player.stats[25] >= 255 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 32:
			case 39:
			case 42:
			case 43:
				if (this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 37:
				if (this.redPotionsUsed >= 222 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 38:
				if (this.bluePotionsUsed >= 222 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			case 41: {
				boolean complete = true;
				// Achievement 41 needs every unlockFlags entry to be non-zero.
				for (int index = 0; index < this.unlockFlags.length; index++) {
					if (this.unlockFlags[index] == 0) {
						complete = false;
					}
				}

				if (complete && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			}
			case 44:
				if (this.player.souls >= 99999 && this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
					return;
				}
				break;
			default:
				if (this.collectedFlags[id] == 0) {
					this.collectedFlags[id] = 1;
					this.achievementLast = id;
					this.achievementPending = true;
					this.achievementPoints += this.achievementRewards[id];
				}
				break;
		}
	}

}
