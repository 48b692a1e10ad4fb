/*
 * Holds, as fields, the state of a final LCDUI Canvas that also implements Runnable, so one object
 * can be both painted by the display and handed to a Thread. Instance fields keep images,
 * animations, effects, unit arrays, counters and flags. Static fields, such as the byte state, the
 * lookup tables, the string and byte data, the MIDlet and the elapsed time, are shared by every
 * instance of the class.
 */
package unnamed;
import com.mobai.client.GameMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas
        implements Runnable {


    /**
     * Each row of a short[][] is its own array, so rows may differ in length, and entries range
     * from -32768 to 32767.
     */
    /**
     * Rows of {item id, 1}, rebuilt on every loadResources call and passed to itemMenu.draw in
     * state 40.
     */
    private short[][] shopItems;

    private int menuIndex;
    /**
     * playerCount bounds the loop that reactivates units. enemyCount bounds updateEnemyStates and
     * most of the area-hit loops.
     */
    private int playerCount;
    private int enemyCount;

    /**
     * Index into unit of the acting character; moveActorCursor cycles it, and most draw methods
     * branch on unit[activeIndex].type.
     */
    /**
     * Index into units of the party member acting.
     */
    /**
     * Index of the party member whose action is playing; it selects the home slot in partyHomes
     * and whose side decides how the approach ends.
     */
    /**
     * Index into units of the unit whose animation stepScript, triggerEvent and the set*Action
     * methods read and change.
     */
    private int activeIndex;
    /**
     * The index of the enemy that is acting now.
     */
    /**
     * Index into enemies of the enemy acting; runEnemyTurn passes it to nextActiveEnemy to move
     * on to the next enemy.
     */
    /**
     * Index into enemies of the enemy whose attack stepEnemyScript() is animating.
     */
    private int actingEnemy;

    /**
     * Target index, cycled over 0..playerCount-1 in handleAllyTarget; it also indexes enemy in
     * drawTargetEffect, and -1 means no target in updateActors.
     */
    /**
     * Index of the chosen target. It is an enemy slot in state 2, an ally slot in state 3, and -1
     * when the action has no single target.
     */
    /**
     * Slot hit by the current action; a value of -1 in an enemy skill makes resolveEnemyAction charge the gauge of
     * every active party member.
     */
    /**
     * Index of the single target of the current action, or -1 when the action covers every active
     * fighter on the receiving side.
     */
    // index of the enemy currently acting
    /**
     * Used two ways: as an index into enemies when a unit's hit lands, and as an index into units
     * and partyHomes rows when the acting enemy approaches or returns.
     */
    private int targetIndex;
    /**
     * Skill slot chosen for the acting unit; it indexes skills when MP is refunded and selects
     * which effect method draws.
     */
    /**
     * Skill slot of the acting unit, as returned by findUsableSkill. It indexes skills[] for MP cost
     * and type checks.
     */
    /**
     * Skill slot passed as skillIndex to the apply methods.
     */
    /**
     * Read by the set*Action methods only while actionKind is 3, where it picks the animation and
     * Effect to start. updateEnemyStates also passes it with actionKind to applyEnemyAction.
     */
    private int skillSlot;
    private int cursor;


    /**
     * Per-slot HP changes for the current action, indexed like the side being hit; the applyDamageTo
     * methods subtract each entry from HP, and it may be null when a skill type fills nothing.
     */
    /**
     * Damage or heal amounts indexed by fighter slot; single-target entries are split, and
     * all-target entries are taken per active fighter.
     */
    private int[] damages;
    /**
     * This C-style bracket placement declares the same type as int[].
     */
    /**
     * Two-element array {itemHp, itemMp} filled on an actionKind-5 confirm; updateActors copies it into
     * itemNumValues, so it must be set before cureEffect reaches step 2.
     */
    private int itemRestore[];

    /**
     * Reused during the payout as the experience total: first the sum of enemy expReward, then
     * the level-gap-scaled value, then that value times getExpScale().
     */
    private int expGained;
    private int cultivationGained;
    /**
     * Per-instance int that starts at 0 with no explicit initializer; each new canvas gets its own
     * gold total, unlike the static fields below.
     */
    private int goldGained;

    /**
     * Item ids dropped by the battle; negative entries are empty slots and are not listed on the
     * victory screen.
     */
    /**
     * One entry per enemy picked during the payout; -1 marks an enemy that produced nothing.
     */
    private short[] droppedItems;

    private Character[] units;
    Character[] enemies;

    /**
     * A raw Vector returns its elements as Object, so readers must cast them, and each Vector
     * method is synchronized on the Vector.
     */
    private Vector actors;

        /**
         * Package-private and static, so every class in the unnamed package reads and writes one
         * shared value, which starts at 0.
         */
    /**
     * Static, so one value is shared by every instance; render switches on it, and loadResources
     * sets it to 25.
     */
    /**
     * Current battle state, shared statically and read by updateState and drawActorInfo. Message
     * states 50 to 57 all wait for fire and then call runPlayerTurn.
     */
    /**
     * Battle step code set here: 0 hands control to the party, 12 follows an enemy action, 16
     * follows the fall of every enemy, 17 the fall of every party member, and 23 and 24 mark
     * status handling for a party member or an enemy.
     */
    /**
     * Battle phase code shared by every instance; update() treats 16 as the payout countdown, 25
     * as keeping the background, 5 and 12 as keeping the damage arrays, and 7 as running the key-sequence
     * timer.
     */
    /**
     * Shared state code: 0 after resetFighters, 1 on menu cancel, 5 for the result screen, 30 to
     * 32 for the lowest flagged slot, and 40 once a menu choice starts a battle.
     */
        static byte state;

    private boolean battleOver;

    private Image offscreenImage;

    private Graphics offscreenGraphics;

    /**
     * Stays true until the first state-25 frame has been painted into offscreenGraphics; render returns
     * right after that paint, so nothing reaches the screen on that frame.
     */
    private boolean firstFrame;

    private Hud bufferRenderer;
    private int frameCounter;


    private Image hurtImage;
    private Image critHurtImage;
    private Image addHpImage;
    private Image statusIconImage;

    /**
     * Static, so both tables are shared by all instances and stay null until something assigns
     * them.
     */
    /**
     * Three rows of two ints each, set in the first static block; rows are reached as
     * anchorPositions[0] to anchorPositions[2], and any index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    /**
     * Per-enemy-slot coordinates with [i][0] as x and [i][1] as y; row 0 is also where overlayEffect
     * plays while actionLocked is set.
     */
    /**
     * One {x, y} pair per screen effect, indexed in parallel with deathEffects and deathEffectActive.
     */
    /**
     * Home [x, y] of each enemy slot; approaches are measured from it and a struck enemy is put
     * back on it.
     */
    /**
     * Rows of two ints, x then y, indexed by enemy index. The acting enemy is put back at its own
     * row when it leaves state 6.
     */
    static private int[][] anchorPositions;
    /**
     * Three rows of two ints, the same shape as anchorPositions; the second column of each row
     * (200, 240, 160) matches the second column of anchorPositions row for row, so code that pairs
     * the two tables by row index sees equal second values.
     */
    /**
     * Each row i holds the x and y of party member i.
     */
    /**
     * Home [x, y] of each party slot, used to send a fighter back after its strike.
     */
    /**
     * Rows of two ints, x then y, indexed by targetIndex. They give the spot the acting enemy
     * moves toward and the spot a dodging target is reset to.
     */
    static private int[][] partyHomes;

    private Image battleBackground;
    private Image[] frameImages;
    int[] heightMap;
    private Game game;

    private int menuX;
    private int frameY;
    private int menuCellWidth;
    private int itemHeight;

    /**
     * Selected cell (0 to 6) of the command grid in state 1. The arrow keys move it through a
     * fixed neighbour table in updateState.
     */
    private int commandCell;
    /**
     * actionKind 3 enables the skill-effect draw methods; actionKind 5 switches confirm to the
     * item-targeting path.
     */
    /**
     * Records which command started the action. A value of 3 marks a skill, so backing out of
     * targeting calls changeMp with that skill's cost.
     */
    /**
     * Action kind shared by the resolve and apply methods: 0 is a plain attack, 3 a skill, and 5
     * an item in applyPlayerAction.
     */
    /**
     * Only the values 3 and 0 change anything in the set*Action methods. 3 starts the skillSlot
     * animation, and 0 puts the unit into state 2.
     */
    private int actionKind;

    private Animation cursorAnim;
    private int cursorFrame;

    private Animation selectPlayerAnim;
    private Animation selectEnemyAnim;
    private int selectPlayerFrame;
    /**
     * Frame counter of selectEnemyAnim, advanced and wrapped on every drawEnemyMarker call.
     */
    private int selectEnemyFrame;
    private Animation anCursor;
    /**
     * Toggles between 0 and 1 each frame to pick one of the two frames of the key-sequence cursor
     * cell.
     */
    private int qteBlink;
    /**
     * Key-sequence grid cell from 1 to 9; 0 leaves the cursor at its default spot.
     */
    /**
     * Key code that handleUltimateKeys compares with Game.lastKey() during the ultimate's key sequence.
     */
    private int qteKey;
    /**
     * Number of correct keys entered so far in state 7. Three matches in a row fire the ultimate.
     */
    private int qteHits;
    /**
     * Tick counter from 0 to 45 while qteRunning; it also sets the colour and width of the
     * countdown bar.
     */
    private int qteTicks;
    private boolean qteRunning;
    private Image panelImage;
    // death effect shared by the three enemy slots
    /**
     * One per enemy slot; applyDamageToEnemies rewinds an entry's frames when that enemy dies.
     */
    private Effect[] deathEffects;
    /**
     * Once allocated, every entry of a boolean array starts as false.
     */
    /**
     * Start flags for deathEffects; drawEffects clears each flag when its effect finishes.
     */
    /**
     * Set per enemy slot by applyDamageToEnemies when that enemy's HP reaches zero or below.
     */
    private boolean[] deathEffectActive;
    private Effect cureEffect;
    private Effect thunderEffect;
    /**
     * Set to true by setPlayerAction when skillSlot is 2.
     */
    private boolean thunderActive;

    private Effect baodouEffect;
    private Effect defenceUpEffect;
    private Effect powerUpEffect;
    private Effect suckBloodEffect;
    /**
     * True while the ping effect plays at the actor, false while it plays at the target.
     */
    private boolean suckBloodAtActor;
    private Effect waterEffect;
    private Effect tauntEffect;
    private Effect mirrorEffect;
    /**
     * Shared by every hit step. Each use sets its type, rewinds it to frame 0 and draws it once at
     * an offset from the target's posX and posY.
     */
    private Effect swordEffect;
    private Effect overlayEffect;
    private boolean actionLocked;
    /**
     * damagePosX, damagePosY, damageSteps, damageActive and damageAmounts are parallel arrays
     * indexed below damageNumCount, and render nulls them all together.
     */
    private int[] damagePosX;
    private int[] damagePosY;
    /**
     * Per-entry counters allocated next to the damage positions, sized by damageNumCount.
     */
    private int[] damageSteps;

    /**
     * Per-entry visibility flags for damage numbers; an entry stays hidden until
     * markDamageActive() sets it.
     */
    private boolean[] damageActive;

    /**
     * Number of damage entries to build; 1 for a single hit and 4 for the four-stage attacks.
     */
    /**
     * Number of damage slots the current action will use. For single-target scripts it is the hit
     * count, for example 3 for triggerEvent animIndex 6 with hits at steps 3, 5 and 9. For area
     * actions it is the live enemy count.
     */
    private int damageNumCount;

    private int[] damageAmounts;

    /**
     * damageStepX and damageStepY are the per-step x and y offsets for damage numbers (5 and 7), not a
     * view position.
     */
    private int damageStepX;
    private int damageStepY;

    private int[] addHpX;
    private int[] addHpY;
    private int[] addHpPhase;
    private boolean[] addHpActive;
    /**
     * Number of heal-number entries in the addHp arrays, which render nulls once the last one
     * finishes.
     */
    /**
     * Number of heal entries initHealArrays() builds.
     */
    /**
     * Set to 1 for type-1 animIndex 8, or to countActivePlayers() for stateCodes 9 and 13, just
     * before initHealArrays runs.
     */
    private int addHpCount;
    private int[] addHpValues;

    private int nextSpawnTick;

    /**
     * Per-step vertical offset for heal numbers, 5 by default.
     */
    private int addHpStepY;

    /**
     * X positions of the rising numbers drawn by paintItemNumbers(); it is paired with
     * itemNumY, itemNumStep, itemNumActive and itemNumValues, all of length itemNumCount.
     */
    private int[] itemNumX;

    private int[] itemNumY;
    private int[] itemNumStep;
    private boolean[] itemNumActive;
    /**
     * Count of rising-number slots; it is reset to 0 once the last slot finishes.
     */
    private int itemNumCount;
    private int[] itemNumValues;
    /**
     * Pixels a rising number climbs on each painted frame.
     */
    private int itemNumRise;
    private Effect iceDragonEffect;

    /**
     * Set once the closing effect for a kind-2 unit has started, so checkEndTurn starts it only
     * once.
     */
    private boolean finishStarted;
    /**
     * When true, the acting enemy's return from state 6 also puts units[targetIndex] back at its
     * partyHomes row. The flag is cleared there, so this happens once per return.
     */
    private boolean dodged;
    /**
     * When true, the first hit step of a strike only shifts the target by -evadeShift, and the later hit
     * steps of that animation are skipped, so no damage slots are prepared.
     */
    private boolean enemyEvaded;
    /**
     * Result of the acting party member's luck roll; it doubles damage in computeDamage and grants
     * that member chargeGauge(5).
     */
    private boolean playerCritical;
    /**
     * Result of the acting enemy's luck roll; computeDamage reads it together with playerCritical,
     * and it raises the target's chargeGauge from 1 to 5. Each side's move clears the other side's flag.
     */
    private boolean enemyCritical;
    /**
     * Horizontal amount passed negated to moveBy on the target when enemyEvaded is set.
     */
    private int evadeShift;
    private int dodgeShift;
    private int[] enemyTypeIds;
    private boolean scriptedBattle;
    /**
     * Rows 0 to 2 are characters; columns 0 to 4 are level, health, qi, attack and defense, shown
     * before and after the level-up.
     */
    /**
     * Unit stats captured just before the payout, so they can be compared with bonusStats,
     * which is captured just after.
     */
    private int[][] baseStats;
    private int[][] bonusStats;
    /**
     * Flags that decide which result screens (30, 31, 32) are shown before resetBattle runs.
     */
    /**
     * One flag per side (0–2), set when a fighter on that side advances from the payout
     * experience.
     */
    private boolean leveledUp[];


    /**
     * Static, so both the string table and the byte data outlive any single canvas and are seen by
     * all of them.
     */
    /**
     * Twenty String slots, all null after class load, since the static blocks never fill them;
     * callers must handle null entries at any index from 0 to 19.
     */
    /**
     * initResources fills this with decimal strings of big-endian ints from the payload, and paint
     * then rewrites one entry per splash frame; entries 7, 8 and 15 feed the checksum methods.
     */
    private static String[] stringTable;
    /**
     * 1412-byte table shared by all instances; its length is fixed here and must stay equal to the
     * highest index written in the second static block plus one (1411 + 1), or those writes will
     * throw.
     */
    /**
     * Holds the encrypted payload, is replaced by the decrypted bytes, and is nulled once the
     * strings and the image have been read.
     */
    private static byte[] data;
    /**
     * The explicit 0 matches Java's default, so each new instance starts counting from zero.
     */
    private int decodeCount = 0;

    /**
     * Splash pacing: each shown frame adds frameMillis to elapsedMillis, and run leaves its loop
     * once startTime is reached, which takes 2048 / 64 = 32 shown frames.
     */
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
    /**
     * decryptPayload rejects any payload whose first byte differs from this value.
     */
    private byte difficulty = 2;
    /**
     * Allocated with each instance as 256 zero bytes; final fixes only the array reference, so its
     * entries can still be overwritten.
     */
    /**
     * RC4 permutation; readPos and writePos carry its i and j from one rc4Crypt call to the
     * next.
     */
    private final byte[] byteTable = new byte[256];
    private int readPos;
    private int writePos;
    /**
     * seed, chunkCount, checksum, keyIndex and keyLength are the five SHA-1 chaining words;
     * lastTick counts hashed bits, tickCount counts the bytes waiting in workBuffer, and
     * workValues is the 80-word message schedule.
     */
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
    /**
     * Static int shared by every instance and every thread that touches the class; it is set to 0
     * explicitly in the first static block.
     */
    /**
     * Unlock counter; below 1 means the splash is still running.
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

    /*
     * Builds, once when the class is loaded, a set of static tables for a final LCDUI Canvas that also
     * implements Runnable, and gives each instance its own goldGained. Java runs the two static
     * initializer blocks in the order they appear. The first block creates the string slots, the
     * 1412-byte data array, the counter and the two small coordinate tables. The second block then
     * writes every one of the 1412 bytes of data, one index at a time, from 0 to 1411. Because the
     * tables are static, every BattleCanvas instance reads and changes the same arrays and the same
     * counter, while goldGained belongs to each instance alone.
     */
    /**
     * Declared final, so no subclass can override its Canvas or Runnable methods. As a Runnable, an
     * instance can be handed to a Thread, and that thread then shares the static tables below with the
     * LCDUI event thread that drives the Canvas.
     */


    static {
        // Allocating stringTable here gives 20 references that Java sets to null; nothing in these
        // blocks writes a String into them.
        stringTable = new String[20];
        // This allocation must come before the second static block, which writes into data. Java
        // runs static blocks top to bottom, so if the blocks were swapped, data would still be
        // null there and class loading would fail with ExceptionInInitializerError.
        data = new byte[1412];
        // Matches the default an int field already has, so counter starts at 0 either way; the
        // explicit write keeps the start value visible next to the other tables.
        instanceCount = 0;
        // Each inner array is {first, second}; for example, anchorPositions[1][0] is 24 and
        // anchorPositions[1][1] is 240. Rows 1 and 2 share the first value 24 and differ only in
        // the second.
        anchorPositions = new int[][]{{54, 200}, {24, 240}, {24, 160}};
        // Built as a separate array from anchorPositions, so a change to a row here does not
        // affect the row with the same index there, even where the second values match.
        partyHomes = new int[][]{{193, 200}, {210, 240}, {202, 160}};
    }

    static {
        // Local to this block, so it goes out of scope when the block ends and cannot be reached
        // from elsewhere.
        Object lock = null;
        // Given the same length as data (1412), so any index from 0 to 1411 that is valid in one
        // is valid in the other; as a local, it lasts only for this block.
        byte[] scratch = new byte[1412];
        // The writes run from index 0 upward in one straight sequence with no loop; an index that
        // is added, dropped or repeated changes the table silently, because the compiler cannot
        // check the sequence against the length set earlier.
        data[0] = (byte) 2;
        data[1] = (byte) 106;
        data[2] = (byte) -83;
        data[3] = (byte) 31;
        data[4] = (byte) -120;
        data[5] = (byte) -21;
        data[6] = (byte) -13;
        data[7] = (byte) -85;
        data[8] = (byte) -85;
        data[9] = (byte) -105;
        data[10] = (byte) -99;
        data[11] = (byte) 103;
        data[12] = (byte) 92;
        data[13] = (byte) 96;
        data[14] = (byte) -114;
        data[15] = (byte) 119;
        data[16] = (byte) 20;
        data[17] = (byte) -74;
        data[18] = (byte) -59;
        data[19] = (byte) 125;
        data[20] = (byte) 101;
        data[21] = (byte) 87;
        data[22] = (byte) 15;
        data[23] = (byte) 46;
        data[24] = (byte) 15;
        data[25] = (byte) 104;
        data[26] = (byte) 92;
        data[27] = (byte) 111;
        data[28] = (byte) 95;
        data[29] = (byte) -95;
        data[30] = (byte) -80;
        data[31] = (byte) -17;
        data[32] = (byte) -22;
        data[33] = (byte) 62;
        data[34] = (byte) 102;
        data[35] = (byte) 12;
        data[36] = (byte) -101;
        data[37] = (byte) 53;
        data[38] = (byte) 14;
        data[39] = (byte) 23;
        data[40] = (byte) -71;
        data[41] = (byte) 25;
        data[42] = (byte) -53;
        data[43] = (byte) -31;
        data[44] = (byte) -108;
        data[45] = (byte) -95;
        data[46] = (byte) 58;
        data[47] = (byte) -87;
        data[48] = (byte) 29;
        data[49] = (byte) 20;
        data[50] = (byte) 101;
        data[51] = (byte) -22;
        data[52] = (byte) 28;
        data[53] = (byte) -20;
        data[54] = (byte) -112;
        data[55] = (byte) -14;
        data[56] = (byte) -47;
        data[57] = (byte) 54;
        data[58] = (byte) -125;
        data[59] = (byte) 39;
        data[60] = (byte) -17;
        data[61] = (byte) -116;
        data[62] = (byte) -53;
        data[63] = (byte) 54;
        data[64] = (byte) -28;
        data[65] = (byte) -81;
        data[66] = (byte) -15;
        data[67] = (byte) 38;
        data[68] = (byte) -18;
        data[69] = (byte) 59;
        data[70] = (byte) 115;
        data[71] = (byte) -42;
        data[72] = (byte) 110;
        data[73] = (byte) -29;
        data[74] = (byte) 5;
        data[75] = (byte) -57;
        data[76] = (byte) -77;
        data[77] = (byte) -120;
        data[78] = (byte) -36;
        data[79] = (byte) -57;
        data[80] = (byte) -29;
        data[81] = (byte) -104;
        data[82] = (byte) 77;
        data[83] = (byte) -75;
        data[84] = (byte) 101;
        data[85] = (byte) 48;
        data[86] = (byte) -12;
        data[87] = (byte) 84;
        data[88] = (byte) 50;
        data[89] = (byte) -52;
        // Each (byte) cast here is applied to an int literal between -128 and 127, so the stored
        // value equals the literal; index 90 gets 127, the largest value a Java byte can hold.
        data[90] = (byte) 127;
        data[91] = (byte) -115;
        data[92] = (byte) 32;
        data[93] = (byte) -13;
        data[94] = (byte) -111;
        data[95] = (byte) -50;
        data[96] = (byte) -127;
        data[97] = (byte) 11;
        data[98] = (byte) 107;
        data[99] = (byte) 75;
        data[100] = (byte) -30;
        data[101] = (byte) 8;
        data[102] = (byte) -4;
        data[103] = (byte) -113;
        data[104] = (byte) -81;
        data[105] = (byte) 12;
        data[106] = (byte) -110;
        data[107] = (byte) 42;
        data[108] = (byte) -92;
        data[109] = (byte) 56;
        data[110] = (byte) 31;
        data[111] = (byte) -94;
        data[112] = (byte) -97;
        data[113] = (byte) 57;
        data[114] = (byte) 80;
        data[115] = (byte) 4;
        data[116] = (byte) -78;
        data[117] = (byte) 108;
        data[118] = (byte) 81;
        data[119] = (byte) 79;
        data[120] = (byte) 48;
        data[121] = (byte) -38;
        data[122] = (byte) 25;
        data[123] = (byte) 122;
        data[124] = (byte) -90;
        data[125] = (byte) 123;
        data[126] = (byte) -45;
        data[127] = (byte) -51;
        data[128] = (byte) -8;
        data[129] = (byte) -3;
        data[130] = (byte) 43;
        data[131] = (byte) 7;
        data[132] = (byte) -59;
        data[133] = (byte) 127;
        data[134] = (byte) -71;
        data[135] = (byte) -87;
        data[136] = (byte) 115;
        data[137] = (byte) -37;
        data[138] = (byte) 52;
        data[139] = (byte) 126;
        data[140] = (byte) -32;
        data[141] = (byte) 90;
        data[142] = (byte) -48;
        data[143] = (byte) 57;
        data[144] = (byte) -114;
        data[145] = (byte) 67;
        data[146] = (byte) -27;
        data[147] = (byte) 95;
        data[148] = (byte) 81;
        data[149] = (byte) -14;
        data[150] = (byte) 38;
        data[151] = (byte) -63;
        data[152] = (byte) -120;
        data[153] = (byte) 67;
        // Index 154 is set to 0. A new byte[] already holds 0 in every slot, so this slot ends up
        // 0 whether or not the write runs.
        data[154] = (byte) 0;
        data[155] = (byte) -120;
        data[156] = (byte) 60;
        data[157] = (byte) 21;
        data[158] = (byte) 78;
        data[159] = (byte) 25;
        data[160] = (byte) 111;
        data[161] = (byte) 117;
        data[162] = (byte) 11;
        data[163] = (byte) 25;
        data[164] = (byte) -99;
        data[165] = (byte) 49;
        data[166] = (byte) 94;
        data[167] = (byte) -79;
        data[168] = (byte) 26;
        data[169] = (byte) 32;
        data[170] = (byte) 61;
        data[171] = (byte) -5;
        data[172] = (byte) -34;
        data[173] = (byte) -43;
        data[174] = (byte) -28;
        data[175] = (byte) 69;
        data[176] = (byte) -93;
        data[177] = (byte) 53;
        data[178] = (byte) 23;
        data[179] = (byte) -10;
        data[180] = (byte) -44;
        data[181] = (byte) -113;
        data[182] = (byte) -34;
        data[183] = (byte) -48;
        data[184] = (byte) 86;
        data[185] = (byte) -70;
        data[186] = (byte) 41;
        data[187] = (byte) -27;
        data[188] = (byte) 90;
        data[189] = (byte) 79;
        data[190] = (byte) 73;
        data[191] = (byte) 81;
        data[192] = (byte) 88;
        data[193] = (byte) -25;
        data[194] = (byte) -78;
        data[195] = (byte) 54;
        data[196] = (byte) 35;
        data[197] = (byte) -5;
        data[198] = (byte) 124;
        data[199] = (byte) -7;
        data[200] = (byte) -73;
        data[201] = (byte) 122;
        data[202] = (byte) -122;
        data[203] = (byte) -76;
        data[204] = (byte) 44;
        // Index 205 gets -128, the smallest byte value. Any literal below -128 or above 127 would
        // wrap under the cast (200 would become -56), so new entries must stay in range to keep
        // the value as written.
        data[205] = (byte) -128;
        data[206] = (byte) 62;
        data[207] = (byte) 56;
        data[208] = (byte) 24;
        data[209] = (byte) -24;
        data[210] = (byte) -101;
        data[211] = (byte) 29;
        data[212] = (byte) -34;
        data[213] = (byte) 123;
        data[214] = (byte) -83;
        data[215] = (byte) 94;
        data[216] = (byte) 26;
        data[217] = (byte) 69;
        data[218] = (byte) 112;
        data[219] = (byte) -77;
        data[220] = (byte) -88;
        data[221] = (byte) 84;
        data[222] = (byte) -84;
        data[223] = (byte) -64;
        data[224] = (byte) -97;
        data[225] = (byte) -7;
        data[226] = (byte) 48;
        data[227] = (byte) -6;
        data[228] = (byte) -119;
        data[229] = (byte) 62;
        data[230] = (byte) 47;
        data[231] = (byte) -16;
        data[232] = (byte) -13;
        data[233] = (byte) -53;
        data[234] = (byte) 66;
        data[235] = (byte) 9;
        data[236] = (byte) -76;
        data[237] = (byte) 82;
        data[238] = (byte) 74;
        data[239] = (byte) -64;
        data[240] = (byte) 11;
        data[241] = (byte) 70;
        data[242] = (byte) -90;
        data[243] = (byte) 115;
        data[244] = (byte) -71;
        data[245] = (byte) -111;
        data[246] = (byte) 36;
        data[247] = (byte) -100;
        data[248] = (byte) 104;
        data[249] = (byte) -15;
        data[250] = (byte) -107;
        data[251] = (byte) 8;
        data[252] = (byte) 8;
        data[253] = (byte) 116;
        data[254] = (byte) -73;
        data[255] = (byte) 92;
        data[256] = (byte) 15;
        data[257] = (byte) -91;
        data[258] = (byte) 46;
        data[259] = (byte) -59;
        data[260] = (byte) -73;
        data[261] = (byte) -79;
        data[262] = (byte) 57;
        data[263] = (byte) -93;
        data[264] = (byte) 14;
        data[265] = (byte) -12;
        data[266] = (byte) 33;
        data[267] = (byte) 2;
        data[268] = (byte) -101;
        data[269] = (byte) -81;
        data[270] = (byte) 85;
        data[271] = (byte) -19;
        data[272] = (byte) 123;
        data[273] = (byte) -23;
        // Index 274 gets -1, which is the 8-bit pattern 0xFF. Code that reads this slot as
        // unsigned must mask with & 0xFF, because a plain widening to int keeps the -1.
        data[274] = (byte) -1;
        data[275] = (byte) -108;
        data[276] = (byte) -54;
        data[277] = (byte) -116;
        data[278] = (byte) -104;
        data[279] = (byte) 46;
        data[280] = (byte) -12;
        data[281] = (byte) -111;
        data[282] = (byte) 77;
        data[283] = (byte) 85;
        data[284] = (byte) 31;
        data[285] = (byte) -110;
        data[286] = (byte) -14;
        data[287] = (byte) -29;
        data[288] = (byte) 52;
        data[289] = (byte) -64;
        data[290] = (byte) -29;
        data[291] = (byte) 5;
        data[292] = (byte) -111;
        data[293] = (byte) -45;
        data[294] = (byte) -83;
        data[295] = (byte) 6;
        data[296] = (byte) 42;
        data[297] = (byte) 43;
        data[298] = (byte) 104;
        data[299] = (byte) -40;
        data[300] = (byte) -71;
        data[301] = (byte) -53;
        data[302] = (byte) -88;
        data[303] = (byte) 31;
        data[304] = (byte) -49;
        data[305] = (byte) -33;
        data[306] = (byte) 34;
        data[307] = (byte) 42;
        data[308] = (byte) 106;
        data[309] = (byte) 94;
        data[310] = (byte) 92;
        data[311] = (byte) -21;
        data[312] = (byte) -24;
        data[313] = (byte) -62;
        data[314] = (byte) 25;
        data[315] = (byte) -67;
        data[316] = (byte) 92;
        data[317] = (byte) 29;
        data[318] = (byte) 46;
        data[319] = (byte) -90;
        data[320] = (byte) 60;
        data[321] = (byte) 118;
        data[322] = (byte) 125;
        data[323] = (byte) 7;
        data[324] = (byte) 21;
        data[325] = (byte) -52;
        data[326] = (byte) 93;
        data[327] = (byte) -30;
        data[328] = (byte) 107;
        data[329] = (byte) -91;
        data[330] = (byte) -28;
        data[331] = (byte) -49;
        data[332] = (byte) 112;
        data[333] = (byte) -4;
        data[334] = (byte) -14;
        data[335] = (byte) -51;
        data[336] = (byte) -116;
        data[337] = (byte) -78;
        data[338] = (byte) -70;
        data[339] = (byte) 18;
        data[340] = (byte) -53;
        data[341] = (byte) 39;
        data[342] = (byte) -123;
        data[343] = (byte) 48;
        data[344] = (byte) 70;
        data[345] = (byte) -51;
        data[346] = (byte) 124;
        data[347] = (byte) 117;
        data[348] = (byte) -113;
        data[349] = (byte) -5;
        data[350] = (byte) 10;
        data[351] = (byte) 108;
        data[352] = (byte) -108;
        data[353] = (byte) 107;
        data[354] = (byte) 5;
        data[355] = (byte) 46;
        data[356] = (byte) 87;
        data[357] = (byte) 43;
        data[358] = (byte) 112;
        data[359] = (byte) 14;
        data[360] = (byte) -23;
        data[361] = (byte) -15;
        data[362] = (byte) -37;
        data[363] = (byte) -26;
        data[364] = (byte) -110;
        data[365] = (byte) 37;
        data[366] = (byte) 124;
        data[367] = (byte) -84;
        data[368] = (byte) -30;
        data[369] = (byte) -86;
        data[370] = (byte) 91;
        data[371] = (byte) 56;
        data[372] = (byte) -88;
        data[373] = (byte) 59;
        data[374] = (byte) 56;
        data[375] = (byte) -85;
        data[376] = (byte) -125;
        data[377] = (byte) -82;
        data[378] = (byte) 124;
        data[379] = (byte) -73;
        data[380] = (byte) -89;
        data[381] = (byte) 14;
        data[382] = (byte) 6;
        data[383] = (byte) 49;
        data[384] = (byte) 58;
        data[385] = (byte) -14;
        data[386] = (byte) -30;
        data[387] = (byte) 107;
        data[388] = (byte) -97;
        data[389] = (byte) -101;
        data[390] = (byte) -26;
        data[391] = (byte) -85;
        data[392] = (byte) -45;
        data[393] = (byte) 86;
        data[394] = (byte) -71;
        data[395] = (byte) -37;
        data[396] = (byte) 70;
        data[397] = (byte) 69;
        data[398] = (byte) 110;
        data[399] = (byte) -63;
        data[400] = (byte) 66;
        data[401] = (byte) 51;
        data[402] = (byte) -105;
        data[403] = (byte) -30;
        data[404] = (byte) 94;
        data[405] = (byte) -110;
        data[406] = (byte) -16;
        data[407] = (byte) 101;
        data[408] = (byte) 28;
        data[409] = (byte) -90;
        data[410] = (byte) -12;
        data[411] = (byte) -4;
        data[412] = (byte) 70;
        data[413] = (byte) 108;
        data[414] = (byte) 87;
        data[415] = (byte) -23;
        data[416] = (byte) -84;
        data[417] = (byte) 63;
        data[418] = (byte) 115;
        data[419] = (byte) 121;
        data[420] = (byte) 24;
        data[421] = (byte) 32;
        data[422] = (byte) -75;
        data[423] = (byte) -102;
        data[424] = (byte) -50;
        data[425] = (byte) -65;
        data[426] = (byte) 21;
        data[427] = (byte) 115;
        data[428] = (byte) 85;
        data[429] = (byte) -99;
        data[430] = (byte) -24;
        data[431] = (byte) 14;
        data[432] = (byte) -101;
        data[433] = (byte) 57;
        data[434] = (byte) -15;
        data[435] = (byte) 35;
        data[436] = (byte) -1;
        data[437] = (byte) -6;
        data[438] = (byte) -38;
        data[439] = (byte) 36;
        data[440] = (byte) 3;
        data[441] = (byte) 29;
        data[442] = (byte) 76;
        data[443] = (byte) 60;
        data[444] = (byte) -64;
        data[445] = (byte) 103;
        data[446] = (byte) -101;
        data[447] = (byte) 41;
        data[448] = (byte) -29;
        data[449] = (byte) -100;
        data[450] = (byte) -10;
        data[451] = (byte) -21;
        data[452] = (byte) -71;
        data[453] = (byte) 9;
        data[454] = (byte) -55;
        data[455] = (byte) 53;
        data[456] = (byte) -56;
        data[457] = (byte) 25;
        data[458] = (byte) -71;
        data[459] = (byte) 29;
        data[460] = (byte) 44;
        data[461] = (byte) 108;
        data[462] = (byte) -107;
        data[463] = (byte) 51;
        data[464] = (byte) 105;
        data[465] = (byte) -51;
        data[466] = (byte) 16;
        data[467] = (byte) 44;
        data[468] = (byte) 63;
        data[469] = (byte) 67;
        data[470] = (byte) 96;
        data[471] = (byte) 54;
        data[472] = (byte) -85;
        data[473] = (byte) 97;
        data[474] = (byte) 51;
        data[475] = (byte) -88;
        data[476] = (byte) 90;
        data[477] = (byte) -13;
        data[478] = (byte) -10;
        data[479] = (byte) 38;
        data[480] = (byte) -77;
        data[481] = (byte) 43;
        data[482] = (byte) 9;
        data[483] = (byte) 83;
        data[484] = (byte) -99;
        data[485] = (byte) 108;
        data[486] = (byte) 83;
        // Index 487 is another 0 written over the array's default 0. If an entry is deleted, the
        // slot keeps 0, so a deleted entry cannot be told apart from an explicit zero.
        data[487] = (byte) 0;
        data[488] = (byte) -1;
        data[489] = (byte) -119;
        data[490] = (byte) 7;
        data[491] = (byte) 24;
        data[492] = (byte) 52;
        data[493] = (byte) -81;
        data[494] = (byte) 103;
        data[495] = (byte) -76;
        data[496] = (byte) 33;
        data[497] = (byte) -4;
        data[498] = (byte) 13;
        data[499] = (byte) 80;
        data[500] = (byte) -2;
        data[501] = (byte) 87;
        data[502] = (byte) -78;
        data[503] = (byte) -51;
        data[504] = (byte) 120;
        data[505] = (byte) 120;
        data[506] = (byte) -27;
        data[507] = (byte) 37;
        data[508] = (byte) -100;
        data[509] = (byte) 22;
        data[510] = (byte) -56;
        data[511] = (byte) 87;
        data[512] = (byte) -23;
        data[513] = (byte) 92;
        data[514] = (byte) 10;
        data[515] = (byte) 88;
        data[516] = (byte) 17;
        data[517] = (byte) 97;
        data[518] = (byte) -46;
        data[519] = (byte) -97;
        data[520] = (byte) -45;
        data[521] = (byte) -99;
        data[522] = (byte) 17;
        data[523] = (byte) -42;
        data[524] = (byte) -12;
        data[525] = (byte) 101;
        data[526] = (byte) 104;
        data[527] = (byte) 54;
        data[528] = (byte) 13;
        data[529] = (byte) 23;
        data[530] = (byte) 44;
        data[531] = (byte) 17;
        data[532] = (byte) -94;
        data[533] = (byte) -70;
        data[534] = (byte) 117;
        data[535] = (byte) 59;
        data[536] = (byte) 18;
        data[537] = (byte) -33;
        data[538] = (byte) -6;
        data[539] = (byte) 83;
        data[540] = (byte) -63;
        data[541] = (byte) 81;
        data[542] = (byte) 14;
        data[543] = (byte) -22;
        data[544] = (byte) 48;
        data[545] = (byte) 16;
        data[546] = (byte) 53;
        data[547] = (byte) 32;
        data[548] = (byte) -34;
        data[549] = (byte) -106;
        data[550] = (byte) -44;
        data[551] = (byte) -91;
        data[552] = (byte) -12;
        data[553] = (byte) 110;
        data[554] = (byte) -98;
        data[555] = (byte) -96;
        data[556] = (byte) -30;
        data[557] = (byte) 83;
        data[558] = (byte) -53;
        data[559] = (byte) -26;
        data[560] = (byte) 72;
        data[561] = (byte) 111;
        data[562] = (byte) 16;
        data[563] = (byte) -35;
        data[564] = (byte) -62;
        data[565] = (byte) 60;
        data[566] = (byte) 119;
        data[567] = (byte) -14;
        data[568] = (byte) 104;
        data[569] = (byte) 93;
        data[570] = (byte) 51;
        data[571] = (byte) 30;
        data[572] = (byte) -24;
        data[573] = (byte) -81;
        data[574] = (byte) -43;
        data[575] = (byte) -44;
        data[576] = (byte) 28;
        data[577] = (byte) 94;
        data[578] = (byte) -100;
        data[579] = (byte) -105;
        data[580] = (byte) -122;
        data[581] = (byte) 122;
        data[582] = (byte) 9;
        data[583] = (byte) 79;
        data[584] = (byte) 100;
        data[585] = (byte) 11;
        data[586] = (byte) -4;
        data[587] = (byte) 53;
        data[588] = (byte) 127;
        data[589] = (byte) -110;
        data[590] = (byte) -41;
        data[591] = (byte) 85;
        data[592] = (byte) -21;
        data[593] = (byte) 90;
        data[594] = (byte) 118;
        data[595] = (byte) -68;
        data[596] = (byte) 99;
        data[597] = (byte) -83;
        data[598] = (byte) 93;
        data[599] = (byte) 99;
        data[600] = (byte) 71;
        data[601] = (byte) -56;
        data[602] = (byte) -41;
        data[603] = (byte) 88;
        data[604] = (byte) 11;
        data[605] = (byte) 2;
        data[606] = (byte) -97;
        data[607] = (byte) -14;
        data[608] = (byte) 42;
        data[609] = (byte) -19;
        data[610] = (byte) 16;
        data[611] = (byte) 105;
        data[612] = (byte) 109;
        data[613] = (byte) -36;
        data[614] = (byte) -76;
        data[615] = (byte) -27;
        data[616] = (byte) -119;
        data[617] = (byte) -15;
        data[618] = (byte) 24;
        data[619] = (byte) 91;
        data[620] = (byte) -96;
        data[621] = (byte) 103;
        data[622] = (byte) 124;
        data[623] = (byte) -121;
        data[624] = (byte) -90;
        data[625] = (byte) -105;
        data[626] = (byte) 73;
        data[627] = (byte) 37;
        data[628] = (byte) -86;
        data[629] = (byte) 26;
        data[630] = (byte) -119;
        data[631] = (byte) 67;
        data[632] = (byte) -59;
        data[633] = (byte) -10;
        data[634] = (byte) -42;
        data[635] = (byte) 110;
        data[636] = (byte) 62;
        data[637] = (byte) -94;
        data[638] = (byte) 95;
        data[639] = (byte) 35;
        data[640] = (byte) 52;
        data[641] = (byte) 117;
        data[642] = (byte) 41;
        data[643] = (byte) 116;
        data[644] = (byte) 98;
        data[645] = (byte) -102;
        data[646] = (byte) -13;
        data[647] = (byte) 29;
        data[648] = (byte) -82;
        data[649] = (byte) 3;
        data[650] = (byte) -72;
        data[651] = (byte) -128;
        data[652] = (byte) -23;
        data[653] = (byte) -33;
        data[654] = (byte) -108;
        data[655] = (byte) -92;
        data[656] = (byte) -34;
        data[657] = (byte) -17;
        data[658] = (byte) -42;
        data[659] = (byte) 17;
        data[660] = (byte) -49;
        data[661] = (byte) 29;
        data[662] = (byte) 25;
        data[663] = (byte) 104;
        data[664] = (byte) 49;
        data[665] = (byte) -38;
        data[666] = (byte) 117;
        data[667] = (byte) 32;
        data[668] = (byte) -56;
        // Past index 667, about halfway through the 1412 entries. Each later write still targets
        // its own index, so the order of the statements does not matter as long as every index
        // from 0 to 1411 appears exactly once.
        data[669] = (byte) 57;
        data[670] = (byte) 114;
        data[671] = (byte) 101;
        data[672] = (byte) 118;
        data[673] = (byte) 108;
        data[674] = (byte) 121;
        data[675] = (byte) -60;
        data[676] = (byte) 23;
        data[677] = (byte) -95;
        data[678] = (byte) -29;
        data[679] = (byte) -70;
        data[680] = (byte) 90;
        data[681] = (byte) -114;
        data[682] = (byte) -19;
        data[683] = (byte) -121;
        data[684] = (byte) -60;
        data[685] = (byte) -26;
        data[686] = (byte) -105;
        data[687] = (byte) -57;
        data[688] = (byte) -82;
        data[689] = (byte) 13;
        data[690] = (byte) 74;
        data[691] = (byte) -46;
        data[692] = (byte) 25;
        data[693] = (byte) 97;
        data[694] = (byte) -87;
        data[695] = (byte) -39;
        data[696] = (byte) -105;
        data[697] = (byte) -67;
        data[698] = (byte) -120;
        data[699] = (byte) 104;
        data[700] = (byte) 16;
        data[701] = (byte) -103;
        data[702] = (byte) -76;
        data[703] = (byte) 31;
        data[704] = (byte) -39;
        data[705] = (byte) -126;
        data[706] = (byte) 12;
        data[707] = (byte) 94;
        data[708] = (byte) 8;
        data[709] = (byte) -93;
        data[710] = (byte) -120;
        data[711] = (byte) 101;
        data[712] = (byte) 15;
        data[713] = (byte) 114;
        data[714] = (byte) 33;
        data[715] = (byte) -77;
        data[716] = (byte) -44;
        data[717] = (byte) 16;
        data[718] = (byte) 74;
        data[719] = (byte) -54;
        data[720] = (byte) -53;
        data[721] = (byte) -96;
        data[722] = (byte) -105;
        data[723] = (byte) 31;
        data[724] = (byte) -23;
        data[725] = (byte) -105;
        data[726] = (byte) -10;
        data[727] = (byte) -59;
        data[728] = (byte) -93;
        data[729] = (byte) -13;
        data[730] = (byte) 20;
        data[731] = (byte) -1;
        data[732] = (byte) -64;
        data[733] = (byte) 92;
        data[734] = (byte) 84;
        data[735] = (byte) -61;
        data[736] = (byte) 64;
        data[737] = (byte) -102;
        data[738] = (byte) -20;
        data[739] = (byte) 76;
        data[740] = (byte) -125;
        data[741] = (byte) 79;
        data[742] = (byte) -88;
        data[743] = (byte) 124;
        data[744] = (byte) -115;
        data[745] = (byte) -112;
        data[746] = (byte) 106;
        data[747] = (byte) 20;
        data[748] = (byte) -98;
        data[749] = (byte) -57;
        data[750] = (byte) 28;
        data[751] = (byte) 15;
        data[752] = (byte) 52;
        data[753] = (byte) -99;
        data[754] = (byte) 19;
        data[755] = (byte) 41;
        data[756] = (byte) 48;
        data[757] = (byte) 113;
        data[758] = (byte) 19;
        data[759] = (byte) -24;
        data[760] = (byte) 15;
        data[761] = (byte) -52;
        data[762] = (byte) 33;
        data[763] = (byte) 108;
        data[764] = (byte) 106;
        data[765] = (byte) 14;
        data[766] = (byte) -89;
        data[767] = (byte) 50;
        // Index 768 is 0 and index 771 is -128, so the table holds both the zero default and the
        // lowest byte value within a few slots of each other; a reader has no sentinel here to
        // mark the end of a record.
        data[768] = (byte) 0;
        data[769] = (byte) 127;
        data[770] = (byte) 60;
        data[771] = (byte) -128;
        data[772] = (byte) -37;
        data[773] = (byte) -14;
        data[774] = (byte) 74;
        data[775] = (byte) -32;
        data[776] = (byte) -33;
        data[777] = (byte) 85;
        data[778] = (byte) 14;
        data[779] = (byte) -9;
        data[780] = (byte) -101;
        data[781] = (byte) -106;
        data[782] = (byte) -76;
        data[783] = (byte) -18;
        data[784] = (byte) 32;
        data[785] = (byte) 84;
        data[786] = (byte) 63;
        data[787] = (byte) -21;
        data[788] = (byte) -65;
        data[789] = (byte) 36;
        data[790] = (byte) -127;
        data[791] = (byte) -82;
        data[792] = (byte) 64;
        data[793] = (byte) -78;
        data[794] = (byte) -123;
        data[795] = (byte) 50;
        data[796] = (byte) -72;
        data[797] = (byte) -107;
        data[798] = (byte) -102;
        data[799] = (byte) -79;
        data[800] = (byte) 43;
        data[801] = (byte) 96;
        data[802] = (byte) 34;
        data[803] = (byte) 84;
        data[804] = (byte) -98;
        data[805] = (byte) -45;
        data[806] = (byte) 28;
        data[807] = (byte) 113;
        data[808] = (byte) 86;
        data[809] = (byte) -64;
        data[810] = (byte) -6;
        data[811] = (byte) -80;
        data[812] = (byte) -102;
        data[813] = (byte) 67;
        data[814] = (byte) 121;
        data[815] = (byte) 79;
        data[816] = (byte) 58;
        data[817] = (byte) -44;
        data[818] = (byte) 4;
        data[819] = (byte) 103;
        data[820] = (byte) -6;
        data[821] = (byte) 127;
        data[822] = (byte) -37;
        data[823] = (byte) 103;
        data[824] = (byte) 88;
        data[825] = (byte) -98;
        data[826] = (byte) -49;
        data[827] = (byte) -88;
        data[828] = (byte) -70;
        data[829] = (byte) 28;
        data[830] = (byte) -93;
        data[831] = (byte) 33;
        data[832] = (byte) 96;
        data[833] = (byte) 16;
        data[834] = (byte) -87;
        data[835] = (byte) -110;
        data[836] = (byte) -64;
        data[837] = (byte) 8;
        data[838] = (byte) 88;
        data[839] = (byte) 27;
        data[840] = (byte) 65;
        data[841] = (byte) 9;
        data[842] = (byte) 45;
        data[843] = (byte) -55;
        data[844] = (byte) 51;
        data[845] = (byte) -32;
        data[846] = (byte) 126;
        data[847] = (byte) -45;
        data[848] = (byte) 11;
        data[849] = (byte) 83;
        data[850] = (byte) 18;
        data[851] = (byte) -98;
        data[852] = (byte) -4;
        data[853] = (byte) -32;
        data[854] = (byte) -109;
        data[855] = (byte) 34;
        data[856] = (byte) 73;
        data[857] = (byte) -51;
        data[858] = (byte) 104;
        data[859] = (byte) 106;
        data[860] = (byte) 75;
        data[861] = (byte) -96;
        data[862] = (byte) 27;
        data[863] = (byte) -88;
        data[864] = (byte) 49;
        data[865] = (byte) 71;
        data[866] = (byte) -121;
        data[867] = (byte) -1;
        data[868] = (byte) 50;
        data[869] = (byte) -85;
        data[870] = (byte) 30;
        data[871] = (byte) 30;
        data[872] = (byte) 89;
        data[873] = (byte) -93;
        data[874] = (byte) 69;
        data[875] = (byte) 5;
        data[876] = (byte) -54;
        data[877] = (byte) 5;
        data[878] = (byte) -125;
        data[879] = (byte) 112;
        data[880] = (byte) 2;
        data[881] = (byte) -75;
        data[882] = (byte) 93;
        data[883] = (byte) -77;
        data[884] = (byte) 16;
        data[885] = (byte) 67;
        data[886] = (byte) 32;
        data[887] = (byte) -124;
        data[888] = (byte) 78;
        data[889] = (byte) -118;
        data[890] = (byte) -124;
        data[891] = (byte) 103;
        data[892] = (byte) 103;
        data[893] = (byte) 16;
        data[894] = (byte) 19;
        data[895] = (byte) -64;
        data[896] = (byte) 100;
        data[897] = (byte) 40;
        data[898] = (byte) 107;
        data[899] = (byte) 46;
        data[900] = (byte) -10;
        data[901] = (byte) 25;
        data[902] = (byte) -38;
        data[903] = (byte) -85;
        data[904] = (byte) -113;
        data[905] = (byte) -36;
        data[906] = (byte) 88;
        data[907] = (byte) -40;
        data[908] = (byte) 32;
        data[909] = (byte) 79;
        data[910] = (byte) 81;
        data[911] = (byte) 42;
        data[912] = (byte) -14;
        data[913] = (byte) -116;
        data[914] = (byte) 67;
        data[915] = (byte) -10;
        data[916] = (byte) -52;
        data[917] = (byte) -29;
        data[918] = (byte) -35;
        data[919] = (byte) -10;
        data[920] = (byte) 43;
        data[921] = (byte) 53;
        data[922] = (byte) 41;
        data[923] = (byte) 97;
        data[924] = (byte) -27;
        data[925] = (byte) 79;
        data[926] = (byte) -123;
        data[927] = (byte) 21;
        data[928] = (byte) -115;
        data[929] = (byte) 85;
        data[930] = (byte) -83;
        data[931] = (byte) -93;
        data[932] = (byte) 122;
        data[933] = (byte) 62;
        data[934] = (byte) -16;
        data[935] = (byte) -86;
        data[936] = (byte) -67;
        data[937] = (byte) -117;
        data[938] = (byte) 42;
        data[939] = (byte) -22;
        data[940] = (byte) 12;
        data[941] = (byte) 126;
        data[942] = (byte) -73;
        data[943] = (byte) -2;
        data[944] = (byte) 115;
        data[945] = (byte) -3;
        data[946] = (byte) -87;
        data[947] = (byte) -5;
        data[948] = (byte) 57;
        data[949] = (byte) -7;
        data[950] = (byte) -117;
        data[951] = (byte) 53;
        data[952] = (byte) 49;
        data[953] = (byte) -114;
        data[954] = (byte) 40;
        data[955] = (byte) 93;
        data[956] = (byte) 99;
        data[957] = (byte) 15;
        data[958] = (byte) 13;
        data[959] = (byte) -63;
        data[960] = (byte) 56;
        data[961] = (byte) 125;
        data[962] = (byte) 85;
        data[963] = (byte) -67;
        data[964] = (byte) 21;
        data[965] = (byte) 94;
        data[966] = (byte) -51;
        data[967] = (byte) -5;
        data[968] = (byte) -93;
        data[969] = (byte) 86;
        data[970] = (byte) 74;
        data[971] = (byte) -60;
        data[972] = (byte) 34;
        data[973] = (byte) 10;
        data[974] = (byte) 40;
        data[975] = (byte) 67;
        data[976] = (byte) -15;
        data[977] = (byte) -110;
        data[978] = (byte) 81;
        data[979] = (byte) -50;
        data[980] = (byte) 27;
        data[981] = (byte) 88;
        data[982] = (byte) -13;
        data[983] = (byte) 87;
        data[984] = (byte) 101;
        data[985] = (byte) -47;
        data[986] = (byte) 14;
        data[987] = (byte) 107;
        data[988] = (byte) 12;
        data[989] = (byte) 113;
        data[990] = (byte) -74;
        data[991] = (byte) -9;
        data[992] = (byte) -104;
        data[993] = (byte) 105;
        data[994] = (byte) -21;
        data[995] = (byte) -42;
        data[996] = (byte) 47;
        data[997] = (byte) -52;
        data[998] = (byte) 59;
        data[999] = (byte) -83;
        data[1000] = (byte) 39;
        data[1001] = (byte) 75;
        data[1002] = (byte) 32;
        data[1003] = (byte) 49;
        data[1004] = (byte) 36;
        data[1005] = (byte) 115;
        data[1006] = (byte) -41;
        data[1007] = (byte) 79;
        data[1008] = (byte) -74;
        data[1009] = (byte) 65;
        data[1010] = (byte) -38;
        data[1011] = (byte) -6;
        data[1012] = (byte) -39;
        data[1013] = (byte) 115;
        data[1014] = (byte) 43;
        data[1015] = (byte) 22;
        data[1016] = (byte) 91;
        data[1017] = (byte) -6;
        data[1018] = (byte) -74;
        data[1019] = (byte) 62;
        data[1020] = (byte) -69;
        data[1021] = (byte) 10;
        data[1022] = (byte) 117;
        data[1023] = (byte) 24;
        data[1024] = (byte) 13;
        data[1025] = (byte) 102;
        data[1026] = (byte) 28;
        data[1027] = (byte) 7;
        data[1028] = (byte) -34;
        data[1029] = (byte) 37;
        data[1030] = (byte) -15;
        data[1031] = (byte) -29;
        data[1032] = (byte) 111;
        data[1033] = (byte) 65;
        data[1034] = (byte) 15;
        data[1035] = (byte) 99;
        data[1036] = (byte) 105;
        data[1037] = (byte) 105;
        data[1038] = (byte) -46;
        data[1039] = (byte) 45;
        data[1040] = (byte) 48;
        data[1041] = (byte) 10;
        data[1042] = (byte) 39;
        data[1043] = (byte) 86;
        data[1044] = (byte) -90;
        data[1045] = (byte) 24;
        data[1046] = (byte) 72;
        data[1047] = (byte) -45;
        data[1048] = (byte) -99;
        data[1049] = (byte) -24;
        data[1050] = (byte) -90;
        data[1051] = (byte) -60;
        data[1052] = (byte) 33;
        data[1053] = (byte) 71;
        data[1054] = (byte) -88;
        data[1055] = (byte) -52;
        data[1056] = (byte) 95;
        data[1057] = (byte) -91;
        data[1058] = (byte) -88;
        data[1059] = (byte) -37;
        data[1060] = (byte) 55;
        data[1061] = (byte) 121;
        data[1062] = (byte) -74;
        data[1063] = (byte) 21;
        data[1064] = (byte) -96;
        data[1065] = (byte) 3;
        data[1066] = (byte) 43;
        data[1067] = (byte) 114;
        data[1068] = (byte) -98;
        data[1069] = (byte) 61;
        data[1070] = (byte) -16;
        data[1071] = (byte) 48;
        data[1072] = (byte) -107;
        data[1073] = (byte) -83;
        data[1074] = (byte) -5;
        data[1075] = (byte) 26;
        data[1076] = (byte) 15;
        data[1077] = (byte) -78;
        data[1078] = (byte) -123;
        data[1079] = (byte) 90;
        data[1080] = (byte) 91;
        data[1081] = (byte) -19;
        data[1082] = (byte) -99;
        data[1083] = (byte) -38;
        data[1084] = (byte) -81;
        data[1085] = (byte) -121;
        data[1086] = (byte) 86;
        data[1087] = (byte) -32;
        data[1088] = (byte) 16;
        data[1089] = (byte) -76;
        data[1090] = (byte) 38;
        data[1091] = (byte) 88;
        data[1092] = (byte) -99;
        data[1093] = (byte) -12;
        data[1094] = (byte) 114;
        data[1095] = (byte) -57;
        data[1096] = (byte) -127;
        // Index 1097 is a further explicit 0. Because of these embedded zeros, code that scans
        // data for a zero byte as a terminator would stop early.
        data[1097] = (byte) 0;
        data[1098] = (byte) -25;
        data[1099] = (byte) 12;
        data[1100] = (byte) 21;
        data[1101] = (byte) 88;
        data[1102] = (byte) -29;
        data[1103] = (byte) -70;
        data[1104] = (byte) 3;
        data[1105] = (byte) 115;
        data[1106] = (byte) -54;
        data[1107] = (byte) -15;
        data[1108] = (byte) 114;
        data[1109] = (byte) 76;
        data[1110] = (byte) 3;
        data[1111] = (byte) -102;
        data[1112] = (byte) -123;
        data[1113] = (byte) -65;
        data[1114] = (byte) -1;
        data[1115] = (byte) 75;
        data[1116] = (byte) 80;
        data[1117] = (byte) 109;
        data[1118] = (byte) -27;
        data[1119] = (byte) 48;
        data[1120] = (byte) 102;
        data[1121] = (byte) -29;
        data[1122] = (byte) -25;
        data[1123] = (byte) 119;
        data[1124] = (byte) 98;
        data[1125] = (byte) -95;
        data[1126] = (byte) 127;
        data[1127] = (byte) -18;
        data[1128] = (byte) 62;
        data[1129] = (byte) 58;
        data[1130] = (byte) -77;
        data[1131] = (byte) 92;
        data[1132] = (byte) -45;
        data[1133] = (byte) 102;
        data[1134] = (byte) 97;
        data[1135] = (byte) -120;
        data[1136] = (byte) 127;
        data[1137] = (byte) -65;
        data[1138] = (byte) 70;
        data[1139] = (byte) -73;
        data[1140] = (byte) 2;
        data[1141] = (byte) -46;
        data[1142] = (byte) -113;
        data[1143] = (byte) 42;
        data[1144] = (byte) 63;
        data[1145] = (byte) -54;
        data[1146] = (byte) 54;
        data[1147] = (byte) 15;
        data[1148] = (byte) -46;
        data[1149] = (byte) 125;
        data[1150] = (byte) 122;
        data[1151] = (byte) 27;
        data[1152] = (byte) -38;
        data[1153] = (byte) -73;
        data[1154] = (byte) 112;
        data[1155] = (byte) 54;
        data[1156] = (byte) -50;
        data[1157] = (byte) 42;
        data[1158] = (byte) 7;
        data[1159] = (byte) 49;
        data[1160] = (byte) -106;
        data[1161] = (byte) -71;
        data[1162] = (byte) -115;
        data[1163] = (byte) 78;
        data[1164] = (byte) -114;
        data[1165] = (byte) -9;
        data[1166] = (byte) 99;
        data[1167] = (byte) -60;
        data[1168] = (byte) 61;
        data[1169] = (byte) -88;
        data[1170] = (byte) -72;
        data[1171] = (byte) -43;
        data[1172] = (byte) 29;
        data[1173] = (byte) 95;
        data[1174] = (byte) -57;
        data[1175] = (byte) -58;
        data[1176] = (byte) -36;
        data[1177] = (byte) 12;
        data[1178] = (byte) -29;
        data[1179] = (byte) 127;
        data[1180] = (byte) -104;
        data[1181] = (byte) -78;
        data[1182] = (byte) -96;
        data[1183] = (byte) 30;
        data[1184] = (byte) 39;
        data[1185] = (byte) -18;
        data[1186] = (byte) -79;
        data[1187] = (byte) 108;
        data[1188] = (byte) 30;
        data[1189] = (byte) 61;
        data[1190] = (byte) -73;
        data[1191] = (byte) 116;
        data[1192] = (byte) -95;
        data[1193] = (byte) -67;
        data[1194] = (byte) -127;
        data[1195] = (byte) 45;
        data[1196] = (byte) 10;
        data[1197] = (byte) -10;
        data[1198] = (byte) -55;
        data[1199] = (byte) 64;
        data[1200] = (byte) -24;
        data[1201] = (byte) -99;
        data[1202] = (byte) -46;
        data[1203] = (byte) -69;
        data[1204] = (byte) -18;
        data[1205] = (byte) -73;
        data[1206] = (byte) -54;
        data[1207] = (byte) -38;
        data[1208] = (byte) 7;
        data[1209] = (byte) -36;
        data[1210] = (byte) -44;
        data[1211] = (byte) -1;
        data[1212] = (byte) -14;
        data[1213] = (byte) -115;
        data[1214] = (byte) 77;
        data[1215] = (byte) 118;
        data[1216] = (byte) -24;
        data[1217] = (byte) -121;
        data[1218] = (byte) -122;
        data[1219] = (byte) 43;
        data[1220] = (byte) 118;
        data[1221] = (byte) 33;
        data[1222] = (byte) 15;
        data[1223] = (byte) -28;
        data[1224] = (byte) 41;
        data[1225] = (byte) 24;
        data[1226] = (byte) -18;
        data[1227] = (byte) 30;
        data[1228] = (byte) -22;
        data[1229] = (byte) -90;
        data[1230] = (byte) -126;
        data[1231] = (byte) -37;
        data[1232] = (byte) 23;
        data[1233] = (byte) 44;
        data[1234] = (byte) -72;
        data[1235] = (byte) 71;
        data[1236] = (byte) -127;
        data[1237] = (byte) 103;
        data[1238] = (byte) -19;
        data[1239] = (byte) -117;
        data[1240] = (byte) 34;
        data[1241] = (byte) -36;
        data[1242] = (byte) 74;
        data[1243] = (byte) -115;
        data[1244] = (byte) -18;
        data[1245] = (byte) 63;
        data[1246] = (byte) -38;
        data[1247] = (byte) 40;
        data[1248] = (byte) 96;
        data[1249] = (byte) 33;
        data[1250] = (byte) -57;
        data[1251] = (byte) 69;
        data[1252] = (byte) -45;
        data[1253] = (byte) 14;
        data[1254] = (byte) -77;
        data[1255] = (byte) -14;
        data[1256] = (byte) -106;
        data[1257] = (byte) -99;
        data[1258] = (byte) -21;
        data[1259] = (byte) -100;
        data[1260] = (byte) 102;
        data[1261] = (byte) -63;
        data[1262] = (byte) 120;
        data[1263] = (byte) 113;
        data[1264] = (byte) -47;
        data[1265] = (byte) -11;
        data[1266] = (byte) -20;
        data[1267] = (byte) -4;
        data[1268] = (byte) 60;
        data[1269] = (byte) 81;
        data[1270] = (byte) -117;
        data[1271] = (byte) 72;
        data[1272] = (byte) -82;
        data[1273] = (byte) 81;
        data[1274] = (byte) -3;
        data[1275] = (byte) -68;
        data[1276] = (byte) 87;
        data[1277] = (byte) -12;
        data[1278] = (byte) -10;
        data[1279] = (byte) 7;
        // Index 1280 holds -128. Widened to int this becomes -128, and masked with & 0xFF it
        // becomes 128, so signed and unsigned readers of this byte get different numbers.
        data[1280] = (byte) -128;
        data[1281] = (byte) 68;
        data[1282] = (byte) 60;
        data[1283] = (byte) -122;
        data[1284] = (byte) 1;
        data[1285] = (byte) 90;
        data[1286] = (byte) -111;
        data[1287] = (byte) -103;
        data[1288] = (byte) 65;
        data[1289] = (byte) 25;
        data[1290] = (byte) 74;
        data[1291] = (byte) -17;
        data[1292] = (byte) 56;
        data[1293] = (byte) -29;
        data[1294] = (byte) -47;
        data[1295] = (byte) -111;
        data[1296] = (byte) -80;
        data[1297] = (byte) 82;
        data[1298] = (byte) 27;
        data[1299] = (byte) 4;
        data[1300] = (byte) -99;
        data[1301] = (byte) -65;
        data[1302] = (byte) -40;
        data[1303] = (byte) 53;
        data[1304] = (byte) -65;
        data[1305] = (byte) 87;
        data[1306] = (byte) -61;
        data[1307] = (byte) -62;
        data[1308] = (byte) 97;
        data[1309] = (byte) -60;
        data[1310] = (byte) 73;
        data[1311] = (byte) -19;
        data[1312] = (byte) 40;
        data[1313] = (byte) 28;
        data[1314] = (byte) 4;
        data[1315] = (byte) -65;
        data[1316] = (byte) -42;
        data[1317] = (byte) -21;
        data[1318] = (byte) 13;
        data[1319] = (byte) -9;
        data[1320] = (byte) -54;
        data[1321] = (byte) 80;
        data[1322] = (byte) -66;
        data[1323] = (byte) 122;
        data[1324] = (byte) -88;
        data[1325] = (byte) -29;
        data[1326] = (byte) -61;
        data[1327] = (byte) 64;
        data[1328] = (byte) -88;
        data[1329] = (byte) -20;
        data[1330] = (byte) -77;
        data[1331] = (byte) -35;
        data[1332] = (byte) 29;
        data[1333] = (byte) 43;
        data[1334] = (byte) 96;
        data[1335] = (byte) 122;
        data[1336] = (byte) -51;
        data[1337] = (byte) -44;
        data[1338] = (byte) 19;
        data[1339] = (byte) -29;
        data[1340] = (byte) -53;
        data[1341] = (byte) -11;
        data[1342] = (byte) -64;
        data[1343] = (byte) 41;
        data[1344] = (byte) 41;
        data[1345] = (byte) 126;
        data[1346] = (byte) 10;
        data[1347] = (byte) 43;
        data[1348] = (byte) 74;
        data[1349] = (byte) 11;
        data[1350] = (byte) 116;
        data[1351] = (byte) 75;
        data[1352] = (byte) -128;
        data[1353] = (byte) -75;
        data[1354] = (byte) 52;
        data[1355] = (byte) 20;
        data[1356] = (byte) 77;
        data[1357] = (byte) 11;
        data[1358] = (byte) -7;
        data[1359] = (byte) 105;
        data[1360] = (byte) -49;
        data[1361] = (byte) 68;
        data[1362] = (byte) -122;
        data[1363] = (byte) -55;
        data[1364] = (byte) -71;
        data[1365] = (byte) 4;
        data[1366] = (byte) 66;
        data[1367] = (byte) 28;
        data[1368] = (byte) -2;
        data[1369] = (byte) 22;
        data[1370] = (byte) -19;
        data[1371] = (byte) 65;
        data[1372] = (byte) -104;
        data[1373] = (byte) -77;
        data[1374] = (byte) 119;
        data[1375] = (byte) -76;
        data[1376] = (byte) 5;
        data[1377] = (byte) -113;
        data[1378] = (byte) 102;
        data[1379] = (byte) -23;
        data[1380] = (byte) -101;
        data[1381] = (byte) -6;
        data[1382] = (byte) -3;
        data[1383] = (byte) 45;
        data[1384] = (byte) 122;
        data[1385] = (byte) -58;
        data[1386] = (byte) 106;
        data[1387] = (byte) -46;
        data[1388] = (byte) -52;
        data[1389] = (byte) 50;
        data[1390] = (byte) 12;
        data[1391] = (byte) -88;
        // Index 1392 is the last explicit 0 in the table; the entries that follow run up to the
        // final slot.
        data[1392] = (byte) 0;
        data[1393] = (byte) -110;
        data[1394] = (byte) -112;
        data[1395] = (byte) 101;
        data[1396] = (byte) -119;
        data[1397] = (byte) 87;
        data[1398] = (byte) -68;
        data[1399] = (byte) 1;
        data[1400] = (byte) -126;
        data[1401] = (byte) 88;
        data[1402] = (byte) -80;
        data[1403] = (byte) 93;
        data[1404] = (byte) -53;
        data[1405] = (byte) 100;
        data[1406] = (byte) 21;
        data[1407] = (byte) -12;
        data[1408] = (byte) 27;
        data[1409] = (byte) 115;
        data[1410] = (byte) 68;
        // Index 1411 is the last valid slot of the 1412-byte array. After this write every slot
        // from 0 to 1411 has been assigned once, and the block ends with data fully built before
        // any instance or other thread can use the class.
        data[1411] = (byte) -31;
    }

    /*
     * Runs the turn-based battle screen. Either start method places the party and the enemies in one
     * actor list, builds the effect sprites and UI images, then switches the game into battle mode.
     * render draws the arena each frame and branches on the static state byte to the drawing routine
     * for that state. State 25 is the entry state: its first frame is painted once into an offscreen
     * 240x320 image, and later frames show that image through Hud. Floating damage and heal numbers
     * are kept in parallel arrays that render both draws and moves, and one of the start methods must
     * run before render, which reads the lists and images they create.
     */


	/**
	 * Sets the defaults. enemyCount starts at 3, which startBattle keeps when the party size is
	 * not 1, 2 or 3.
	 */
	public BattleCanvas(Game game) {
		enemyCount = 3;
		expGained = 0;
		cultivationGained = 0;
		goldGained = 0;
		firstFrame = true;
		suckBloodAtActor = true;
		damageStepX = 5;
		damageStepY = 7;
		nextSpawnTick = 0;
		addHpStepY = 5;
		itemNumRise = 5;
		playerCritical = false;
		enemyCritical = false;
		evadeShift = 30;
		dodgeShift = 20;
		this.game = game;
	}

	/**
	 * Drops map and scene data before a battle, so the map must be loaded again after the battle
	 * ends.
	 */
	private void releaseBattleData() {
		game.releaseMapData();
		Game.releaseCaches();
		game.scene.title = null;
		game.scene.fightEnemyIds = null;
	}

	/**
	 * Images behind null checks are loaded once and reused in later battles. shopItems, the
	 * offscreen image and the Hud are rebuilt on every call.
	 */
	private void loadResources() {
		if (frameImages == null) {
			frameImages = new Image[4];
			frameImages[0] = null;
			frameImages[1] = null;
			frameImages[2] = Game.loadImage("fightcenterframe", 0);
			frameImages[3] = Game.loadImage("fightmenuitem", 0);
			// Centres the frame on a 240x320 screen; for example, a 200x160 frame gives menuX 20
			// and frameY 80.
			menuX = (240 - frameImages[2].getWidth()) / 2;
			frameY = (320 - frameImages[2].getHeight()) / 2;
			// The menu item image is treated as a strip of seven equal cells, so a 140-wide strip
			// gives 20.
			menuCellWidth = frameImages[3].getWidth() / 7;
			itemHeight = frameImages[3].getHeight();
			cursorAnim = Game.loadAnimation("fightmenuselected", 
					new String[]{"fightmenuselected"}, false);
			String[] playerNames = {"selectplayer"};
			String[] enemyNames = {"selectenemy"};
			selectPlayerAnim = Game.loadAnimation("selectplayer", 
					playerNames, false);
			selectEnemyAnim = Game.loadAnimation("selectenemy", 
					enemyNames, false);
			anCursor = Game.loadAnimation("an", new String[]{"an"}, false);
		}
		if (hurtImage == null) {
			hurtImage = Game.loadImage("num_hurt", 0);
		}
		if (critHurtImage == null) {
			critHurtImage = Game.loadImage("num_cri_hurt", 0);
		}
		if (addHpImage == null) {
			addHpImage = Game.loadImage("num_add_hp", 0);
		}
		if (panelImage == null) {
			panelImage = Game.loadImage("ui_qte_time", 0);
		}
		if (statusIconImage == null) {
			statusIconImage = Game.loadImage("battle_state_icon", 0);
		}
		short[] shopItemIds = { 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96,
				97, 98, 99, 100, 101, 102, 103, 104, 105, 82, 83 };
		// Every id is paired with the count 1.
		shopItems = new short[shopItemIds.length][2];
		for (int i = 0; i < shopItemIds.length; i++) {
			shopItems[i][0] = shopItemIds[i];
			shopItems[i][1] = 1;
		}
		activeIndex = firstActiveUnit();
		// The offscreen buffer matches the screen size assumed by the centring above, so
		// everything drawn in state 25 fits without clipping.
		offscreenImage = Image.createImage(240, 320);
		offscreenGraphics = offscreenImage.getGraphics();
		bufferRenderer = new Hud(offscreenImage);
		// Puts render into state 25, so it paints the buffer once and then only blits it.
		state = 25;
	}

	/**
	 * Starts a random battle. The enemy count comes from the party size and a random value, and
	 * the enemy types come from enemyTypeIds.
	 */
	public final void startBattle() {
		scriptedBattle = false;
		game.inBattle = true;
		commandCell = 0;
		playerCount = Game.partySize;
		releaseBattleData();
		// units refers to the same array as Game.party, so the position and facing set below
		// change the party members themselves.
		units = Game.party;
		actors = new Vector();
		for (int i = 0; i < playerCount; i++) {
			units[i].setPosition(partyHomes[i][0], partyHomes[i][1]);
			units[i].setFacing(-1);
			actors.addElement(units[i]);
		}
		updateFighterStates();
		// With 2 or 3 members an even random value gives 3 enemies and an odd one 2; with 1 member
		// it gives 1 or 2. Any other size keeps the previous enemyCount.
		switch (playerCount) {
		case 3:
		case 2:
			if (currentMillis() % 2L == 0L) {
				enemyCount = 3;
			} else {
				enemyCount = 2;
			}
			break;
		case 1:
			if (currentMillis() % 2L == 0L) {
				enemyCount = 1;
			} else {
				enemyCount = 2;
			}
			break;
		}
		// The loop below reads enemyTypeIds[i] and anchorPositions[i] for each enemy, so both need at
		// least enemyCount entries after this call.
		initBackgroundSlots();
		enemies = new Character[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = new Character(
					enemyTypeIds[i],
					anchorPositions[i][0],
					anchorPositions[i][1],
					false);
			actors.addElement(enemies[i]);
		}
		// One entry per enemy slot, all pointing at the same instance; deathEffectActive[i] is set in
		// render when enemy i finishes dying.
		deathEffects = new Effect[3];
		deathEffects[0] = new Effect("siwangtexiao", "siwangtexiao");
		deathEffects[1] = deathEffects[0];
		deathEffects[2] = deathEffects[0];
		deathEffectActive = new boolean[3];
		deathEffectActive[0] = deathEffectActive[1] = deathEffectActive[2] = false;
		cureEffect = new Effect("cure", "huixue,combom");
		thunderEffect = new Effect("leiji", "leiguangzhan,combom");
		baodouEffect = new Effect("baodou", "baodou,motor");
		defenceUpEffect = new Effect("defence_up", "ice");
		powerUpEffect = new Effect("power_up", "fireDragon");
		suckBloodEffect = new Effect("suckBlood", "monster");
		waterEffect = new Effect("water", "water");
		tauntEffect = new Effect("taunts", "motor");
		mirrorEffect = new Effect("mirror", "mirror,attact");
		swordEffect = new Effect("swordEffect", "attact");
		overlayEffect = new Effect("motor", "motor,baozha");
		iceDragonEffect = new Effect("IceDragon", "IceDragon,ice");
		finishStarted = false;
		// Runs after the sprites are built, which leaves state at 25 and activeIndex chosen before
		// the first frame.
		loadResources();
		Game.tickDelay = 15;
		Game.currentScreen = Game.battleScreen;
		Game.setMode((byte) 3);
		// Only random battles record the map screen as the screen to return to.
		Game.lastScreen = Game.mapScreen;
	}

	/**
	 * Starts a battle against the given enemy ids; the array length sets enemyCount, and an empty
	 * array gives a battle with no enemies. More ids than anchorPositions has rows throws while
	 * enemies are being placed.
	 */
	public final void startBattleWithEnemies(short[] enemyIds) {
		scriptedBattle = true;
		game.inBattle = true;
		commandCell = 0;
		playerCount = Game.partySize;
		releaseBattleData();
		units = Game.party;
		actors = new Vector();
		for (int i = 0; i < playerCount; i++) {
			units[i].setPosition(partyHomes[i][0], partyHomes[i][1]);
			units[i].setFacing(-1);
			actors.addElement(units[i]);
		}
		updateFighterStates();
		// The background is chosen by the current map file, and the first list that matches wins.
		// A map in none of the lists leaves battleBackground unchanged, so it keeps the last image
		// or stays null, and drawBackground then skips it.
		if ("/nvwayiji.m".equals(game.mapFile)
				|| "/youzhouchengbei.m".equals(game.mapFile)
				|| "/chengzhuwu.m".equals(game.mapFile)
				|| "/getianyiji.m".equals(game.mapFile)
				|| "/djiuguan.m".equals(game.mapFile)
				|| "/guaiyiju.m".equals(game.mapFile)
				|| "/huanggong.m".equals(game.mapFile)
				|| "/dating.m".equals(game.mapFile)
				|| "/ychengzhuwu.m".equals(game.mapFile)
				|| "/dongtingdong.m".equals(game.mapFile)
				|| "/jinzhouxi.m".equals(game.mapFile)
				|| "/tiankongxi.m".equals(game.mapFile)
				|| "/haoyingyiji.m".equals(game.mapFile)
				|| "/huangchengbei.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
		} else if ("/zhongyangyiji.m".equals(game.mapFile)
				|| "/jiuguan.m".equals(game.mapFile)
				|| "/chengzhuwu.m".equals(game.mapFile)
				|| "/getianyiji.m".equals(game.mapFile)
				|| "/changbaishanxi.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbgsnow", 0);
		} else if ("/erceng.m".equals(game.mapFile)
				|| "/fengyin.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbgcave", 0);
		}
		// Enemies are created from the given ids rather than enemyTypeIds, so initBackgroundSlots is
		// not needed here.
		enemies = new Character[enemyIds.length];
		enemyCount = enemyIds.length;
		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = new Character(enemyIds[i],
					anchorPositions[i][0], anchorPositions[i][1], false);
			actors.addElement(enemies[i]);
		}
		// Same asset initialization as startBattle()
		deathEffects = new Effect[3];
		deathEffects[0] = new Effect("siwangtexiao", "siwangtexiao");
		deathEffects[1] = deathEffects[0];
		deathEffects[2] = deathEffects[0];
		deathEffectActive = new boolean[3];
		deathEffectActive[0] = deathEffectActive[1] = deathEffectActive[2] = false;
		cureEffect = new Effect("cure", "huixue,combom");
		thunderEffect = new Effect("leiji", "leiguangzhan,combom");
		baodouEffect = new Effect("baodou", "baodou,motor");
		defenceUpEffect = new Effect("defence_up", "ice");
		powerUpEffect = new Effect("power_up", "fireDragon");
		suckBloodEffect = new Effect("suckBlood", "monster");
		waterEffect = new Effect("water", "water");
		tauntEffect = new Effect("taunts", "motor");
		mirrorEffect = new Effect("mirror", "mirror,attact");
		swordEffect = new Effect("swordEffect", "attact");
		overlayEffect = new Effect("motor", "motor,baozha");
		iceDragonEffect = new Effect("IceDragon", "IceDragon,ice");
		finishStarted = false;
		loadResources();
		Game.tickDelay = 15;
		Game.currentScreen = Game.battleScreen;
		// lastScreen is left unchanged here, unlike in startBattle.
		Game.setMode((byte) 3);
	}

	/**
	 * Resets the clip to the full screen, draws the arena image 48 px down, then draws the top and
	 * bottom frame panels over it.
	 */
	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (battleBackground != null) {
			graphics.drawImage(battleBackground, 0, 48, 0);
		}
		DrawUtil.drawPanel(graphics, Game.frameSkin,
						null, 0, 0, 15, 3);
		DrawUtil.drawPanel(graphics, Game.frameSkin,
						null, 0, 256, 15, 4);
	}

	/**
	 * Every element of actors is cast to Character, so the list must hold only Character objects.
	 */
	private void drawSprites(Graphics graphics) {
		// sort by depth so nearer actors are drawn last
		for (int i = 0; i < actors.size() - 1; i++) {
			Character character1 = (Character) actors.elementAt(i);
			for (int j = i + 1; j < actors.size(); j++) {
				Character temp;
				if ((temp = (Character) actors.elementAt(j)).depth < character1.depth) {
					Character temp2 = (Character) actors.elementAt(i);
					actors.setElementAt(temp, i);
					actors.setElementAt(temp2, j);
					character1 = temp;
				}
			}
		}
		// Draws in sorted order, so later actors overlap earlier ones.
		for (int i = 0; i < actors.size(); i++) {
			((Character) actors.elementAt(i)).paintSprite(graphics);
		}
	}

	public final void render(Graphics graphics) {
		// In the entry state the arena is drawn from the cached offscreen image, so sprite changes
		// do not show until state changes.
		if (state == 25) {
			if (firstFrame) {
				drawBackground(offscreenGraphics);
				drawSprites(offscreenGraphics);
				firstFrame = false;
				return;
			}
			bufferRenderer.draw(graphics, 0, 0, 1);
			return;
		}
		drawBackground(graphics);
		drawSprites(graphics);
		// Damage numbers use the critical digit image when playerCritical or enemyCritical is set; each
		// image is a strip of ten digit glyphs, hence width / 10.
		if (damageActive != null) {
			for (int i = 0; i < damageNumCount; i++) {
				if (damageActive[i]) {
					if (!playerCritical && !enemyCritical) {
						DrawUtil.drawNumber(
							graphics, 
							hurtImage, 
							Integer.toString(damageAmounts[i]), 
							damagePosX[i],
							damagePosY[i],
							hurtImage.getWidth() / 10, 
							0
						);
					} else {
						DrawUtil.drawNumber(
							graphics, 
							critHurtImage, 
							Integer.toString(damageAmounts[i]), 
							damagePosX[i],
							damagePosY[i],
							critHurtImage.getWidth() / 10, 
							0
						);
					}
					// Each frame moves a number 5 px right; y goes up 7 for steps 0-2, down for
					// 3-5, up for 6-7 and down for 8-9. Over ten steps that is x +50 and y back to
					// its start.
					switch (damageSteps[i]) {
					case 0:
					case 1:
					case 2:
						damageSteps[i]++;
						damagePosX[i] += damageStepX;
						damagePosY[i] -= damageStepY;
						break;
					case 3:
					case 4:
					case 5:
						damageSteps[i]++;
						damagePosX[i] += damageStepX;
						damagePosY[i] += damageStepY;
						break;
					case 6:
					case 7:
						damageSteps[i]++;
						damagePosX[i] += damageStepX;
						damagePosY[i] -= damageStepY;
						break;
					case 8:
					case 9:
						damageSteps[i]++;
						damagePosX[i] += damageStepX;
						damagePosY[i] += damageStepY;
						break;
					case 10:
						// An entry that finishes only clears its own flag. When the entry at the
						// last index finishes, all the arrays are released and both critical flags
						// are reset.
						damageSteps[i] = 0;
						damageActive[i] = false;
						if (i == damageNumCount - 1) {
							damageSteps = null;
							damageActive = null;
							damagePosX = null;
							damagePosY = null;
							damageAmounts = null;
							damageNumCount = 0;
							playerCritical = false;
							enemyCritical = false;
						}
					}
				}
			}
		}
		// Heal numbers keep their x and rise 5 px per step for steps 0-7, then drop 5 px for steps
		// 8-9. With addHpStepY 5 they end 30 px above where they started.
		if (addHpActive != null) {
			for (int i = 0; i < addHpCount; i++) {
				if (addHpActive[i]) {
					DrawUtil.drawNumber(graphics, addHpImage, Integer.toString(addHpValues[i]), 
									addHpX[i], addHpY[i], addHpImage.getWidth() / 10, 0);
					switch (addHpPhase[i]) {
					case 0:
					case 1:
					case 2:
						addHpPhase[i]++;
						addHpY[i] -= addHpStepY;
						break;
					case 3:
					case 4:
					case 5:
						addHpPhase[i]++;
						addHpY[i] -= addHpStepY;
						break;
					case 6:
					case 7:
						addHpPhase[i]++;
						addHpY[i] -= addHpStepY;
						break;
					case 8:
					case 9:
						addHpPhase[i]++;
						addHpY[i] += addHpStepY;
						break;
					case 10:
						addHpPhase[i] = 0;
						addHpActive[i] = false;
						if (i == addHpCount - 1) {
							addHpPhase = null;
							addHpActive = null;
							addHpX = null;
							addHpY = null;
							addHpValues = null;
							addHpCount = 0;
						}
					}
				}
			}
		}
		if (itemNumActive != null) {
			paintItemNumbers(graphics);
		}
		// While locked, overlayEffect plays at enemy slot 0 each frame. When render returns false the
		// lock ends, and each dying enemy is marked dead, flagged in deathEffectActive, and followed
		// by one beginPlayerAction call.
		if (actionLocked) {
			if (!overlayEffect.render(graphics, anchorPositions[0][0],
					anchorPositions[0][1])) {
				actionLocked = false;
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i].dying) {
						enemies[i].dying = false;
						enemies[i].finished = false;
						deathEffectActive[i] = true;
						beginPlayerAction(activeIndex);
					}
				}
			}
		}
		// States without a case here show only the background, sprites and floating numbers drawn
		// above.
		switch (state) {
		case 0:
			drawPlayerMarker(graphics, activeIndex);
			drawActorInfo(graphics, activeIndex);
			drawEffects(graphics);
			return;
		case 1:
			drawActorInfo(graphics, activeIndex);
			drawCommandGrid(graphics);
			drawCost(graphics, activeIndex);
			return;
		case 2:
			drawEnemyMarker(graphics, targetIndex);
			drawEnemyInfo(graphics, targetIndex);
			return;
		// The name goes at (20, 20), and the HP and SP bars go 20 px to the right of the name's
		// width.
		case 3:
			drawActorInfo(graphics, activeIndex);
			drawPlayerMarker(graphics, targetIndex);
			int i = targetIndex;
			DrawUtil.drawString(graphics, units[i].name, 20, 20, 0);
			int k = 20 + (Game.font.stringWidth(units[i].name) + 20);
			Game.drawHpBar(graphics, units[i], k, 10);
			Game.drawSpBar(graphics, units[i], k, 25);
			return;
		// While actionLocked is set, only stepScript runs, so the effect and actor updates pause
		// until the lock ends.
		case 5:
			if (!actionLocked) {
				drawCureEffect(graphics);
				drawSpreadEffects(graphics);
				drawDefenceUpEffect(graphics);
				drawPingEffect(graphics);
				drawRowEffects(graphics);
				drawPowerUpEffect(graphics);
				drawTauntEffect(graphics);
				drawMirrorEffect(graphics);
				if (thunderActive) {
					drawTargetEffect(graphics);
				}
				drawOverlay(graphics);
				drawEffects(graphics);
				checkEndTurn(graphics);
				updateActors(graphics);
			}
			stepScript(graphics);
			return;
		case 7:
			drawUltimateKeyPanel(graphics);
			return;
		case 12:
			stepEnemyScript(graphics);
			return;
		case 16:
			drawEffects(graphics);
			return;
		case 17:
			drawSprites(graphics);
			drawEffects(graphics);
			drawDefeatScreen(graphics);
			Animator.drawSoftKeys(graphics);
			return;
		case 18:
			drawMenuPanel(graphics, 1, 32, 56);
			return;
		case 19:
			drawMenuPanel(graphics, 0, 32, 56);
			return;
		case 20:
			drawItemMenu(graphics);
			return;
		case 23:
			applyPlayerStatusDamage();
			return;
		case 24:
			applyEnemyStatusDamage();
			return;
		case 30:
			drawSprites(graphics);
			drawEffects(graphics);
			drawUpgradeStats(graphics);
			return;
		case 31:
			drawSprites(graphics);
			drawEffects(graphics);
			drawUpgradeStats(graphics);
			return;
		case 32:
			drawSprites(graphics);
			drawEffects(graphics);
			drawUpgradeStats(graphics);
			return;
		case 40:
			drawActorInfo(graphics, activeIndex);
			drawItemMenu(graphics);
			game.itemMenu.draw(graphics, shopItems, menuIndex + Animator.scrollOffset, 56, 120);
			return;
		// These states share one info layout and a message panel at y 146. Each message is centred
		// with x = (240 - width) / 2, so a 100-px message starts at x 70.
		case 50:
		case 51:
		case 53:
		case 54:
		case 55:
		case 57:
			drawActorInfo(graphics, activeIndex);
			drawCost(graphics, activeIndex);
			drawActionPoints(graphics, activeIndex);
			graphics.setColor(0xffffff);
			graphics.setFont(Game.font);
			DrawUtil.drawPanel(graphics, Game.frameSkin, null, 0, 146, 15, 3);
			if (state == 50) {
				DrawUtil.drawString(graphics, "\u884C\u52A8\u70B9\u4E0D\u8DB3\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9",
								(240 - Game.font.stringWidth("\u884C\u52A8\u70B9\u4E0D\u8DB3\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9")) / 2, 154, 0);
				return;
			}
			if (state == 51) {
				DrawUtil.drawString(graphics, "\u9003\u8DD1\u5931\u8D25",
								(240 - Game.font.stringWidth("\u9003\u8DD1\u5931\u8D25")) / 2, 154, 0);
				return;
			}
			if (state == 57) {
				DrawUtil.drawString(graphics, "\u65E0\u6CD5\u9003\u8DD1",
								(240 - Game.font.stringWidth("\u65E0\u6CD5\u9003\u8DD1")) / 2, 154, 0);
				return;
			}
			if (state == 53) {
				DrawUtil.drawString(graphics, "\u6C14\u4E0D\u8DB3\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9",
								(240 - Game.font.stringWidth("\u6C14\u4E0D\u8DB3\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9")) / 2, 154, 0);
				return;
			}
			if (state == 54) {
				DrawUtil.drawString(graphics, "\u6012\u6C14\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u4F7F\u7528\u5927\u62DB",
								(240 - Game.font.stringWidth("\u6012\u6C14\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u4F7F\u7528\u5927\u62DB")) / 2, 154, 0);
				return;
			}
			if (state == 55) {
				DrawUtil.drawString(graphics, "\u5DF2\u5F85\u673A\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9\u4EBA\u7269", 
							(240 - Game.font.stringWidth("\u5DF2\u5F85\u673A\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9\u4EBA\u7269")) / 2, 154, 0);
				return;
			}
			return;
		// Shows the main panel with a two-line yes/no dialog over it.
		case 52:
			drawItemMenu(graphics);
			Animator.drawDialog(graphics, "\u91D1\u94B1\u4E0D\u8DB3,",
								"\u662F\u5426\u53D1\u9001\u77ED\u4FE1\u8D2D\u4E70?");
			return;
		case 58:
			drawSprites(graphics);
			drawVictoryScreen(graphics);
			Animator.drawDialog(graphics, "\u7B49\u7EA7\u5DF2\u8FBE\u5230\u4E0A\u9650,\u662F\u5426", 
								"\u53D1\u9001\u77ED\u4FE1\u63D0\u9AD8\u4E0A\u9650\u7B49\u7EA7?");
			Animator.drawSoftKeys(graphics);
			return;
		// Shows the victory screen over the sprites without the dialog and soft keys used in state
		// 58.
		case 60:
			drawSprites(graphics);
			drawVictoryScreen(graphics);
			return;
		}
	}

    /*
     * Draws the battle scene's overlays and skill effects, and turns key presses into actor, target
     * and action choices for a turn-based battle. The static state byte picks the current screen: the
     * input methods write it (1, 5, 55) and the panel methods read it (30 to 32 for level-up). Each
     * Effect is started by setting its mode and step to 0, then rendered once per frame until render
     * returns false, which ends it and triggers the next change of state. activeIndex picks the acting
     * unit and targetIndex its target. actionKind and skillSlot together decide which draw method acts, so
     * all of them can be called every frame and most return at once.
     */


    /**
     * Plays cureEffect over each player unit in state 11. At step 2 it builds two particle slots at
     * the target, offset (-10, -30), and shows the first damage number. At step 4 it shows the
     * second. When the shot finishes, the unit returns to state 0 and the current actor's action
     * starts again.
     */
    private void updateActors(Graphics graphics) {
        for (int k = 0; k < playerCount; k++) {
            if (units[k].state != 11)
                continue;
            boolean playing = cureEffect.render(graphics, units[k].posX, units[k].posY);
            if (cureEffect.frameIndex == 2) {
                itemNumCount = 2;
                itemNumX  = new int[itemNumCount];
                itemNumY  = new int[itemNumCount];
                itemNumStep = new int[itemNumCount];
                itemNumActive = new boolean[itemNumCount];
                itemNumValues = new int[itemNumCount];
                for (int i = 0; i < itemNumCount; i++) {
                    itemNumActive[i] = false;
                    // With no target the particle arrays keep their default zeros. Otherwise
                    // itemNumValues becomes {itemHp, itemMp} from itemRestore.
                    if (targetIndex != -1) {
                        itemNumValues[i] = itemRestore[i];
                        itemNumX[i] = units[targetIndex].posX - 10;
                        itemNumY[i] = units[targetIndex].posY - 30;
                    }
                }
                showItemNumber(0);
            } else if (cureEffect.frameIndex == 4) {
                showItemNumber(1);
            }
            // 动画播放完毕：清除状态 11→0，回到当前角色的行动
            if (!playing) {
                units[k].setSequence((byte) 0);
                units[k].state = 0;
                // The skill result is applied before beginPlayerAction, so the resumed action sees
                // its effect.
                applyPlayerAction(5, 0);
                beginPlayerAction(activeIndex);
            }
        }
    }

    // 根据角色类型和当前动作状态，检查动画是否播放完毕
    // 播放完毕后设置 state=8 结束回合
    private void checkEndTurn(Graphics g) {
        // Ends the turn by moving the unit from state 10 to 8 once skillSlot 6 is done. Kinds 0
        // and 1 end at once; kind 0 tests and updates unit[0], not unit[activeIndex]. Kind 2 first
        // starts iceDragonEffect and finishes only when that effect stops playing.
        switch (units[activeIndex].type) {
            case 0:
                if (skillSlot == 6 && units[0].state == 10) {
                    drawSprites(g);
                    units[0].animIndex = 10;
                    units[0].state = 8;
                }
                return;
            case 1:
                if (skillSlot == 6 && units[activeIndex].state == 10) {
                    drawSprites(g);
                    units[activeIndex].setSequence((byte) 13);
                    units[activeIndex].state = 8;
                }
                return;
            case 2: // 带结束特效序列
                if (skillSlot == 6 && units[activeIndex].state == 10) {
                    if (finishStarted) {
                        drawSprites(g);
                        // The closing effect is drawn at the fixed point (200, 163) each frame
                        // until render returns false.
                        if (!iceDragonEffect.render(g, 200, 163)) {
                            units[activeIndex].setSequence((byte) 10);
                            units[activeIndex].state = 8;
                        }
                        return;
                    }
                    // 启动结束特效
                    finishStarted = true;
                    iceDragonEffect.type = 1;
                    iceDragonEffect.frameIndex = 0;
                }
                return;
        }
    }

    private void drawEffects(Graphics g) {
        // 播放所有已触发的屏幕特效
        int i = 0;

        // The loop runs over deathEffectActive, so deathEffects and anchorPositions need at least as
        // many entries.
        for (; i != deathEffectActive.length; i++) {
            if (deathEffectActive[i]) {
                if (!deathEffects[i].render(g,
                        anchorPositions[i][0],
                        anchorPositions[i][1])) {
                    deathEffectActive[i] = false; // 动画结束，清除标志
                }
            }
        }
    }

    // 动画 7 的特定帧：黑色全屏背景上重绘角色
    private void drawOverlay(Graphics g) {
        // Blanks a 240 by 320 area to black and redraws the sprites on animation 7. Kind 1 tests
        // teams 2 to 4 on unit[1]; kinds 0 and 2 test teams 3 to 5 on unit[0] and unit[2].
        switch (units[activeIndex].type) {
            case 0:
                if (units[activeIndex].animIndex == 7 &&
                        (units[0].frameIndex == 3 || units[0].frameIndex == 4 ||
                                units[0].frameIndex == 5)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawSprites(g);
                }
                return;
            case 1:
                if (units[activeIndex].animIndex == 7 &&
                        (units[1].frameIndex == 2 || units[1].frameIndex == 3 ||
                                units[1].frameIndex == 4)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawSprites(g);
                }
                return;
            case 2:
                if (units[activeIndex].animIndex == 7 &&
                        (units[2].frameIndex == 3 || units[2].frameIndex == 4 ||
                                units[2].frameIndex == 5)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawSprites(g);
                }
                return;
        }
    }

    private void drawTargetEffect(Graphics g) {
        // This draws at enemy[targetIndex], so the target must be a valid enemy index here. The
        // flag drops once the effect ends.
        if (!thunderEffect.render(g, enemies[targetIndex].posX, enemies[targetIndex].posY)) {
            thunderActive = false; // 动画结束
        }
    }

    private void drawMirrorEffect(Graphics g) {
        // For a kind-2 actor in actionKind 3, skillSlots 0 to 4 map to drawMirrorEffect, drawPingEffect,
        // drawRowEffects, drawPowerUpEffect and drawTauntEffect.
        if (units[activeIndex].type != 2 || actionKind != 3 || skillSlot != 0) {
            return;
        }
        // 在当前角色位置播放特效
        mirrorEffect.render(g, units[activeIndex].posX, units[activeIndex].posY);
    }

    private void drawTauntEffect(Graphics g) {
        if (units[activeIndex].type != 2 || actionKind != 3 || skillSlot != 4) {
            return;
        }
        // 在目标上方播放特效
        tauntEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 20);
    }

    private void drawPowerUpEffect(Graphics g) {
        if (units[activeIndex].type != 2 || actionKind != 3 || skillSlot != 3) {
            return;
        }
        // 在目标位置播放特效
        powerUpEffect.render(g, units[targetIndex].posX, units[targetIndex].posY);
    }

    private void drawRowEffects(Graphics g) {
        if (units[activeIndex].type != 2 || actionKind != 3 || skillSlot != 2) {
            return;
        }
        // loopIncrement 达到 (enemyCount-1) 时标记最后一个并重置
        int loopIncrement = 0;
        boolean loopEnd;
        for (int i = 0; i < enemyCount; i++) {
            loopEnd = (loopIncrement == enemyCount - 1);
            if (loopEnd) {
                loopIncrement = 0;
            }
            loopIncrement++;
            // 在每个敌方位置播放特效
            waterEffect.render(g, enemies[i].posX, enemies[i].posY, loopEnd);
        }
    }

    private void drawPingEffect(Graphics g) {
        // 在自身位置和目标位置交替播放特效
        if (units[activeIndex].type != 2 || actionKind != 3 || skillSlot != 1) {
            return;
        }

        // The ping bounces between actor and target. When one end's effect finishes, it restarts
        // at step 0 at the other end, in mode 1 toward the target and mode 0 back to the actor,
        // both 35 pixels above the draw point.
        if (suckBloodAtActor) {
            // 在自身位置播放特效
            if (!suckBloodEffect.render(g, units[activeIndex].posX, units[activeIndex].posY - 35)) {
                suckBloodAtActor = false;
                suckBloodEffect.type = 1;
                suckBloodEffect.frameIndex = 0;
            }
        } else {
            // 在目标位置播放特效
            if (!suckBloodEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 35)) {
                suckBloodAtActor = true;
                suckBloodEffect.type = 0;
                suckBloodEffect.frameIndex = 0;
            }
        }
    }

    private void drawDefenceUpEffect(Graphics g) {
        // For a kind-1 actor in actionKind 3, skillSlot 4 draws here, 3 draws in drawSpreadEffects,
        // and 0, 1 and 6 draw in drawCureEffect.
        if (units[activeIndex].type != 1 || actionKind != 3 || skillSlot != 4) {
            return;
        }
        // 在目标位置播放特效
        defenceUpEffect.render(g, units[targetIndex].posX, units[targetIndex].posY);
    }

    private void drawSpreadEffects(Graphics g) {
        if (units[activeIndex].type != 1 || actionKind != 3 || skillSlot != 3) {
            return;
        }
        // Same last-draw flag as drawRowEffects: only the final enemy's render gets true.
        int loopIncrement = 0;
        boolean loopEnd = false;
        for (int i = 0; i < enemyCount; i++) {
            loopEnd = (loopIncrement == enemyCount - 1);
            if (loopEnd) {
                loopIncrement = 0;
            }
            loopIncrement++;
            // 在每个敌方位置播放特效
            baodouEffect.render(g, enemies[i].posX, enemies[i].posY, loopEnd);
        }
    }

    private void drawCureEffect(Graphics g) {
        if (units[activeIndex].type != 1 || actionKind != 3) {
            return;
        }
        // actionLocked stops all kind-1 cureEffect drawing here. cureEffect is the same Effect that
        // updateActors plays for state-11 units.
        if (actionLocked) {
            return;
        }

        int loopIncrement = 0;
        boolean loopEnd = false;
        switch (skillSlot) {
            case 0:
                // 在每个己方角色位置播放特效
                for (int i = 0; i < playerCount; i++) {
                    // Slots 0 and 6 draw over every player unit, with the flag true only on the
                    // last one.
                    loopEnd = (loopIncrement == playerCount - 1);
                    if (loopEnd) {
                        loopIncrement = 0;
                    }
                    loopIncrement++;
                    cureEffect.render(g, units[i].posX, units[i].posY, loopEnd);
                }
                return;
            case 1:
                // 在目标位置播放特效
                cureEffect.render(g, units[targetIndex].posX, units[targetIndex].posY);
                return;
            case 6:
                // 在每个己方角色位置播放特效
                for (int i = 0; i < playerCount; i++) {
                    loopEnd = (loopIncrement == playerCount - 1);
                    if (loopEnd) {
                        loopIncrement = 0;
                    }
                    loopIncrement++;
                    cureEffect.render(g, units[i].posX, units[i].posY, loopEnd);
                }
                return;
        }
    }



    /**
     * While qteRunning, qteTicks counts up once per call. Starting from 0, the call that finds it at
     * 45 ends the sequence and clears qteTicks and qteHits. When not running, every call restarts the
     * actor's action.
     */
    private void updateUltimateTimer() {
        if (qteRunning) {
            if (qteTicks < 45) {
                qteTicks++;
                return;
            } else {
                // 计时结束：重置计时与显示
                qteRunning = false;
                qteTicks = 0;
                qteHits = 0;
                return;
            }
        } else {
            beginPlayerAction(activeIndex);
        }
    }

    private void drawUltimateKeyPanel(Graphics g) {
        int cursorX = 32;
        int cursorY = 56;
        // Cells run left to right, three per row, each 58 pixels apart. For qteKey 5: column
        // (5-1)%3 = 1 gives x = 32 + 29 + 58 - frameWidth/2, and row 1 + 4/3 = 2 gives y = 56 +
        // 116 = 172.
        if (qteKey > 0) {
            // 光标停在 3 列网格中的第 qteKey 格
            cursorX = 32 + (29 + 58 * ((qteKey - 1) % 3) - anCursor.frameWidth / 2);
            cursorY = 56 + 58 * (1 + (qteKey - 1) / 3);
        }
        // 面板居中
        int panelX = ((240
                - panelImage.getWidth())
                / 2);
        int panelY = ((320
                - panelImage.getHeight())
                / 2);
        DrawUtil.drawImage(g, panelImage, panelX, panelY, 0);
        // 倒计时条颜色：绿 → 黄 → 红
        int barColor;
        if (qteTicks < 15) {
            barColor = 65280;
        } else if (qteTicks < 30) {
            barColor = 16776960;
        } else {
            barColor = 16711680;
        }
        // The bar shrinks from 60 pixels to 0 as qteTicks goes from 0 to 45; at qteTicks 15 it is 60 -
        // 20 = 40 wide.
        DrawUtil.drawBar(g, barColor, panelX + 8, panelY + 3, 60 - 60 * qteTicks / 45, 4);
        // Each cell has two frames, 2*qteKey and 2*qteKey + 1; for cell 5 these are frames
        // 10 and 11.
        anCursor.draw(g, (qteKey << 1) + qteBlink, cursorX, cursorY);
        // 光标帧在 0 和 1 之间切换
        if (qteBlink > 0) {
            qteBlink = 0;
        } else {
            qteBlink += 1;
        }
    }

    // 游标随机停在一个格子上 (1..9)
    private void rollRandomSlot() {
        // The drawn cell and its frame pair both come from this value in drawUltimateKeyPanel.
        qteKey = DrawUtil.randomInt(1, 9);
    }

    // 升级属性显示面板：升级前 --> 升级后
    private void drawUpgradeStats(Graphics g) {
        DrawUtil.drawPanel(g, Game.frameSkin, Game.frameData,
                32, 32, 11, 15);
        String title = null;
        int statsRow = 0;
        // Only states 30, 31 and 32 set a title and a stats row, as rows 0 to 2 of baseStats and
        // bonusStats.
        switch (state) {
            case 30:
                title = "恭喜白若飞升级";
                statsRow = 0;
                break;
            case 31:
                title = "恭喜李玉儿升级";
                statsRow = 1;
                break;
            case 32:
                title = "恭喜林可欣升级";
                statsRow = 2;
                break;
        }
        // 标题居中
        DrawUtil.drawString(g, title,
                (240
                        - Game.font.stringWidth
                        (title)) / 2,
                36, 0);
        // Each line shows the old and new value of one stats column, stepping down 20 pixels from
        // y 120.
        DrawUtil.drawString(g, "级：" + baseStats[statsRow][0] + " --> " + bonusStats[statsRow][0],
                60, 120, 0);
        DrawUtil.drawString(g, "血：" + baseStats[statsRow][1] + " --> " + bonusStats[statsRow][1],
                60, 140, 0);
        DrawUtil.drawString(g, "气：" + baseStats[statsRow][2] + " --> " + bonusStats[statsRow][2],
                60, 160, 0);
        DrawUtil.drawString(g, "攻：" + baseStats[statsRow][3] + " --> " + bonusStats[statsRow][3],
                60, 180, 0);
        DrawUtil.drawString(g, "防：" + baseStats[statsRow][4] + " --> " + bonusStats[statsRow][4],
                60, 200, 0);
    }

    // 胜利屏幕渲染
    private void drawVictoryScreen(Graphics g) {
        DrawUtil.drawPanel(g, Game.frameSkin, Game.frameData,
                32, 32, 11, 15);
        // 标题
        DrawUtil.drawTextAnchored(g, "战斗胜利", 120, 36, 0,
                Graphics.HCENTER
                        | Graphics.TOP);
        // 信息
        DrawUtil.drawString(g, "经验：" + expGained,
                60, 106, 0);
        DrawUtil.drawString(g, "修为：" + cultivationGained,
                60, 126, 0);
        DrawUtil.drawString(g, "金钱：" + goldGained,
                60, 146, 0);
        DrawUtil.drawString(g, "物品：", 60, 166, 0);
        // 掉落的道具（负值为空）
        int idx = 0;
        int dropIndex = 0;
        // The loops end only through the return, once the index passes the end of droppedItems; an
        // empty array draws no items.
        while (true) {
            while (true) {
                if (dropIndex >= droppedItems.length)
                    return;

                if (droppedItems[dropIndex] >= 0) {
                    int xPos = 60 + Game.font.stringWidth("物品：");
                    int yPos = 106 + 20 * (3 + idx);
                    DrawUtil.drawString(g,
                            Tools.itemName(droppedItems[dropIndex]),
                            xPos, yPos, 0);
                    idx++;
                }
                dropIndex++;
            }
        }
    }

    // 战败屏幕渲染
    private static void drawDefeatScreen(Graphics g) {
        // Static because it uses only the shared sheet and font; both lines are centred in red by
        // font width.
        DrawUtil.drawPanel(g, Game.frameSkin, Game.frameData,
                32, 32, 11, 15);
        // 信息
        g.setColor(16711680);
        g.drawString("战斗失败",
                ((240
                        - Game.font.stringWidth
                        ("战斗失败")) / 2),
                140, 0);
        g.drawString("是否发送短信复活",
                ((240
                        - Game.font.stringWidth
                        ("是否发送短信复活")) / 2),
                160, 0);
    }

    // 绘制地图、光标动画及七个格子的图块
    private void drawCommandGrid(Graphics g) {
        // 光标在各个位置上的偏移
        int[][] CURSOR_OFFSETS = {{18, -16}, {-30, 14}, {-24, 58}, {22, 74}, {60, 54}, {62, 12}, {17, 26}};
        // frameImages[2] is the board and commandCell, from 0 to 6, picks the cursor's offset, so
        // commandCell must stay within the seven entries.
        g.drawImage(frameImages[2], menuX, frameY, 0);
        cursorAnim.draw(g, cursorFrame, menuX + 42 + CURSOR_OFFSETS[commandCell][0], frameY + 60 + CURSOR_OFFSETS[commandCell][1]);
        // 每个格子从图块条中裁出对应的一块
        // Each cell clips a menuCellWidth-wide window and shifts frameImages[3] left by a multiple of
        // menuCellWidth, so the window shows that strip cell. The first window shows cell 4 and the
        // others cells 0, 6, 5, 1, 2 and 3. The clip stays set to the last window when the method
        // returns.
        g.setClip(menuX + 48, frameY
                - 3, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX + 48 - (menuCellWidth << 2), frameY
                - 3, 0);
        g.setClip(menuX, frameY
                + 24, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX, frameY
                + 24, 0);
        g.setClip(menuX + 5, frameY
                + 72, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX + 5
                - (menuCellWidth * 6), frameY
                + 72, 0);
        g.setClip(menuX + 50, frameY
                + 88, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX + 50
                - (menuCellWidth * 5), frameY
                + 88, 0);
        g.setClip(menuX + 89, frameY
                + 68, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX + 89
                - menuCellWidth, frameY
                + 68, 0);
        g.setClip(menuX + 91, frameY
                + 22, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX + 91
                - (menuCellWidth << 1), frameY
                + 22, 0);
        g.setClip(menuX + 47, frameY
                + 40, menuCellWidth, itemHeight);
        g.drawImage(frameImages[3], menuX + 47
                - (menuCellWidth * 3), frameY
                + 40, 0);


        // 更新动画帧
        cursorFrame++;
        if (cursorFrame >= cursorAnim.frameCount) {
            cursorFrame = 0;
        }
    }

    // 角色选择光标移动
    // 按方向键在角色列表中上下移动选择
    private void moveActorCursor() {
        // 向上移动
        if (Game.isUpKey()) {
            int temp = activeIndex;
            if (activeIndex > 0) {
                activeIndex = activeIndex - 1;
            } else {
                activeIndex = playerCount - 1;
            }

            // 跳过已倒下的角色；只剩一个时回到原位
            if (!units[activeIndex].active) {
                activeIndex = (countActivePlayers() == 1) ? temp :
                        ((activeIndex > 0) ? activeIndex - 1 : playerCount - 1);
            }
        }
        // 向下移动
        else if (Game.isDownKey()) {
            int temp = activeIndex;
            if (activeIndex < playerCount - 1) {
                activeIndex = activeIndex + 1;
            } else {
                activeIndex = 0;
            }

            // 跳过已倒下的角色；只剩一个时回到原位
            if (!units[activeIndex].active) {
                activeIndex = (countActivePlayers() == 1) ? temp :
                        ((activeIndex < playerCount - 1) ? activeIndex + 1 : 0);
            }
        }
        // 确认选择
        else if (Game.isFireKey() || Game.isSelectKey()) {
            // A unit that is not depleted opens the action menu (state 1) with the cursor reset to
            // slot 0; a depleted one goes to state 55.
            if (!units[activeIndex].isDepleted()) {
                state = 1;
                commandCell = 0;
            } else {
                state = 55;
            }
        }
    }

    // 战斗操作控制
    // 玩家按键控制，可以进行选择行动目标等操作
    private void handleAllyTarget() {
        if (Game.isUpKey()) {
            // 向上移动目标选择
            if (actionKind == 5) {
                // 格子类型为 11 时直接移动，不跳过已倒下的角色
                if (Tools.itemType(Tools.peekItem(Tools.items, Animator.scrollOffset + Animator.listCursor,
                        1, true, this.activeIndex)) == 11) {
                    this.targetIndex =
                            (this.targetIndex > 0) ? this.targetIndex - 1 : this.playerCount - 1;
                } else {
                    int savedIndex = this.targetIndex;
                    if (this.targetIndex > 0) {
                        this.targetIndex--;
                    } else {
                        this.targetIndex = this.playerCount - 1;
                    }

                    // 跳过已倒下的角色；只剩一个时回到原位
                    if (!units[this.targetIndex].active) {
                        this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                                ((this.targetIndex > 0) ? this.targetIndex - 1 : this.playerCount - 1);
                    }
                }
            }
            else {
                int savedIndex = this.targetIndex;
                if (this.targetIndex > 0) {
                    this.targetIndex--;
                } else {
                    this.targetIndex = this.playerCount - 1;
                }

                // 跳过已倒下的角色；只剩一个时回到原位
                if (!units[this.targetIndex].active) {
                    this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                            ((this.targetIndex > 0) ? this.targetIndex - 1 : this.playerCount - 1);
                }
            }
        } else if (Game.isDownKey()) {
            // 向下移动目标选择
            if (actionKind == 5) {
                // 格子类型为 11 时直接移动，不跳过已倒下的角色
                if (Tools.itemType(Tools.peekItem(Tools.items, Animator.scrollOffset + Animator.listCursor,
                        1, true, this.activeIndex)) == 11) {
                    this.targetIndex =
                            (this.targetIndex < this.playerCount - 1) ? this.targetIndex + 1 : 0;
                } else {
                    int savedIndex = this.targetIndex;
                    if (this.targetIndex < this.playerCount - 1) {
                        this.targetIndex++;
                    } else {
                        this.targetIndex = 0;
                    }

                    // 跳过已倒下的角色；只剩一个时回到原位
                    if (!units[this.targetIndex].active) {
                        this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                                ((this.targetIndex < this.playerCount - 1) ? this.targetIndex + 1 : 0);
                    }
                }
            }
            else {
                int savedIndex = this.targetIndex;
                if (this.targetIndex < this.playerCount - 1) {
                    this.targetIndex++;
                } else {
                    this.targetIndex = 0;
                }

                // 跳过已倒下的角色；只剩一个时回到原位
                if (!units[this.targetIndex].active) {
                    this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                            ((this.targetIndex < this.playerCount - 1) ? this.targetIndex + 1 : 0);
                }
            }
        }
        // 确认行动
        else if (Game.isFireKey() || Game.isSelectKey()) {
            // Item confirm stores what the chosen item restores, puts the target in state 11 and restarts
            // cureEffect for updateActors. It returns without resolvePlayerAction or resetting Animator.
            if (actionKind == 5) {
                short item = Tools.peekItem(Tools.items, Animator.scrollOffset + Animator.listCursor,
                        1, true, 0);
                this.itemRestore = new int[2];
                this.itemRestore[0] = Tools.itemHp(item);
                this.itemRestore[1] = Tools.itemMp(item);

                units[this.targetIndex].setSequence((byte) 0);
                units[this.targetIndex].state = 11;
                cureEffect.type = 1;
                cureEffect.frameIndex = 0;
                units[activeIndex].spendReserve();
                state = 5;
                return;
            }
            // The skill effect is applied before the kind-specific action is set, and reserve is
            // spent after it, for every kind.
            resolvePlayerAction();
            switch (units[activeIndex].type) {
                case 0:
                    setNeutralAction();
                    break;
                case 1:
                    setPlayerAction();
                    break;
                case 2:
                    setEnemyAction();
                    break;
            }
            units[activeIndex].spendReserve();
            state = 5;
            // The Animator cursor resets only on this path, so the next menu opens at row 0.
            Animator.listCursor = 0;
            Animator.visibleRows = 0;
        } else if (Game.isBackKey()) {
            // 返回：阶段 3 时退还技能消耗
            if (actionKind == 3) {
                // In actionKind 3 backing out returns the chosen skill's MP and resets the Animator
                // cursor; every back-out returns to state 1.
                units[activeIndex].changeMp(
                        Calc.mpCost(units[activeIndex].skills[skillSlot]));
                Animator.scrollOffset = 0;
                Animator.listCursor = 0;
            }

            state = 1;
        }
    }

    /*
     * Runs a turn-based battle screen as a state machine keyed on the static state byte. updateState
     * reads the keys on each call and dispatches to per-state handlers, which move between the command
     * grid (state 1), enemy targeting (2), ally targeting (3), the skill list (18), the item list
     * (19), a key sequence for ultimates (7), and message or result screens. Those screens hand
     * control on through runPlayerTurn or resetBattle. The handlers share activeIndex, targetIndex,
     * skillSlot and actionKind, so each value must be set before the state that reads it is
     * entered. The draw helpers render actor, enemy and status panels from the same arrays, and
     * resetBattle releases everything and returns to the map canvas.
     */


    /**
     * Handles state 2. Left and right cycle targetIndex through the enemy slots with wraparound.
     * On fire the chosen action is applied and the turn ends. On back the game returns to the
     * command grid.
     */
    private void moveSelection() {
        if (Game.isLeftKey()) {
            int prev = targetIndex;
            if (targetIndex > 0) {
                targetIndex--;
            } else {
                targetIndex = enemyCount - 1;
            }
            // Landing on a fallen enemy steps one more slot the same way. If only one enemy is
            // still active, the cursor stays on the previous slot.
            if (!enemies[targetIndex].active) {
                if (countActiveEnemies() == 1) {
                    targetIndex = prev;
                } else if (targetIndex > 0) {
                    targetIndex--;
                } else {
                    targetIndex = enemyCount - 1;
                }
            }
            return;
        }
        if (Game.isRightKey()) {
            int prev = targetIndex;
            if (targetIndex < enemyCount - 1) {
                targetIndex++;
            } else {
                targetIndex = 0;
            }
            if (!enemies[targetIndex].active) {
                if (countActiveEnemies() == 1) {
                    targetIndex = prev;
                } else if (targetIndex < enemyCount - 1) {
                    targetIndex++;
                } else {
                    targetIndex = 0;
                }
            }
            return;
        }
        if (Game.isFireKey() || Game.isSelectKey()) {
            // The effect is applied before the unit-type action is chosen, so the action setters
            // see the results of resolvePlayerAction.
            resolvePlayerAction();
            switch (units[activeIndex].type) {
                case 1:
                    setPlayerAction();
                    break;
                case 2:
                    setEnemyAction();
                    break;
                case 0:
                    setNeutralAction();
                    break;
            }
            // spendReserve runs before state 5 is entered, so the acting unit is marked done before
            // the next state reads it.
            units[activeIndex].spendReserve();
            state = 5;
            return;
        }
        if (Game.isBackKey()) {
            // Only skills (actionKind 3) call changeMp here. Plain attacks go straight back
            // to the grid.
            if (actionKind == 3) {
                units[activeIndex].changeMp(Calc.mpCost(units[activeIndex].skills[skillSlot]));
            }
            state = 1;
        }
    }

    /**
     * Handles state 18, the skill list. It maps the list position to a skill slot, checks MP, and
     * then branches by skill kind into enemy targeting, an untargeted action, the ultimate key
     * sequence, or ally targeting.
     */
    private void handleSkillList() {
        // With no usable skills, the whole handler does nothing and input is ignored, including
        // the back key.
        if (units[activeIndex].countUsableSkills(false) > 0) {
            // The list size is one less than the count and comes from Game.party, not from units,
            // so the two arrays must stay aligned by index.
            Animator.updateSkillList(Game.party[activeIndex].countUsableSkills(false) - 1);
            if (Game.isFireKey() || Game.isSelectKey()) {
                // scrollOffset plus listCursor gives the absolute row in a scrolled list. For example,
                // top 2 with cursor 1 selects the fourth usable skill.
                skillSlot = units[activeIndex].findUsableSkill(Animator.scrollOffset + Animator.listCursor, false);
                if (units[activeIndex].trySpendMp(Calc.mpCost(units[activeIndex].skills[skillSlot]))) {
                    actionKind = 3;
                    if (units[activeIndex].isSkillOffensive(skillSlot)) {
                        if (units[activeIndex].needsTarget(skillSlot)) {
                            targetIndex = firstActiveEnemy();
                            state = 2;
                        } else {
                            // A targetIndex of -1 tells resolvePlayerAction there is no single
                            // target.
                            targetIndex = -1;
                            resolvePlayerAction();
                            switch (units[activeIndex].type) {
                                case 1:
                                    setPlayerAction();
                                    break;
                                case 2:
                                    setEnemyAction();
                                    break;
                                case 0:
                                    setNeutralAction();
                                    break;
                            }
                            units[activeIndex].spendReserve();
                            state = 5;
                        }
                    } else if (units[activeIndex].isUltimate(skillSlot)) {
                        // the ultimate only fires when the gauge is full
                        if (units[activeIndex].stats[22] == units[activeIndex].stats[23]) {
                            // The ultimate empties the gauge and ends the turn before the key
                            // sequence starts. A miss in handleUltimateKeys therefore still costs the
                            // gauge.
                            targetIndex = -1;
                            rollRandomSlot();
                            qteRunning = true;
                            qteTicks = 0;
                            units[activeIndex].chargeGauge(-100);
                            units[activeIndex].spendReserve();
                            // State 7 hands control to handleUltimateKeys for the key sequence.
                            state = 7;
                        } else {
                            state = 54;
                        }
                    } else if (units[activeIndex].needsTarget(skillSlot)) {
                        // Support skills start with the cursor on the user itself and continue in
                        // state 3.
                        targetIndex = activeIndex;
                        state = 3;
                    } else {
                        targetIndex = -1;
                        resolvePlayerAction();
                        // Untargeted support skills always use setPlayerAction, whatever the unit
                        // type.
                        setPlayerAction();
                        units[activeIndex].spendReserve();
                        state = 5;
                    }
                    // The scroll position is reset so the next time the list opens it starts at
                    // the top.
                    Animator.scrollOffset = 0;
                    Animator.listCursor = 0;
                } else {
                    // State 53 is the message shown when trySpendMp fails.
                    state = 53;
                }
                // The list is closed after any confirm, whether the skill went ahead or failed the
                // MP check.
                Animator.closeList();
            } else {
                if (Game.isBackKey()) {
                    Animator.closeList();
                    state = 1;
                    Animator.scrollOffset = 0;
                    Animator.listCursor = 0;
                }
            }
        }
    }

    /**
     * Handles state 7, the ultimate's key sequence. Each key press is compared with qteKey,
     * and a matching press rolls a new slot.
     */
    private void handleUltimateKeys() {
        if (Game.hasKeyInput()) {
            if (Game.lastKey() == qteKey) {
                // qteHits counts the matches. The first two raise it (0 to 1, then 1 to 2). The
                // third match finds it at 2, resets it and fires the skill.
                if (qteHits < 2) {
                    qteHits++;
                    rollRandomSlot();
                } else {
                    qteHits = 0;
                    resolvePlayerAction();
                    state = 5;
                    switch (units[activeIndex].type) {
                        case 1:
                            setPlayerAction();
                            break;
                        case 2:
                            setEnemyAction();
                            break;
                        case 0:
                            setNeutralAction();
                            break;
                    }
                }
            } else {
                // A wrong key clears the sequence and ends the unit's action without applying the
                // skill.
                qteTicks = qteHits = 0;
                qteRunning = false;
                beginPlayerAction(activeIndex);
            }
        }
    }

    /**
     * Dispatches input for the current state. Each handler may change state, and the new state is
     * read on the next call.
     */
    public final void updateState() {
        switch (BattleCanvas.state) {
            case 0:
                moveActorCursor();
                break;
            case 1:
                switch (commandCell) {
                    case 0:
                        // In actionKind 0 (attack), left goes to 3, right to 6, up to 1 and down to 5.
                        // The other phases each use their own fixed neighbours.
                        if (Game.isLeftKey()) {
                            commandCell = 3;
                        } else if (Game.isRightKey()) {
                            commandCell = 6;
                        } else if (Game.isUpKey()) {
                            commandCell = 1;
                        } else if (Game.isDownKey()) {
                            commandCell = 5;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            actionKind = 0;
                            // canAfford returns false when the command cannot be paid for. That
                            // leads to message state 50 instead of targeting.
                            if (units[activeIndex].canAfford(commandCell)) {
                                // Targeting starts on the lowest-numbered active enemy.
                                targetIndex = firstActiveEnemy();

                                state = 2;
                            } else {
                                state = 50;
                            }
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 1:
                        if (Game.isLeftKey()) {
                            commandCell = 0;
                        } else if (Game.isRightKey()) {
                            commandCell = 2;
                        } else if (Game.isUpKey()) {
                            commandCell = 5;
                        } else if (Game.isDownKey()) {
                            commandCell = 6;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            actionKind = 5;
                            if (units[activeIndex].canAfford(commandCell)) {
                                // The item list cursors are cleared so the list opens at its first
                                // entry.
                                Animator.itemScrollOffset = 0;
                                Animator.listCursor = 0;
                                state = 19;
                            } else {
                                state = 50;
                            }
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 2:
                        if (Game.isLeftKey()) {
                            commandCell = 1;
                        } else if (Game.isRightKey()) {
                            commandCell = 3;
                        } else if (Game.isUpKey()) {
                            commandCell = 4;
                        } else if (Game.isDownKey()) {
                            commandCell = 6;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            state = 20;
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 3:
                        if (Game.isLeftKey()) {
                            commandCell = 6;
                        } else if (Game.isRightKey()) {
                            commandCell = 0;
                        } else if (Game.isUpKey()) {
                            commandCell = 2;
                        } else if (Game.isDownKey()) {
                            commandCell = 4;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            actionKind = commandCell;
                            if (units[activeIndex].canAfford(commandCell)) {
                                // Opens the skill list from slot 0 and sizes it with
                                // Calc.lastSkillRow on the first skill's id paired with 1.
                                skillSlot = units[activeIndex].findUsableSkill(0, false);
                                Animator.updateSkillList(Calc.lastSkillRow(new short[]{
                                    units[activeIndex].skills[skillSlot][0], 1
                                }));
                                state = 18;
                            } else {
                                state = 50;
                            }
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 4:
                        if (Game.isLeftKey()) {
                            commandCell = 5;
                        } else if (Game.isRightKey()) {
                            commandCell = 3;
                        } else if (Game.isUpKey()) {
                            commandCell = 6;
                        } else if (Game.isDownKey()) {
                            commandCell = 2;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            // Battles started with scriptedBattle set cannot be fled and show message 57
                            // instead.
                            if (scriptedBattle) {
                                state = 57;
                            } else if (units[activeIndex].energy == 0) {
                                state = 50;
                            } else {
                                // Each escape attempt pays the flee cost. A failed attempt pays
                                // it again before showing message 51.
                                units[activeIndex].payFleeCost();
                                Object obj = null;
                                long tick = 0L;
                                Object srcObj = null;
                                // one chance in four to escape
                                if (currentMillis() % 4L == 3L) {
                                    resetBattle();
                                } else {
                                    units[activeIndex].payFleeCost();
                                    state = 51;
                                }
                            }
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 5:
                        if (Game.isLeftKey()) {
                            commandCell = 0;
                        } else if (Game.isRightKey()) {
                            commandCell = 4;
                        } else if (Game.isUpKey()) {
                            commandCell = 6;
                        } else if (Game.isDownKey()) {
                            commandCell = 1;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            actionKind = 1;
                            // The result of canAfford is ignored here, so this command always
                            // ends the unit's turn.
                            units[activeIndex].canAfford(commandCell);
                            units[activeIndex].spendReserve();
                            // When no player unit can still move, the game goes to state 12 and
                            // runPlayerTurn continues the round. Otherwise it goes back to
                            // choosing an actor.
                            if (noPlayerMoving()) {
                                state = 12;
                                runPlayerTurn();
                            } else {
                                state = 0;
                            }
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 6:
                        if (Game.isLeftKey()) {
                            commandCell = 0;
                        } else if (Game.isRightKey()) {
                            commandCell = 3;
                        } else if (Game.isUpKey()) {
                            commandCell = 1;
                        } else if (Game.isDownKey()) {
                            commandCell = 5;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            // Loads resource group "2" before showing screen 2, the same order
                            // used in states 17, 52 and 58.
                            Game.app.loader.load("2");
                            Game.showScreen((byte) 2);
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                moveSelection();
                break;
            case 3:
                handleAllyTarget();
                break;
            case 7:
                handleUltimateKeys();
                break;
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    runPlayerTurn();
                }
                break;
            case 17:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    Game.app.loader.load("2");
                    Game.showScreen((byte) 1);
                } else if (Game.isBackKey()) {
                    if (scriptedBattle) {
                        // For a loaded battle, enemy types 48, 50 and 51 reset without calling
                        // leaveBattle. All other cases call both.
                        if (enemies[0].type != 50 && enemies[0].type != 48 && enemies[0].type != 51) {
                            resetBattle();
                            game.leaveBattle();
                        } else {
                            resetBattle();
                        }
                    } else {
                        resetBattle();
                        game.leaveBattle();
                    }
                }
                break;
            case 18:
                handleSkillList();
                break;
            case 19:
                // The item list is limited by the stock of item 1, and confirming needs at least
                // one in stock.
                Animator.updateItemList(Tools.itemAmount(1));
                if (Game.isSelectKey() || Game.isFireKey()) {
                    if (Tools.itemAmount(1) > 0) {
                        // Items start aimed at the user and go to ally targeting in state 3.
                        targetIndex = activeIndex;
                        state = 3;
                    }
                } else if (Game.isBackKey()) {
                    Animator.itemScrollOffset = 0;
                    Animator.listCursor = 0;
                    state = 1;
                }
                break;
            case 20:
                handleMenuKeys(shopItems.length);
                break;
            case 52:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    Game.app.loader.load("2");
                    Game.showScreen((byte) 3);
                    state = 20;
                } else if (Game.isBackKey()) {
                    state = 20;
                }
                break;
            case 40:
                game.itemMenu.update();
                if (Game.isFireKey() || Game.isSelectKey()) {
                    if (game.itemMenu.canAfford()) {
                        // An affordable shopItems entry at menuIndex is bought. Otherwise
                        // message 52 is shown, and either key there returns to state 20.
                        game.itemMenu.buy(shopItems, menuIndex);
                        state = 20;
                    } else {
                        state = 52;
                    }
                } else if (Game.isBackKey()) {
                    state = 20;
                }
                break;
            case 30:
                // States 30, 31 and 32 form a chain of result screens. Each confirm jumps to the
                // next leveledUp one, and the end of the chain calls resetBattle.
                if (Game.isFireKey() || Game.isSelectKey()) {
                    if (leveledUp[1]) {
                        state = 31;
                    } else {
                        if (leveledUp[2]) {
                            state = 32;
                        } else {
                            resetBattle();
                        }
                    }
                }
                break;
            case 31:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    if (leveledUp[2]) {
                        state = 32;
                    } else {
                        resetBattle();
                    }
                }
                break;
            case 32:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    resetBattle();
                }
                break;
            case 58:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    Game.app.loader.load("2");
                    SoundPlayer.play((byte) 0);
                    Game.showScreen((byte) 16);
                } else if (Game.isBackKey()) {
                    // Backing out of prompt 58 clears promptPending and continues the result chain
                    // at the first leveledUp screen.
                    Game.promptPending = false;
                    if (leveledUp[0]) {
                        state = 30;
                    } else if (leveledUp[1]) {
                        state = 31;
                    } else if (leveledUp[2]) {
                        state = 32;
                    } else {
                        resetBattle();
                    }
                }
                break;
            case 60:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    // State 60 opens the results. Prompt 58 is shown only when promptPending and
                    // battleOver are both set.
                    if (Game.promptPending && battleOver) {
                        state = 58;
                    } else if (leveledUp[0]) {
                        state = 30;
                    } else if (leveledUp[1]) {
                        state = 31;
                    } else if (leveledUp[2]) {
                        state = 32;
                    } else {
                        resetBattle();
                    }
                }
                break;
        }
    }

    /**
     * Draws the shopItems item menu through drawMenuPanel's case 2.
     */
    private void drawItemMenu(Graphics g) {
        drawMenuPanel(g, 2, 32, 56);
    }

    /**
     * Ends the battle. It revives fallen party members with 1 HP, releases every sprite and
     * combatant, files any pending score record and switches to the map canvas. Because it nulls
     * deathEffects, units, enemies and effects, it can run only once per battle, and no caller
     * may touch those arrays after it returns.
     */
    private void resetBattle() {
        // Status is reset and fallen units are set to 1 HP before dispose runs on them below.
        for (int i = 0; i < playerCount; i++) {
            units[i].resetFlags();
            if (!units[i].active) {
                units[i].setHp(1);
                units[i].active = true;
            }
        }
        overlayEffect.release();
        iceDragonEffect.release();
        for (int i = 0; i < deathEffects.length; i++) {
            deathEffects[i].release();
        }
        deathEffects = null;
        cureEffect.release();
        thunderEffect.release();
        baodouEffect.release();
        defenceUpEffect.release();
        powerUpEffect.release();
        suckBloodEffect.release();
        waterEffect.release();
        tauntEffect.release();
        mirrorEffect.release();
        swordEffect.release();
        if (frameImages != null) {
            frameImages = null;
        }
        battleBackground = null;
        cursorAnim.frames = null;
        cursorAnim = null;

        // The actors vector holds Character objects, and each is disposed before the vector is
        // emptied.
        for (int i = 0; i < actors.size(); i++) {
            Character unit = (Character) actors.elementAt(i);
            unit.dispose();
        }
        actors.removeAllElements();
        actors = null;
        for (int i = 0; i < playerCount; i++) {
            units[i].dispose();
        }
        units = null;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].dispose();
        }
        enemies = null;

        hurtImage = null;
        critHurtImage = null;
        addHpImage = null;
        game.inBattle = false;
        if (game.recordPending) {
            game.recordPending = false;
            ScoreRecord matchRecord = RecordManager.find(game.recordKey);
            game.recordKey = null;
            // Only a record with status 1 is moved to status 4, hidden, stamped with currentMillis()
            // and queued in Game.pendingRecords.
            if (matchRecord.status == 1) {
                matchRecord.status = 4;
                matchRecord.visible = false;
                matchRecord.shown = false;
                matchRecord.time = currentMillis();
                Game.pendingRecords.addElement(matchRecord);
            }
        }
        Game.cache.clear();
        game.scene.load(Game.sceneData, true);
        Game.clearKeys();
        Game.setProgress((byte) 100);
        game.resetView();
        // The record mode differs for scripted battles (3) and random ones (5) before the map screen
        // takes over with nextState 18.
        if (scriptedBattle) {
            RecordManager.mode = 3;
        } else {
            RecordManager.mode = 5;
        }
        Game.nextState = 18;
        Game.currentScreen = Game.mapScreen;
        Game.switchTo(Game.mapCanvas);
    }

    /**
     * Draws the framed panel and then the list chosen by menuIdx: 0 is the item list, 1 the active
     * unit's skills, 2 the shopItems items with scroll arrows. The cursor is always drawn last, on
     * top.
     */
    private void drawMenuPanel(Graphics g, int menuIdx, int x, int y) {
        DrawUtil.drawPanel(g, Game.frameSkin, Game.frameData, 0, 0, 15, 20);
        switch (menuIdx) {
            case 0:
                game.itemMenu.drawList(g, 40, 56, 1, Animator.itemScrollOffset);
                break;
            case 1:
                Animator.drawSkills(g, units[activeIndex], 56, Animator.scrollOffset, false, true);
                break;
            case 2:
                game.itemMenu.drawItems(g, Tools.itemNames, shopItems, 0, -1, true, 2, 40, 156, 56, menuIndex);
                Animator.drawArrows(g, 92, 290);
                break;
            default:
                break;
        }
        Animator.drawCursor(g);
    }

    /**
     * Draws the name and portrait from Game.party[actorIdx], but the buff icon, status icons and
     * stats come from units[activeIndex].
     */
    private void drawActorInfo(Graphics g, int actorIdx) {
        Game.drawTypeName(g, Game.party[actorIdx].type, 72, 262);
        Animator.drawPortrait(g, Game.party[actorIdx].type, 0,
                320 - Game.portraits[Game.party[actorIdx].type].getHeight());
        if (units[activeIndex].hasBuff()) {
            drawStateIcon(g, 0, 20, 300);
        }
        drawStatusIcons(g, units[activeIndex], 80, 280);
        Game.drawStats(g, units[activeIndex], 130, 270);
        // Action points are hidden while an ally is being targeted in state 3.
        if (BattleCanvas.state != 3) {
            drawActionPoints(g, activeIndex);
        }
    }

    // draws one of the seven icons laid out side by side in the gauge image
    private void drawStateIcon(Graphics g, int index, int x, int y) {
        // Each icon is one seventh of the strip. For example, a 70-pixel-wide image gives 10-pixel
        // icons, so index 3 starts at x 30.
        DrawUtil.drawRegion(g, statusIconImage, statusIconImage.getWidth() * index / 7, 0, statusIconImage.getWidth() / 7, statusIconImage.getHeight(), Sprite.TRANS_NONE, x, y);
    }

    /**
     * Draws active status icons in two rows. The first two flags use icons 1 and 2. The
     * statusFlags use icons from 4 up, on a row one icon height lower.
     */
    private void drawStatusIcons(Graphics g, Character chr, int x, int y) {
        boolean src[] = chr.flags;
        boolean dst[] = new boolean[2];
        for (int i = 0; i < 2; i++) {
            dst[i] = src[i];
        }
        int offset = 0;
        for (int i = 0; i < dst.length; i++) {
            if (dst[i]) {
                // offset only grows for set flags, so icons pack left without gaps. For example,
                // flags {false, true} draw icon 2 at x itself.
                drawStateIcon(g, i + 1, x + offset * statusIconImage.getWidth() / 7, y);
                offset++;
            }
        }
        y += statusIconImage.getHeight();

        boolean src2[] = chr.statusFlags;
        boolean dst2[] = new boolean[src2.length];
        for (int i = 0; i < dst2.length; i++) {
            dst2[i] = src2[i];
        }
        offset = 0;
        for (int i = 0; i < dst2.length; i++) {
            if (dst2[i]) {
                // Icon index i + 4 reaches past the seventh icon if statusFlags has more than
                // three entries.
                drawStateIcon(g, i + 4, x + offset * statusIconImage.getWidth() / 7, y);
                offset++;
            }
        }
    }

    private void drawCost(Graphics g, int actorIdx) {
        // The clip is reset to the full 240x320 screen so earlier clipped drawing does not cut off
        // the cost text.
        g.setClip(0, 0, 240, 320);
        DrawUtil.drawString(g, "消耗", 30, 16, 0);
        // The number is drawn 5 pixels right of the label's end and shows the cost of the command
        // under the grid cursor (commandCell).
        DrawUtil.drawNumber(g, Game.digitFont, new StringBuffer().append("").append(units[actorIdx].costOf(commandCell)).toString(), 35 + Game.font.stringWidth("消耗"), 20, 8, 0);
    }

    private void drawActionPoints(Graphics g, int actorIdx) {
        // The label is placed at 215 minus four font heights. For example, a 12-pixel font gives x
        // 167, and the number follows 5 pixels after the label.
        DrawUtil.drawString(g, "行动点", 215 - (Game.fontHeight << 2), 16, 0);
        DrawUtil.drawNumber(g, Game.digitFont, new StringBuffer().append("").append(units[actorIdx].energy).toString(), 220 - (Game.fontHeight << 2) + Game.font.stringWidth("行动点"), 20, 8, 0);
    }

    private void drawEnemyInfo(Graphics g, int targetIdx) {
        // The name is centred vertically in a 48-pixel band, with health 20 pixels after it and
        // status icons 86 pixels further right.
        DrawUtil.drawString(g, enemies[targetIdx].name, 20, (48 - Game.fontHeight) / 2, 0);
        int x = 20 + Game.font.stringWidth(enemies[targetIdx].name) + 20;
        Game.drawHealth(g, enemies[targetIdx], x, 20);
        x += 86;
        drawStatusIcons(g, enemies[targetIdx], x, 8);
    }

    private void drawPlayerMarker(Graphics g, int targetIdx) {
        // The marker is drawn 56 pixels above the enemy's stored position, and its frame advances
        // by one on each call. Its speed therefore follows the repaint rate.
        selectPlayerAnim.draw(g, selectPlayerFrame, partyHomes[targetIdx][0], partyHomes[targetIdx][1] - 40 - 16);
        if (selectPlayerFrame < selectPlayerAnim.frameCount - 1) {
            selectPlayerFrame++;
        } else {
            selectPlayerFrame = 0;
        }
    }

    /**
     * Works like drawPlayerMarker but uses anchorPositions and the selectEnemyFrame frame counter.
     */
    private void drawEnemyMarker(Graphics g, int targetIdx) {
        selectEnemyAnim.draw(g, selectEnemyFrame, anchorPositions[targetIdx][0], anchorPositions[targetIdx][1] - 40 - 16);
        if (selectEnemyFrame < selectEnemyAnim.frameCount - 1) {
            selectEnemyFrame++;
        } else {
            selectEnemyFrame = 0;
        }
    }

    /**
     * Returns the lowest active party slot, or 0 if none is active.
     */
    private int firstActiveUnit() {
        for (int i = 0; i < playerCount; i++) {
            if (units[i] != null && units[i].active) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the lowest active enemy slot. It falls back to 0 even when enemy 0 has fallen.
     */
    private int firstActiveEnemy() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null && enemies[i].active) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Searches only the slots after afterIdx and returns 0 when none is active, without checking
     * slot 0.
     */
    private int nextActiveEnemy(int afterIdx) {
        for (int i = afterIdx + 1; i < enemyCount; i++) {
            if (enemies[i] != null && enemies[i].active) {
                return i;
            }
        }
        return 0;
    }

    // picks a random unit that is still active
    private int randomActiveUnit() {
        // With two units, the parity of currentMillis() chooses one. If that unit has fallen, the
        // other is returned unchecked. Counts other than 1, 2 or 3 give 0.
        switch (playerCount) {
            case 1:
                return 0;
            case 2: {
                Object obj = null;
                long tick = 0L;
                Object srcObj = null;
                tick = currentMillis();
                if (tick % 2L == 0L) {
                    if (units[0].active) {
                        return 0;
                    }
                    return 1;
                }
                if (units[1].active) {
                    return 1;
                }
                return 0;
            }
            case 3: {
                long random;
                do {
                    Object obj = null;
                    long tick = 0L;
                    Object srcObj = null;
                    // With three units, the draw repeats until it lands on an active slot. For
                    // example, a seed of 7 gives slot 1.
                    random = currentMillis() % 3L;
                } while (!units[(int) random].active);
                return (int) random;
            }
        }
        return 0;
    }

    /*
     * Resolves battles between the party in units and the enemies array, tracking progress in a static
     * state code. Turns alternate by energy: runPlayerTurn and runEnemyTurn check whether one side has
     * spent all its energy, refill the other side, count down status effects and pick the next actor,
     * and prepareEnemyAction chooses an enemy's attack or skill. Each action first fills the shared
     * damages array (resolvePlayerAction for the party, resolveEnemyAction for enemies), which
     * applyPlayerAction or applyEnemyAction then turn into HP changes. Between those two calls,
     * activeIndex, actingEnemy, targetIndex, actionKind and skillSlot must stay unchanged.
     */


    /**
     * Picks and resolves the action of enemy i. Listed kinds use a skill (actionKind 3) when
     * currentMillis() is a multiple of 4, and every other kind attacks. The damage is computed at
     * once by resolveEnemyAction, the enemy gets state 2 for an attack or 8 for a skill, and the
     * battle state becomes 12.
     */
    private void prepareEnemyAction(int i) {
        enemies[i].reserveEnergy();
        switch (enemies[i].type) {
        case 35:
        case 36:
        case 37:
        case 43:
        case 45:
        case 46:
        case 47:
        case 48:
        case 51:
        case 52:
        case 53:
        case 58:
        case 59:
            // one in four turns uses a skill
            if (currentMillis() % 4L != 0L) {
                actionKind = 0;
            } else {
                actionKind = 3;
            }
            break;

        default:
            actionKind = 0;
            break;
        }
        // These overrides run after the roll, so kinds 35 to 37 always attack and kinds 58 and 59
        // always use a skill.
        if (enemies[i].type == 35 || enemies[i].type == 36 || enemies[i].type == 37) {
            actionKind = 0;
        }
        if (enemies[i].type == 58 || enemies[i].type == 59) {
            actionKind = 3;
        }
        if (actionKind == 0) {
            actionKind = 0;
            Character firstUnit = units[0];
            // Party member 0 with flags[3] set draws every plain enemy attack; otherwise the
            // target is random.
            if (firstUnit.active && firstUnit.flags[3] && units[0].active) {
                targetIndex = 0;
            } else {
                targetIndex = randomActiveUnit();
            }
            resolveEnemyAction();
            enemies[i].state = 2;
        } else if (actionKind == 3) {
            targetIndex = randomActiveUnit();
            // Enemy skills always use skill slot 0; resolveEnemyAction likewise passes 0 to
            // buildSkillDamages.
            skillSlot = 0;
            switch (enemies[i].type) {
            case 35:
            case 36:
            case 37:
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
            case 58:
            case 59:
                enemies[i].setSequence((byte)7);
                break;
            default:
                break;
            }
            resolveEnemyAction();
            enemies[i].state = 8;
        }
        state = 12;
    }

    /**
     * True when every active party member has spent its energy; also true when playerCount is 0.
     */
    private boolean noPlayerMoving() {
        for (int i = 0; i < playerCount; i++) {
            Character unit = units[i];
            if (unit.active && unit.energy > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * A party member with a status effect stores its status value in its own slot of a fresh
     * damages array and moves the battle to state 23 instead of taking the turn; beginEnemyAction
     * does the same with state 24.
     */
    private void beginPlayerAction(int i) {
        if (units[i].hasStatus()) {
            damages = new int[playerCount];
            damages[i] = units[i].computeStatusDamage();
            state = 23;
        } else {
            runPlayerTurn();
        }
    }

    private void beginEnemyAction(int i) {
        if (enemies[i].hasStatus()) {
            damages = new int[enemyCount];
            damages[i] = enemies[i].computeStatusDamage();
            state = 24;
        } else {
            runEnemyTurn();
        }
    }

    /**
     * Counts down every set flag and status on the non-null, active units of one side. A value
     * reaches zero and its flag clears on the following call, so a value of 2 lasts three calls: 2
     * to 1, 1 to 0, then cleared.
     */
    private static void updateStatusEffects(Character[] characters) {
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] != null && characters[i].active) {
                Character character = characters[i];
                for (int j = 0; j < character.flags.length; j++) {
                    if (character.flags[j]) {
                        if (character.flagValues[j] > 0) {
                            character.flagValues[j]--;
                        } else {
                            // Flag 2 carries drainPercent, the drain percentage used by
                            // applyPlayerAction, so drainPercent is zeroed when that flag expires.
                            if (j == 2) {
                                character.drainPercent = 0;
                            }
                            character.flags[j] = false;
                        }
                    }
                }

                for (int j = 0; j < character.statusFlags.length; j++) {
                    if (character.statusFlags[j]) {
                        if (character.statusValues[j] > 0) {
                            character.statusValues[j]--;
                        } else {
                            character.statusFlags[j] = false;
                        }
                    }
                }

            }
        }

    }

    /**
     * Runs after a party action. While enemies remain and any party member still has energy, the
     * state returns to 0 for another party action. Once all party energy is spent, the enemies are
     * refilled, the first ready enemy acts and party statuses count down. With no active enemy
     * left, control passes to beginVictory.
     */
    private void runPlayerTurn() {
        if (hasActiveEnemy()) {
            if (noPlayerMoving()) {
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].resetEnergy();
                }

                actingEnemy = nextActiveEnemy(-1);
                prepareEnemyAction(actingEnemy);
                updateStatusEffects(units);
                state = 12;
            } else {
                state = 0;
            }
        } else {
            beginVictory();
        }
    }

    /**
     * Reached when no enemy is active: every living party member gets pose 14 and state 9, and the
     * battle state becomes 16.
     */
    private void beginVictory() {
        for (int i = 0; i < playerCount; i++) {
            if (units[i].active) {
                units[i].setSequence((byte)14);
                units[i].state = 9;
            }
        }

        state = 16;
    }

    /**
     * Builds a 3-by-5 table indexed by each party member's kind, holding stats[17], max HP, max
     * MP, attack and defense. Kind must lie in 0 to 2; a repeated kind overwrites the earlier row
     * and an absent kind leaves a zero row.
     */
    private int[][] collectUnitStats() {
        int stats[][] = new int[3][5];
        for (int i = 0; i < playerCount; i++) {
            stats[units[i].type][0] = units[i].stats[17];
            stats[units[i].type][1] = units[i].getMaxHp();
            stats[units[i].type][2] = units[i].getMaxMp();
            stats[units[i].type][3] = units[i].getAttack();
            stats[units[i].type][4] = units[i].getDefense();
        }

        return stats;
    }

    /**
     * Runs after an enemy action. With no active party member the state becomes 17, and with no
     * active enemy control passes to beginVictory. Once every active enemy has spent its energy,
     * the party is refilled, the first ready member and enemy are picked, enemy statuses count down
     * and state 0 returns control to the party. Otherwise the next ready enemy after actingEnemy
     * acts.
     */
    private void runEnemyTurn() {
        boolean partyAlive = false;
        for (int i = 0; i < playerCount; i++) {
            if (units[i].active) {
                partyAlive = true;
                break;
            }
        }

        if (partyAlive) {
            if (hasActiveEnemy()) {
                boolean enemiesSpent = true;
                for (int j = 0; j < enemyCount; j++) {
                    if (enemies[j].active && enemies[j].energy > 0) {
                        enemiesSpent = false;
                        break;
                    }
                }

                if (enemiesSpent) {
                    for (int k = 0; k < playerCount; k++) {
                        units[k].resetEnergy();
                    }

                    activeIndex = firstActiveUnit();
                    targetIndex = firstActiveEnemy();
                    updateStatusEffects(enemies);
                    state = 0;
                } else {
                    actingEnemy = nextActiveEnemy(actingEnemy);
                    prepareEnemyAction(actingEnemy);
                }
            } else {
                beginVictory();
            }
        } else {
            state = 17;
        }
    }

    private int countActivePlayers() {
        int sum = 0;
        for (int i = 0; i < playerCount; i++) {
            if (units[i].active) {
                sum++;
            }
        }

        return sum;
    }

    /**
     * Counts over the whole enemies array rather than enemyCount, so every entry must be non-null;
     * hasActiveEnemy relies on the same.
     */
    private int countActiveEnemies() {
        int i = 0;
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j].active) {
                i++;
            }
        }

        return i;
    }

    private boolean hasActiveEnemy() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the draw from DrawUtil.randomIndex(100, true) falls below the unit's luck, so higher
     * luck makes it more likely; callers use the result as the critical roll.
     */
    private boolean rollPlayerLuck(int i) {
        if (DrawUtil.randomIndex(100, true) < units[i].getLuck()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean rollEnemyLuck(int i) {
        if (DrawUtil.randomIndex(100, true) < enemies[i].getLuck()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the acting party member's move into damages before applyPlayerAction applies it.
     * playerCritical must be set before any damage is computed, because computeDamage reads it.
     */
    private void resolvePlayerAction() {
        enemyCritical = false;
        switch (actionKind) {
        case 0:
            damages = new int[enemyCount];
            // A target enemy whose own luck roll succeeds takes no damage from a plain attack.
            enemyEvaded = DrawUtil.randomIndex(100, true) < enemies[targetIndex].getLuck();
            playerCritical = rollPlayerLuck(activeIndex);
            if (playerCritical) {
                units[activeIndex].chargeGauge(5);
            }
            if (enemyEvaded) {
                damages[targetIndex] = 0;
            } else {
                damages[targetIndex] = computeUnitDamage(units[activeIndex], enemies[targetIndex]);
            }
            break;

        case 3:
            playerCritical = rollPlayerLuck(activeIndex);
            if (playerCritical) {
                units[activeIndex].chargeGauge(5);
            }
            // A skill that is neither target-all nor an ultimate on the enemies is aimed at the party array, and any
            // other skill at the enemies; applyPlayerAction makes the same choice when applying the
            // result.
            Character targets[] = !units[activeIndex].isSkillTargetAll(skillSlot) && !units[activeIndex].isSkillUltimateOnEnemies(skillSlot) ? units : enemies;
            damages = buildSkillDamages(units[activeIndex], targets, targetIndex, skillSlot);
            break;
        }
    }

    /**
     * Resolves the action of enemy actingEnemy into damages for the party. A plain attack misses when
     * the target's agility roll succeeds; either way the target then gets chargeGauge(5) if the enemy's
     * luck roll succeeded, or chargeGauge(1) otherwise.
     */
    private void resolveEnemyAction() {
        playerCritical = false;
        switch (actionKind) {
        case 0:
            damages = new int[playerCount];
            dodged = DrawUtil.randomIndex(100, true) < units[targetIndex].getAgility();
            enemyCritical = rollEnemyLuck(actingEnemy);
            if (dodged) {
                damages[targetIndex] = 0;
            } else {
                damages[targetIndex] = computeUnitDamage(enemies[actingEnemy], units[targetIndex]);
            }
            units[targetIndex].chargeGauge(enemyCritical ? 5 : 1);
            break;

        case 3:
            enemyCritical = rollEnemyLuck(actingEnemy);
            // Only the listed kinds refill damages from skill slot 0; any other kind keeps
            // whatever damages already holds.
            switch (enemies[actingEnemy].type) {
            case 35:
            case 36:
            case 37:
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
            case 58:
            case 59:
                damages = new int[playerCount];
                damages = buildSkillDamages(enemies[actingEnemy], units, targetIndex, 0);
                break;
            }
            if (targetIndex != -1) {
                units[targetIndex].chargeGauge(enemyCritical ? 5 : 1);
            } else {
                for (int i = 0; i < units.length; i++) {
                    if (units[i] != null && units[i].active) {
                        units[i].chargeGauge(enemyCritical ? 5 : 1);
                    }
                }

            }
            break;
        }
    }

    /**
     * Scales attack by 1500 / (defense + 1500) with integer truncation, and doubles the result
     * when either luck flag is set. Example: attack 200 against defense 500 gives 200*1500/2000 =
     * 150, or 300 when doubled; defense 0 returns the attack unchanged. Very large attack values
     * overflow the int product.
     */
    private int computeDamage(int attack, int defense) {
        if (playerCritical || enemyCritical) {
            attack = attack * 2 * 1500 / (defense + 1500);
        } else {
            attack = attack * 1500 / (defense + 1500);
        }
        return attack;
    }

    private int computeUnitDamage(Character attacker, Character defender) {
        return computeDamage(attacker.getAttack(), defender.getDefense());
    }

    /**
     * Scales attack by the skill's ratio in percent, then applies the same defense formula: attack
     * 200 with ratio 150 gives 300, which against defense 500 becomes 225.
     */
    private int computeSkillDamage(Character user, Character targets[], int targetIdx, int skillIndex) {
        return computeDamage(user.getAttack() * Calc.skillRatio(user.skills[skillIndex]) / 100, targets[targetIdx].getDefense());
    }

    /**
     * Returns one entry per target slot, with 0 for inactive targets.
     */
    private int[] computeAllDamages(Character user, Character targets[], int skillIndex) {
        int slotDamages[] = new int[targets.length];
        for (int j = 0; j < slotDamages.length; j++) {
            if (targets[j].active) {
                slotDamages[j] = computeSkillDamage(user, targets, j, skillIndex);
            } else {
                slotDamages[j] = 0;
            }
        }

        return slotDamages;
    }

    /**
     * Builds damages for skill skillIndex used by user against target slot targetIdx. For target-all skills,
     * types 0 to 3 and 15 hit only slot targetIdx, while types 9, 10, 11 and 77 hit every active slot.
     * Otherwise, when canUseSkill holds, types 50 and 52 hit every slot and type 51 fills the
     * first playerCount entries. Any other skill type returns null.
     */
    private int[] buildSkillDamages(Character user, Character targets[], int targetIdx, int skillIndex) {
        int slotDamages[] = null;
        if (user.isSkillTargetAll(skillIndex)) {
            switch (user.getSkillType(skillIndex)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 15:
                slotDamages = new int[targets.length];
                slotDamages[targetIdx] = computeSkillDamage(user, targets, targetIdx, skillIndex);
                break;

            case 9:
            case 10:
            case 11:
            case 77:
                slotDamages = computeAllDamages(user, targets, skillIndex);
                break;
            }
        } else
        if (user.canUseSkill(skillIndex)) {
            switch (user.getSkillType(skillIndex)) {
            case 50:
            case 52:
                slotDamages = computeAllDamages(user, targets, skillIndex);
                break;
            case 51:
                slotDamages = new int[targets.length];
                // Negative entries raise HP, because the applyDamageTo methods subtract each entry.
                for (int k = 0; k < playerCount; k++) {
                    slotDamages[k] = -9999;
                }
                break;
            }
        } else {
            // These types always compute through units[activeIndex].computeDamage against party
            // slots, whatever array was passed in.
            switch (user.getSkillType(skillIndex)) {
            case 7:
            case 17:
                slotDamages = new int[targets.length];
                slotDamages[targetIdx] = units[activeIndex].computeDamage(units[targetIdx], skillIndex);
                break;
            case 8:
                slotDamages = new int[targets.length];
                for (int i = 0; i < playerCount; i++) {
                    if (units[i].active) {
                        slotDamages[i] = units[activeIndex].computeDamage(units[i], skillIndex);
                    }
                }
                break;
            }
        }
        return slotDamages;
    }

    /**
     * Applies the action resolved by resolvePlayerAction; kind is the action kind (0 attack, 3 skill, 5 item)
     * and skillIndex the skill slot.
     */
    private void applyPlayerAction(int kind, int skillIndex) {
        switch (kind) {
        case 0:
            applyDamageToEnemies();
            // With flag 2 set, the attacker changes its own HP by drainPercent of the damage
            // dealt: 150 damage at drainPercent 20 gives 30.
            if (units[activeIndex].flags[2] && damages != null) {
                units[activeIndex].changeHp(damages[targetIndex] * units[activeIndex].drainPercent / 100);
            }
            break;

        case 3:
            // Mirrors the side chosen in resolvePlayerAction, so damages lands on the array it was
            // built for.
            if (!units[activeIndex].isSkillTargetAll(skillIndex) && !units[activeIndex].isSkillUltimateOnEnemies(skillIndex)) {
                applyDamageToPlayers();
            } else {
                applyDamageToEnemies();
            }
            // Status and buff types pass the skill cost as their value, while type 12 passes the
            // skill power; single-target types use targetIndex, and types 9 to 11 hit every enemy
            // up to enemyCount.
            switch (units[activeIndex].getSkillType(skillIndex)) {
            case 1:
                enemies[targetIndex].setStatusA(units[activeIndex].getSkillCost(skillIndex));
                break;

            case 2:
                enemies[targetIndex].setStatusB(units[activeIndex].getSkillCost(skillIndex));
                break;

            case 3:
                enemies[targetIndex].setStatusC(units[activeIndex].getSkillCost(skillIndex));
                break;

            case 9:
                for (int k = 0; k < enemyCount; k++) {
                    enemies[k].setStatusB(units[activeIndex].getSkillCost(skillIndex));
                }

                break;

            case 10:
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].setStatusA(units[activeIndex].getSkillCost(skillIndex));
                }

                break;

            case 11:
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].setStatusC(units[activeIndex].getSkillCost(skillIndex));
                }

                break;

            case 12:
                units[targetIndex].setDrain(units[activeIndex].getSkillPower(skillIndex));
                break;

            case 13:
                units[targetIndex].setAttackBonus(units[activeIndex].getSkillCost(skillIndex));
                break;

            case 14:
                units[targetIndex].setDefenseBonus(units[activeIndex].getSkillCost(skillIndex));
                break;

            case 15:
                enemies[targetIndex].setBuffValue(units[activeIndex].getSkillCost(skillIndex));
                break;

            case 16:
                units[0].setTaunt(skillIndex);
                break;

            case 17:
                // Adds the damage dealt to the target back to the user's HP; damages must not be
                // null here.
                units[activeIndex].changeHp(damages[targetIndex]);
                break;

            case 51:
                for (int i = 0; i < playerCount; i++) {
                    if (units[i] != null) {
                        units[i].revive();
                    }
                }

                break;
            }
            break;

        case 5:
            // Takes the item at scrollOffset + listCursor from Tools.items, applies it to the
            // target, then re-settles the pose of every active party member.
            Animator.applyItem(units[targetIndex], Tools.takeItem(Tools.items, Animator.scrollOffset + Animator.listCursor, 1, true, 0));
            for (int i = 0; i < playerCount; i++) {
                if (units[i].active) {
                    settleUnit(units[i]);
                }
            }

            break;
        }
    }

    /**
     * Applies an enemy action resolved by resolveEnemyAction. Damages always lands on the party,
     * while types 12 to 15 act on enemies[targetIndex].
     */
    private void applyEnemyAction(int kind, int skillIndex) {
        switch (kind) {
        case 0:
            applyDamageToPlayers();
            break;

        case 3:
            applyDamageToPlayers();
            switch (enemies[actingEnemy].getSkillType(skillIndex)) {
            case 1:
                units[targetIndex].setStatusA(enemies[actingEnemy].getSkillCost(skillIndex));
                break;

            case 2:
                units[targetIndex].setStatusB(enemies[actingEnemy].getSkillCost(skillIndex));
                break;

            case 3:
                units[targetIndex].setStatusC(enemies[actingEnemy].getSkillCost(skillIndex));
                break;

            case 9:
                for (int k = 0; k < playerCount; k++) {
                    units[k].setStatusB(enemies[actingEnemy].getSkillCost(skillIndex));
                }

                break;

            case 10:
                for (int i = 0; i < playerCount; i++) {
                    units[i].setStatusA(enemies[actingEnemy].getSkillCost(skillIndex));
                }

                break;

            case 11:
                for (int i = 0; i < playerCount; i++) {
                    units[i].setStatusC(enemies[actingEnemy].getSkillCost(skillIndex));
                }

                break;

            case 12:
                enemies[targetIndex].setDrain(enemies[actingEnemy].getSkillPower(skillIndex));
                break;

            case 13:
                enemies[targetIndex].setAttackBonus(enemies[actingEnemy].getSkillCost(skillIndex));
                break;

            case 14:
                enemies[targetIndex].setDefenseBonus(enemies[actingEnemy].getSkillCost(skillIndex));
                break;

            case 15:
                enemies[targetIndex].setBuffValue(enemies[actingEnemy].getSkillCost(skillIndex));
                break;

            case 16:
                enemies[0].setTaunt(skillIndex);
                break;

            case 17:
                // As in the party's type 17, the damage dealt is added back to the user's HP.
                enemies[actingEnemy].changeHp(damages[targetIndex]);
                break;
            }
            break;
        }
    }

    /**
     * Sets pose and state from the HP in stats[1]: 0 or below marks the unit inactive with state
     * 4, up to a third of max HP gives 5, and above that gives 0. With max HP 100, HP 33 gives 5
     * and HP 34 gives 0.
     */
    private static void settleUnit(Character character) {
        if (character.stats[1] <= 0) {
            character.active = false;
            character.setSequence((byte)4);
            character.state = 4;
        } else
        if (character.stats[1] <= character.getMaxHp() / 3 && character.stats[1] > 0) {
            character.setSequence((byte)5);
            character.state = 5;
        } else
        if (character.stats[1] > character.getMaxHp() / 3) {
            character.setSequence((byte)0);
            character.state = 0;
        }
    }

    /**
     * Subtracts each active party member's entry of damages from its HP and settles its pose;
     * damages must hold at least playerCount entries.
     */
    private void applyDamageToPlayers() {
        if (damages != null) {
            for (int i = 0; i < playerCount; i++) {
                if (units[i].active) {
                    units[i].changeHp(-damages[i]);
                    settleUnit(units[i]);
                }
            }

        }
    }

    /**
     * Subtracts damages from every active enemy, so damages must be at least as long as enemies.
     */
    private void applyDamageToEnemies() {
        if (damages != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    enemies[i].changeHp(-damages[i]);
                    // A dead enemy is marked inactive and not alive, its slot in deathEffectActive is
                    // set, and its effect sprite rewinds to frame 0.
                    if (enemies[i].stats[1] <= 0) {
                        enemies[i].active = false;
                        enemies[i].finished = false;
                        deathEffectActive[i] = true;
                        deathEffects[i].frameIndex = 0;
                        deathEffects[i].delayCounter = 0;
                        enemies[i].state = 4;
                    }
                }
            }

        }
    }

    /*
     * Runs the battle screen: each frame it advances the party fighters' attack animations, handles
     * the end-of-battle payout, and builds the floating damage and heal numbers for hits. update() is
     * the per-frame driver. It keys off the shared static state code, moves each acting party member
     * through approach, strike, return and finish states, and then hands off to the broader battle
     * flow. Enemy attacks are drawn by stepEnemyScript(), which matches the acting enemy's group and
     * animation step to the hit frames. Those frames fill the damage arrays that initDamageArrays()
     * builds and that markDamageActive() reveals one entry at a time.
     */


    public final void update()
    {
        // Outside state 25 the background and effect manager are released, and firstFrame is
        // raised so they are rebuilt on the next entry.
        if (state != 25) {
            offscreenImage = null;
            firstFrame = true;
            bufferRenderer = null;
        }
        // Damage-number arrays live only while the state is 5 or 12; elsewhere they are dropped,
        // which is why markDamageActive() checks for null.
        if ((state != 5) && (state != 12))
        {
            damageSteps = null;
            damageActive = null;
            damagePosX = null;
            damagePosY = null;
            damageAmounts = null;
            damageNumCount = 0;
        }
        // State 16 waits 20 frames and then pays out once, switching to state 60 in the same step
        // so the payout does not repeat.
        if (state == 16) {
            if (frameCounter < 20) {
                frameCounter += 1;
            } else {
                frameCounter = 0;
                state = 60;
                leveledUp = new boolean[3];
                for (int i = 0; i < 3; i++) {
                    leveledUp[i] = false;
                }
                // Stats are captured before any experience or money is applied.
                baseStats = collectUnitStats();
                expGained = 0;
                cultivationGained = 0;
                goldGained = 0;
                // The buffer is sized by enemyCount but filled by walking enemies.length, so the
                // two counts need to agree.
                droppedItems = new short[enemyCount];
                for (int i = 0; i < enemies.length; i++) {
                    expGained += enemies[i].expReward;
                    goldGained += enemies[i].goldReward;
                    // If randomIndex(2, true) returns 0 and the enemy has a dropTable, one table
                    // entry is picked with a bound of length - 1; otherwise the slot gets -1.
                    droppedItems[i] = DrawUtil.randomIndex(2, true) == 0
                            ? enemies[i].dropTable != null ? enemies[i].dropTable[DrawUtil.randomIndex(enemies[i].dropTable.length - 1, true)] : -1
                            : -1;
                }
                // Keeps the unscaled experience sum before expGained is overwritten.
                int totalExp = expGained;

                // scale the experience by the level gap between the party and the enemies
                int partyLevelSum = 0;
                // partyLevelSum sums party levels and enemyLevelSum sums enemy levels; null party slots add nothing but
                // still count in units.length.
                int enemyLevelSum = 0;
                for (int i = 0; i < units.length; i++) {
                    if (units[i] != null) {
                        partyLevelSum += units[i].getLevel();
                    }
                }
                int unitAverage = partyLevelSum / units.length;
                for (int i = 0; i < enemies.length; i++) {
                    enemyLevelSum += enemies[i].getLevel();
                }
                int levelGap;
                int scaledExp;
                // The gap is the party average minus the enemy average, with both averages
                // truncated. Example: averages 12 and 6 give a gap of 6 and a single experience
                // point; a gap of 4 halves the sum; -4 turns 10 into 15; -6 doubles it. Gaps from
                // -3 to 3 leave the sum unchanged.
                if ((levelGap = unitAverage - enemyLevelSum / enemies.length) > 5) {
                    scaledExp = 1;
                } else if ((levelGap > 3) && (levelGap <= 5)) {
                    scaledExp = totalExp / 2;
                } else if ((levelGap < -3) && (levelGap >= -5)) {
                    scaledExp = totalExp * 3 / 2;
                } else if (levelGap < -5) {
                    scaledExp = totalExp << 1;
                } else {
                    scaledExp = totalExp;
                }
                expGained = scaledExp;

                // cultivationGained is taken from the level-scaled value before getExpScale() multiplies
                // expGained, so the two rewards scale independently.
                cultivationGained = expGained * SoundPlayer.getCultivationScale();
                expGained *= SoundPlayer.getExpScale();
                goldGained *= SoundPlayer.getGoldScale();

                battleOver = false;
                // Only active fighters among the first playerCount slots gain experience and
                // cultivation; these slots must be non-null.
                for (int i = 0; i < playerCount; i++) {
                    if (units[i].active) {
                        // gainExp() returning true marks that fighter's side in leveledUp,
                        // which has three slots, so side must be 0–2.
                        boolean gained = units[i].gainExp(expGained);
                        units[i].addCultivation(cultivationGained);
                        if (gained) {
                            leveledUp[units[i].type] = true;
                        }
                        if (units[i].capReached) {
                            battleOver = true;
                        }
                    }
                }
                Tools.addMoney(goldGained);
                // Every buffered entry is passed on, including the -1 slots.
                for (int i = 0; i < droppedItems.length; i++) {
                    Tools.addItem(droppedItems[i], (short) 1);
                }
                // Stats are captured again after the rewards, giving a before/after pair with
                // baseStats.
                bonusStats = collectUnitStats();
            }
        }
        // Every party member's animation advances each frame; the rest of this loop acts only on
        // fighters flagged as acting.
        for (int i = 0; i < playerCount; i++) {
            units[i].advanceFrame();
            // A fighter that is still in the hurt state (1) while it should be acting is returned
            // to idle (0) first.
            if (units[i].finished && (units[i].state == 1)) {
                units[i].setSequence((byte) 0);
                units[i].state = 0;
            }
            if (units[i].finished) {
                switch (units[i].state) {
                    // State 2 is the approach. Its ending is chosen from the side of the fighter
                    // at activeIndex, not the side of the fighter being updated.
                    case 2:
                        switch (units[activeIndex].type) {
                            case 0:
                                // In actionKind 0 the approach turns straight into a strike: 7 when
                                // playerCritical is set, otherwise 6.
                                if (actionKind == 0) {
                                    if (playerCritical) {
                                        units[i].setSequence((byte) 7);
                                        units[i].state = 7;
                                    } else {
                                        units[i].setSequence((byte) 6);
                                        units[i].state = 6;
                                    }
                                    break;
                                }
                                // In other phases on side 0, skillSlot 1, 2 and 3 give the active
                                // fighter animations 9, 12 and 8, and all of them move this
                                // fighter to state 8. Any other slot leaves it in state 2.
                                switch (skillSlot) {
                                    case 1:
                                        units[activeIndex].setSequence((byte) 9);
                                        units[i].state = 8;
                                        break;
                                    case 2:
                                        units[activeIndex].setSequence((byte) 12);
                                        units[i].state = 8;
                                        break;
                                    case 3:
                                        units[activeIndex].setSequence((byte) 8);
                                        units[i].state = 8;
                                        break;
                                }
                                break;
                            case 1:
                                if (actionKind == 0) {
                                    if (playerCritical) {
                                        units[i].setSequence((byte) 7);
                                        units[i].state = 7;
                                    } else {
                                        units[i].setSequence((byte) 6);
                                        units[i].state = 6;
                                    }
                                }
                                break;
                            case 2:
                                if (actionKind == 0) {
                                    if (playerCritical) {
                                        units[i].setSequence((byte) 7);
                                        units[i].state = 7;
                                    } else {
                                        units[i].setSequence((byte) 6);
                                        units[i].state = 6;
                                    }
                                }
                                break;
                        }
                        // The fighter is placed relative to the target's home point and anchor
                        // offset, and this is redone every frame while in state 2. Side 0 stands
                        // 40 px right in actionKind 0 and 20 px right otherwise; sides 1 and 2 stand 5
                        // px right and are placed only in actionKind 0.
                        switch (units[activeIndex].type) {
                            case 0:
                                if (actionKind == 0) {
                                    units[i].setPosition(anchorPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 40, anchorPositions[targetIndex][1] + 2);
                                } else {
                                    units[i].setPosition(anchorPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 20, anchorPositions[targetIndex][1] + 2);
                                }
                                break;
                            case 1:
                                if (actionKind == 0) {
                                    units[i].setPosition(anchorPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 5, anchorPositions[targetIndex][1] + 2);
                                }
                                break;
                            case 2:
                                if (actionKind == 0) {
                                    units[i].setPosition(anchorPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 5, anchorPositions[targetIndex][1] + 2);
                                }
                                break;
                        }
                        break;
                    // State 3 ends the action: fighter states are refreshed and the shared state
                    // is reset to 0. The skill result is then applied and the next action is
                    // started, in that order.
                    case 3:
                        updateFighterStates();
                        state = 0;
                        applyPlayerAction(actionKind, skillSlot);
                        beginPlayerAction(activeIndex);
                        break;
                    // After a strike the fighter returns to its home slot in state 3. An evaded
                    // hit also puts the struck enemy back on its home point, once.
                    case 6:
                        units[i].state = 3;
                        units[i].setSequence((byte) 3);
                        units[i].setPosition(partyHomes[activeIndex][0], partyHomes[activeIndex][1]);
                        if (enemyEvaded) {
                            enemies[targetIndex].setPosition(anchorPositions[targetIndex][0], anchorPositions[targetIndex][1]);
                            enemyEvaded = false;
                        }
                        break;
                    case 7:
                        units[i].state = 3;
                        units[i].setSequence((byte) 3);
                        units[i].setPosition(partyHomes[activeIndex][0], partyHomes[activeIndex][1]);
                        if (enemyEvaded) {
                            enemies[targetIndex].setPosition(anchorPositions[targetIndex][0], anchorPositions[targetIndex][1]);
                            enemyEvaded = false;
                        }
                        break;
                    // State 8 either finishes on the spot or walks home first. The choice uses
                    // this fighter's own side and skillSlot.
                    case 8:
                        switch (units[i].type) {
                            case 0:
                                // On side 0 only slot 0 finishes at once; the other slots walk
                                // home through state 3.
                                if (skillSlot == 0) {
                                    updateFighterStates();
                                    applyPlayerAction(actionKind, skillSlot);
                                    beginPlayerAction(activeIndex);
                                } else {
                                    units[i].state = 3;
                                    units[i].setSequence((byte) 3);
                                    units[i].setPosition(partyHomes[activeIndex][0], partyHomes[activeIndex][1]);
                                }
                                break;
                            case 1:
                                // Side 1 always finishes on the spot.
                                updateFighterStates();
                                applyPlayerAction(actionKind, skillSlot);
                                beginPlayerAction(activeIndex);
                                break;
                            case 2:
                                // Side 2 finishes on the spot for slots 0–4 and 6; slot 5 and any
                                // other slot walk home first.
                                if ((skillSlot != 0) && (skillSlot != 1) && (skillSlot != 2) && (skillSlot != 3) && (skillSlot != 4) && (skillSlot != 6)) {
                                    units[i].state = 3;
                                    units[i].setSequence((byte) 3);
                                    units[i].setPosition(partyHomes[activeIndex][0], partyHomes[activeIndex][1]);
                                } else {
                                    updateFighterStates();
                                    applyPlayerAction(actionKind, skillSlot);
                                    beginPlayerAction(activeIndex);
                                }
                                break;
                        }
                        break;
                }
            }
        }
        // The broader battle flow runs after every fighter has been stepped, so it sees this
        // frame's states.
        updateEnemyStates();
        // The key-sequence timer runs only while the shared state is 7, checked after updateEnemyStates()
        // may have changed it.
        if (state == 7) {
            updateUltimateTimer();
        }
    }

    /**
     * Builds the heal-number entries: one per active party member when the action targets
     * everyone, or addHpCount equal shares on a single target. Entries start hidden;
     * activateFirstHeal() reveals one.
     */
    private void initHealArrays() {
        addHpX = new int[addHpCount];
        addHpY = new int[addHpCount];
        addHpPhase = new int[addHpCount];
        addHpActive = new boolean[addHpCount];
        addHpValues = new int[addHpCount];
        int unitIndex = 0;
        for (int i = 0; i < addHpCount; i++) {
            addHpActive[i] = false;
            // The all-target scan carries unitIndex across entries, so each entry takes the next active
            // unit after the previous one. This needs at least addHpCount active units in the
            // array.
            if (targetIndex == -1) {
                // take the next active unit
                while (true) {
                    if (units[unitIndex].active) {
                        addHpActive[i] = true;
                        // Each fighter in an all-target heal gets its full amount, with no split.
                        addHpValues[i] = damages[unitIndex];
                        addHpX[i] = units[unitIndex].posX - 10;
                        addHpY[i] = units[unitIndex].posY - 30;
                        unitIndex++;
                        break;
                    }
                    unitIndex++;
                }
            } else {
                // A single-target heal is split with integer division: 100 over 3 entries shows 33
                // each, and the remainder of 1 is not shown. Every entry sits at the same spot, 10
                // px left of and 30 px above the unit.
                addHpValues[i] = (damages[targetIndex] / addHpCount);
                addHpX[i] = (units[targetIndex].posX - 10);
                addHpY[i] = (units[targetIndex].posY - 30);
            }
        }
    }

    /**
     * Starts the rising number in the given slot. The null check covers the window after
     * paintItemNumbers() has released the slot arrays.
     */
    private void showItemNumber(int index) {
        if (itemNumActive != null) {
            itemNumActive[index] = true;
        }
    }

    /**
     * Draws each started rising number and moves it up itemNumRise pixels per frame for ten frames.
     * On the eleventh frame the slot is hidden and its counter reset.
     */
    private void paintItemNumbers(Graphics g) {
        for (int i = 0; i < itemNumCount; i++) {
            if (itemNumActive[i]) {
                // A zero value stops the whole pass, so slots after it are not drawn or advanced
                // on this frame.
                if (itemNumValues[i] == 0) {
                    return;
                }
                // addHpImage is used as a strip of ten equal-width digit glyphs, so each glyph is
                // one tenth of the image width.
                DrawUtil.drawNumber(g, addHpImage, Integer.toString(itemNumValues[i]), itemNumX[i], itemNumY[i], addHpImage.getWidth() / 10, 0);

                // Steps 0 through 9 all climb by the same amount; with itemNumRise 2 a number rises
                // 20 px before it is removed.
                switch (itemNumStep[i]) {
                    case 0:
                    case 1:
                    case 2:
                        itemNumStep[i]++;
                        itemNumY[i] -= itemNumRise;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        itemNumStep[i]++;
                        itemNumY[i] -= itemNumRise;
                        break;
                    case 6:
                    case 7:
                        itemNumStep[i]++;
                        itemNumY[i] -= itemNumRise;
                        break;
                    case 8:
                    case 9:
                        itemNumStep[i]++;
                        itemNumY[i] -= itemNumRise;
                        break;
                    case 10:
                        itemNumStep[i] = 0;
                        itemNumActive[i] = false;
                        // When the last slot finishes, all slot arrays are released and the count
                        // drops to 0, so nothing is drawn until new slots are set up.
                        if (i == itemNumCount - 1) {
                            itemNumStep = null;
                            itemNumActive = null;
                            itemNumX = null;
                            itemNumY = null;
                            itemNumValues = null;
                            itemNumCount = 0;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Always reveals heal entry 0 whatever hitIndex is, and does nothing if the heal arrays were
     * never built.
     */
    private void activateFirstHeal(int hitIndex) {
        if (addHpActive != null) {
            addHpActive[0] = true;
        }
    }

    /**
     * Builds damageNumCount damage entries, either one per active enemy or equal shares on one target.
     * targetsParty selects whether that single target is a party member (true, for enemy attacks) or
     * an enemy.
     */
    private void initDamageArrays(boolean targetsParty) {
        damagePosX = new int[damageNumCount];
        damagePosY = new int[damageNumCount];
        damageSteps = new int[damageNumCount];
        damageActive = new boolean[damageNumCount];
        damageAmounts = new int[damageNumCount];
        int enemyIndex = 0;
        for (int i = 0; i < damageNumCount; i++) {
            damageActive[i] = false;

            // As in initHealArrays, enemyIndex carries forward so each entry takes the next active enemy,
            // and all-target entries are shown at once.
            if (targetIndex == -1) {
                // take the next active enemy
                while (true) {
                    if (enemies[enemyIndex].active) {
                        damageActive[i] = true;
                        damageAmounts[i] = damages[enemyIndex];
                        damagePosX[i] = enemies[enemyIndex].posX;
                        damagePosY[i] = (enemies[enemyIndex].posY - 10);
                        enemyIndex++;
                        break;
                    }
                    enemyIndex++;
                }
            } else {
                // A four-stage attack splits single-target damage in four with integer division;
                // 50 damage shows 12 per entry.
                damageAmounts[i] = (damages[targetIndex] / damageNumCount);
                if (targetsParty) {
                    damagePosX[i] = (units[targetIndex].posX);
                    damagePosY[i] = (units[targetIndex].posY - 10);
                } else {
                    damagePosX[i] = (enemies[targetIndex].posX);
                    damagePosY[i] = (enemies[targetIndex].posY - 10);
                }
            }
        }
    }

    /**
     * Reveals one damage entry. The arrays may have been released by update(), hence the null
     * check, and the index must be below damageNumCount.
     */
    private void markDamageActive(int damageIndex) {
        if (damageActive != null) {
            damageActive[damageIndex] = true;
        }
    }

    /**
     * Lands a single hit only on the enemy animation step equal to hitFrame, so hitFrame is the step
     * number on which the blow connects.
     */
    private void landEnemyHit(Graphics g, int hitFrame) {
        if (enemies[actingEnemy].frameIndex == hitFrame) {
            // A dodge only shifts the target sideways by dodgeShift pixels; no effect, damage entry or
            // hurt state follows.
            if (dodged) {
                units[targetIndex].moveBy(dodgeShift, 0);
                return;
            }
            swordEffect.type = 3;
            swordEffect.frameIndex = 0;
            swordEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 10);
            // One damage entry is built anchored on the party target and shown at once, and the
            // target enters the hurt state (1).
            damageNumCount = 1;
            initDamageArrays(true);
            markDamageActive(0);
            units[targetIndex].setSequence((byte) 1);
            units[targetIndex].state = 1;
        }
    }

    /**
     * Picks the hit timing for the attacking enemy from its side group. actionType 6 is a single
     * hit landing on step 1, 2, 3 or 4 through landEnemyHit(), and actionType 7 is a group-specific
     * multi-stage attack. Side values without a case draw nothing and deal no hits.
     */
    private void stepEnemyScript(Graphics g) {
        switch (enemies[actingEnemy].type) {
            case 3:
            case 4:
            case 5:
            case 6:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                }
                break;
            case 7:
            case 8:
            case 9:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                }
                break;
            case 26:
            case 27:
            case 28:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                }
                break;
            case 29:
            case 30:
            case 31:
            case 32:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 1);
                        break;
                }
                break;
            case 33:
            case 34:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                }
                break;
            case 35:
            case 36:
            case 37:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                    case 7:
                        // Step 10 restarts baodouEffect on the target; steps 11–19 keep
                        // drawing it, and the hit lands on the draw where the effect reports frame
                        // 17.
                        if (enemies[actingEnemy].frameIndex == 10) {
                            baodouEffect.type = 1;
                            baodouEffect.frameIndex = 0;
                            baodouEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                        } else if ((enemies[actingEnemy].frameIndex > 10)
                                && (enemies[actingEnemy].frameIndex < 20)) {
                            baodouEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                            if (baodouEffect.frameIndex == 17) {
                                damageNumCount = 1;
                                initDamageArrays(true);
                                markDamageActive(0);
                                units[targetIndex].setSequence((byte) 1);
                                units[targetIndex].state = 1;
                            }
                        }
                        break;
                }
                break;
            case 38:
            case 39:
            case 40:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 3);
                        break;
                }
                break;
            case 42:
            case 55:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                }
                break;
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 52:
            case 53:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                    case 7:
                        // A four-hit combo on steps 6, 8, 10 and 12. The first step builds four
                        // entries and reveals entry 0, and each later step reveals the next entry.
                        if (enemies[actingEnemy].frameIndex == 6) {
                            swordEffect.type = 3;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            damageNumCount = 4;
                            initDamageArrays(true);
                            markDamageActive(0);
                            units[targetIndex].setSequence((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[actingEnemy].frameIndex == 8) {
                            swordEffect.type = 1;
                            swordEffect.frameIndex = 0;
                            markDamageActive(1);
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                        } else if (enemies[actingEnemy].frameIndex == 10) {
                            swordEffect.type = 2;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(2);
                            units[targetIndex].setSequence((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[actingEnemy].frameIndex == 12) {
                            swordEffect.type = 4;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(3);
                            units[targetIndex].setSequence((byte) 1);
                            units[targetIndex].state = 1;
                        }
                        break;
                }
                break;
            case 44:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                }
                break;
            case 49:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                }
                break;
            case 50:
            case 51:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                    case 7:
                        // Same baodouEffect pattern as groups 35–37 but earlier: it restarts on step 2,
                        // draws through step 10, and the hit lands at frame 7.
                        if (enemies[actingEnemy].frameIndex == 2) {
                            baodouEffect.type = 1;
                            baodouEffect.frameIndex = 0;
                            baodouEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                        } else if ((enemies[actingEnemy].frameIndex > 2)
                                && (enemies[actingEnemy].frameIndex < 11)) {
                            baodouEffect.render(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                            if (baodouEffect.frameIndex == 7) {
                                damageNumCount = 1;
                                initDamageArrays(true);
                                markDamageActive(0);
                                units[targetIndex].setSequence((byte) 1);
                                units[targetIndex].state = 1;
                            }
                        }
                        break;
                }
                break;
            case 54:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 4);
                        break;
                }
                break;
            case 57:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 4);
                        break;
                }
                break;
            case 58:
            case 59:
                switch (enemies[actingEnemy].animIndex) {
                    case 7:
                        Object lastT = null;
                        long lastScheduledSystemTime = 0L;
                        Object vi = null;

                        currentMillis();

                        // The same four-stage combo as groups 43–53, shifted to steps 3, 5, 7 and
                        // 9.
                        if (enemies[actingEnemy].frameIndex == 3) {
                            swordEffect.type = 3;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            damageNumCount = 4;
                            initDamageArrays(true);
                            markDamageActive(0);
                            units[targetIndex].setSequence((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[actingEnemy].frameIndex == 5) {
                            swordEffect.type = 1;
                            swordEffect.frameIndex = 0;
                            markDamageActive(1);
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                        } else if (enemies[actingEnemy].frameIndex == 7) {
                            swordEffect.type = 2;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(2);
                            units[targetIndex].setSequence((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[actingEnemy].frameIndex == 9) {
                            swordEffect.type = 4;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(3);
                            units[targetIndex].setSequence((byte) 1);
                            units[targetIndex].state = 1;
                        }
                        break;
                }
                break;
            case 60:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 2);
                        break;
                }
                break;
            case 61:
                switch (enemies[actingEnemy].animIndex) {
                    case 6:
                        landEnemyHit(g, 4);
                        break;
                }
                break;
        }
    }

    /*
     * Plays the scripted fight animations of a turn-based battle screen drawn on a MIDP Canvas. The
     * set*Action methods start the acting unit's animation for the chosen skillSlot when actionKind is 3,
     * and rewind the matching Effect to frame 0. stepScript takes the Graphics it draws on and watches
     * the acting unit's actionType, animIndex and frameIndex. At fixed steps it draws swordEffect,
     * prepares the damage slots and puts the targets into state 1. updateEnemyStates then moves the
     * acting enemy through states 2, 6 and 3, or from 8 to 0, and at the end applies the skill and
     * starts the next enemy action. Every method reads the shared fields activeIndex, targetIndex,
     * skillSlot, actionKind and enemyEvaded, so these must be set before the calls.
     */
    /**
     * All the state shown belongs to each instance, except anchorPositions and partyHomes, which are
     * static and so shared by every BattleCanvas.
     */


    // hit events for the active unit's animation frame (action type 2)
    private void triggerEvent(Graphics g) {
        // Each case is one animation whose hits fall on fixed frameIndex values. The first hit
        // calls initDamageArrays(false) before markDamageActive(0), while later hits mark only
        // slots 1, 2 and so on. So the later steps rely on the first step having run in the same
        // animation.
        switch (units[activeIndex].animIndex) {
            case 6: {
                if (units[activeIndex].frameIndex == 3) {
                    // Critical path: the target is shifted and the method returns before any
                    // effect or slot. Steps 5 and 9 also check enemyEvaded, so an evaded animIndex 6
                    // strike yields no damage slots here.
                    if (enemyEvaded) {
                        enemies[targetIndex].moveBy(-evadeShift, 0);
                        return;
                    }
                    swordEffect.type = 3;
                    swordEffect.frameIndex = 0;
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                    // Three hits land at steps 3, 5 and 9, so three slots are announced.
                    damageNumCount = 3;
                    initDamageArrays(false);
                    markDamageActive(0);
                    // setSequence changes the target's animation, while the state field is what
                    // updateEnemyStates reads. Both are set to 1, so the hit reaction starts now
                    // and is cleared on the next update pass.
                    enemies[targetIndex].setSequence((byte) 1);
                    enemies[targetIndex].state = 1;
                    return;
                }
                if (units[activeIndex].frameIndex == 5 && !enemyEvaded) {
                    swordEffect.type = 2;
                    swordEffect.frameIndex = 0;
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                    markDamageActive(1);
                    enemies[targetIndex].setSequence((byte) 1);
                    enemies[targetIndex].state = 1;
                    return;
                }
                if (units[activeIndex].frameIndex == 9 && !enemyEvaded) {
                    swordEffect.type = 1;
                    swordEffect.frameIndex = 0;
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                    markDamageActive(2);
                    enemies[targetIndex].setSequence((byte) 1);
                    enemies[targetIndex].state = 1;
                    return;
                }
                break;
            }
            case 7: {
                // Unlike animIndex 6, an evaded strike here neither shifts the target nor marks
                // any slot; the whole block is skipped.
                if (!enemyEvaded) {
                    if (units[activeIndex].frameIndex == 6) {
                        swordEffect.type = 3;
                        swordEffect.frameIndex = 0;
                        swordEffect.render(g, enemies[targetIndex].posX - 5,
                                enemies[targetIndex].posY - 15);
                        // Hits at steps 6, 8 and 12 give three slots.
                        damageNumCount = 3;
                        initDamageArrays(false);
                        markDamageActive(0);
                        enemies[targetIndex].setSequence((byte) 1);
                        enemies[targetIndex].state = 1;
                        return;
                    }
                    if (units[activeIndex].frameIndex == 8) {
                        swordEffect.type = 2;
                        swordEffect.frameIndex = 0;
                        swordEffect.render(g, enemies[targetIndex].posX - 5,
                                enemies[targetIndex].posY - 15);
                        markDamageActive(1);
                        enemies[targetIndex].setSequence((byte) 1);
                        enemies[targetIndex].state = 1;
                        return;
                    }
                    if (units[activeIndex].frameIndex == 12) {
                        swordEffect.type = 1;
                        swordEffect.frameIndex = 0;
                        swordEffect.render(g, enemies[targetIndex].posX - 5,
                                enemies[targetIndex].posY - 15);
                        markDamageActive(2);
                        enemies[targetIndex].setSequence((byte) 1);
                        enemies[targetIndex].state = 1;
                        return;
                    }
                }
                break;
            }
            case 10: {
                if (units[activeIndex].frameIndex == 10) {
                    // Area hit: one slot per active enemy, announced once at step 10. Every active
                    // enemy within enemyCount is put into state 1, not only enemies[targetIndex].
                    damageNumCount = countActiveEnemies();
                    initDamageArrays(false);
                    markDamageActive(0);
                    for (int ei = 0; ei < enemyCount; ei++) {
                        if (enemies[ei].active) {
                            enemies[ei].setSequence((byte) 1);
                            enemies[ei].state = 1;
                        }
                    }
                    return;
                }
                break;
            }
            case 11: {
                // Four hits at steps 18, 21, 23 and 25 fill slots 0 to 3, hence damageNumCount 4. Only
                // the last check returns, but each call carries one frameIndex, so at most one
                // block runs.
                if (units[activeIndex].frameIndex == 18) {
                    swordEffect.type = 3;
                    swordEffect.frameIndex = 0;
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                    damageNumCount = 4;
                    initDamageArrays(false);
                    markDamageActive(0);
                    enemies[targetIndex].setSequence((byte) 1);
                    enemies[targetIndex].state = 1;
                }
                // This step marks slot 1 and draws the effect without setting the target's state,
                // as step 25 does too.
                if (units[activeIndex].frameIndex == 21) {
                    swordEffect.type = 1;
                    swordEffect.frameIndex = 0;
                    markDamageActive(1);
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                }
                if (units[activeIndex].frameIndex == 23) {
                    swordEffect.type = 2;
                    swordEffect.frameIndex = 0;
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                    markDamageActive(2);
                    enemies[targetIndex].setSequence((byte) 1);
                    enemies[targetIndex].state = 1;
                }
                if (units[activeIndex].frameIndex == 25) {
                    swordEffect.type = 4;
                    swordEffect.frameIndex = 0;
                    markDamageActive(3);
                    swordEffect.render(g, enemies[targetIndex].posX - 5,
                            enemies[targetIndex].posY - 15);
                    return;
                }
                break;
            }
            case 12: {
                // Same area pattern as animIndex 10, but fired at step 16. It ends with break
                // instead of return, with the same effect.
                if (units[activeIndex].frameIndex == 16) {
                    damageNumCount = countActiveEnemies();
                    initDamageArrays(false);
                    markDamageActive(0);
                    for (int ei = 0; ei < enemyCount; ei++) {
                        if (enemies[ei].active) {
                            enemies[ei].setSequence((byte) 1);
                            enemies[ei].state = 1;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // dispatches the active unit's animation frame to its hit events by action type
    private void stepScript(Graphics g) {
        // actionType picks a script table. 0 and 1 are handled inline, 2 is passed to
        // triggerEvent, and any other value does nothing.
        switch (units[activeIndex].type) {
            case 0: {
                switch (units[activeIndex].animIndex) {
                    case 6: {
                        // Type 0 draws at the target's posX with no -5 shift: 10 pixels up for the
                        // first hit and 20 up for the second.
                        if (units[activeIndex].frameIndex == 5) {
                            if (enemyEvaded) {
                                enemies[targetIndex].moveBy(-evadeShift, 0);
                            } else {
                                swordEffect.type = 3;
                                swordEffect.frameIndex = 0;
                                swordEffect.render(g, enemies[targetIndex].posX,
                                        enemies[targetIndex].posY - 10);
                                // Two hits, at steps 5 and 11, so damageNumCount is 2.
                                damageNumCount = 2;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setSequence((byte) 1);
                                enemies[targetIndex].state = 1;
                            }
                        }
                        if (units[activeIndex].frameIndex == 11 && !enemyEvaded) {
                            swordEffect.type = 1;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, enemies[targetIndex].posX,
                                    enemies[targetIndex].posY - 20);
                            markDamageActive(1);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 7: {
                        if (units[activeIndex].frameIndex == 7) {
                            if (enemyEvaded) {
                                enemies[targetIndex].moveBy(-evadeShift, 0);
                            } else {
                                swordEffect.type = 3;
                                swordEffect.frameIndex = 0;
                                swordEffect.render(g, enemies[targetIndex].posX,
                                        enemies[targetIndex].posY - 10);
                                // Same two-hit pattern as animIndex 6, shifted to steps 7 and 14.
                                damageNumCount = 2;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setSequence((byte) 1);
                                enemies[targetIndex].state = 1;
                            }
                        }
                        if (units[activeIndex].frameIndex == 14 && !enemyEvaded) {
                            swordEffect.type = 1;
                            swordEffect.frameIndex = 0;
                            swordEffect.render(g, enemies[targetIndex].posX,
                                    enemies[targetIndex].posY - 20);
                            markDamageActive(1);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    // stateCodes 8 and 9 mark slots and set target states but draw no swordEffect
                    // and ignore enemyEvaded.
                    case 8: {
                        if (units[activeIndex].frameIndex == 3) {
                            damageNumCount = 2;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        if (units[activeIndex].frameIndex == 11) {
                            markDamageActive(1);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 9: {
                        if (units[activeIndex].frameIndex == 3) {
                            // Three hits at steps 3, 5 and 14 give damageNumCount 3.
                            damageNumCount = 3;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        if (units[activeIndex].frameIndex == 5) {
                            markDamageActive(1);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        if (units[activeIndex].frameIndex == 14) {
                            markDamageActive(2);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 10: {
                        if (units[0].frameIndex == 31) {
                            damageNumCount = countActiveEnemies();
                            initDamageArrays(false);
                            markDamageActive(0);
                            for (int ei = 0; ei < enemies.length; ei++) {
                                if (enemies[ei].active) {
                                    enemies[ei].setSequence((byte) 1);
                                    enemies[ei].state = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 11: {
                        // Area hit at step 4: one slot per active enemy, and each active enemy
                        // within enemyCount enters state 1.
                        if (units[activeIndex].frameIndex == 4) {
                            damageNumCount = countActiveEnemies();
                            initDamageArrays(false);
                            markDamageActive(0);
                            for (int ei = 0; ei < enemyCount; ei++) {
                                if (enemies[ei].active) {
                                    enemies[ei].setSequence((byte) 1);
                                    enemies[ei].state = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (units[activeIndex].frameIndex == 19) {
                            // A single hit at step 19, so damageNumCount is 1.
                            damageNumCount = 1;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {
                switch (units[activeIndex].animIndex) {
                    case 6: {
                        // Type 1 prepares the slot and the target state first and draws at (posX -
                        // 5, posY - 15) afterwards. An evaded strike only shifts the target, as
                        // in type 0.
                        if (units[activeIndex].frameIndex == 5) {
                            if (enemyEvaded) {
                                enemies[targetIndex].moveBy(-evadeShift, 0);
                            } else {
                                damageNumCount = 1;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setSequence((byte) 1);
                                enemies[targetIndex].state = 1;
                                swordEffect.type = 3;
                                swordEffect.frameIndex = 0;
                                swordEffect.render(g, enemies[targetIndex].posX - 5,
                                        enemies[targetIndex].posY - 15);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (units[activeIndex].frameIndex == 7) {
                            if (enemyEvaded) {
                                enemies[targetIndex].moveBy(-evadeShift, 0);
                            } else {
                                damageNumCount = 1;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setSequence((byte) 1);
                                enemies[targetIndex].state = 1;
                                swordEffect.type = 3;
                                swordEffect.frameIndex = 0;
                                swordEffect.render(g, enemies[targetIndex].posX - 5,
                                        enemies[targetIndex].posY - 15);
                            }
                        }
                        break;
                    }
                    case 8: {
                        // stateCodes 8, 9 and 13 of type 1 count players rather than enemies.
                        // addHpCount is set before initHealArrays and activateFirstHeal(0) run, 1
                        // here for a single target.
                        if (units[activeIndex].frameIndex == 14) {
                            addHpCount = 1;
                            initHealArrays();
                            activateFirstHeal(0);
                        }
                        break;
                    }
                    case 9: {
                        if (units[activeIndex].frameIndex == 14) {
                            addHpCount = countActivePlayers();
                            initHealArrays();
                            activateFirstHeal(0);
                        }
                        break;
                    }
                    case 10: {
                        if (units[activeIndex].frameIndex == 8) {
                            damageNumCount = 1;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setSequence((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 11: {
                        // Fires at both step 7 and step 12, so initDamageArrays(false) and
                        // markDamageActive(0) run twice within one animation, each time starting
                        // from slot 0.
                        if (units[activeIndex].frameIndex == 7 || units[activeIndex].frameIndex == 12) {
                            damageNumCount = countActiveEnemies();
                            initDamageArrays(false);
                            markDamageActive(0);
                            for (int ei = 0; ei < enemyCount; ei++) {
                                if (enemies[ei].active) {
                                    enemies[ei].setSequence((byte) 1);
                                    enemies[ei].state = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (units[activeIndex].frameIndex == 14) {
                            addHpCount = countActivePlayers();
                            initHealArrays();
                            activateFirstHeal(0);
                            // Runs after addHpCount was taken from countActivePlayers(), so units
                            // inactive at that moment are made active but were not counted in
                            // addHpCount.
                            for (int ui = 0; ui < playerCount; ui++) {
                                units[ui].active = true;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2:
                triggerEvent(g);
                break;
            default:
                break;
        }
    }

    // starts the active player unit's action animation for the selected skill slot
    private void setPlayerAction() {
        // actionKind 3 starts the animation for skillSlot, and actionKind 0 puts the unit into state 2. Any
        // other actionKind leaves the unit as it is.
        if (actionKind == 3) {
            switch (skillSlot) {
                case 0:
                    // setSequence gets the animation code, while the state field gets 8 for each
                    // ordinary slot; only slot 6 uses 10. Each slot rewinds one player Effect to
                    // frame 0.
                    units[activeIndex].setSequence((byte) 9);
                    units[activeIndex].state = 8;
                    cureEffect.type = 1;
                    cureEffect.frameIndex = 0;
                    return;
                case 1:
                    units[activeIndex].setSequence((byte) 8);
                    units[activeIndex].state = 8;
                    cureEffect.type = 0;
                    cureEffect.frameIndex = 0;
                    units[activeIndex].state = 8;
                    return;
                case 2:
                    units[activeIndex].setSequence((byte) 10);
                    units[activeIndex].state = 8;
                    thunderEffect.type = 1;
                    thunderEffect.frameIndex = 0;
                    // Slot 2 also raises thunderActive.
                    thunderActive = true;
                    return;
                case 3:
                    units[activeIndex].setSequence((byte) 11);
                    units[activeIndex].state = 8;
                    baodouEffect.type = 1;
                    baodouEffect.frameIndex = 0;
                    return;
                case 4:
                    units[activeIndex].setSequence((byte) 12);
                    units[activeIndex].state = 8;
                    defenceUpEffect.type = 0;
                    defenceUpEffect.frameIndex = 0;
                    return;
                // There is no case for slot 5, so it changes nothing here.
                case 6:
                    units[activeIndex].setSequence((byte) 13);
                    units[activeIndex].state = 10;
                    cureEffect.type = 2;
                    cureEffect.frameIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionKind == 0) {
            units[activeIndex].setSequence((byte) 2);
            units[activeIndex].state = 2;
        }
    }

    // starts the active unit's action animation, enemy variant
    private void setEnemyAction() {
        // Same shape as setPlayerAction but with other animation codes and the enemy Effect
        // objects. Like it, this changes units[activeIndex].
        if (actionKind == 3) {
            switch (skillSlot) {
                case 0:
                    units[activeIndex].setSequence((byte) 11);
                    units[activeIndex].state = 8;
                    mirrorEffect.type = 1;
                    mirrorEffect.frameIndex = 0;
                    return;
                case 1:
                    units[activeIndex].setSequence((byte) 9);
                    units[activeIndex].state = 8;
                    suckBloodEffect.type = 0;
                    suckBloodEffect.frameIndex = 0;
                    return;
                case 2:
                    units[activeIndex].setSequence((byte) 12);
                    units[activeIndex].state = 8;
                    waterEffect.type = 0;
                    waterEffect.frameIndex = 0;
                    return;
                case 3:
                    // Slots 1 and 3 both start animation 9 and differ only in which Effect is
                    // rewound.
                    units[activeIndex].setSequence((byte) 9);
                    units[activeIndex].state = 8;
                    powerUpEffect.type = 0;
                    powerUpEffect.frameIndex = 0;
                    return;
                case 4:
                    units[activeIndex].setSequence((byte) 13);
                    units[activeIndex].state = 8;
                    tauntEffect.type = 0;
                    tauntEffect.frameIndex = 0;
                    return;
                case 6:
                    // Slot 6 sets state 10 and rewinds no Effect.
                    units[activeIndex].setSequence((byte) 10);
                    units[activeIndex].state = 10;
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionKind == 0) {
            units[activeIndex].setSequence((byte) 2);
            units[activeIndex].state = 2;
        }
    }

    // starts the active unit's action animation without an effect
    private void setNeutralAction() {
        if (actionKind == 3) {
            // No Effect is touched here. Slots 1 to 3 give state 2, the same result as actionKind 0,
            // and only slots 0, 5 and 6 start an animation.
            switch (skillSlot) {
                case 0:
                    units[activeIndex].setSequence((byte) 11);
                    units[activeIndex].state = 8;
                    return;
                case 1:
                    units[activeIndex].setSequence((byte) 2);
                    units[activeIndex].state = 2;
                    return;
                case 2:
                    // state and setSequence are set in the opposite order from slot 1, but both end
                    // with the same values.
                    units[activeIndex].state = 2;
                    units[activeIndex].setSequence((byte) 2);
                    return;
                case 3:
                    units[activeIndex].state = 2;
                    units[activeIndex].setSequence((byte) 2);
                    return;
                case 5:
                    units[activeIndex].setSequence((byte) 13);
                    units[activeIndex].state = 8;
                    return;
                case 6:
                    units[activeIndex].setSequence((byte) 10);
                    units[activeIndex].state = 10;
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionKind == 0) {
            units[activeIndex].setSequence((byte) 2);
            units[activeIndex].state = 2;
        }
    }

    // advances enemy animations and moves the acting enemy through its state sequence
    private void updateEnemyStates() {
        // Loops to enemyCount, not enemies.length, so only the first enemyCount entries are
        // advanced or changed.
        for (int i = 0; i < enemyCount; i++) {
            // advanceFrame runs for every enemy in range, alive or not, before any state change on
            // this pass.
            enemies[i].advanceFrame();
            // An alive enemy left in state 1 by a hit step goes back to 0 here, so the hit
            // reaction lasts until the next call.
            if (enemies[i].finished && enemies[i].state == 1) {
                enemies[i].setSequence((byte) 0);
                enemies[i].state = 0;
            }
            // From here on only the alive enemy whose index is actingEnemy moves through its
            // sequence: 2 to 6 to 3 to 0, one step per call, or 8 straight to 0.
            if (i != actingEnemy || !enemies[i].finished) continue;

            if (enemies[i].state == 2) {
                // Approach: x is the partyHomes row's x minus the enemy's current getAnchorOffset(), and y
                // is the row's y plus 2.
                enemies[i].setSequence((byte) 6);
                enemies[i].state = 6;
                enemies[i].setPosition(
                        partyHomes[targetIndex][0] - enemies[i].getAnchorOffset(),
                        partyHomes[targetIndex][1] + 2);
            } else if (enemies[i].state == 6) {
                // Return: the enemy goes back to its anchorPositions row, and a dodging target is
                // restored as well.
                enemies[i].setSequence((byte) 3);
                enemies[i].state = 3;
                enemies[i].setPosition(anchorPositions[actingEnemy][0],
                        anchorPositions[actingEnemy][1]);
                if (dodged) {
                    dodged = false;
                    units[targetIndex].setPosition(partyHomes[targetIndex][0],
                            partyHomes[targetIndex][1]);
                }
            } else if (enemies[i].state == 8) {
                // States 8 and 3 end the action the same way. The state becomes 0 first, so later
                // calls do not apply the skill again. applyEnemyAction then uses the current actionKind
                // and skillSlot, and beginEnemyAction gets the same actingEnemy.
                enemies[i].setSequence((byte) 0);
                enemies[i].state = 0;
                applyEnemyAction(actionKind, skillSlot);
                beginEnemyAction(actingEnemy);
            } else if (enemies[i].state == 3) {
                enemies[i].setSequence((byte) 0);
                enemies[i].state = 0;
                applyEnemyAction(actionKind, skillSlot);
                beginEnemyAction(actingEnemy);
            }
        }
    }

    /*
     * Runs a startup splash that decrypts a bundled payload, unlocks the MIDlet once the splash has
     * shown for long enough, and holds battle-screen helpers that drive the static state code.
     * initResources calls loadPayload, which calls decryptPayload; that method uses the SHA-1 methods
     * (sha1Reset, sha1Update, sha1Finish) and RC4 (rc4Init, rc4Crypt) over shared instance fields. The
     * thread started by startThread repaints the splash until elapsedMillis reaches startTime, then
     * increments counter and starts the game. Until counter is at least 1, currentMillis, loadResource
     * and currentDisplayable return 0 or null. The checksum methods hash stringTable entries that
     * paint rewrites during the splash.
     */


	// Chooses the battle background for the current map and a random id from that map's set for each slot.
	private void initBackgroundSlots() {
		// The array is freshly sized to enemyCount, so a map that matches no branch leaves every
		// slot at 0 and keeps the previous battleBackground.
		enemyTypeIds = new int[enemyCount];

		if ("/lingyinxi.m".equals(game.mapFile) || "/lingyindong.m".equals(game.mapFile) || "/nvwayiji.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(3, true)) {
				case 0: enemyTypeIds[i] = 3;
					break;
				case 1: enemyTypeIds[i] = 7;
					break;
				case 2: enemyTypeIds[i] = 10;
					break;
				}
			}
		} else if ("/youzhoubei.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 4;
					break;
				case 1: enemyTypeIds[i] = 11;
					break;
				case 2: enemyTypeIds[i] = 8;
					break;
				case 3: enemyTypeIds[i] = 17;
				}
			}
		} else if ("/chengzhuzhai.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				enemyTypeIds[i] = 11;
			}
		} else if ("/suidao.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbgcave", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(2, true)) {
				case 0: enemyTypeIds[i] = 4;
					break;
				case 1: enemyTypeIds[i] = 17;
					break;
				}
			}
		} else if ("/changbaishanxi.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbgsnow", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 18;
					break;
				case 1: enemyTypeIds[i] = 26;
					break;
				case 2: enemyTypeIds[i] = 8;
					break;
				case 3: enemyTypeIds[i] = 12;
				}
			}
		} else if ("/changbaishannan.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbgsnow", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 18;
					break;
				case 1: enemyTypeIds[i] = 26;
					break;
				case 2: enemyTypeIds[i] = 9;
					break;
				case 3: enemyTypeIds[i] = 12;
				}
			}
		} else if ("/dongtingxi.m".equals(game.mapFile) || "/dongtingdong.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 19;
					break;
				case 1: enemyTypeIds[i] = 13;
					break;
				case 2: enemyTypeIds[i] = 5;
					break;
				case 3: enemyTypeIds[i] = 22;
				}
			}
		} else if ("/tiankongxi.m".equals(game.mapFile) || "/hundungu.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 29;
					break;
				case 1: enemyTypeIds[i] = 20;
					break;
				case 2: enemyTypeIds[i] = 14;
					break;
				case 3: enemyTypeIds[i] = 33;
				}
			}
		} else if ("/huangchengbei.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 15;
					break;
				case 1: enemyTypeIds[i] = 21;
					break;
				case 2: enemyTypeIds[i] = 35;
					break;
				case 3: enemyTypeIds[i] = 38;
				}
			}
		} else if ("/yinxinglin.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 27;
					break;
				case 1: enemyTypeIds[i] = 16;
					break;
				case 2: enemyTypeIds[i] = 6;
					break;
				case 3: enemyTypeIds[i] = 23;
				}
			}
		} else if ("/gumuwai.m".equals(game.mapFile) || "/yiceng.m".equals(game.mapFile) || "/erceng.m".equals(game.mapFile)) {
			if ("/gumuwai.m".equals(game.mapFile)) {
				battleBackground = Game.loadImage("fightbg", 0);
			} else {
				battleBackground = Game.loadImage("fightbgcave", 0);
			}
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 39;
					break;
				case 1: enemyTypeIds[i] = 34;
					break;
				case 2: enemyTypeIds[i] = 30;
					break;
				case 3: enemyTypeIds[i] = 24;
				}
			}
		} else if ("/jinzhouxi.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbg", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 36;
					break;
				case 1: enemyTypeIds[i] = 31;
					break;
				case 2: enemyTypeIds[i] = 40;
					break;
				case 3: enemyTypeIds[i] = 25;
				}
			}
		} else if ("/yanmodongnan.m".equals(game.mapFile) || "/jinzhouer.m".equals(game.mapFile)) {
			battleBackground = Game.loadImage("fightbgcave", 0);
			for (int i = 0; i < enemyTypeIds.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: enemyTypeIds[i] = 28;
					break;
				case 1: enemyTypeIds[i] = 31;
					break;
				case 2: enemyTypeIds[i] = 32;
					break;
				case 3: enemyTypeIds[i] = 37;
				}
			}
		}
	}
	
	/**
	 * Scrolls a list of count items that shows at most 8 rows: menuIndex is the highlighted row,
	 * and Animator.scrollOffset is the first visible item.
	 */
	private void handleMenuKeys(int count) {
		if (Game.isUpKey()) {
			if (menuIndex > 0) {
				menuIndex--;
			} else if (Animator.scrollOffset > 0) {
				Animator.scrollOffset--;
			}
			Animator.refresh();
		} else if (Game.isDownKey()) {
			// The cursor stops at row min(count - 1, 7), and after that the list scrolls; with
			// count 12, the cursor reaches 7 and the offset reaches 4, so 7 + 4 = 11 is the last
			// item.
			if (menuIndex < (8 > count ? count - 1 : 7)) {
				menuIndex++;
			} else {
				if (menuIndex + Animator.scrollOffset < count - 1) {
					Animator.scrollOffset++;
				}
			}
			Animator.refresh();
		} else if (Game.isLeftKey() || Game.isRightKey()) {
			// left and right are ignored in this menu
		} else if (Game.isFireKey() || Game.isSelectKey()) {
			Animator.refresh();
			// Passes the row index, not row plus offset, to the battle, then switches to state 40.
			this.game.itemMenu.start(this.shopItems, this.menuIndex);
			BattleCanvas.state = 40;
		} else if (Game.isBackKey()) {
			Animator.refresh();
			BattleCanvas.state = 1;
			this.menuIndex = 0;
			Animator.scrollOffset = 0;
		}
	}

	/**
	 * Picks a pose for each player unit: 4 when inactive, 5 when stats[1] is below a third of max
	 * HP, otherwise 0; with a max of 90, a value of 29 gives 5 and 30 gives 0. The code sets both
	 * setSequence and the field.
	 */
	private void updateFighterStates() {
		for (int i = 0; i < this.playerCount; i++) {
			if (this.units[i].active) {
				if (this.units[i].stats[1] < this.units[i].getMaxHp() / 3) {
					this.units[i].setSequence((byte)5);
					this.units[i].state = 5;
				} else {
					this.units[i].setSequence((byte)0);
					this.units[i].state = 0;
				}
			} else {
				this.units[i].setSequence((byte)4);
				this.units[i].state = 4;
			}
		}
	}

	/**
	 * Applies the status damage before the player turn.
	 */
	private void applyPlayerStatusDamage() {
		this.applyDamageToPlayers();
		this.runPlayerTurn();
	}

	/**
	 * Applies the status damage before the enemy turn.
	 */
	private void applyEnemyStatusDamage() {
		this.applyDamageToEnemies();
		this.runEnemyTurn();
	}

	/**
	 * Each player unit is revived and has its energy reset before settleUnit; after that the state
	 * returns to 0.
	 */
	public final void resetFighters() {
		for (int i = 0; i < this.playerCount; i++) {
			this.units[i].revive();
			this.units[i].resetEnergy();
			this.settleUnit(this.units[i]);
		}
		BattleCanvas.state = 0;
	}

	/**
	 * Locks input and restarts overlayEffect as type 9 at timer 0 before showing state 5.
	 */
	public final void enterResultState() {
		this.actionLocked = true;
		this.overlayEffect.type = 9;
		this.overlayEffect.frameIndex = 0;
		BattleCanvas.state = 5;
	}

	/**
	 * Marks the slot of each active unit whose gainExp on its overflow succeeds, then gathers
	 * unit stats and branches on the marks.
	 */
	public final void checkBattleOutcome() {
		for (int i = 0; i < this.playerCount; i++) {
			boolean hit;
			// Marks are only ever set here, never cleared, so a slot marked earlier stays marked.
			if (this.units[i].active && (hit = this.units[i].gainExp(this.units[i].overflow))) {
				this.leveledUp[this.units[i].type] = true;
			}
		}
		this.bonusStats = this.collectUnitStats();
		// Slot 0 wins over 1, and 1 over 2; only when no slot is marked does the battle reset.
		if (this.leveledUp[0]) {
			BattleCanvas.state = 30;
		} else if (this.leveledUp[1]) {
			BattleCanvas.state = 31;
		} else if (this.leveledUp[2]) {
			BattleCanvas.state = 32;
		} else {
			this.resetBattle();
		}
	}

	// RC4 key schedule
	private void rc4Init(byte[] key) {
		for (int i = 0; i < 256; i++) {
			this.byteTable[i] = (byte)i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The bytes are signed, but masking the whole sum with 0xff still gives the index
			// modulo 256.
			j = j + this.byteTable[i] + key[i % key.length] & 0xff;
			byte tmp = this.byteTable[i];
			this.byteTable[i] = this.byteTable[j];
			this.byteTable[j] = tmp;
		}
		this.readPos = 0;
		this.writePos = 0;
	}
	
	/**
	 * Walks the default-charset bytes from last to first, multiplying by 147 and XORing in each
	 * signed byte; for "A", 147 * 147 = 21609 and 21609 ^ 65 = 21544.
	 */
	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			for (int i = bytes.length; i > 0; ) {
				hash = hash * 147 ^ bytes[--i];
			}
		} catch (Exception e) {}
		return hash;
	}

	/**
	 * Returns 0 until enableRuntime has run.
	 */
	public static long currentMillis() {
		if (BattleCanvas.instanceCount >= 1) {
			return System.currentTimeMillis();
		}
		return 0;
	}

	/**
	 * Returns null until counter reaches 1; with a class, the path goes to that class unchanged.
	 */
	public static InputStream loadResource(Class c, String s) {
		if (BattleCanvas.instanceCount >= 1) {
			if (c != null) {
				return c.getResourceAsStream(s);
			}
			if (!s.startsWith("/")) {
				s = new StringBuffer().append("/").append(s).toString();
			}
			// With no class, the path is made absolute and resolved through the String class.
			return "".getClass().getResourceAsStream(s);
		}
		return null;
	}

	// Undoes the per-character shift and XOR obfuscation
	private String decodeString(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		int shift = (char)0;
		for (int i = 0; i < chars.length; i++) {
			// Each char is reduced by 1 and XORed with its position; for example, code 100 at
			// index 3 becomes 99 ^ 3 = 96.
			chars[i] = (char)(chars[i] - 1 ^ shift++);
		}
		return new String(chars);
	}

	/**
	 * Standard RC4 keystream XOR from src into dst; it resumes from the saved i and j, so
	 * successive calls continue one stream.
	 */
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int i = this.readPos;
		int j = this.writePos;
		for (int k = 0; k < len; k++) {
			i = i + 1 & 0xff;
			j = j + this.byteTable[i] & 0xff;
			byte tmp = this.byteTable[i];
			this.byteTable[i] = this.byteTable[j];
			this.byteTable[j] = tmp;
			// The output index is the masked sum of the two swapped entries, which keeps signed
			// bytes within 0 to 255.
			dst[dstOff + k] = (byte)(src[srcOff + k] ^ this.byteTable[this.byteTable[i] + this.byteTable[j] & 0xff]);
		}
		this.readPos = i;
		this.writePos = j;
	}

	/**
	 * Loads the standard SHA-1 initial chaining values and allocates a fresh block buffer and
	 * schedule; this must run before sha1Update.
	 */
	private final void sha1Reset() {
		this.chunkSize = 1732584193;
		this.chunkCount = -271733879;
		this.checksum = -1732584194;
		this.keyIndex = 271733878;
		this.keyLength = 0;
		this.lastTick = 0L;
		this.tickCount = 0;
		// This second assignment sets the value that is actually used.
		this.keyLength = -1009589776;
		this.workBuffer = new byte[64];
		this.workValues = new int[80];
	}

	/**
	 * Stores v big-endian in four bytes starting at i.
	 */
	private static void writeInt(byte[] bs, int i, int v) {
		bs[i] = (byte)(v >>> 24);
		bs[i + 1] = (byte)(v >>> 16);
		bs[i + 2] = (byte)(v >>> 8);
		bs[i + 3] = (byte)v;
	}

	/**
	 * Compresses one 64-byte block at off into the five chaining words through the four 20-round
	 * SHA-1 stages.
	 */
	private void sha1Transform(byte[] block, int off) {
		int i = 0;
		int[] w = this.workValues;
		while (i < 16) {
			// The first byte needs no mask because shifting by 24 discards its sign extension.
			w[i] = block[off] << 24 | (block[off + 1] & 255) << 16 | (block[off + 2] & 255) << 8 | block[off + 3] & 255;
			i++;
			off += 4;
		}
		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = x << 1 | x >>> 31;
		}
		int a = this.chunkSize;
		int b = this.chunkCount;
		int c = this.checksum;
		int d = this.keyIndex;
		int e = this.keyLength;
		int r = 0;
		while (r < 20) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[r] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			r++;
		}
		while (r < 40) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[r] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			r++;
		}
		while (r < 60) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[r] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			r++;
		}
		while (r < 80) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[r] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			r++;
		}
		this.chunkSize += a;
		this.chunkCount += b;
		this.checksum += c;
		this.keyIndex += d;
		this.keyLength += e;
		// Each block adds 512 bits to the running length used for padding.
		this.lastTick += 512L;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit big-endian bit length, then writes the 20-byte digest
	 * at off.
	 */
	private final void sha1Finish(byte[] out, int off) {
		if (this.workBuffer != null) {
			int fill = this.tickCount;
			// Bit count: for example, one full block plus 10 buffered bytes gives 512 + 80 = 592.
			long bits = this.lastTick + (fill << 3);
			this.workBuffer[fill++] = -128;
			// When more than 56 bytes are used, the 8-byte length no longer fits, so the block is
			// flushed and padding continues in a new block.
			if (fill > 56) {
				while (fill < 64) {
					this.workBuffer[fill++] = 0;
				}
				this.sha1Transform(this.workBuffer, 0);
				fill = 0;
			}
			while (fill < 56) {
				this.workBuffer[fill++] = 0;
			}
			writeInt(this.workBuffer, 56, (int)(bits >> 32));
			writeInt(this.workBuffer, 60, (int)bits);
			this.sha1Transform(this.workBuffer, 0);
			// Dropping the buffers makes a second call skip padding and write the same digest
			// again.
			this.workBuffer = null;
			this.workValues = null;
		}
		writeInt(out, off, this.chunkSize);
		writeInt(out, off + 4, this.chunkCount);
		writeInt(out, off + 8, this.checksum);
		writeInt(out, off + 12, this.keyIndex);
		writeInt(out, off + 16, this.keyLength);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		this.sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Tops up a partly filled buffer first, then hashes whole blocks straight from src, and
	 * finally buffers the remainder.
	 */
	private final void sha1Update(byte[] src, int off, int len) {
		if (this.tickCount > 0) {
			int space = 64 - this.tickCount;
			if (len >= space) {
				System.arraycopy(src, off, this.workBuffer, this.tickCount, space);
				this.sha1Transform(this.workBuffer, 0);
				this.tickCount = 0;
				off += space;
				len -= space;
			}
		}
		while (len >= 64) {
			this.sha1Transform(src, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(src, off, this.workBuffer, this.tickCount, len);
		this.tickCount += len;
	}

	/**
	 * Returns null before the runtime is enabled, and also whenever the display has nothing
	 * current.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(BattleCanvas.midlet).getCurrent() == null ? null : BattleCanvas.instanceCount < 1 ? null : Display.getDisplay(BattleCanvas.midlet).getCurrent();
	}

	/**
	 * Passing 1 unlocks the gated helpers and switches paint out of splash mode.
	 */
	private void enableRuntime() {
		BattleCanvas.instanceCount++;
	}

	/**
	 * Big-endian counterpart of writeInt.
	 */
	private static int readInt(byte[] bs, int off) {
		return (bs[off] & 255) << 24 | (bs[off + 1] & 255) << 16 | (bs[off + 2] & 255) << 8 | bs[off + 3] & 255;
	}

	// RC4-decrypts the payload with a key derived by SHA-1 from its header and the given key, then checks its SHA-1 trailer
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		// Layout: byte 0 is the format byte, bytes 1 to 7 are a header, and the rest is RC4
		// ciphertext whose key is the SHA-1 of that header followed by key.
		int length = payload.length;
		if (length < 36 || payload[0] != this.difficulty) {
			throw new IllegalArgumentException();
		}
		this.sha1Reset();
		this.sha1Update(payload, 1, 7);
		this.sha1Update(key, 0, key.length);
		this.rc4Init(this.sha1Digest());
		// The plaintext holds a size int, a marker int, the body and a 20-byte SHA-1 trailer over
		// the first 8 payload bytes plus everything before it; a 100-byte payload gives 92 plain
		// bytes, with the trailer at 72 and a body of 64.
		byte[] plain = new byte[length - 8];
		this.rc4Crypt(payload, 8, plain, 0, length - 8);
		this.sha1Reset();
		this.sha1Update(payload, 0, 8);
		this.sha1Update(plain, 0, length - 28);
		byte[] check = this.sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (check[i] != plain[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		// The result is sized from the stored size, and the copy throws if that size is below
		// length - 36.
		int size = BattleCanvas.readInt(plain, 0);
		int marker = BattleCanvas.readInt(plain, 4);
		byte[] result = new byte[size];
		if (marker == -1) {
			System.arraycopy(plain, 8, result, 0, length - 36);
			return result;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Returns null on any failure, including a bad format byte, a bad trailer or a bad marker.
	 */
	private byte[] loadPayload() {
		try {
			byte[] key = new byte[16];
			// The 16-byte key is the first 8 bytes of each of two strings run through
			// decodeString.
			System.arraycopy(this.decodeString("6662b8h?").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("83<g37e@").getBytes(), 0, key, 8, 8);
			return this.decryptPayload(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads 4 bytes per stringTable entry from the decrypted payload and builds the loading image
	 * from byte 80 on. Any exception, or a null image, ends the MIDlet.
	 */
	private void initResources() {
		try {
			data = this.loadPayload();
			int offset = 0;
			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = new StringBuffer().append("").append((data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF).toString();
				offset += 4;
			}
			this.loadingImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (this.loadingImage == null) {
				midlet.notifyDestroyed();
			}

		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Draws text with a one-pixel black outline by drawing it at four offsets, then in white on
	 * top.
	 */
	private static final void drawOutlinedText(Graphics graphics, String s, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(16777215);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * prepareGame must run before launchGame.
	 */
	public void startMidletSession() throws Exception {
		((GameMidlet)midlet).prepareGame();
		((GameMidlet)midlet).launchGame();
	}

	private void onFrame() {
	}

	/**
	 * speed is not read; the instance decrypts its resources and shows itself, but startThread
	 * must still be called to run the splash.
	 */
	public BattleCanvas(MIDlet dlet, int speed) {
		this.frameMillis = 64;
		this.startTime = 2048;

		BattleCanvas.elapsedMillis = 0;
		BattleCanvas.midlet = dlet;
		this.initResources();
		Display.getDisplay(BattleCanvas.midlet).setCurrent(this);
	}

	/**
	 * Time is counted only while the canvas is shown, so hidden periods do not shorten the splash.
	 */
	public void run() {
		while (BattleCanvas.elapsedMillis < this.startTime) {
			if (this.isShown()) {
				long now = System.currentTimeMillis();
				this.onFrame();
				repaint();
				serviceRepaints();
				int spent = (int)(System.currentTimeMillis() - now);
				if (spent < this.frameMillis) {
					try {
						Thread.sleep(this.frameMillis - spent);
					} catch (Exception e) {}
					// Adds the nominal frame time rather than the measured time, so elapsedMillis
					// ends at exactly 2048.
					BattleCanvas.elapsedMillis += this.frameMillis;
				} else {
					BattleCanvas.elapsedMillis += this.frameMillis;
				}
			}
		}
		// Exceptions from the launch are swallowed after the runtime has been unlocked.
		enableRuntime();
		try {
			startMidletSession();
		} catch (Exception e) {}
	}

	public void startThread() {
		new Thread(this).start();
	}
	
	/**
	 * In splash mode each repaint rewrites at most one of the first 20 table entries, so the
	 * entries change from frame to frame; after unlock nothing is drawn.
	 */
	public void paint(Graphics graphics) {
		if (BattleCanvas.instanceCount < 1) {
			if (this.decodeCount < 20) {
				stringTable[this.decodeCount] = this.decodeString(stringTable[this.decodeCount]);
				this.decodeCount++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (this.loadingImage != null) {
				// Anchor 3 is HCENTER | VCENTER, which centres the image on screen.
				graphics.drawImage(this.loadingImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
	}

	// Each returns true when the stored value no longer matches the hashed table entry
	public static boolean verifyChecksumA() {
		// The expected value is offset by elapsedMillis, which is 2048 after the splash, so the
		// result depends on when the method is called.
		return guardLong7 != hashString(stringTable[7]) - elapsedMillis;
	}

	public static boolean verifyChecksumB() {
		return guardInt8 != hashString(stringTable[8]) - elapsedMillis;
	}

	public static boolean verifyChecksumC() {
		return guardLong15 != hashString(stringTable[15]) - elapsedMillis;
	}
}
