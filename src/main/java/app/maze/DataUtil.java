/*
 * Loads the game's packed binary resources, keeps images and shape data in memory by reference
 * count, draws sprite pieces and text, and runs the screen state machine as the app's canvas and
 * game thread. The constructor reads the /res.png header into section offset tables, strings and
 * frame arrays, then starts run(), which waits through the splash, loads the title shape sets and
 * loops: poll a key, handle it for the current static state, apply any pending screen change,
 * repaint, and sleep to about 40 ms. Loaders only raise or lower counts through updateRefs; images
 * and shape parts are read or dropped only by a call whose mode has bit 2, so a mode-1 load must
 * be followed by such a call before its pieces can be drawn. The static state and loadPercent tie
 * the loop to paint, which draws each state and then lays the loading overlay or the dialog
 * overlay on top.
 */
package app.maze;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.AppResources;

public final class DataUtil extends Canvas implements Runnable {
    /**
     * Read by the constructor as a raw binary header through DataInputStream, not decoded as an
     * image.
     */
    private String resPngPath = "/res.png";
    /**
     * Holds the shape sets; loadShapes skips to sectionOffsets[4][index] in this file and reads
     * three short arrays from there.
     */
    private String uiDataPath = "/resUI.bin";
    /**
     * Holds the data tables; loadDataSet skips to sectionOffsets[1][index] and reads one table
     * from that offset.
     */
    private String dataSetsPath = "/resDataSets.bin";
    /**
     * Holds one int array per shape, read by updateRefs starting at sectionOffsets[6][0] and
     * stepping by the differences between consecutive section-6 offsets.
     */
    private String frameDataPath = "/resFrame.bin";
    /**
     * Indexed by image id; an entry is loaded from "/<id>.png" while its count in imageRefCounts
     * is positive, and set to null by the next purge pass once the count is zero or below.
     */
    private Image[] images;
    /**
     * False only during the splash wait at the start of run(); paint draws the loading overlay
     * only while this is true.
     */
    private boolean loaded = true;
    /**
     * Cleared by swapRemap around its reload so that swapping one image does not raise the
     * full-screen loading overlay.
     */
    private boolean showProgress = true;
    /**
     * One count per image id, parallel to images; updateRefs raises it when mode has bit 1 and
     * lowers it otherwise.
     */
    private byte[] imageRefCounts;
    /**
     * One count per shape id, parallel to shapeParts; being static, it is resized whenever an
     * instance is constructed.
     */
    private static byte[] shapeRefCounts;
    /**
     * One int array per header section: the code uses [1] as data-table offsets, [3] only for its
     * length (the image count), [4] as shape-set offsets, [5] only for its length (the map count,
     * and it may be null), and [6] as shape offsets in the frame file.
     */
    private int[][] sectionOffsets;
    /**
     * Returned by dataAt with a bounds check.
     */
    private int[] counterValues;
    /**
     * Four vectors created by the constructor and released together with the in-game shape sets by
     * clearSpriteLists, so they follow the shape-set layout.
     */
    private Vector[] vectorPools = new Vector[4];
    /**
     * Each row lists image ids: element 0 is the id drawPart looks for, the other elements are
     * replacements chosen through remapIndex.
     */
    private short[][] remapTable;
    /**
     * Current column for each remap row; 0 leaves the row inactive in drawPart, because only
     * positive values are applied.
     */
    private short[] remapIndex;
    /**
     * Two ints per piece: word 0 holds the image id in bits 22-31 and source x and y in two 11-bit
     * fields biased by 1024; word 1 holds the transform style in the top byte and width and height
     * in two 12-bit fields.
     */
    private int[] frameData;
    /**
     * One int array per shape, null until loaded; each int packs a piece index, a dx and a dy, and
     * an entry whose top byte is 255 is skipped when drawing.
     */
    private int[][] shapeParts;
    /**
     * Read by the constructor as one list of short arrays per entry, with the entry's int flags in
     * spriteFlags at the same index.
     */
    protected short[][][] animations;
    protected int[] spriteFlags;
    /**
     * Header strings; many hold several lines read through getLine, and the volume-prompt
     * transition frees entries 3 and 12 after wrapping them.
     */
    protected String[] strings;
    protected int[] globalScript;
    /**
     * The 128 default can be replaced by the header's extra block, but the constructor then sets
     * 240 by 320 unconditionally.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    /**
     * Pairs of (device code, game code) bytes, or null when the header has no key block.
     */
    public byte[] keyMap = null;
    private Thread gameThread;
    /**
     * Key currently reported by pollKey; 0 means none.
     */
    int heldKey = 0;
    /**
     * Positive values make pollKey report nothing for that many polls; -1 marks a fresh press.
     */
    private byte keyRepeatTimer = 0;
    /**
     * Counted down once per poll; set to 16 after a release is processed and to 8 by keyReleased
     * when it had run out.
     */
    private byte keyCooldown = 0;
    /**
     * Set to -1 by keyReleased; pollKey clears it after reporting the held key one last time.
     */
    private int keyReleaseFlag = 0;
    /**
     * Counts down from 100 during the splash wait, then counts up once per loop frame and drives
     * the bounce of the cursor arrows and the title animation.
     */
    public int ticks = 0;
    /**
     * Cursor shared by several screens: the title item on 100, the volume level on 107, the first
     * visible line on 3 and 4, and the title item to land on after those screens close.
     */
    public int selected;
    /**
     * Number of scroll positions on the text screens, set by updateScroll.
     */
    public int scrollLimit;
    private int scrollIndex;
    private int scrollY;
    /**
     * Loading progress from 0 to 100, shown by paint while positive; -1 or 0 hides the overlay.
     */
    private byte loadPercent;
    private byte visibleLines;
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row pitch for the text screens: font height plus 2 pixels.
     */
    protected byte lineHeight = (byte) (font.getHeight() + 2);
    /**
     * Screen id read by both run and paint: 0 and 1 splash and cover, 2 settings, 3 and 4
     * scrolling text, 100 title menu, 101 play, 102 suspended, 103 save or load dialog, 106
     * ending, 107 volume prompt, 108 intro animation.
     */
    public static byte state;
    /**
     * State to restore when a key is pressed on the suspended screen.
     */
    private byte lastState;
    /**
     * Passed to game.getStat after a saved game is loaded from the dialog, when nonzero.
     */
    public byte nextAction;
    /**
     * State that the settings screen, the text screens and the dialog go back to when closed.
     */
    public byte returnState;
    /**
     * Shape set 2, loaded when the splash ends; holds panel tiles, borders, arrows and the volume
     * bar drawn by this class.
     */
    public Vector uiFrames = new Vector();
    private Vector titleSprites = new Vector();
    public GameCore game;
    private String[] helpLines;
    private String[] infoLines;
    /**
     * Ends the main loop in run().
     */
    private boolean exitRequested = false;
    public boolean paused = false;
    /**
     * Settings-screen levels: music 0-4, and automatic recovery 0-9, each recovery level shown as
     * ten times the level in percent.
     */
    private int musicLevel;
    private int autoHpLevel;
    private int autoMpLevel;
    /**
     * Row selected on the settings screen, 0 to 2.
     */
    private int optionCursor;
    public boolean shopEnabled = true;
    /**
     * While false, playMusic does nothing at all, stopping included, so callers that must stop the
     * music set it true around the call.
     */
    protected boolean soundOn = true;
    /**
     * Music level 0-4; levels 1-4 set the player volume to 20, 40, 60 or 80, and level 0 leaves
     * the device level as it is.
     */
    protected byte volume = 0;
    /**
     * True when the dialog on state 103 was opened to save, which skips the load-result handling
     * when it closes.
     */
    protected boolean saving = false;
    /**
     * Volume chosen last on the prompt or settings screen; leaving the ending screen restarts the
     * title music only when it is above 0.
     */
    private int lastVolume = 0;
    protected Dialog menu;
    /**
     * In states 0, 1 and 100 with a cover image: 0 draws the splash or the cover, 1 fills the
     * screen black.
     */
    private byte fadeState = 0;
    /**
     * Title menu lines, rebuilt every frame while on state 100 and set to null when a game starts.
     */
    private String[] titleItems = null;
    /**
     * Each shape-set vector filled by loadShapes holds the image id array at 0, the shape ids
     * drawn by drawAnimation at 1 and the shape ids counted by updateRefs at 2.
     */
    protected Vector uiSprites = new Vector();
    protected Vector iconSprites = new Vector();
    protected Vector effectSprites = new Vector();
    protected Vector bgSprites = new Vector();
    private Vector titleLabels;
    private Vector spinnerSprites;
    private Vector bannerSprites;
    private Vector introSprites;
    /**
     * Each table vector holds column names at 0, column formats at 1, then for each row a String
     * array followed by an int array; lookup reads it in this layout.
     */
    protected Vector unitTable;
    protected Vector skillTable;
    protected Vector ruleTable;
    protected Vector materialTable;
    protected Vector fruitTable;
    protected Vector itemTable;
    protected Vector consumableTable;
    protected Vector questTable;
    protected Vector triggerTable;
    /**
     * Spinner clock for the loading overlay, wrapped to 0 after 1000.
     */
    public int animTick;
    /**
     * Paint count on the intro screen; each intro shape is shown for three paints.
     */
    private int introTick;
    /**
     * Number of shapes in the intro set, so the intro ends after introSteps * 3 paints.
     */
    private int introSteps;
    /**
     * Slot 0 is the music player; loadSound places wav ids above 20 at id minus 20.
     */
    private Player[] players;
    /**
     * Id and loop count of the last music started, used to resume after a suspend.
     */
    byte lastMusicId;
    byte lastLoopCount;
    protected byte selectedClass;
    protected byte[] autoPercents;
    protected byte[] skillKeys;
    protected byte[] equipSlots;
    /**
     * Line of strings[9] shown as the tip on the loading overlay, drawn at random from 0-7 on each
     * map load past the first state.
     */
    private byte tipIndex;
    /**
     * While true, a key on the suspended screen resumes play rather than exiting.
     */
    private boolean firstRun;
    boolean progressDone;
    /**
     * Splash frame counter compared with AppResources.splashDuration; reset when the next splash
     * image is shown.
     */
    private int idleTimer;
    /**
     * Set by the input half of a loop frame and consumed by the transition half, so a screen
     * change happens after key handling and before the repaint.
     */
    boolean pendingScreenChange;
    /**
     * True until the first pass through the volume prompt finishes, which is the pass that does
     * the one-time text setup.
     */
    private boolean introPending;
    /**
     * Frames between scripted tutorial steps: steps fire at 10, 20, 30 and so on.
     */
    private short tutorialStride;
    private Image coverImage;
    public String[] tipLines;
    public String[] emptyLines;
    public String[] sendingLines;
    /**
     * Music id for each scene index, played when the music level is changed during play.
     */
    private byte[] sceneMusic;
    private static boolean musicPlaying = false;
    /**
     * 0 while the ending offers its two choices, 1 after the first choice is taken.
     */
    private int endingStage;
    private Image bgImage;
    private Image logoImage;
    private boolean wasShown;
    public int backgroundColor;
    private Image offscreen;
    private Graphics offGraphics;
    /**
     * When true, play frames are rendered off screen and converted to gray before being shown.
     */
    boolean grayscale;
    /**
     * Opacity 0-99 of the white flash on the intro screen.
     */
    private int flashPercent;

    /**
     * Any exception while reading the header is swallowed, which leaves later fields unset and the
     * game thread not started.
     */
    public DataUtil() {
        this.titleLabels = new Vector();
        this.spinnerSprites = new Vector();
        this.bannerSprites = new Vector();
        this.introSprites = new Vector();
        this.unitTable = new Vector();
        this.skillTable = new Vector();
        this.ruleTable = new Vector();
        this.materialTable = new Vector();
        this.fruitTable = new Vector();
        this.itemTable = new Vector();
        this.consumableTable = new Vector();
        this.questTable = new Vector();
        this.triggerTable = new Vector();
        this.animTick = 0;
        this.introTick = 0;
        this.introSteps = 0;
        this.players = new Player[6];
        this.lastMusicId = -1;
        this.lastLoopCount = -1;
        this.selectedClass = 0;
        this.autoPercents = new byte[2];
        this.skillKeys = new byte[8];
        this.equipSlots = new byte[12];
        this.tipIndex = 0;
        this.firstRun = true;
        this.progressDone = false;
        this.idleTimer = 0;
        this.pendingScreenChange = false;
        this.introPending = false;
        this.tutorialStride = 10;
        this.sceneMusic = new byte[]{1, 2, 2, 2, 2, 2, 8, 2, 1, 1, 1, 1, 8, 4, 4, 4, 4, 4, 4, 8, 5, 5, 5, 5, 5, 5, 5, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 10, 1, 4, 4, 4, 4, 8, 10, 7, 1, 1, 1, 1, 1, 9, 9, 10, 10, 10, 8, 4, 9, 9, 9, 9, 6, 6, 8, 6, 6, 6, 9, 7, 7, 9, 7, 8};
        this.endingStage = 0;
        this.bgImage = null;
        this.logoImage = null;
        this.wasShown = false;
        this.backgroundColor = -65281;
        this.grayscale = false;
        try {
            this.setFullScreenMode(true);
            InputStream is = this.getClass().getResourceAsStream(this.resPngPath);
            DataInputStream dis = new DataInputStream(is);
            // Bit 23 of the first int flags the extra block read further down, and the bits from
            // 24 up give the number of section arrays.
            int headerFlags = dis.readInt();
            boolean hasExtra = (headerFlags >> 23 & 1) != 0;
            int sectionCount = headerFlags >> 24;
            this.sectionOffsets = new int[sectionCount][];
            int r;
            // Each section is an int array with a short length prefix; the code indexes sections
            // up to 6, so the header must hold at least seven.
            for(r = 0; r < this.sectionOffsets.length; ++r) {
                this.sectionOffsets[r] = (int[])readArray(dis, 0, 1);
            }

            // The image table is sized from section 3's length alone.
            this.images = new Image[this.sectionOffsets[3].length];
            this.imageRefCounts = new byte[this.images.length];

            for(r = 0; r < this.imageRefCounts.length; ++r) {
                this.imageRefCounts[r] = 0;
            }

            // A string is read and dropped to reach the arrays after it; the short array read
            // after the counters is dropped the same way.
            dis.readUTF();
            this.strings = (String[])readArray(dis, 0, 0);
            this.globalScript = (int[])readArray(dis, 0, 1);
            this.counterValues = (int[])readArray(dis, 0, 1);
            readArray(dis, 0, 2);

            for(r = 0; r < this.vectorPools.length; ++r) {
                this.vectorPools[r] = new Vector();
            }

            // The short is the piece count and each piece takes two ints, so 300 pieces read 600
            // ints; passing the length explicitly means no length prefix is read.
            this.frameData = new int[dis.readShort() << 1];
            this.frameData = (int[])readArray(dis, this.frameData.length, 1);
            // shapeParts and shapeRefCounts are both sized to section 6 so that a shape id indexes
            // both.
            int shapeCount = this.sectionOffsets[6].length;
            this.shapeParts = new int[shapeCount][];
            shapeRefCounts = new byte[shapeCount];
            int entryCount = dis.readShort();
            // A count of 0 or below is taken as an unsigned byte value: -56 becomes 200 and 0
            // becomes 256.
            if (entryCount <= 0) {
                entryCount += 256;
            }

            this.spriteFlags = new int[entryCount];
            this.animations = new short[entryCount][][];

            int j;
            // Each entry is an int of flags, a byte part count and that many length-prefixed short
            // arrays.
            for(j = 0; j < entryCount; ++j) {
                this.spriteFlags[j] = dis.readInt();
                byte partCount = dis.readByte();
                this.animations[j] = new short[partCount][];

                for(int k = 0; k < partCount; ++k) {
                    this.animations[j][k] = (short[])readArray(dis, 0, 2);
                }
            }

            // The extra block skips one byte, reads a screen size and then a key map whose count
            // is in pairs, so 3 pairs read 6 raw bytes.
            if (hasExtra) {
                dis.readByte();
                screenWidth = dis.readShort();
                screenHeight = dis.readShort();
                j = dis.readByte();
                if (j > 0) {
                    this.keyMap = (byte[])readArray(dis, j << 1, 3);
                }
            }

            // The remap block is a row count, then per row a short count and that many shorts;
            // remapIndex starts at 0, so no remap is active.
            j = dis.readShort();
            if (j > 0) {
                this.remapTable = new short[j][];
                this.remapIndex = new short[j];

                for(int a = 0; a < j; ++a) {
                    int ct = dis.readShort();
                    this.remapTable[a] = new short[ct];

                    for(int b = 0; b < ct; ++b) {
                        this.remapTable[a][b] = dis.readShort();
                    }
                }
            }

            dis.close();
            // Any size from the header is overridden here, and all later layout is computed for
            // 240 by 320.
            screenWidth = 240;
            screenHeight = 320;
            // Mode 3 loads this set's images at once, so it can be drawn before the game thread
            // has loaded anything.
            this.loadShapes(0, this.titleSprites, true);

            try {
                this.coverImage = Image.createImage("/cover.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            this.loadDataSet(0, new Vector());
            // run() begins the splash wait on its own thread while the constructor returns.
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Mode 0 only lowers the counts of the map's images and shapes; their memory is freed by the
     * next call with bit 2, such as the one at the end of loadMap.
     */
    final void clearSession(GameCore core) {
        core.actors.removeAllElements();
        core.hotspots.removeAllElements();
        core.nearObjects.removeAllElements();
        this.updateRefs(core.mapImageIds, core.mapShapeIds, 0);
        core.mapImageIds = null;
        core.mapShapeIds = null;
        core.levelInfo = null;
        core.layerMasks = null;
        core.tileCollision = null;
        core.tileTexts = null;
        core.scripts = null;
        core.layout = null;
    }

    /**
     * Returns false only when section 5 is missing or mapIndex is outside it. A parse failure is
     * swallowed, leaving the map partly filled while still returning true; shape sets and tables
     * already loaded are kept, and the map's images load at the end.
     */
    final boolean loadMap(int mapIndex, GameCore core, boolean unused) {
        this.clearSession(core);

        // -1 keeps the overlay hidden; when state is above 0 it is raised to 10 and a new tip is
        // picked.
        this.loadPercent = -1;
        if (this.sectionOffsets[5] != null && mapIndex >= 0 && mapIndex < this.sectionOffsets[5].length) {
            String name = "/resmap" + mapIndex + ".bin";
            if (state > 0) {
                this.tipIndex = (byte)this.game.random(8);
                this.loadPercent = 10;
            }

            InputStream is = this.getClass().getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);

            try {
                try {
                    // The map file is read strictly in this order: a dropped string, image ids,
                    // shape ids, another dropped string, the first text and script layer, 12 level
                    // bytes, 5 layer masks with no length prefix, collision pairs, two effect
                    // lists, the other layers and the grid; loadResMaps walks the same layout.
                    dis.readUTF();
                    core.mapImageIds = (short[])readArray(dis, 0, 2);
                    core.mapShapeIds = (short[])readArray(dis, 0, 2);
                    dis.readUTF();
                    String[] firstTexts = (String[])readArray(dis, 0, 0);

                    int[] firstScript = (int[])readArray(dis, 0, 1);
                    core.levelInfo = new byte[12];
                    dis.readFully(core.levelInfo);
                    core.layerMasks = (int[])readArray(dis, 5, 1);

                    // pointCount counts pairs, so 4 points read 8 shorts; 0 or below leaves
                    // tileCollision null.
                    short pointCount = dis.readShort();
                    if (pointCount > 0) {
                        core.tileCollision = (short[])readArray(dis, pointCount << 1, 2);
                    }

                    for(int list = 0; list < 2; ++list) {
                        short count = dis.readShort();
                        core.effectAnimIds[list] = new short[count];

                        for(int i = 0; i < count; ++i) {
                            core.effectAnimIds[list][i] = dis.readShort();
                        }
                    }

                    // Layer 0 is the text and script pair read earlier, so both arrays need one
                    // slot more than layerCount.
                    short layerCount = dis.readShort();
                    core.tileTexts = new String[layerCount + 1][];
                    core.scripts = new int[layerCount + 1][];
                    core.tileTexts[0] = firstTexts;
                    core.scripts[0] = firstScript;

                    for(int i = 0; i < layerCount; ++i) {
                        core.tileTexts[i + 1] = (String[])readArray(dis, 0, 0);
                        core.scripts[i + 1] = (int[])readArray(dis, 0, 1);
                    }

                    // Both sizes are stored as unsigned bytes: a read of -16 becomes 240.
                    short cols = dis.readByte();
                    short rows = dis.readByte();
                    if (cols < 0) {
                        cols = (short)(cols + 256);
                    }

                    if (rows < 0) {
                        rows = (short)(rows + 256);
                    }

                    core.layout = new int[rows][];

                    // Each row is cols ints with no length prefix.
                    for(int i = 0; i < rows; ++i) {
                        core.layout[i] = (int[])readArray(dis, cols, 1);
                    }

                    // Pixel extent of the grid from per-cell steps in levelInfo: with cols 20,
                    // rows 15, levelInfo[6] 16 and levelInfo[9] 0, viewRect[8] is 320.
                    core.viewRect[8] = (short)(cols * core.levelInfo[6] + rows * core.levelInfo[9]);
                    core.viewRect[9] = (short)(rows * core.levelInfo[8] + cols * core.levelInfo[7]);
                    core.viewRect[10] = cols;
                    core.viewRect[11] = rows;
                } catch (Exception ex) {
                }

                dis.close();

                // Shape sets and tables load only when empty, so they persist across maps until
                // clearSpriteLists empties them; these shape sets use mode 1, counting without
                // loading.
                if (this.uiSprites.size() == 0) {
                    this.loadShapes(5, this.uiSprites, false);
                }

                if (this.iconSprites.size() == 0) {
                    this.loadShapes(3, this.iconSprites, false);
                }

                if (this.effectSprites.size() == 0) {
                    this.loadShapes(7, this.effectSprites, false);
                }

                if (this.bgSprites.size() == 0) {
                    this.loadShapes(8, this.bgSprites, false);
                }

                if (this.bannerSprites.size() == 0) {
                    this.loadShapes(10, this.bannerSprites, false);
                }

                // Table indices 0-8 must match the order used by getInstance.
                if (this.unitTable.size() == 0) {
                    this.loadDataSet(0, this.unitTable);
                }

                if (this.skillTable.size() == 0) {
                    this.loadDataSet(1, this.skillTable);
                }

                if (this.ruleTable.size() == 0) {
                    this.loadDataSet(2, this.ruleTable);
                }

                if (this.itemTable.size() == 0) {
                    this.loadDataSet(3, this.itemTable);
                }

                if (this.consumableTable.size() == 0) {
                    this.loadDataSet(4, this.consumableTable);
                }

                if (this.materialTable.size() == 0) {
                    this.loadDataSet(5, this.materialTable);
                }

                if (this.fruitTable.size() == 0) {
                    this.loadDataSet(6, this.fruitTable);
                }

                if (this.questTable.size() == 0) {
                    this.loadDataSet(7, this.questTable);
                }

                if (this.triggerTable.size() == 0) {
                    this.loadDataSet(8, this.triggerTable);
                }

                // Mode 3 counts the map's ids, then loads every counted image and shape that is
                // missing, including those counted by the mode-1 loads above, and frees any whose
                // count is zero, such as the previous map's.
                this.updateRefs(core.mapImageIds, core.mapShapeIds, 3);
                if (this.loadPercent != -1) {
                    this.loadPercent = 100;
                    this.loadPercent = -1;
                }
            } catch (Exception ex) {
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Types are 0 UTF strings, 1 ints, 2 shorts and 3 raw bytes. A len of 0 or below means a short
     * length prefix is read first; a length of 0 or below then gives null, and so does an unknown
     * type.
     */
    protected static Object readArray(DataInputStream dis, int len, int type) {
        try {
            if (len <= 0) {
                len = dis.readShort();
            }

            if (len <= 0) {
                return null;
            } else {
                int i;
                switch(type) {
                    case 0:
                        String[] strs = new String[len];

                        for(i = 0; i < len; ++i) {
                            strs[i] = dis.readUTF();
                        }

                        return strs;
                    case 1:
                        int[] ints = new int[len];

                        for(i = 0; i < len; ++i) {
                            ints[i] = dis.readInt();
                        }

                        return ints;
                    case 2:
                        short[] shorts = new short[len];

                        for(i = 0; i < len; ++i) {
                            shorts[i] = dis.readShort();
                        }

                        return shorts;
                    case 3:
                        byte[] bytes = new byte[len];
                        dis.read(bytes);
                        return bytes;
                    default:
                        return null;
                }
            }
        } catch (Throwable t) {
            // IO errors leave through rethrow unwrapped and undeclared, so callers catch the
            // original exception.
            throw rethrow(t);
        }
    }

    /**
     * Writes the layout readArray(dis, 0, type) reads back: a short length, then the elements.
     * null writes length 0, which reads back as null, and an empty array does the same.
     */
    protected static void writeArray(DataOutputStream dos, Object obj, int type) {
        try {
            if (obj == null) {
                dos.writeShort(0);
            } else {
                int i;
                switch(type) {
                    case 0:
                        String[] strs = (String[])obj;
                        dos.writeShort(strs.length);

                        for(i = 0; i < strs.length; ++i) {
                            dos.writeUTF(strs[i]);
                        }

                        return;
                    case 1:
                        int[] ints = (int[])obj;
                        dos.writeShort(ints.length);

                        for(i = 0; i < ints.length; ++i) {
                            dos.writeInt(ints[i]);
                        }

                        return;
                    case 2:
                        short[] shorts = (short[])obj;
                        dos.writeShort(shorts.length);

                        for(i = 0; i < shorts.length; ++i) {
                            dos.writeShort(shorts[i]);
                        }

                        return;
                    case 3:
                        byte[] bytes = (byte[])obj;
                        dos.writeShort(bytes.length);
                        dos.write(bytes);
                        return;
                    default:
                        return;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * An int column is cut out of the row's int array and returned; a string column (type byte 0)
     * is written to out[0] when out is given, and 0 is returned. A row or column out of range also
     * returns 0.
     */
    static int lookup(Vector table, int row, int column, int unused, String[] out, boolean unusedFlag) {
        int base;
        // Row r's strings sit at 2r + 2 and its ints at 2r + 3, after names and formats, so row 1
        // needs at least 6 elements.
        if ((base = (row << 1) + 2) + 1 >= table.size()) {
            return 0;
        }

        int[] formats = (int[])table.elementAt(1);
        if (column >= formats.length) {
            return 0;
        }

        // packed as: bit count (8), shift (8), index (8), type (8)
        int format = formats[column];
        int index = format >> 8 & 255;
        int shift = format >> 16 & 255;
        int bits = format >>> 24;
        if ((format & 255) == 0) {
            if (out != null) {
                out[0] = ((String[])table.elementAt(base))[index];
            }

            return 0;
        } else {
            // With format 0x08100301 the field is (ints[3] >> 16) & 255: index 3, shift 16, 8
            // bits. A bit count of 32 or more keeps the shifted value whole, sign included.
            int value = ((int[])table.elementAt(base + 1))[index] >> shift;
            if (bits < 32) {
                value &= (1 << bits) - 1;
            }

            return value;
        }
    }

    /**
     * Bit 1 of mode increments and its absence decrements; ids out of range and null arrays are
     * ignored. Bit 2 then frees every image and shape whose count is 0 or below and loads every
     * counted one that is missing. The modes used are 0 release, 1 acquire, 2 purge and load only,
     * 3 acquire then purge and load.
     */
    private void updateRefs(short[] imageIds, short[] shapeIds, int mode) {
        int i;
        int len;
        if (imageIds != null) {
            len = imageIds.length;
            i = 0;

            short id;
            while(i < len) {
                id = imageIds[i];
                if (id >= 0 && id < this.images.length) {
                    if ((mode & 1) != 0) {
                        this.imageRefCounts[id]++;
                    } else {
                        --this.imageRefCounts[id];
                    }
                }

                ++i;
            }
        }

        if (shapeIds != null) {
            len = shapeIds.length;
            i = 0;

            short id;
            while(i < len) {
                id = shapeIds[i];
                if (id >= 0 && id < this.shapeParts.length) {
                    if ((mode & 1) != 0) {
                        ++shapeRefCounts[id];
                    } else {
                        --shapeRefCounts[id];
                    }
                }

                ++i;
            }
        }

        // The purge-and-load pass covers every id, not only those passed in, so it settles counts
        // changed by earlier calls too.
        if ((mode & 2) != 0) {
            int missing = 0;
            len = this.shapeParts.length;

            for(i = 0; i < len; ++i) {
                if (shapeRefCounts[i] <= 0) {
                    this.shapeParts[i] = null;
                } else if (this.shapeParts[i] == null) {
                    ++missing;
                }
            }

            if (missing > 0) {
                try {
                    InputStream is = this.getClass().getResourceAsStream(this.frameDataPath);
                    DataInputStream data = new DataInputStream(is);
                    // The frame file is read in one forward pass from shape 0's offset: each
                    // needed array is read and each other one skipped by the gap to the next
                    // offset, so every offset must sit exactly where the previous array ends.
                    data.skipBytes(this.sectionOffsets[6][0]);

                    for(i = 0; i < this.shapeParts.length; ++i) {
                        if (shapeRefCounts[i] > 0 && this.shapeParts[i] == null) {
                            this.shapeParts[i] = (int[])readArray(data, 0, 1);
                        } else if (i + 1 < this.shapeParts.length) {
                            data.skipBytes(this.sectionOffsets[6][i + 1] - this.sectionOffsets[6][i]);
                        }
                    }

                    data.close();
                } catch (Exception ex) {
                }
            }

            missing = 0;
            len = this.imageRefCounts.length;

            for(i = 0; i < len; ++i) {
                if (this.imageRefCounts[i] <= 0) {
                    this.images[i] = null;
                } else if (this.images[i] == null) {
                    ++missing;
                }
            }

            if (missing > 0) {
                // On states above 0 the overlay is raised to at least 10 before image loading,
                // unless swapRemap has hidden progress.
                if (state > 0 && this.loadPercent <= 0 && this.showProgress) {
                    this.loadPercent = 10;
                }

                int loadedCount = 0;
                // The remaining span is shared out per image: starting at 10 with 4 missing
                // images, part is 90 and the percent goes 32, 55, 77, 100 under integer division.
                int part = 100 - this.loadPercent;

                // An exception here stops the pass, leaving later images unloaded until the next
                // pass.
                try {
                    for(int imageId = 0; imageId < this.imageRefCounts.length; ++imageId) {
                        if (this.imageRefCounts[imageId] > 0 && this.images[imageId] == null) {
                            // Image files are named by id, so image 12 loads from "/12.png".
                            this.images[imageId] = Image.createImage(new StringBuffer().append("/").append(imageId).append(".png").toString());
                            ++loadedCount;
                            if (state > 0 && this.showProgress) {
                                this.loadPercent = (byte)(100 - part + part * loadedCount / missing);
                                // repaintNow blocks until paint has drawn the new percent, since
                                // loading runs on the game thread.
                                this.repaintNow();
                            }
                        }
                    }

                    if (this.loadPercent >= 0 && this.showProgress && !this.progressDone) {
                        this.loadPercent = -1;
                    }

                    this.loadPercent = -1;
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Lowers the counts of a shape set's images (element 0) and counted shapes (element 2), then
     * empties it. Mode 2 also runs the purge pass so the memory goes at once; mode 0 leaves that
     * to a later call. An empty vector changes no counts.
     */
    private void releaseVector(Vector vector, int mode) {
        if (vector.size() > 0) {
            this.updateRefs((short[])vector.elementAt(0), (short[])vector.elementAt(2), mode);
        }

        vector.removeAllElements();
    }

    /**
     * doUpdate true loads the set's images and shapes at once (mode 3); false only counts them
     * (mode 1), leaving the loading to the next call with bit 2. Always returns true.
     */
    private boolean loadShapes(int index, Vector out, boolean doUpdate) {
        // The old contents are released first, so reloading a set into the same vector does not
        // count its ids twice.
        this.releaseVector(out, 0);
        InputStream is = this.getClass().getResourceAsStream(this.uiDataPath);
        DataInputStream dis = new DataInputStream(is);
        short[] img = null;
        short[] parts = null;

        try {
            try {
                dis.skip(this.sectionOffsets[4][index]);
                img = (short[])readArray(dis, 0, 2);
                parts = (short[])readArray(dis, 0, 2);
                short[] anim = (short[])readArray(dis, 0, 2);
                // Read as images, parts, animation ids but stored as images, animation ids, parts;
                // drawing reads element 1 and counting reads elements 0 and 2.
                out.addElement(img);
                out.addElement(anim);
                out.addElement(parts);
            } catch (Exception ex) {
            }

            // Each set read moves the overlay forward by 5 while it stays below 100.
            if (state > 0 && this.showProgress && this.loadPercent + 5 < 100) {
                this.loadPercent += 5;
            }

            dis.close();
            this.updateRefs(img, parts, doUpdate ? 3 : 1);
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Fills out with one table in the layout lookup reads. Read errors are swallowed and can leave
     * out partly filled; always returns true.
     */
    private boolean loadDataSet(int index, Vector out) {
        out.removeAllElements();
        InputStream is = this.getClass().getResourceAsStream(this.dataSetsPath);
        DataInputStream dis = new DataInputStream(is);

        try {
            try {
                dis.skip(this.sectionOffsets[1][index]);
                // The first column count sizes names and formats; a second count then replaces it
                // as the number of strings per row, followed by intCols ints per row.
                short cols = dis.readShort();
                short rows = dis.readShort();
                String[] names = (String[])readArray(dis, cols, 0);
                int[] formats = (int[])readArray(dis, cols, 1);
                out.addElement(names);
                out.addElement(formats);
                cols = dis.readShort();
                short intCols = dis.readShort();

                for(int j = 0; j < rows; ++j) {
                    String[] texts = new String[cols];

                    for(int k = 0; k < cols; ++k) {
                        texts[k] = dis.readUTF();
                    }

                    out.addElement(texts);
                    int[] values = new int[intCols];

                    for(int k = 0; k < intCols; ++k) {
                        values[k] = dis.readInt();
                    }

                    out.addElement(values);
                }
            } catch (Exception ex) {
            }

            dis.close();
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Loads any empty table in index order 0-8, the same order loadMap uses, and returns the
     * instance it was given.
     */
    static DataUtil getInstance(DataUtil data, GameCore game) {
        Vector[] sets = new Vector[]{data.unitTable, data.skillTable, data.ruleTable, data.itemTable, data.consumableTable, data.materialTable, data.fruitTable, data.questTable, data.triggerTable};

        for(int i = 0; i < sets.length; ++i) {
            if (sets[i].size() == 0) {
                data.loadDataSet(i, sets[i]);
            }
        }

        return data;
    }

    /**
     * shapeIds[shape modulo its length] picks the shapeParts entry, and each part is drawn at (x,
     * y) plus its offset. A negative part draws every part, otherwise only that index. The wrap
     * lets a running counter cycle an animation: with 12 shapes, shape 14 draws index 2.
     */
    final void drawAnimation(Graphics graphics, short[] shapeIds, int x, int y, int shape, int part, short[] clip) {
        int index = shape % shapeIds.length;
        int[] parts = this.shapeParts[shapeIds[index]];

        for(int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
                if (parts[i] >>> 24 != 255) {
                    // packed as: piece index (12 bits), x offset (10 bits), y offset (10 bits)
                    int piece = parts[i] >> 20 & 4095;
                    // Offsets carry a bias of 512, so a field of 500 means 12 pixels left or up.
                    int dx = (parts[i] >> 10 & 1023) - 512;
                    int dy = (parts[i] & 1023) - 512;
                    short clipW;
                    short clipH;
                    // clip holds left, top, right and bottom; its right and bottom, or the screen
                    // size, become the limits passed to drawPart.
                    if (clip != null) {
                        clipW = clip[2];
                        clipH = clip[3];
                    } else {
                        clipW = screenWidth;
                        clipH = screenHeight;
                    }

                    this.drawPart(graphics, piece, x + dx, y + dy, clip, 0, clipW, clipH);
                }
            }
        }

    }

    /**
     * Does nothing while the set has fewer than two elements, for example after it has been
     * released.
     */
    final void drawShapeFromList(Graphics graphics, Vector vec, int x, int y, int shape, int part, short[] clip) {
        if (vec.size() < 2) {
            return;
        }

        this.drawAnimation(graphics, (short[])vec.elementAt(1), x, y, shape, part, clip);
    }

    /**
     * Draws piece idx centred on (x, y) from its image and source rectangle in frameData, after
     * any active image remap, clipped to clip if given and skipped when it starts right of w or
     * below h. The graphics clip is reset to the full screen afterwards, so callers cannot rely on
     * a clip they set before.
     */
    final void drawPart(Graphics g, int idx, int x, int y, short[] clip, int unused, int w, int h) {
        idx <<= 1;
        int imgIdx = this.frameData[idx] >> 22 & 1023;
        // When the player's first equipment value is 0, pieces whose image is the first remap
        // row's base image are not drawn.
        if (this.game.player != null && this.game.player.equipment != null && this.game.player.equipment[0][0] == 0 && this.remapTable != null && this.remapTable[0][0] == imgIdx) {
            return;
        }

        // Rows are applied in order, so a replacement id equal to a later row's base id is
        // remapped again.
        if (this.remapTable != null) {
            for(int i = 0; i < this.remapTable.length; ++i) {
                if (this.remapIndex[i] > 0 && this.remapTable[i][0] == imgIdx) {
                    imgIdx = this.remapTable[i][this.remapIndex[i]];
                }
            }
        }

        Image img = this.images[imgIdx];
        // Source positions are 11-bit fields biased by 1024, so they can go as low as -1024.
        int srcX = (this.frameData[idx] >> 11 & 2047) - 1024;
        int srcY = (this.frameData[idx] & 2047) - 1024;
        int style = this.frameData[idx + 1] >>> 24;
        int rawW = this.frameData[idx + 1] >> 12 & 4095;
        int rawH = this.frameData[idx + 1] & 4095;
        int imgW = rawW;
        int imgH = rawH;
        if (img == null) {
            return;
        }

        // rotated styles swap width and height
        if (style == 1 || style == 3 || style == 6 || style == 7) {
            imgW = rawH;
            imgH = rawW;
        }

        // Pieces are centred on the anchor: a 30 by 20 piece at (100, 50) covers x 85 to 115 and y
        // 40 to 60.
        int drawX = x - (imgW >> 1);
        int drawY = y - (imgH >> 1);
        int left = drawX;
        int top = drawY;
        int right = imgW + drawX;
        int bottom = imgH + drawY;
        // The early returns and clamping act on the visible rectangle only; the draw position
        // stays the piece's own.
        if (clip != null) {
            short clipX = (short)Math.max(left, clip[0]);
            short clipRight = (short)Math.min(right, clip[2]);
            if (clipRight <= clipX) {
                return;
            }

            short clipY = (short)Math.max(top, clip[1]);
            short clipBottom = (short)Math.min(bottom, clip[3]);
            if (clipBottom <= clipY) {
                return;
            }

            if (left < clip[0]) {
                left = clip[0];
            }

            if (top < clip[1]) {
                top = clip[1];
            }

            if (right > clip[2]) {
                right = clip[2];
            }

            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }

        if (right <= left || bottom <= top) {
            return;
        }

        // A piece starting at or beyond the limits is skipped before any drawing.
        if (left >= w || top >= h) {
            return;
        }

        if (right > 0 && bottom > 0) {
            // A negative source offset is removed by trimming that much from the size and moving
            // the draw point the same amount: srcX -3 with width 30 becomes srcX 0, width 27,
            // drawX plus 3.
            if (srcX < 0) {
                rawW += srcX;
                drawX -= srcX;
                srcX = 0;
            }

            if (srcY < 0) {
                rawH += srcY;
                drawY -= srcY;
                srcY = 0;
            }

            // The region is trimmed to the image, because drawRegion throws when the source
            // rectangle exceeds the image.
            if (srcX + rawW > img.getWidth()) {
                rawW = img.getWidth() - srcX;
            }

            if (srcY + rawH > img.getHeight()) {
                rawH = img.getHeight() - srcY;
            }

            // The visible rectangle limits the draw; for styles 1 and 3 the clip is widened to the
            // whole w by h before drawing.
            g.setClip(left, top, right - left, bottom - top);
            switch(style) {
                case 0:
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.setClip(0, 0, w, h);
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_ROT270, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.setClip(0, 0, w, h);
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_ROT90, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_MIRROR_ROT90, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    g.drawRegion(img, srcX, srcY, rawW, rawH, Sprite.TRANS_MIRROR_ROT270, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Uses the stored width and height and writes left, top, right and bottom of the piece centred
     * on (x, y).
     */
    private void getPartBounds(int x, int y, int idx, short[] out) {
        idx <<= 1;
        int w = this.frameData[idx + 1] >> 12 & 4095;
        int h = this.frameData[idx + 1] & 4095;
        out[0] = (short)(x - (w >> 1));
        out[1] = (short)(y - (h >> 1));
        out[2] = (short)(out[0] + w);
        out[3] = (short)(out[1] + h);
    }

    /**
     * out must hold four shorts; it is left unchanged when the shape has no parts or only marker
     * entries.
     */
    final void frameBounds(int x, int y, int shape, short[] out, int unused) {
        short[] tmp = new short[4];
        boolean first = false;
        int[] parts;
        if ((parts = this.shapeParts[shape]).length <= 0) {
            return;
        }

        for(int i = 0; i < parts.length; ++i) {
            if (parts[i] >>> 24 != 255) {
                int idx = parts[i] >> 20 & 4095;
                int dx = (parts[i] >> 10 & 1023) - 512;
                int dy = (parts[i] & 1023) - 512;
                // The first drawn part sets out; each later part only widens it.
                if (!first) {
                    this.getPartBounds(x + dx, y + dy, idx, out);
                    first = true;
                } else {
                    this.getPartBounds(x + dx, y + dy, idx, tmp);
                    if (out[0] > tmp[0]) {
                        out[0] = tmp[0];
                    }

                    if (out[1] > tmp[1]) {
                        out[1] = tmp[1];
                    }

                    if (out[2] < tmp[2]) {
                        out[2] = tmp[2];
                    }

                    if (out[3] < tmp[3]) {
                        out[3] = tmp[3];
                    }
                }
            }
        }

    }

    /**
     * Clips rectangle b (left, top, right, bottom) to a in place and returns whether anything is
     * left. b changes even on false: a horizontal miss leaves its top and bottom untouched, a
     * vertical miss leaves all four changed.
     */
    static boolean intersects(short[] a, short[] b) {
        b[0] = (short)Math.max(a[0], b[0]);
        b[2] = (short)Math.min(a[2], b[2]);
        if (b[2] <= b[0]) {
            return false;
        }

        b[1] = (short)Math.max(a[1], b[1]);
        b[3] = (short)Math.min(a[3], b[3]);
        if (b[3] <= b[1]) {
            return false;
        }

        return true;
    }

    /**
     * Replaces %0 to %9 with args[0] to args[9], dropping the marker when the argument is missing
     * or null; % before any other character keeps only that character, so "%%" gives "%". "Lv %0"
     * with {"5"} gives "Lv 5". A % as the last character makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    static String formatText(String text, String[] args) {
        String result = "";

        for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch != '%') {
                result = result + ch;
            } else {
                ++i;
                ch = text.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    int idx = ch - '0';
                    if (idx < args.length && args[idx] != null) {
                        result = result + args[idx];
                    }
                } else {
                    result = result + ch;
                }
            }
        }

        return result;
    }

    /**
     * serviceRepaints waits for paint to finish, so the frame is on screen before the calling
     * thread continues.
     */
    final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }

    }

    /**
     * A negative line returns the whole string; an index outside strings returns null.
     */
    final String getString(int index, int line) {
        if (index < 0 || index >= this.strings.length) {
            return null;
        } else {
            return line < 0 ? this.strings[index] : getLine(this.strings[index], line);
        }
    }

    static String getLine(String s, int lineIndex) {
        String line;
        while(s.length() > 0) {
            int idx = s.indexOf('\n');
            if (idx < 0) {
                line = s;
                s = "";
            } else {
                line = s.substring(0, idx);
                s = s.substring(idx + 1);
            }

            if (lineIndex <= 0) {
                return line;
            }

            --lineIndex;
        }

        return "";
    }

    /**
     * '&', '|' and the character right after '&' are markup and take no width; null gives 0.
     */
    static int textWidth(String text) {
        if (text == null) {
            return 0;
        } else {
            int width = 0;

            for(int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) != '&' && text.charAt(i) != '|' && (i <= 0 || text.charAt(i - 1) != '&')) {
                    width += font.stringWidth(new StringBuffer().append(text.charAt(i)).toString());
                }
            }

            return width;
        }
    }

    /**
     * '\n' and '$' force a break, a space ends the line once it is near maxWidth, and a character
     * that reaches maxWidth starts the next line. Spaces at a break are dropped. An empty text
     * gives an empty array, and a text ending in '\n' gets no empty last line.
     */
    static String[] wrapText(String text, int maxWidth, boolean skipMarkup, int pad, boolean trim) {
        Vector lines = new Vector();
        int len = text.length();
        StringBuffer line = new StringBuffer();
        int curWidth = 0;
        // A space ends the line once the width passes maxWidth minus the width of this fixed
        // sample, so words are less often split at the edge.
        int wordAdjust = maxWidth - font.stringWidth("nhung1");

        for(int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '$') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                curWidth = 0;
            } else {
                int w = font.charWidth(ch);
                // markup characters take no width when skipMarkup is set
                if (!skipMarkup || ch != '&' && ch != '|' && (i == 0 || text.charAt(i - 1) != '&')) {
                    curWidth += w;
                }

                // With maxWidth 100 and a 30-pixel sample, a space at width 75 ends the line,
                // while a letter ends it only at 100 and carries itself over.
                if (curWidth >= maxWidth || ch == ' ' && curWidth > wordAdjust) {
                    curWidth = 0;
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                    if (ch != ' ') {
                        line.append(ch);
                        curWidth += w;
                    }
                } else {
                    line.append(ch);
                }
            }
        }

        if (line.length() > 0) {
            lines.addElement(line.toString());
        }

        String[] result = new String[lines.size()];

        for(int i = 0; i < lines.size(); ++i) {
            result[i] = (String)lines.elementAt(i);
        }

        lines.removeAllElements();
        return result;
    }

    /**
     * Always returns at least one element: "a,,b" gives "a", "", "b", and "a," gives "a", "".
     */
    static String[] splitString(String text, char separator) {
        Vector parts = new Vector();

        int idx;
        while((idx = text.indexOf(separator)) >= 0) {
            parts.addElement(text.substring(0, idx));
            text = text.substring(idx + 1);
        }

        parts.addElement(text);
        String[] result = new String[parts.size()];

        for(idx = 0; idx < parts.size(); ++idx) {
            result[idx] = (String)parts.elementAt(idx);
        }

        parts.removeAllElements();
        return result;
    }

    /**
     * Black copy one pixel down and right, then white on top, left-aligned.
     */
    private static void drawShadowText(String text, int x, int y, Graphics graphics, int unused, int unused2) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Black copies one pixel left, right, up and down form an outline, then white on top, centred
     * on x.
     */
    static void drawOutlineText(String text, int x, int y, Graphics graphics, int unused, int unused2, int unused3) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The bg copy sits one pixel higher than the fg copy; the caller's anchor applies to both.
     */
    static void drawTwoColorText(String text, int x, int y, Graphics graphics, int fg, int bg, int align) {
        graphics.setColor(bg);
        graphics.drawString(text, x, y - 1, align);
        graphics.setColor(fg);
        graphics.drawString(text, x, y, align);
    }

    /**
     * Each character becomes a part index of the given icon shape and the pen moves step pixels
     * per character; characters whose index falls outside 0-17 leave a gap of one step.
     */
    protected final void drawTextSprites(Graphics graphics, int x, int y, String text, boolean unused, short[] clip, int shape, int step) {
        int ch;
        for(int i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            int glyph = ch - '0';
            switch(ch) {
                case '$':
                    glyph = 18;
                    break;
                case '%':
                    glyph = 10;
                    break;
                case '*':
                    glyph = 12;
                    break;
                case '+':
                    glyph = 12;
                    break;
                case '-':
                    glyph = 11;
                    break;
                case '/':
                    glyph = 11;
                    break;
                case ':':
                    glyph = 11;
                    break;
                case '@':
                    glyph = 10;
            }

            // The glyph is the part index, so '7' draws part 7 of the shape and '%' draws part 10.
            if (glyph >= 0 && glyph <= 17) {
                this.drawShapeFromList(graphics, this.iconSprites, x, y, shape, glyph, clip);
                x += step;
            } else {
                x += step;
            }
        }

    }

    /**
     * Style 0 fills inset by 2 pixels in color; style 1 tiles uiFrames shape frame over the area.
     * A border of 0 or more adds edge pieces every stepX and stepY pixels and then four corners; a
     * negative border draws none.
     */
    protected final void drawPanel(Graphics graphics, int x, int y, int w, int h, int color, int stepX, int stepY, int style, int frame, int border) {
        int piece = 0;
        int rows = 0;
        switch(style) {
            case 0:
                graphics.setColor(color);
                graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
                break;
            case 1:
                short[] frames = (short[])this.uiFrames.elementAt(1);
                int index = frame % frames.length;
                int[] parts;
                if ((parts = this.shapeParts[frames[index]]).length <= 0) {
                    return;
                }

                // Tile size comes from the shape's first part; shapes above index 8 overlap by 2
                // pixels.
                piece = parts[0] >> 20 & 4095;
                int tileW = this.frameData[(piece << 1) + 1] >> 12 & 4095;
                if (index > 8) {
                    tileW -= 2;
                }

                int tileH = this.frameData[(piece << 1) + 1] & 4095;
                // Both counts round up: w 100 with tileW 24 gives 4 + (4 + 23) / 24 = 5 columns.
                int cols = w / tileW + (w % tileW + (tileW - 1)) / tileW;
                rows = h / tileH + (h % tileH + (tileH - 1)) / tileH;

                for(int row = 0; row < rows; ++row) {
                    for(int col = 0; col < cols; ++col) {
                        // The last row or column is partial when the size is not a multiple of the
                        // tile.
                        if (row + 1 > h / tileH || col + 1 > w / tileW) {
                            // partial tile at the edge: clip to the panel
                            if (index > 8) {
                                // For shapes above 8 the partial tile is anchored 24 pixels in
                                // from the right edge.
                                this.drawShapeFromList(graphics, this.uiFrames, x + w - 24, y + row * tileH, index, 0, new short[]{(short)(x + col * tileW), (short)(y + row * tileH), (short)(x + w), (short)(y + h)});
                            } else {
                                this.drawShapeFromList(graphics, this.uiFrames, x + col * tileW, y + row * tileH, index, 0, new short[]{(short)(x + col * tileW), (short)(y + row * tileH), (short)(x + w), (short)(y + h)});
                            }
                        } else if (index > 8 && col != 0) {
                            this.drawShapeFromList(graphics, this.uiFrames, x + col * tileW, y + row * tileH, index, 1, null);
                        } else {
                            this.drawShapeFromList(graphics, this.uiFrames, x + col * tileW, y + row * tileH, index, 0, null);
                            if (w <= 24 && index > 8) {
                                break;
                            }
                        }
                    }
                }
        }

        if (border >= 0) {
            // Top and bottom edges use parts 4 and 6, left and right edges parts 5 and 7.
            for(int i = stepX; i < w - stepX; i += stepX) {
                this.drawShapeFromList(graphics, this.uiFrames, i + x, y, border, 4, null);
                this.drawShapeFromList(graphics, this.uiFrames, i + x, y + h, border, 6, null);
            }

            for(int i = stepY; i < h - stepY; i += stepY) {
                this.drawShapeFromList(graphics, this.uiFrames, x, y + i, border, 5, null);
                this.drawShapeFromList(graphics, this.uiFrames, w + x, y + i, border, 7, null);
            }

            // Corners are drawn last so they cover the edge ends: parts 0 to 3 go top-left,
            // top-right, bottom-right, bottom-left.
            this.drawShapeFromList(graphics, this.uiFrames, x, y, border, 0, null);
            this.drawShapeFromList(graphics, this.uiFrames, x + w, y, border, 1, null);
            this.drawShapeFromList(graphics, this.uiFrames, x + w, y + h, border, 2, null);
            this.drawShapeFromList(graphics, this.uiFrames, x, y + h, border, 3, null);
        }
    }

    // flags: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
    static int moveCursor(int cursor, int max, int key, int flags) {
        // Key -2 or '8' with flag 2, or -4 or '6' with flag 1, steps forward; with flags 5, max 5
        // and cursor 4, key -4 wraps to 0.
        if ((key == -2 || key == '8') && (flags & 2) != 0 || (key == -4 || key == '6') && (flags & 1) != 0) {
            if (cursor + 1 < max) {
                ++cursor;
            } else if ((flags & 4) != 0) {
                cursor = 0;
            }
        }

        // Key -1 or '2' with flag 2, or -3 or '4' with flag 1, steps back; with wrap and max 0
        // this gives -1.
        if ((key == -1 || key == '2') && (flags & 2) != 0 || (key == -3 || key == '4') && (flags & 1) != 0) {
            if (cursor > 0) {
                --cursor;
            } else if ((flags & 4) != 0) {
                cursor = max - 1;
            }
        }

        return cursor;
    }

    /**
     * Only keys -4/'6' and -3/'4' act, with no wrap and flags ignored: step 4, max 10, cursor 7
     * cannot go right, and going left gives 3.
     */
    static int moveCursorStep(int cursor, int max, int key, int flags, int step) {
        if ((key == -4 || key == '6') && cursor + step < max) {
            cursor += step;
        }

        if ((key == -3 || key == '4') && cursor > step - 1) {
            cursor -= step;
        }

        return cursor;
    }

    /**
     * Waits through the splash, loads the title sets, then loops until exitRequested: each frame
     * handles the polled key for the current state, applies a pending screen change unless paused,
     * repaints and sleeps to about 40 ms. An exception ends the loop.
     */
    public final void run() {
        this.loaded = false;
        // The splash waits at most 100 passes of 500 ms; paint sets ticks to 1 after the last
        // splash image, so the next pass ends the wait.
        this.ticks = 100;

        while(this.ticks > 0) {
            --this.ticks;
            ++this.idleTimer;
            if (this.ticks <= 0) {
                this.loadShapes(2, this.uiFrames, false);
                state = 1;
                this.fadeState = 1;
                break;
            }

            sleep(500);
            this.repaintNow();
        }

        // The splash data is dropped once the wait ends so the collector can reclaim it.
        AppResources.splashImages = null;
        AppResources.splashColors = null;
        System.gc();
        this.loaded = true;
        this.loadShapes(0, this.introSprites, false);
        this.loadShapes(1, this.titleSprites, false);
        this.loadShapes(9, this.spinnerSprites, false);
        // Only this last load uses mode 3, which loads the images and shapes for all four sets
        // counted just before it.
        this.loadShapes(4, this.titleLabels, true);
        this.resetInput();
        // The first screen after the splash is the volume prompt.
        state = 107;
        this.game = new GameCore(this, this.sectionOffsets[5] == null ? 0 : this.sectionOffsets[5].length);
        this.menu = new Dialog(this.game);
        this.menu.init();
        this.menu.load();
        // The volume prompt starts its cursor at the current volume.
        this.selected = this.volume;
        this.introPending = true;

        try {
            long start = System.currentTimeMillis();

            while(!this.exitRequested) {
                int k = this.pollKey();
                int maxScroll;
                switch(state) {
                    case 2:
                        if (k != 0) {
                            // Flags 6 move between the three rows with up and down, wrapping;
                            // flags 5 change the chosen row's value with left and right, wrapping.
                            this.optionCursor = moveCursor(this.optionCursor, 3, k, 6);
                            switch(this.optionCursor) {
                                case 0:
                                    this.musicLevel = moveCursor(this.musicLevel, 5, k, 5);
                                    this.volume = (byte)this.musicLevel;
                                    // A new level restarts music at that level: the title tune
                                    // when the screen returns to the title, otherwise the current
                                    // scene's tune from sceneMusic.
                                    if (this.volume > 0) {
                                        this.lastVolume = this.volume;
                                        this.soundOn = true;
                                        if (this.returnState == 100) {
                                            this.playMusic(0, -1);
                                        } else {
                                            this.playMusic(this.sceneMusic[this.game.currentScene], -1);
                                        }
                                    } else {
                                        // Sound is switched on only long enough for playMusic to
                                        // stop the player, since playMusic ignores every call
                                        // while sound is off.
                                        this.lastVolume = this.volume;
                                        this.soundOn = true;
                                        this.playMusic(-1, -1);
                                        this.soundOn = false;
                                    }
                                    break;
                                case 1:
                                    this.autoHpLevel = moveCursor(this.autoHpLevel, 10, k, 5);
                                    // Levels 0-9 become 0-90 percent.
                                    this.game.autoRecover[0] = (byte)(this.autoHpLevel * 10);
                                    break;
                                case 2:
                                    this.autoMpLevel = moveCursor(this.autoMpLevel, 10, k, 5);
                                    this.game.autoRecover[1] = (byte)(this.autoMpLevel * 10);
                            }

                            // Input is reset after each handled key, so holding a key does not
                            // repeat it on this screen.
                            this.resetInput();
                            // Both key groups close the screen the same way; dirtyFlags 127 asks
                            // the game for a full redraw.
                            switch(k) {
                                case -8:
                                case -7:
                                    this.pendingScreenChange = true;
                                    this.resetInput();
                                    this.game.dirtyFlags = 127;
                                    break;
                                case -6:
                                case -5:
                                case '5':
                                    this.pendingScreenChange = true;
                                    this.resetInput();
                                    this.game.dirtyFlags = 127;
                            }
                        }
                        break;
                    case 3:
                        // Scroll positions are lines + 5 minus the lines that fit: 40 lines at 320
                        // pixels high with a 14-pixel pitch give 40 + 5 - 22 = 23; fewer lines
                        // clamp to 0.
                        maxScroll = this.helpLines.length + 5 - screenHeight / this.lineHeight;
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }

                        this.updateScroll(maxScroll, k);
                        break;
                    case 4:
                        maxScroll = this.infoLines.length + 5 - screenHeight / this.lineHeight;
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }

                        this.updateScroll(maxScroll, k);
                        break;
                    case 100: {
                        // The menu is rebuilt every frame, from strings[0] when a save exists and
                        // strings[11] otherwise, with at most three lines visible.
                        String[] lines = splitString(this.strings[MainMIDlet.hasSave ? 0 : 11], '\n');
                        int scroll = screenHeight - this.lineHeight * 3 - 10;
                        int vlines = 3;
                        if (3 > lines.length) {
                            vlines = lines.length;
                        }

                        this.titleItems = lines;
                        this.visibleLines = (byte)vlines;
                        this.scrollIndex = -1;
                        this.scrollY = scroll;
                        if (k != 0) {
                            // Left and right move with wrap; confirm only marks a change, which
                            // changeState handles in the transition half of the frame.
                            this.selected = moveCursor(this.selected, this.titleItems.length, k, 5);
                            switch(k) {
                                case -6:
                                case -5:
                                case '5':
                                    this.pendingScreenChange = true;
                            }

                            this.resetInput();
                        }

                        this.resetInput();
                        break;
                    }
                    case 101:
                        // scripted tutorials feed simulated key presses every tutorialStride ticks
                        if (this.game.player.skillTutorial) {
                            // Each step fires when the counter equals a multiple of
                            // tutorialStride; between steps k is forced to 0, so the player's own
                            // keys reach the game only while no tutorial runs.
                            if (this.game.player.skillTutorialStep == this.tutorialStride) {
                                Dialogs.get(this.game).show("Vào menu Kỹ năng", null, 2);
                                k = -6;
                            } else if (this.game.player.skillTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Di chuyển con trỏ để lựa chọn Kỹ năng", null, 2);
                                k = -6;
                            } else if (this.game.player.skillTutorialStep == this.tutorialStride * 3) {
                                Dialogs.get(this.game).show("Nhấn Xác nhận để mở menu con để thêm điểm hoặc đặt phím tắt", null, 2);
                                k = '8';
                            } else if (this.game.player.skillTutorialStep == this.tutorialStride << 2) {
                                k = -6;
                            } else if (this.game.player.skillTutorialStep == this.tutorialStride * 5) {
                                Dialogs.get(this.game).show("Đặt xong phím tắt, có thể nhìn số bên cạnh các ô phía dưới màn hình để đánh các kỹ năng tương ứng", null, 2);
                                k = -6;
                            } else if (this.game.player.skillTutorialStep == this.tutorialStride * 6) {
                                k = -7;
                            } else if (this.game.player.skillTutorialStep == this.tutorialStride * 7) {
                                k = -7;
                                this.game.player.skillTutorial = false;
                            } else {
                                k = 0;
                            }

                            // The counter advances every frame, so with a stride of 10 one
                            // scripted key is sent every 10 frames, and the final step clears the
                            // tutorial flag.
                            ++this.game.player.skillTutorialStep;
                        }

                        // Tutorial blocks run in this order; if several flags are set, a later
                        // block's key overrides an earlier one's.
                        if (this.game.player.craftTutorial) {
                            if (this.game.player.craftTutorialStep == this.tutorialStride) {
                                Dialogs.get(this.game).show("Vào menu Hợp thành", null, 2);
                                k = -6;
                            } else if (this.game.player.craftTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Di chuyển con trỏ đến Trang bị muốn Hợp thành", null, 2);
                                k = -6;
                            } else if (this.game.player.craftTutorialStep == this.tutorialStride * 3) {
                                Dialogs.get(this.game).show("Nhấn nút Xác nhận để mở menu con, lựa chọn Hợp thành", null, 2);
                                k = -6;
                            } else if (this.game.player.craftTutorialStep == this.tutorialStride << 2) {
                                k = -6;
                            } else if (this.game.player.craftTutorialStep == this.tutorialStride * 5) {
                                k = -7;
                            } else if (this.game.player.craftTutorialStep == this.tutorialStride * 6) {
                                k = -7;
                                this.game.player.craftTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.craftTutorialStep;
                        }

                        if (this.game.player.equipTutorial) {
                            if (this.game.player.equipTutorialStep == this.tutorialStride) {
                                Dialogs.get(this.game).show("Vào menu Vật phẩm", null, 2);
                                k = -6;
                            } else if (this.game.player.equipTutorialStep == this.tutorialStride << 1) {
                                k = '8';
                            } else if (this.game.player.equipTutorialStep == this.tutorialStride * 3) {
                                Dialogs.get(this.game).show("Di chuyển con trỏ đến Trang bị", null, 2);
                                k = -6;
                            } else if (this.game.player.equipTutorialStep == this.tutorialStride << 2) {
                                Dialogs.get(this.game).show("Nhấn nút Xác nhận để mở menu con, lựa chọn Trang bị", null, 2);
                                k = -6;
                            } else if (this.game.player.equipTutorialStep == this.tutorialStride * 5) {
                                k = -7;
                            } else if (this.game.player.equipTutorialStep == this.tutorialStride * 6) {
                                k = -7;
                                this.game.player.equipTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.equipTutorialStep;
                        }

                        if (this.game.player.enchantTutorial) {
                            if (this.game.player.enchantTutorialStep == this.tutorialStride) {
                                k = -6;
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Vào menu Vật phẩm, lựa chọn vũ khí", null, 2);
                                k = -6;
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride * 3) {
                                Dialogs.get(this.game).show("Nhấn nút Xác nhận để mở menu con, lựa chọn Phụ ma", null, 2);
                                k = '8';
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride << 2) {
                                k = '8';
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride * 5) {
                                k = -6;
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride * 6) {
                                k = -6;
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride * 7) {
                                Dialogs.get(this.game).show("Lựa chọn quyển trục, xác nhận", null, 2);
                                k = -6;
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride << 3) {
                                k = -7;
                            } else if (this.game.player.enchantTutorialStep == this.tutorialStride * 9) {
                                k = -7;
                                this.game.player.enchantTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.enchantTutorialStep;
                        }

                        if (this.game.player.refineTutorial) {
                            if (this.game.player.refineTutorialStep == this.tutorialStride) {
                                k = -6;
                            } else if (this.game.player.refineTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Vào menu Vật phẩm, lựa chọn một món trang bị", null, 2);
                                k = -6;
                            } else if (this.game.player.refineTutorialStep == this.tutorialStride * 3) {
                                Dialogs.get(this.game).show("Nhấn nút Xác nhận để mở menu con, lựa chọn Tinh luyện", null, 2);
                                k = -6;
                            } else if (this.game.player.refineTutorialStep == this.tutorialStride << 2) {
                                Dialogs.get(this.game).show("Lựa chọn tinh luyện thạch, xác nhận", null, 2);
                                k = -6;
                            } else if (this.game.player.refineTutorialStep == this.tutorialStride * 5) {
                                k = -7;
                            } else if (this.game.player.refineTutorialStep == this.tutorialStride * 6) {
                                k = -7;
                                this.game.player.refineTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.refineTutorialStep;
                        }

                        if (this.game.player.attributeTutorial) {
                            if (this.game.player.attributeTutorialStep == this.tutorialStride) {
                                Dialogs.get(this.game).show("Vào menu Thuộc tính", null, 2);
                                k = -6;
                            } else if (this.game.player.attributeTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Có thể chọn 4 thuộc tính, xác nhận thêm điểm, phía dưới có mô tả cặn kẽ về các thuộc tính", null, 2);
                                k = -7;
                            } else if (this.game.player.attributeTutorialStep == this.tutorialStride * 3) {
                                k = -7;
                                this.game.player.attributeTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.attributeTutorialStep;
                        }

                        if (this.game.player.arenaTutorial) {
                            // This sequence only shows prompts until its last step, which sends -6
                            // and ends it.
                            if (this.game.player.arenaTutorialStep == this.tutorialStride) {
                                Dialogs.get(this.game).show("Nơi này là có thể khiêu chiến quái vật tên", null, 2);
                            } else if (this.game.player.arenaTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Nơi này là khiêu chiến cần kim tiền", null, 2);
                            } else if (this.game.player.arenaTutorialStep == this.tutorialStride * 3) {
                                Dialogs.get(this.game).show("Mỗi lần đánh thắng sẽ đạt được phần thưởng nhất định", null, 2);
                            } else if (this.game.player.arenaTutorialStep == this.tutorialStride << 2) {
                                Dialogs.get(this.game).show("Phía dưới là giao diện chiến đấu, bạn có thể chờ đợi thông tin của chiến đấu hoặc nhấn nút mềm phải để bỏ qua, xem ngay kết quả", null, 2);
                                k = -6;
                                this.game.player.arenaTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.arenaTutorialStep;
                        }

                        if (this.game.player.spiritTutorial) {
                            if (this.game.player.spiritTutorialStep == this.tutorialStride) {
                                Dialogs.get(this.game).show("Vào menu Tinh Linh", null, 2);
                                k = -6;
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride << 1) {
                                Dialogs.get(this.game).show("Ở đây có thể cho gọi hoặc giải tán Tinh Linh", null, 2);
                                k = -6;
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride * 3) {
                                k = '8';
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride << 2) {
                                Dialogs.get(this.game).show("Ở đây có thể chọn 4 thuộc tính của Tinh Linh, xác nhận thêm điểm", null, 2);
                                k = '8';
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride * 5) {
                                k = '8';
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride * 6) {
                                k = '8';
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride * 7) {
                                k = '8';
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride << 3) {
                                Dialogs.get(this.game).show("Ở đây có thể sử dụng Tinh Linh quả, tăng thuộc tính của Tinh Linh", null, 2);
                                k = -7;
                            } else if (this.game.player.spiritTutorialStep == this.tutorialStride * 9) {
                                k = -7;
                                this.game.player.spiritTutorial = false;
                            } else {
                                k = 0;
                            }

                            ++this.game.player.spiritTutorialStep;
                        }

                        // game.update returns true when the session ends; the game then returns to
                        // the title, dropping map data, dialogs, the player and the in-game sets
                        // and tables before reloading the title sets and cover.
                        if (this.game.update(k)) {
                            state = 100;
                            this.grayscale = false;
                            this.clearSession(this.game);
                            Dialogs.get(this.game);
                            Dialogs.reset();
                            this.game.player = null;

                            for(int i = 0; i < this.game.spawner.agents.size(); ++i) {
                                ((SkillEffect)this.game.spawner.agents.elementAt(i)).attrs[3] = -1;
                            }

                            this.clearSpriteLists();
                            Menu.screen = -1;
                            this.game.currentScene = -1;
                            this.playMusic(0, -1);
                            this.loadShapes(4, this.titleLabels, false);
                            // The title labels are counted with mode 1 and loaded by the mode-3
                            // call for the title sprites right after.
                            this.loadShapes(1, this.titleSprites, true);

                            try {
                                this.coverImage = Image.createImage("/cover.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        } else if (k != 0 && !this.game.isBusy()) {
                            switch(k) {
                                case -9:
                                case -6:
                                    if (this.heldKey != 0) {
                                        this.game.getStat(0, 6, true);
                                        this.game.screens.removeAllElements();
                                        this.game.screens.trimToSize();
                                        this.nextAction = 4;
                                    }

                                    this.resetInput();
                                    break;
                                case -7:
                                    // With the shop disabled the key shows a notice instead.
                                    if (this.heldKey != 0 && !this.shopEnabled) {
                                        Dialogs.get(this.game).show("Chức năng mua bán chưa mở.", null, 2);
                                    } else if (this.heldKey != 0) {
                                        this.game.getStat(0, 15, true);
                                        this.game.screens.removeAllElements();
                                        this.game.screens.trimToSize();
                                        this.nextAction = 4;
                                    }

                                    this.resetInput();
                                    break;
                            }
                        }
                        break;
                    case 103:
                        this.menu.handleKey(this.saving, k);
                        break;
                    case 106:
                        // Stage 0 stops the music every frame; -6 loads the last logo and moves to
                        // stage 1, -7 returns to the title and restarts music if a volume was
                        // chosen.
                        switch(this.endingStage) {
                            case 0:
                                this.soundOn = true;
                                this.playMusic(-1, -1);
                                this.soundOn = false;
                                if (k == -6) {
                                    try {
                                        this.logoImage = Image.createImage("/logo/last.png");
                                    } catch (IOException ex) {
                                    }

                                    this.bgImage = null;
                                    System.gc();
                                    this.endingStage = 1;
                                    this.resetInput();
                                }

                                if (k == -7) {
                                    musicPlaying = false;
                                    this.bgImage = null;
                                    System.gc();
                                    this.resetInput();
                                    if (this.lastVolume > 0) {
                                        this.soundOn = true;
                                        this.volume = (byte)this.lastVolume;
                                        this.playMusic(0, -1);
                                    } else {
                                        this.soundOn = false;
                                    }

                                    state = 100;
                                }
                                break;
                            case 1:
                                // Stage 1 opens AppResources.linkUrl through the platform on -6
                                // and then exits; -7 exits directly.
                                if (k == -6) {
                                    try {
                                        ((MIDlet)MainMIDlet.instance).platformRequest(AppResources.linkUrl);
                                    } catch (Exception ex) {
                                    }

                                    MainMIDlet.exit();
                                    this.resetInput();
                                }

                                if (k == -7) {
                                    MainMIDlet.exit();
                                    this.resetInput();
                                }
                        }
                        break;
                    case 107:
                        // The held key is read here instead of k, and resetInput right after means
                        // one step per press.
                        this.selected = moveCursor(this.selected, 5, this.heldKey, 5);
                        this.resetInput();
                        switch(k) {
                            case -6:
                            case -5:
                            case '5':
                                this.pendingScreenChange = true;
                                this.resetInput();
                        }
                        break;
                    case 108:
                        // The intro ends by itself when the paint counter reaches the last frame,
                        // three paints per shape, or early on -7.
                        if (this.introTick == this.introSteps * 3 - 1) {
                            this.pendingScreenChange = true;
                            this.resetInput();
                        }

                        switch(k) {
                            case -7:
                                this.pendingScreenChange = true;
                                this.resetInput();
                        }
                }

                // While paused only the input half runs, so transitions and repaints wait until
                // the app is shown again.
                if (this.paused) {
                    sleep(40);
                } else {
                    switch(state) {
                        case 2:
                            if (this.pendingScreenChange) {
                                // the settings are written on change, not only on exit
                                new Dialog(this.game).save();
                                state = this.returnState;
                                // selected lands on the title item that opened the screen, so the
                                // cursor returns to it.
                                this.selected = 2;
                                this.pendingScreenChange = false;
                            }
                            break;
                        case 3:
                            if (this.pendingScreenChange) {
                                state = this.returnState;
                                this.selected = 3;
                                this.pendingScreenChange = false;
                            }
                            break;
                        case 4:
                            if (this.pendingScreenChange) {
                                state = this.returnState;
                                this.selected = 4;
                                this.pendingScreenChange = false;
                            }
                            break;
                        case 100:
                            if (this.pendingScreenChange) {
                                this.changeState(this.selected, 0);
                                this.pendingScreenChange = false;
                            }
                            break;
                        case 103:
                            if (this.pendingScreenChange) {
                                this.pendingScreenChange = false;
                                state = this.returnState;
                                if (this.returnState == 100) {
                                    this.selected = 1;
                                }

                                // A finished load enters play: result 2 starts a new game, result
                                // 1 continues the loaded one and runs nextAction if set; any other
                                // result just goes back.
                                if (!this.saving) {
                                    byte result;
                                    if ((result = this.menu.getResult()) == 2) {
                                        // The sprites are released with mode 0 and the labels with
                                        // mode 2, so one purge frees both sets.
                                        this.releaseVector(this.titleSprites, 0);
                                        this.releaseVector(this.titleLabels, 2);
                                        this.coverImage = null;
                                        this.titleItems = null;
                                        System.gc();
                                        this.game.resetGame();
                                        state = 101;
                                    } else if (result == 1) {
                                        this.releaseVector(this.titleSprites, 0);
                                        this.releaseVector(this.titleLabels, 2);
                                        this.coverImage = null;
                                        this.titleItems = null;
                                        System.gc();
                                        state = 101;
                                        if (this.nextAction != 0) {
                                            this.game.getStat(0, this.nextAction, true);
                                            Menu.screen = -1;
                                            Menu.viewMode = 0;
                                            this.game.screens.removeAllElements();
                                            this.resetInput();
                                        }
                                    }
                                }

                                this.menu = null;
                            }
                            break;
                        case 107:
                            if (this.pendingScreenChange) {
                                // The first pass sets automatic recovery to 50 percent once, wraps
                                // the two long texts and frees their source strings.
                                if (this.introPending) {
                                    if (!GlobalFlags.defaultsSet) {
                                        this.game.autoRecover[0] = 50;
                                        this.game.autoRecover[1] = 50;
                                        GlobalFlags.defaultsSet = true;
                                        this.menu.save();
                                    }

                                    this.menu = null;
                                    this.fadeState = 0;
                                    this.helpLines = wrapText(this.strings[3], screenWidth - 20, false, 0, true);
                                    this.infoLines = wrapText(this.strings[12], screenWidth - 20, false, 0, true);
                                    this.sendingLines = wrapText("Đang gửi tin nhắn, xin đừng ngắt giữa chừng, nếu không có thể bị mất tiền mà không mua được. Hãy kiên nhẫn chờ đợi cho đến khi các thao tác hoàn thành.", screenWidth - 20, false, 0, true);
                                    this.emptyLines = wrapText("", screenWidth - 20, false, 0, true);
                                    this.strings[3] = null;
                                    this.strings[12] = null;
                                }

                                // Level 0 turns sound off; any other level becomes the volume and
                                // starts the title music.
                                if (this.selected == 0) {
                                    this.soundOn = false;
                                    this.volume = 0;
                                    this.lastVolume = 0;
                                } else {
                                    this.soundOn = true;
                                    this.volume = (byte)this.selected;
                                    this.lastVolume = this.selected;
                                    this.playMusic(0, -1);
                                }

                                this.introSteps = ((short[])this.introSprites.elementAt(1)).length;
                                // An intro set with one shape or none skips straight to the title
                                // and frees the set with mode 2.
                                if (this.introSteps <= 1) {
                                    state = 100;
                                    this.releaseVector(this.introSprites, 2);
                                } else {
                                    state = 108;
                                }

                                if (!this.introPending) {
                                    this.selected = 107;
                                } else {
                                    this.selected = 0;
                                }

                                this.pendingScreenChange = false;
                                this.introPending = false;
                            }
                            break;
                        case 108:
                            if (this.pendingScreenChange) {
                                this.pendingScreenChange = false;
                                state = 100;
                                this.releaseVector(this.introSprites, 2);
                            }
                    }

                    this.repaintNow();
                }

                // keep a frame time of about 40 ms
                long end;
                // Frame length is measured from the end of the previous sleep: a 15 ms frame
                // sleeps 25 ms, and a frame over 40 ms does not sleep.
                if ((end = System.currentTimeMillis()) - start < 40L) {
                    Thread.sleep(40L - (end - start));
                }

                start = System.currentTimeMillis();
                // ticks counts frames, paced by the sleep above.
                ++this.ticks;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * selected moves with up and down, without wrap, inside 0 to maxScroll - 1; both confirm and
     * back close the screen.
     */
    private void updateScroll(int maxScroll, int key) {
        this.scrollLimit = (short)maxScroll;
        if (key != 0) {
            this.selected = moveCursor(this.selected, maxScroll, key, 2);
            switch(key) {
                case -8:
                case -7:
                    this.pendingScreenChange = true;
                    this.resetInput();
                    this.game.dirtyFlags = 127;
                    break;
                case -6:
                case -5:
                case '5':
                    this.pendingScreenChange = true;
                    this.resetInput();
                    this.game.dirtyFlags = 127;
            }
        }

    }

    /**
     * Acts on a menu item with option 0 or 1: starts a new game, opens the save or load dialog,
     * the settings, a text screen, quits to the title, or saves and exits. Returns true only when
     * a quit to the title happens.
     */
    public final boolean changeState(int item, int option) {
        switch(item) {
            case 0:
                if (option == 0) {
                    this.releaseVector(this.titleSprites, 0);
                    this.releaseVector(this.titleLabels, 0);
                    this.coverImage = null;
                    this.titleItems = null;
                    System.gc();
                    this.game.resetGame();
                    state = 101;
                } else if (option == 1) {
                    // Saving is refused on the listed scene indices with a notice.
                    if (this.game.currentScene != 4 && this.game.currentScene != 6 && this.game.currentScene != 8 && this.game.currentScene != 12 && this.game.currentScene != 19 && this.game.currentScene != 25 && this.game.currentScene != 28 && this.game.currentScene != 39 && this.game.currentScene != 42 && this.game.currentScene != 44 && this.game.currentScene != 45 && this.game.currentScene != 46 && this.game.currentScene != 54 && this.game.currentScene != 57 && this.game.currentScene != 59 && this.game.currentScene != 60 && this.game.currentScene != 61 && this.game.currentScene != 62 && this.game.currentScene != 65 && this.game.currentScene != 70 && this.game.currentScene != 71 && this.game.currentScene != 72 && this.game.currentScene != 73 && this.game.currentScene != 74) {
                        this.menu = new Dialog(this.game);
                        this.returnState = state;
                        state = 103;
                        this.saving = true;
                    } else {
                        Dialogs.get(this.game).show("Bản đồ này không được lưu dữ liệu", null, 2);
                    }
                }
                break;
            case 1:
                if (option == 0) {
                    this.menu = new Dialog(this.game);
                    this.returnState = state;
                    state = 103;
                    this.saving = false;
                } else if (option == 1) {
                    this.menu = new Dialog(this.game);
                    this.returnState = state;
                    state = 103;
                    this.saving = false;
                }
                break;
            case 2:
                this.returnState = state;
                state = 2;
                this.optionCursor = 0;
                this.musicLevel = this.volume;
                // Recovery percents become levels: 50 percent gives 5.
                this.autoHpLevel = this.game.autoRecover[0] / 10;
                this.autoMpLevel = this.game.autoRecover[1] / 10;
                break;
            case 3:
                if (option != 0 && option != 1) {
                    break;
                }

                this.returnState = state;
                state = 3;
                this.selected = 0;
                break;
            case 4:
                if (option == 0) {
                    this.returnState = state;
                    state = 4;
                    this.selected = 0;
                } else if (option == 1 && this.game.tryQuit()) {
                    Menu.screen = -1;
                    this.game.currentScene = -1;
                    this.loadShapes(4, this.titleLabels, false);
                    this.loadShapes(1, this.titleSprites, true);

                    try {
                        this.coverImage = Image.createImage("/cover.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    state = 100;
                    this.selected = 0;
                    this.playMusic(0, -1);
                    ActionPlanner.swapped = false;
                    return true;
                }
                break;
            case 5:
                Thread th;
                // With a save, item 5 starts a thread running LinkOpener; without one it saves the
                // settings and exits like item 6.
                if (MainMIDlet.hasSave) {
                    th = new Thread(new LinkOpener(this));
                    th.start();
                } else {
                    this.menu = new Dialog(this.game);
                    this.menu.save();
                    this.menu = null;
                    this.exitRequested = true;
                    MainMIDlet.exit();
                }
                break;
            case 6:
                this.menu = new Dialog(this.game);
                this.menu.save();
                this.menu = null;
                this.exitRequested = true;
                MainMIDlet.exit();
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Draws the selected menu label near the bottom with two arrows beside it, except on state
     * 101; with no save, item 5 shows label 6.
     */
    private void drawTitleMenu(Graphics graphics) {
        if (this.titleItems != null) {
            String[] lines = this.titleItems;
            int[] widths = new int[lines.length];
            if (lines != null) {
                int maxWidth = font.stringWidth(lines[0]);
                widths[0] = maxWidth;

                for(int i = 1; i < lines.length; ++i) {
                    int width = font.stringWidth(lines[i]);
                    widths[i] = width;
                    if (maxWidth < width) {
                        maxWidth = width;
                    }
                }
            }

            if (state != 101) {
                this.drawShapeFromList(graphics, this.titleLabels, screenWidth / 2, screenHeight - 25, !MainMIDlet.hasSave && this.selected == 5 ? 6 : this.selected, -1, null);
                // The arrows sit 42 plus 7 to 9 pixels from the centre, the offset changing every
                // two frames.
                int bounce = 6 + (this.ticks / 2 % 3 + 1);
                this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 - 42 - bounce, screenHeight - 25 + 9, 4, 0, null);
                this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 42 + bounce, screenHeight - 25 + 9, 4, 1, null);
            }
        }

    }

    /**
     * Draws the current state, then the loading overlay while loadPercent is positive, otherwise
     * any dialog on top. Exceptions are swallowed, so a failing frame is left partly drawn.
     */
    protected final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            switch(state) {
                case 0:
                case 1:
                case 100:
                    if (this.coverImage != null) {
                        // The splash and cover are drawn only while coverImage is set.
                        switch(this.fadeState) {
                            case 0:
                                if (state != 100) {
                                    if (AppResources.splashImages != null && AppResources.splashIndex < AppResources.splashImages.length) {
                                        graphics.setColor(AppResources.splashColors[AppResources.splashIndex]);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        graphics.drawImage(AppResources.splashImages[AppResources.splashIndex], screenWidth >> 1, screenHeight >> 1, 3);
                                        // Each splash image stays for splashDuration passes of
                                        // run's 500 ms wait, counted in idleTimer.
                                        if (this.idleTimer >= AppResources.splashDuration) {
                                            ++AppResources.splashIndex;
                                            this.idleTimer = 0;
                                        }

                                        // After the last image, ticks = 1 ends run's splash wait
                                        // on its next pass.
                                        if (AppResources.splashIndex >= AppResources.splashImages.length) {
                                            this.ticks = 1;
                                        }
                                    }
                                    break;
                                }

                                graphics.drawImage(this.coverImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                // The title animation cycles with ticks through the wrap in
                                // drawAnimation.
                                this.drawShapeFromList(graphics, this.titleSprites, screenWidth / 2, screenHeight / 2, this.ticks, -1, null);
                                break;
                            case 1:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }

                    if (state == 100) {
                        this.drawTitleMenu(graphics);
                        break;
                    }

                    if (state == 0) {
                        String loadingLine = getLine(this.strings[4], 0);
                        formatText(loadingLine, new String[]{new StringBuffer().append(this.ticks).toString()});
                    }
                    break;
                case 2: {
                    this.drawPanel(graphics, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
                    int bounce = this.ticks / 2 % 3 + 1;
                    drawTwoColorText("Âm nhạc", screenWidth / 2 - 40 - font.stringWidth("Âm nhạc") / 2, 66, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    if (this.musicLevel == 0) {
                        // Level 0 shows part 2; other levels draw the full bar (part 0) and then
                        // part 1 clipped to 4 + 5 * (level - 1) pixels, so level 1 shows 4 pixels
                        // and level 4 shows 19.
                        this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40, 68, 15, 2, null);
                    } else {
                        short[] barClip = new short[]{(short)(screenWidth / 2 + 40 - 9), 65, (short)(screenWidth / 2 + 40 - 9 + 4 + 5 * (this.musicLevel - 1)), 85};
                        this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40, 68, 15, 0, null);
                        this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40, 68, 15, 1, barClip);
                    }

                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40 - 22 - (this.optionCursor == 0 ? bounce : 0), 75, 4, 0, null);
                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40 + 22 + (this.optionCursor == 0 ? bounce : 0), 75, 4, 1, null);
                    drawTwoColorText("Tự động bổ máu", screenWidth / 2 - 40 - font.stringWidth("Tự động bổ máu") / 2, 126, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    String label = new StringBuffer().append(this.game.autoRecover[0]).append("%").toString();
                    // 0 percent is shown as a word instead of "0%".
                    if (this.game.autoRecover[0] == 0) {
                        label = "vô";
                    }

                    drawTwoColorText(label, screenWidth / 2 + 40 - font.stringWidth(label) / 2, 126, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40 - 22 - (this.optionCursor == 1 ? bounce : 0), 135, 4, 0, null);
                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40 + 22 + (this.optionCursor == 1 ? bounce : 0), 135, 4, 1, null);
                    Menu.drawSoftKeys(graphics, "Xác nhận", "Trở về", 10, screenHeight - 4, 0);
                    drawTwoColorText("Tự động bổ khí", screenWidth / 2 - 40 - font.stringWidth("Tự động bổ khí") / 2, 186, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    label = new StringBuffer().append(this.game.autoRecover[1]).append("%").toString();
                    if (this.game.autoRecover[1] == 0) {
                        label = "vô";
                    }

                    drawTwoColorText(label, screenWidth / 2 + 40 - font.stringWidth(label) / 2, 186, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40 - 22 - (this.optionCursor == 2 ? bounce : 0), 195, 4, 0, null);
                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 40 + 22 + (this.optionCursor == 2 ? bounce : 0), 195, 4, 1, null);
                    Menu.drawSoftKeys(graphics, "Xác nhận", "Trở về", 10, screenHeight - 4, 16777215);
                    break;
                }
                case 3:
                    this.drawPanel(graphics, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
                    // selected is passed as the first visible line.
                    Dialogs.get(this.game).drawLines(graphics, 10, 4, screenWidth - 10, screenHeight - 25, this.helpLines, this.selected, null, 16777215, 0, true);
                    Menu.drawSoftKeys(graphics, "Xác nhận", "Trở về", 10, screenHeight - 4, 16777215);
                    break;
                case 4:
                    this.drawPanel(graphics, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
                    Dialogs.get(this.game).drawLines(graphics, 10, 4, screenWidth - 10, screenHeight - 25, this.infoLines, this.selected, null, 16777215, 0, true);
                    Menu.drawSoftKeys(graphics, "Xác nhận", "Trở về", 10, screenHeight - 4, 16777215);
                    break;
                case 101:
                    if (this.grayscale) {
                        // render the scene off screen and draw it in grayscale
                        this.offscreen = Image.createImage(screenWidth, screenHeight);
                        this.offGraphics = this.offscreen.getGraphics();
                        this.game.dirtyFlags |= 1;
                        this.game.draw(this.offGraphics);
                        int width = this.offscreen.getWidth();
                        int height = this.offscreen.getHeight();
                        int[] pixels = new int[width * height];
                        this.offscreen.getRGB(pixels, 0, width, 0, 0, width, height);
                        this.offscreen = null;

                        for(int i = 0; i < pixels.length; ++i) {
                            int alpha = pixels[i] >> 24;
                            int red = pixels[i] >> 16 & 255;
                            int green = pixels[i] >> 8 & 255;
                            int blue = pixels[i] & 255;
                            // Weighted gray: red 200, green 100, blue 50 gives (600 + 600 + 50) /
                            // 10 = 125. Alpha is shifted down with its sign and back up, so it is
                            // kept.
                            int gray = (red * 3 + green * 6 + blue) / 10;
                            // Pure white pixels are stored with zero alpha; drawRGB with alpha
                            // processing then leaves the screen beneath them as it was.
                            if ((pixels[i] & 16777215) == 16777215) {
                                pixels[i] = 16777215;
                            } else {
                                pixels[i] = alpha << 24 | gray << 16 | gray << 8 | gray;
                            }
                        }

                        // The scan length is screenWidth, which matches the off-screen image made
                        // at screen size.
                        graphics.drawRGB(pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                    } else {
                        this.game.draw(graphics);
                        // The achievement banner runs three paints per shape and stops after the
                        // last: 8 shapes take 24 paints.
                        if (this.game.achievementPending) {
                            this.drawShapeFromList(graphics, this.bannerSprites, screenWidth / 2, screenHeight / 2, this.game.bannerTick / 3, -1, null);
                            this.drawShapeFromList(graphics, this.iconSprites, screenWidth / 2, 200, 1, 3, null);
                            drawOutlineText(this.game.achievementNames[this.game.achievementLast], screenWidth / 2, 200 + (30 - font.getHeight()) / 2, graphics, 16777215, 0, 17);
                            ++this.game.bannerTick;
                            if (this.game.bannerTick == ((short[])this.bannerSprites.elementAt(1)).length * 3) {
                                this.game.bannerTick = 0;
                                this.game.achievementPending = false;
                            }
                        }
                    }

                    // The title menu is drawn over play except while the game is busy with no menu
                    // items.
                    if (this.game.isBusy() && this.titleItems == null) {
                        break;
                    }

                    this.drawTitleMenu(graphics);
                    break;
                case 102:
                    fillBackground(graphics);
                    graphics.setColor(16777215);
                    graphics.drawString(getLine(this.strings[4], 7), screenWidth / 2 - font.stringWidth(getLine(this.strings[4], 7)) / 2, screenHeight / 2 - font.getHeight() / 2, 0);
                    return;
                case 103:
                    if (this.menu != null) {
                        this.menu.draw(graphics);
                    }
                    break;
                case 107: {
                    int top = (screenHeight - 60) / 2;
                    fillBackground(graphics);
                    this.drawShapeFromList(graphics, this.titleLabels, screenWidth / 2, top, 7, 0, null);
                    int bounce = this.ticks / 2 % 3 + 1;
                    if (this.selected == 0) {
                        this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2, top + 28, 15, 2, null);
                    } else {
                        // Same bar as on the settings screen, driven by selected.
                        short[] barClip = new short[]{(short)(screenWidth / 2 - 9), (short)(top + 25), (short)(screenWidth / 2 - 9 + 4 + 5 * (this.selected - 1)), (short)(top + 45)};
                        this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2, top + 28, 15, 0, null);
                        this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2, top + 28, 15, 1, barClip);
                    }

                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 - 22 - bounce, top + 35, 4, 0, null);
                    this.drawShapeFromList(graphics, this.uiFrames, screenWidth / 2 + 22 + bounce, top + 35, 4, 1, null);
                    String[] hintLines = wrapText("Tắt nhạc giúp chơi game mượt hơn", screenWidth - 20, false, 0, true);
                    graphics.setColor(16777215);
                    // If the hint would wrap, it is drawn as two fixed halves; otherwise on one
                    // line.
                    if (hintLines.length > 1) {
                        drawShadowText("Tắt nhạc giúp", screenWidth / 2 - font.stringWidth("Tắt nhạc giúp") / 2, 185, graphics, 16777215, 0);
                        drawShadowText("chơi game mượt hơn", screenWidth / 2 - font.stringWidth("chơi game mượt hơn") / 2, 205, graphics, 16777215, 0);
                    } else {
                        drawShadowText("Tắt nhạc giúp chơi game mượt hơn", screenWidth / 2 - font.stringWidth("Tắt nhạc giúp chơi game mượt hơn") / 2, 180, graphics, 16777215, 0);
                    }

                    Menu.drawSoftKeys(graphics, "Xác nhận", "", 5, screenHeight, 16777215);
                    break;
                }
                case 108: {
                    fillBackground(graphics);
                    // The intro advances per paint, not per loop frame: each shape shows for three
                    // paints.
                    ++this.introTick;
                    int frame = this.introTick / 3;
                    this.drawShapeFromList(graphics, this.introSprites, screenWidth / 2, screenHeight / 2, frame, -1, null);
                    // The flash ramps up and down: frames 30-34 give 33, 66, 99, 66, 33 percent,
                    // and frames 152-154 give 33, 66, 99.
                    if (frame >= 30 && frame <= 34 || frame >= 152 && frame <= 154) {
                        if (frame <= 32) {
                            this.flashPercent = (frame - 29) * 33;
                        } else if (frame <= 37) {
                            this.flashPercent = (35 - frame) * 33;
                        } else {
                            this.flashPercent = (frame - 151) * 33;
                        }

                        short width = screenWidth;
                        short height = screenHeight;
                        // white flash with alpha taken from flashPercent
                        int argb = this.flashPercent * 255 / 100 << 24 | 16777215;
                        // DirectGraphics fills with an ARGB colour, giving a translucent white
                        // that MIDP Graphics cannot draw; 99 percent gives alpha 252.
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        directGraphics.fillPolygon(new int[]{0, width, width, 0}, 0, new int[]{0, 0, height, height}, 0, 4, argb);
                    }

                    Menu.drawSoftKeys(graphics, "", "Bỏ qua", 10, screenHeight - 4, 16777215);
                    break;
                }
                default:
                    break;
            }

            // The overlay covers the whole screen; before a scene is set it shows only the
            // percent.
            if (this.loadPercent > 0 && this.loaded) {
                fillBackground(graphics);
                int titleY = screenHeight / 4;
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append(this.loadPercent).append("%").toString(), screenWidth - 50, screenHeight - 30, 0);
                if (this.game == null || this.game.currentScene < 0) {
                    return;
                }

                ++this.animTick;
                if (this.animTick > 1000) {
                    this.animTick = 0;
                }

                // The spinner cycles through 12 frames, two paints each.
                int animFrame = this.animTick / 2 % 12;
                this.drawShapeFromList(graphics, this.spinnerSprites, screenWidth / 2, screenHeight - 10, animFrame, -1, null);
                String mapName = getLine(this.strings[7], this.game.currentScene);
                int nameWidth = font.stringWidth(mapName);
                int nameX = screenWidth - nameWidth >> 1;
                graphics.setColor(16777215);
                graphics.drawString(mapName, nameX + 2, titleY - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                String level;
                // The recommended-level line is left out when the scene's line in strings[16] is
                // "0".
                if (!(level = getLine(this.strings[16], this.game.currentScene)).equals("0")) {
                    String levelText = new StringBuffer().append("Đề nghị cấp ").append(level).append("").toString();
                    int levelWidth = font.stringWidth(levelText);
                    int levelX = screenWidth - levelWidth >> 1;
                    graphics.setColor(16777215);
                    graphics.drawString(levelText, levelX + 2, titleY - font.getHeight() / 2 + 30, Graphics.TOP | Graphics.LEFT);
                }

                // A tip that wraps is drawn with the dialog line drawer; a one-line tip is
                // centred.
                String[] tips = wrapText(getLine(this.strings[9], this.tipIndex), screenWidth - 40, false, 0, true);
                graphics.setColor(16777215);
                drawShadowText("Lời khuyên:", screenWidth / 2 - font.stringWidth("Lời khuyên:") / 2, screenHeight / 2 - 15, graphics, 16777215, 0);
                if (tips.length > 1) {
                    Dialogs.get(this.game).drawLines(graphics, 20, screenHeight / 2 + 10, screenWidth - 40, 150, tips, 0, null, 16777215, 0, false);
                    return;
                }

                drawShadowText(getLine(this.strings[9], this.tipIndex), screenWidth / 2 - font.stringWidth(getLine(this.strings[9], this.tipIndex)) / 2, screenHeight / 2 + 10, graphics, 16777215, 0);
                return;
            }

            // Dialogs are drawn last so they lie over every state.
            if (Dialogs.instance == null) {
                return;
            }

            Dialogs.get(this.game).draw(graphics);
        } catch (Exception ex) {
        }

    }

    private static void fillBackground(Graphics graphics) {
        graphics.setColor(2296324);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each channel is shifted by strength and clamped to 0-255: 0x805020 with -64 gives red 64,
     * green 16, blue 0.
     */
    static void setShadeColor(Graphics graphics, int color, int strength) {
        int[] channels = new int[3];

        for(int i = 0; i < 3; ++i) {
            // i = 0 takes blue, 1 green and 2 red, so setColor receives the channels in reverse
            // order.
            channels[i] = color >> (i << 3) & 255;
            channels[i] += strength;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }

        graphics.setColor(channels[2], channels[1], channels[0]);
    }

    /**
     * The key is not reported again until pressed anew.
     */
    protected final void resetInput() {
        this.keyReleaseFlag = 0;
        this.heldKey = 0;
        this.keyRepeatTimer = 0;
        this.keyCooldown = 0;
    }

    /**
     * Returns the key to act on this frame, or 0; the held key is reported on every poll while
     * held and no delay is pending. A release is applied only after the key is read, so a key
     * pressed and released between two polls is still reported once.
     */
    protected final int pollKey() {
        int out = 0;
        if (this.keyCooldown > 0) {
            --this.keyCooldown;
        }

        if (this.keyRepeatTimer > 0) {
            --this.keyRepeatTimer;
            out = 0;
        } else if (this.heldKey != 0) {
            out = this.heldKey;
            if (this.keyRepeatTimer < 0) {
                this.keyRepeatTimer = 0;
            }
        }

        if (this.keyReleaseFlag != 0) {
            this.keyReleaseFlag = 0;
            this.heldKey = 0;
            this.keyRepeatTimer = 0;
            this.keyCooldown = 16;
        }

        return out;
    }

    /**
     * Only the release of the held key counts; pollKey applies it.
     */
    protected final void keyReleased(int key) {
        if (this.heldKey != 0 && this.heldKey == key) {
            this.keyReleaseFlag = -1;
            if (this.keyCooldown <= 0) {
                this.keyCooldown = 8;
            }
        }

    }

    /**
     * Translates the code through keyMap, first match winning, makes it the held key, and on the
     * suspended screen resumes play.
     */
    protected final void keyPressed(int key) {
        if (this.keyMap != null) {
            // keyMap holds pairs of (device code, game code)
            for(int i = 0; i < this.keyMap.length; i += 2) {
                if (key == this.keyMap[i]) {
                    key = this.keyMap[i + 1];
                    break;
                }
            }
        }

        // Pressing the held key again changes nothing; a new key replaces the held one and cancels
        // a pending release.
        if (this.heldKey != key) {
            if (this.heldKey == 0 && this.keyCooldown <= 0) {
                this.keyRepeatTimer = -1;
            } else {
                this.keyRepeatTimer = 0;
            }

            this.heldKey = key;
            this.keyReleaseFlag = 0;
        }

        // Any key on the suspended screen restores the saved state and music and asks for a
        // redraw; when firstRun is false it first sets exitRequested and calls MainMIDlet.exit.
        if (state == 102) {
            this.heldKey = 100;
            int pressed = this.heldKey;
            if (!this.firstRun) {
                this.exitRequested = true;
                MainMIDlet.exit();
            }

            if (pressed == 100) {
                System.gc();
                state = this.lastState;
                this.paused = false;
                this.playMusic(this.lastMusicId, this.lastLoopCount);
                if (this.game != null) {
                    this.game.dirtyFlags |= 2;
                }
            }

            this.resetInput();
        }

    }

    /**
     * Remembers the state unless already suspended, so a second hide does not overwrite it with
     * 102.
     */
    protected final void hideNotify() {
        // Stops only while sound is on; lastMusicId keeps the tune for resuming.
        this.playMusic(-1, 0);
        if (state != 102) {
            this.lastState = state;
        }

        state = 102;
        this.paused = true;
    }

    /**
     * Unpauses the loop and forces a full redraw, but state stays 102 until a key is pressed.
     */
    protected final void showNotify() {
        this.paused = false;
        this.wasShown = false;
        if (this.game != null) {
            this.game.dirtyFlags = 127;
        }

    }

    /**
     * Returns the absolute anchor of one part, with the same wrap and bias as drawAnimation; null
     * when the set has fewer than two elements, the shape has no parts, or part is past the last.
     */
    final short[] getShapeOffset(short[] out, Vector vec, int x, int y, int shape, int part) {
        if (vec.size() < 2) {
            return null;
        } else {
            short[] shapeIds = (short[])vec.elementAt(1);
            int index = shape % shapeIds.length;
            int[] parts;
            if ((parts = this.shapeParts[shapeIds[index]]).length <= 0) {
                return null;
            } else if (part > parts.length - 1) {
                return null;
            } else {
                int dx = (parts[part] >> 10 & 1023) - 512;
                int dy = (parts[part] & 1023) - 512;
                return new short[]{(short)(dx + x), (short)(dy + y)};
            }
        }
    }

    /**
     * Draws one character per part of the shape, each at its part's offset shifted left by half
     * the text width plus 7: 3 characters with 8-pixel pieces shift 19 pixels. Glyph shape 11, 12
     * or 13 is used when the part's image id is 3, 4 or 5, else 7. Characters beyond the part
     * count are not drawn.
     */
    final void drawDigits(Graphics graphics, Vector vec, int x, int y, int shape, String text, short[] clip) {
        if (vec.size() < 2) {
            return;
        }

        short[] shapeIds = (short[])vec.elementAt(1);
        int index = shape % shapeIds.length;
        int[] parts;
        if ((parts = this.shapeParts[shapeIds[index]]).length <= 0) {
            return;
        }

        for(int i = 0; i < parts.length && i < text.length(); ++i) {
            int piece = parts[i] >> 20 & 4095;
            int dx = (parts[i] >> 10 & 1023) - 512;
            int dy = (parts[i] & 1023) - 512;
            int pieceWord = piece << 1;
            int pieceWidth = this.frameData[pieceWord + 1] >> 12 & 4095;
            int digitShape = 7;
            if ((this.frameData[pieceWord] >> 22 & 1023) == 3) {
                digitShape = 11;
            }

            if ((this.frameData[pieceWord] >> 22 & 1023) == 4) {
                digitShape = 12;
            }

            if ((this.frameData[pieceWord] >> 22 & 1023) == 5) {
                digitShape = 13;
            }

            this.drawTextSprites(graphics, x + dx - pieceWidth * text.length() / 2 - 7, y + dy, new StringBuffer().append(text.charAt(i)).toString(), false, clip, digitShape, pieceWidth);
        }

    }

    /**
     * Mode 0 only lowers the counts, so memory is freed by the next purge pass; the emptied tables
     * are reloaded by the next loadMap.
     */
    protected final void clearSpriteLists() {
        this.releaseVector(this.uiSprites, 0);
        this.releaseVector(this.iconSprites, 0);
        this.releaseVector(this.effectSprites, 0);
        this.releaseVector(this.bgSprites, 0);
        this.releaseVector(this.bannerSprites, 0);

        for(int i = 0; i < this.vectorPools.length; ++i) {
            this.releaseVector(this.vectorPools[i], 0);
        }

        this.unitTable.removeAllElements();
        this.skillTable.removeAllElements();
        this.ruleTable.removeAllElements();
        this.itemTable.removeAllElements();
        this.consumableTable.removeAllElements();
        this.fruitTable.removeAllElements();
        this.materialTable.removeAllElements();
        this.questTable.removeAllElements();
        this.triggerTable.removeAllElements();
    }

    /**
     * Returns the shape's last part when its top byte is 255, the marker drawing skips, else -1:
     * (last >> 23) & 510 equals 510 exactly when bits 24-31 are set, bit 23 being masked out.
     */
    public final int getShapeId(int shape) {
        int last;
        return ((last = this.shapeParts[shape][this.shapeParts[shape].length - 1]) >> 23 & 510) == 510 ? last : -1;
    }

    /**
     * An index out of range returns 0.
     */
    public final int dataAt(int index) {
        return index >= 0 && index < this.counterValues.length ? this.counterValues[index] : 0;
    }

    /**
     * Moves one image reference from the row's current image to column's, then runs the
     * purge-and-load pass with progress hidden, freeing the old image if unused and loading the
     * new one. Column 0 restores the base image, since remapIndex 0 turns the row off in drawPart.
     */
    public final void swapRemap(int row, int column) {
        if (this.remapTable != null) {
            short oldImage = this.remapTable[row][this.remapIndex[row]];
            short newImage = this.remapTable[row][column];
            this.imageRefCounts[oldImage]--;
            this.imageRefCounts[newImage]++;
            this.remapIndex[row] = (short)column;
            this.showProgress = false;
            this.updateRefs(null, null, 2);
            this.showProgress = true;
        }
    }

    /**
     * Ids above 20 load /<id>.wav into slot id - 20, so 22 goes to slot 2; other ids load
     * /<id>.mid into slot 0, the slot playMusic uses. Errors are swallowed.
     */
    private void loadSound(int id) {
        try {
            InputStream is;
            if (id > 20) {
                is = this.getClass().getResourceAsStream((new StringBuffer().append("/").append(id).append(".wav")).toString());
                this.players[id - 20] = Manager.createPlayer(is, "audio/wav");
            } else {
                is = this.getClass().getResourceAsStream((new StringBuffer().append("/").append(id).append(".mid")).toString());
                this.players[0] = Manager.createPlayer(is, "audio/midi");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays id in slot 0 with loopCount, where -1 repeats without end per MMAPI, or stops for id
     * -1; does nothing while sound is off. A different id replaces the player, and a player
     * already started only has its volume updated. Failures are swallowed.
     */
    final void playMusic(int id, int loopCount) {
        if (this.soundOn) {
            try {
                VolumeControl volumeControl;
                if (id == -1) {
                    if (this.players[0] != null) {
                        this.players[0].stop();
                        this.players[0].close();
                        this.players[0] = null;
                    }

                    return;
                }

                if (this.players[0] == null) {
                    this.loadSound(id);
                } else if (this.lastMusicId != id) {
                    this.players[0].deallocate();
                    this.players[0].close();
                    this.players[0] = null;
                    this.loadSound(id);
                }

                // already started: only adjust the volume
                if (this.players[0].getState() == Player.STARTED) {
                    if ((volumeControl = (VolumeControl)this.players[0].getControl("VolumeControl")) != null) {
                        switch(this.volume) {
                            case 1:
                                volumeControl.setLevel(20);
                                break;
                            case 2:
                                volumeControl.setLevel(40);
                                break;
                            case 3:
                                volumeControl.setLevel(60);
                                break;
                            case 4:
                                volumeControl.setLevel(80);
                        }
                    }

                    return;
                }

                // Id and count are stored only when playback starts, so they name the tune to
                // resume after a suspend.
                this.lastMusicId = (byte)id;
                this.lastLoopCount = (byte)loopCount;
                this.players[0].setLoopCount(loopCount);
                // Volume is set after realize, since MMAPI controls are obtained from a realized
                // player, and before start so playback begins at the chosen level.
                this.players[0].realize();
                if ((volumeControl = (VolumeControl)this.players[0].getControl("VolumeControl")) != null) {
                    switch(this.volume) {
                        case 1:
                            volumeControl.setLevel(20);
                            break;
                        case 2:
                            volumeControl.setLevel(40);
                            break;
                        case 3:
                            volumeControl.setLevel(60);
                            break;
                        case 4:
                            volumeControl.setLevel(80);
                    }
                }

                this.players[0].prefetch();
                this.players[0].start();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Reads each map file only as far as its layer count and gives game.flagTable one entry per
     * layer, layer 0 included, all set to 1. The fields read past follow loadMap's layout and must
     * stay in step with it; a map that fails to parse keeps whatever entry it had.
     */
    final void loadResMaps(boolean unused) {
        if (this.sectionOffsets[5] != null) {
            for(int index = 0; index < this.sectionOffsets[5].length; ++index) {
                String name = "/resmap" + index + ".bin";
                InputStream is = this.getClass().getResourceAsStream(name);
                DataInputStream dis = new DataInputStream(is);

                try {
                    try {
                        dis.readUTF();
                        readArray(dis, 0, 2);
                        readArray(dis, 0, 2);
                        dis.readUTF();
                        readArray(dis, 0, 0);
                        readArray(dis, 0, 1);
                        readArray(dis, 12, 3);
                        readArray(dis, 5, 1);

                        short pointCount = dis.readShort();
                        if (pointCount > 0) {
                            readArray(dis, pointCount << 1, 2);
                        }

                        for(int list = 0; list < 2; ++list) {
                            short count = dis.readShort();

                            for(int i = 0; i < count; ++i) {
                                dis.readShort();
                            }
                        }

                        short layerCount = dis.readShort();
                        this.game.flagTable[index] = new byte[layerCount + 1];

                        for(int i = 0; i < this.game.flagTable[index].length; ++i) {
                            this.game.flagTable[index][i] = 1;
                        }
                    } catch (Exception ex) {
                    }

                    dis.close();
                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * Throws t unchanged whatever its type: the cast to T is unchecked and erased, so checked
     * exceptions pass without a throws clause. The RuntimeException return type only lets callers
     * write throw rethrow(t); it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
