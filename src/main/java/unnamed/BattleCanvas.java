/*
 * Holds, as fields, the state of a final LCDUI Canvas that also implements Runnable, so one object
 * can be both painted by the display and handed to a Thread. Instance fields keep images,
 * animations, effects, unit arrays, counters and flags. Static fields, such as the byte state, the
 * lookup tables, the string and byte data, the MIDlet and the elapsed time, are shared by every
 * instance of the class.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas
        implements Runnable {


    /**
     * Each row of a short[][] is its own array, so rows may differ in length, and entries range
     * from -32768 to 32767.
     */
    private short[][] tileMap;

    private int menuIndex;
    private int playerCount;
    private int enemyCount;

    private int activeIndex;

    private int targetIndex;
    private int actionMode;
    private int cursor;


    private int[] damages;
    /**
     * This C-style bracket placement declares the same type as int[].
     */
    private int selectedTile[];

    private int cultivation;
    private int frameCount;
    private int stepCount;

    private short[] commandBuffer;

    private Character[] units;
    private Character[] enemies;

    /**
     * A raw Vector returns its elements as Object, so readers must cast them, and each Vector
     * method is synchronized on the Vector.
     */
    private Vector effects;

        /**
         * Package-private and static, so every class in the unnamed package reads and writes one
         * shared value, which starts at 0.
         */
        static byte state;

    private boolean battleOver;

    private Image backgroundImage;

    private Graphics backGraphics;

    private boolean firstFrame;

    private Hud bufferRenderer;
    private int frameCounter;


    private Image cursorImage;
    private Image barImage;
    private Image addHpImage;
    private Image gaugeImage;

    /**
     * Static, so both tables are shared by all instances and stay null until something assigns
     * them.
     */
    static private int[][] anchorPositions;
    static private int[][] colorTable;

    private Image backgroundImage2;
    private Image[] frameImages;
    int[] heightMap;
    private Game game;

    private int menuX;
    private int frameY;
    private int frameDelay;
    private int itemHeight;

    private int activeUnit;
    private int phase;

    private Animation cursorAnim;
    private int cursorFrame;

    private Animation enemyAnim;
    private Animation bulletSprite;
    private int enemyFrame;
    private int ammo;
    private Animation anCursor;
    private int cardOffset;
    private int delayTicks;
    private int damage;
    private int combo;
    private boolean fadingOut;
    private Image panelImage;
    private Effect[] effectSprites;
    /**
     * Once allocated, every entry of a boolean array starts as false.
     */
    private boolean[] buttonPressed;
    private Effect attackSprite;
    private Effect jumpIndicator;
    private boolean indicatorShown;

    private Effect attackCursor;
    private Effect dashIndicator;
    private Effect blockIndicator;
    private Effect fireButton;
    private boolean buttonsVisible;
    private Effect arrowIcon;
    private Effect idleSprite;
    private Effect effect;
    private Effect backButton;
    private Effect overlayEffect;
    private boolean actionLocked;
    private int[] damagePosX;
    private int[] damagePosY;
    private int[] damageCounts;

    private boolean[] collisionFlags;

    private int animState;

    private int[] damageAmounts;

    private int hitTimer;
    private int hitCount;

    private int[] addHpX;
    private int[] addHpY;
    private int[] addHpPhase;
    private boolean[] addHpActive;
    private int addHpCount;
    private int[] addHpValues;

    private int nextSpawnTick;

    private int exitX;

    private int[] battleReady;

    private int[] knockbackDone;
    private int[] bonusPhase;
    private boolean[] bonusActive;
    private int bonusTimer;
    private int[] animFrames;
    private int animIndex;
    private Effect currentButton;

    private boolean finishStarted;
    private boolean dodged;
    private boolean critical;
    private boolean counterAttack;
    private boolean dodgeFlag;
    private int barX;
    private int barY;
    private int[] rewardValues;
    private boolean fromLoad;
    private int[][] baseStats;
    private int[][] bonusStats;
    private boolean optionEnabled[];


    /**
     * Static, so both the string table and the byte data outlive any single canvas and are seen by
     * all of them.
     */
    private static String[] stringTable;
    private static byte[] data;
    /**
     * The explicit 0 matches Java's default, so each new instance starts counting from zero.
     */
    private int decodeCount = 0;

    private int frameMillis;

    private long startTime;

    /**
     * Static long, so this value is kept across instances of the canvas.
     */
    private static long elapsedMillis;

    private static MIDlet midlet;
    private Image loadingImage;


    /**
     * A byte holds -128 to 127, and every new instance starts at 2.
     */
    private byte difficulty = 2;
    /**
     * Allocated with each instance as 256 zero bytes; final fixes only the array reference, so its
     * entries can still be overwritten.
     */
    private final byte[] byteTable = new byte[256];
    private int readPos;
    private int writePos;
    private int chunkSize;
    private int chunkCount;
    private int checksum;
    private int keyIndex;
    private int keyLength;
    private long lastTick;
    private int tickCount;
    private byte[] workBuffer;
    private int[] workValues;
    /**
     * Static, so a single count is shared by all instances rather than kept per object.
     */
    private static int instanceCount;
    private static int guardInt0 = 1066580180;
    private static long guardLong1 = -1155542927;
    private static int guardInt2 = 466737049;
    private static long guardLong3 = -1155542927;
    private static int guardInt4 = 19526;
    private static long guardLong5 = 19526;
    private static int guardInt6 = 1446544515;
    private static long guardLong7 = 1632389226;
    private static int guardInt8 = 19526;
    private static long guardLong9 = -1836062429;
    private static int guardInt10 = -470195720;
    private static long guardLong11 = -1653780166;
    private static int guardInt12 = 1808939104;
    private static long guardLong13 = 19526;
    private static int guardInt14 = -1380423650;
    private static long guardLong15 = -339609266;
    private static int guardInt16 = -1653780166;
    private static long guardLong17 = 1502230948;
    private static int guardInt18 = 19526;
    private static long guardLong19 = 1632389226;
}
