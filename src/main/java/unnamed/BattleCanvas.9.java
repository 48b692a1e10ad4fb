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
package unnamed;

import com.mobai.client.GameMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements Runnable {
	private short[][] tileMap;
	private int menuIndex;
	private int playerCount;
	private int enemyCount;
	private int targetIndex;
	private int actionMode;
	private int frameCount;
	private Fighter[] units;
	private Vector effects;
	/**
	 * Shared state code: 0 after resetFighters, 1 on menu cancel, 5 for the result screen, 30 to
	 * 32 for the lowest flagged slot, and 40 once a menu choice starts a battle.
	 */
	static byte state;
	private Image addHpImage;
	private Image gaugeImage;
	private Image backgroundImage2;
	private Game game;
	private int screenWidth;
	private int phase;
	private int enemyFrame;
	private int ammo;
	private int damage;
	private Effect backButton;
	private boolean actionLocked;
	private int nextSpawnTick;
	private int exitX;
	private int bonusTimer;
	private int animIndex;
	private int[] bgIndexes;
	private int[][] collisionLayers;
	private boolean[] optionEnabled;

	/**
	 * initResources fills this with decimal strings of big-endian ints from the payload, and paint
	 * then rewrites one entry per splash frame; entries 7, 8 and 15 feed the checksum methods.
	 */
	private static String[] stringTable;
	/**
	 * Holds the encrypted payload, is replaced by the decrypted bytes, and is nulled once the
	 * strings and the image have been read.
	 */
	private static byte[] data;
	private int decodeCount = 0;

	/**
	 * Splash pacing: each shown frame adds frameMillis to elapsedMillis, and run leaves its loop
	 * once startTime is reached, which takes 2048 / 64 = 32 shown frames.
	 */
	private int frameMillis;
	private long startTime;
	private static long elapsedMillis;

	private static MIDlet midlet;

	private Image loadingImage;
	/**
	 * decryptPayload rejects any payload whose first byte differs from this value.
	 */
	private byte difficulty = 2;
	/**
	 * RC4 permutation; mixIndex and mixOffset carry its i and j from one rc4Crypt call to the
	 * next.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int mixIndex;
	private int mixOffset;
	/**
	 * seed, keyState, lastKey, repeatCount and battleSeed are the five SHA-1 chaining words;
	 * lastUpdate counts hashed bits, bufferFill counts the bytes waiting in decodeBuffer, and
	 * decodeTable is the 80-word message schedule.
	 */
	private int seed;
	private int keyState;
	private int lastKey;
	private int repeatCount;
	private int battleSeed;
	private long lastUpdate;
	private int bufferFill;
	private byte[] decodeBuffer;
	private int[] decodeTable;

	// Chooses the battle background for the current map and a random id from that map's set for each slot.
	private void initBackgroundSlots() {
		// The array is freshly sized to enemyCount, so a map that matches no branch leaves every
		// slot at 0 and keeps the previous backgroundImage2.
		bgIndexes = new int[enemyCount];

		if ("/lingyinxi.m".equals(game.mapName) || "/lingyindong.m".equals(game.mapName) || "/nvwayiji.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(3, true)) {
				case 0: bgIndexes[i] = 3;
					break;
				case 1: bgIndexes[i] = 7;
					break;
				case 2: bgIndexes[i] = 10;
					break;
				}
			}
		} else if ("/youzhoubei.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 4;
					break;
				case 1: bgIndexes[i] = 11;
					break;
				case 2: bgIndexes[i] = 8;
					break;
				case 3: bgIndexes[i] = 17;
				}
			}
		} else if ("/chengzhuzhai.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				bgIndexes[i] = 11;
			}
		} else if ("/suidao.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbgcave", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(2, true)) {
				case 0: bgIndexes[i] = 4;
					break;
				case 1: bgIndexes[i] = 17;
					break;
				}
			}
		} else if ("/changbaishanxi.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbgsnow", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 18;
					break;
				case 1: bgIndexes[i] = 26;
					break;
				case 2: bgIndexes[i] = 8;
					break;
				case 3: bgIndexes[i] = 12;
				}
			}
		} else if ("/changbaishannan.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbgsnow", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 18;
					break;
				case 1: bgIndexes[i] = 26;
					break;
				case 2: bgIndexes[i] = 9;
					break;
				case 3: bgIndexes[i] = 12;
				}
			}
		} else if ("/dongtingxi.m".equals(game.mapName) || "/dongtingdong.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 19;
					break;
				case 1: bgIndexes[i] = 13;
					break;
				case 2: bgIndexes[i] = 5;
					break;
				case 3: bgIndexes[i] = 22;
				}
			}
		} else if ("/tiankongxi.m".equals(game.mapName) || "/hundungu.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 29;
					break;
				case 1: bgIndexes[i] = 20;
					break;
				case 2: bgIndexes[i] = 14;
					break;
				case 3: bgIndexes[i] = 33;
				}
			}
		} else if ("/huangchengbei.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 15;
					break;
				case 1: bgIndexes[i] = 21;
					break;
				case 2: bgIndexes[i] = 35;
					break;
				case 3: bgIndexes[i] = 38;
				}
			}
		} else if ("/yinxinglin.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 27;
					break;
				case 1: bgIndexes[i] = 16;
					break;
				case 2: bgIndexes[i] = 6;
					break;
				case 3: bgIndexes[i] = 23;
				}
			}
		} else if ("/gumuwai.m".equals(game.mapName) || "/yiceng.m".equals(game.mapName) || "/erceng.m".equals(game.mapName)) {
			if ("/gumuwai.m".equals(game.mapName)) {
				backgroundImage2 = Game.loadImage("fightbg", 0);
			} else {
				backgroundImage2 = Game.loadImage("fightbgcave", 0);
			}
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 39;
					break;
				case 1: bgIndexes[i] = 34;
					break;
				case 2: bgIndexes[i] = 30;
					break;
				case 3: bgIndexes[i] = 24;
				}
			}
		} else if ("/jinzhouxi.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbg", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 36;
					break;
				case 1: bgIndexes[i] = 31;
					break;
				case 2: bgIndexes[i] = 40;
					break;
				case 3: bgIndexes[i] = 25;
				}
			}
		} else if ("/yanmodongnan.m".equals(game.mapName) || "/jinzhouer.m".equals(game.mapName)) {
			backgroundImage2 = Game.loadImage("fightbgcave", 0);
			for (int i = 0; i < bgIndexes.length; i++) {
				switch (DrawUtil.randomIndex(4, true)) {
				case 0: bgIndexes[i] = 28;
					break;
				case 1: bgIndexes[i] = 31;
					break;
				case 2: bgIndexes[i] = 32;
					break;
				case 3: bgIndexes[i] = 37;
				}
			}
		}
	}
	
	/**
	 * Scrolls a list of count items that shows at most 8 rows: menuIndex is the highlighted row,
	 * and Animator.scrollOffset is the first visible item.
	 */
	private void handleMenuKeys(int count) {
		if (Game.keyUp()) {
			if (menuIndex > 0) {
				menuIndex--;
			} else if (Animator.scrollOffset > 0) {
				Animator.scrollOffset--;
			}
			Animator.refresh();
		} else if (Game.keyDown()) {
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
		} else if (Game.keyLeft() || Game.keyRight()) {
			// left and right are ignored in this menu
		} else if (Game.keyFire() || Game.keyOk()) {
			Animator.refresh();
			// Passes the row index, not row plus offset, to the battle, then switches to state 40.
			this.game.battle.start(this.tileMap, this.menuIndex);
			BattleCanvas.state = 40;
		} else if (Game.keyCancel()) {
			Animator.refresh();
			BattleCanvas.state = 1;
			this.menuIndex = 0;
			Animator.scrollOffset = 0;
		}
	}

	/**
	 * Picks a pose for each player unit: 4 when inactive, 5 when stats[1] is below a third of max
	 * HP, otherwise 0; with a max of 90, a value of 29 gives 5 and 30 gives 0. The code sets both
	 * setState and the field.
	 */
	private void updateFighterStates() {
		for (int i = 0; i < this.playerCount; i++) {
			if (this.units[i].active) {
				if (this.units[i].stats[1] < this.units[i].getMaxHp() / 3) {
					this.units[i].setState((byte)5);
					this.units[i].state = 5;
				} else {
					this.units[i].setState((byte)0);
					this.units[i].state = 0;
				}
			} else {
				this.units[i].setState((byte)4);
				this.units[i].state = 4;
			}
		}
	}

	/**
	 * Runs the player-turn preparation before the turn itself.
	 */
	private void refreshViews() {
		this.preparePlayerTurn();
		this.runPlayerTurn();
	}

	/**
	 * Runs the damage undo before the enemy turn.
	 */
	private void refreshPanels() {
		this.undoEnemyDamage();
		this.runEnemyTurn();
	}

	/**
	 * Each player unit has its turn and energy reset before settleUnit; after that the state
	 * returns to 0.
	 */
	public final void resetFighters() {
		for (int i = 0; i < this.playerCount; i++) {
			this.units[i].resetTurn();
			this.units[i].resetEnergy();
			this.settleUnit(this.units[i]);
		}
		BattleCanvas.state = 0;
	}

	/**
	 * Locks input and restarts backButton as type 9 at timer 0 before showing state 5.
	 */
	public final void enterResultState() {
		this.actionLocked = true;
		this.backButton.type = 9;
		this.backButton.timer = 0;
		BattleCanvas.state = 5;
	}

	/**
	 * Marks the slot of each active unit whose tryAdvance on its overflow succeeds, then gathers
	 * unit stats and branches on the marks.
	 */
	public final void checkBattleOutcome() {
		for (int i = 0; i < this.playerCount; i++) {
			boolean hit;
			// Marks are only ever set here, never cleared, so a slot marked earlier stays marked.
			if (this.units[i].active && (hit = this.units[i].tryAdvance(this.units[i].overflow))) {
				this.optionEnabled[this.units[i].slot] = true;
			}
		}
		this.collisionLayers = this.collectUnitStats();
		// Slot 0 wins over 1, and 1 over 2; only when no slot is marked does the battle reset.
		if (this.optionEnabled[0]) {
			BattleCanvas.state = 30;
		} else if (this.optionEnabled[1]) {
			BattleCanvas.state = 31;
		} else if (this.optionEnabled[2]) {
			BattleCanvas.state = 32;
		} else {
			this.resetBattle();
		}
	}

	// RC4 key schedule
	private void rc4Init(byte[] key) {
		for (int i = 0; i < 256; i++) {
			this.keyBuffer[i] = (byte)i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The bytes are signed, but masking the whole sum with 0xff still gives the index
			// modulo 256.
			j = j + this.keyBuffer[i] + key[i % key.length] & 0xff;
			byte tmp = this.keyBuffer[i];
			this.keyBuffer[i] = this.keyBuffer[j];
			this.keyBuffer[j] = tmp;
		}
		this.mixIndex = 0;
		this.mixOffset = 0;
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
		if (BattleCanvas.counter >= 1) {
			return System.currentTimeMillis();
		}
		return 0;
	}

	/**
	 * Returns null until counter reaches 1; with a class, the path goes to that class unchanged.
	 */
	public static InputStream loadResource(Class c, String s) {
		if (BattleCanvas.counter >= 1) {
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
		int i = this.mixIndex;
		int j = this.mixOffset;
		for (int k = 0; k < len; k++) {
			i = i + 1 & 0xff;
			j = j + this.keyBuffer[i] & 0xff;
			byte tmp = this.keyBuffer[i];
			this.keyBuffer[i] = this.keyBuffer[j];
			this.keyBuffer[j] = tmp;
			// The output index is the masked sum of the two swapped entries, which keeps signed
			// bytes within 0 to 255.
			dst[dstOff + k] = (byte)(src[srcOff + k] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 0xff]);
		}
		this.mixIndex = i;
		this.mixOffset = j;
	}

	/**
	 * Loads the standard SHA-1 initial chaining values and allocates a fresh block buffer and
	 * schedule; this must run before sha1Update.
	 */
	private final void sha1Reset() {
		this.seed = 1732584193;
		this.keyState = -271733879;
		this.lastKey = -1732584194;
		this.repeatCount = 271733878;
		this.battleSeed = 0;
		this.lastUpdate = 0L;
		this.bufferFill = 0;
		// This second assignment sets the value that is actually used.
		this.battleSeed = -1009589776;
		this.decodeBuffer = new byte[64];
		this.decodeTable = new int[80];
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
		int[] w = this.decodeTable;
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
		int a = this.seed;
		int b = this.keyState;
		int c = this.lastKey;
		int d = this.repeatCount;
		int e = this.battleSeed;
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
		this.seed += a;
		this.keyState += b;
		this.lastKey += c;
		this.repeatCount += d;
		this.battleSeed += e;
		// Each block adds 512 bits to the running length used for padding.
		this.lastUpdate += 512L;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit big-endian bit length, then writes the 20-byte digest
	 * at off.
	 */
	private final void sha1Finish(byte[] out, int off) {
		if (this.decodeBuffer != null) {
			int fill = this.bufferFill;
			// Bit count: for example, one full block plus 10 buffered bytes gives 512 + 80 = 592.
			long bits = this.lastUpdate + (fill << 3);
			this.decodeBuffer[fill++] = -128;
			// When more than 56 bytes are used, the 8-byte length no longer fits, so the block is
			// flushed and padding continues in a new block.
			if (fill > 56) {
				while (fill < 64) {
					this.decodeBuffer[fill++] = 0;
				}
				this.sha1Transform(this.decodeBuffer, 0);
				fill = 0;
			}
			while (fill < 56) {
				this.decodeBuffer[fill++] = 0;
			}
			writeInt(this.decodeBuffer, 56, (int)(bits >> 32));
			writeInt(this.decodeBuffer, 60, (int)bits);
			this.sha1Transform(this.decodeBuffer, 0);
			// Dropping the buffers makes a second call skip padding and write the same digest
			// again.
			this.decodeBuffer = null;
			this.decodeTable = null;
		}
		writeInt(out, off, this.seed);
		writeInt(out, off + 4, this.keyState);
		writeInt(out, off + 8, this.lastKey);
		writeInt(out, off + 12, this.repeatCount);
		writeInt(out, off + 16, this.battleSeed);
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
		if (this.bufferFill > 0) {
			int space = 64 - this.bufferFill;
			if (len >= space) {
				System.arraycopy(src, off, this.decodeBuffer, this.bufferFill, space);
				this.sha1Transform(this.decodeBuffer, 0);
				this.bufferFill = 0;
				off += space;
				len -= space;
			}
		}
		while (len >= 64) {
			this.sha1Transform(src, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(src, off, this.decodeBuffer, this.bufferFill, len);
		this.bufferFill += len;
	}

	/**
	 * Returns null before the runtime is enabled, and also whenever the display has nothing
	 * current.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(BattleCanvas.midlet).getCurrent() == null ? null : BattleCanvas.counter < 1 ? null : Display.getDisplay(BattleCanvas.midlet).getCurrent();
	}

	/**
	 * Passing 1 unlocks the gated helpers and switches paint out of splash mode.
	 */
	private void enableRuntime() {
		BattleCanvas.counter++;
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
	 * top; anchor 20 is TOP | LEFT.
	 */
	private static final void DrawEffect(Graphics graphics, String s, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(s, x, y - 1, 20);
		graphics.drawString(s, x - 1, y, 20);
		graphics.drawString(s, x + 1, y, 20);
		graphics.drawString(s, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(s, x, y, 20);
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
		if (BattleCanvas.counter < 1) {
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
		return checksumA != hashString(stringTable[7]) - elapsedMillis;
	}

	public static boolean verifyChecksumB() {
		return checksumB != hashString(stringTable[8]) - elapsedMillis;
	}

	public static boolean verifyChecksumC() {
		return checksumC != hashString(stringTable[15]) - elapsedMillis;
	}

	/**
	 * Unlock counter; below 1 means the splash is still running.
	 */
	private static int counter;
	private static long checksumA = 1632389226;
	private static int checksumB = 19526;
	private static long checksumC = -339609266;
}
