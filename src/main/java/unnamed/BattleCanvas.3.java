/*
 * Runs the turn-based battle screen. Either start method places the party and the enemies in one
 * actor list, builds the effect sprites and UI images, then switches the game into battle mode.
 * render draws the arena each frame and branches on the static state byte to the drawing routine
 * for that state. State 25 is the entry state: its first frame is painted once into an offscreen
 * 240x320 image, and later frames show that image through Hud. Floating damage and heal numbers
 * are kept in parallel arrays that render both draws and moves, and one of the start methods must
 * run before render, which reads the lists and images they create.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
	/**
	 * Rows of {item id, 1}, rebuilt on every loadResources call and passed to itemList.draw in
	 * state 40.
	 */
	private short[][] tileMap;
	private int menuIndex;

	private int playerCount;
	private int enemyCount;

	private int activeIndex;
	private int targetIndex;

	private int actionMode;
	private int cursor;
	private int cultivation;
	private int frameCount;
	private short[] commandBuffer;

	private Character[] units;
	private Character[] enemies;
	private Vector effects;

	/**
	 * Static, so one value is shared by every instance; render switches on it, and loadResources
	 * sets it to 25.
	 */
	static byte state;

	private Image backgroundImage;
	private Graphics backGraphics;
	/**
	 * Stays true until the first state-25 frame has been painted into backGraphics; render returns
	 * right after that paint, so nothing reaches the screen on that frame.
	 */
	private boolean firstFrame;
	private Hud bufferRenderer;

	private int frameCounter;

	private Image cursorImage;
	private Image barImage;
	private Image addHpImage;
	private Image gaugeImage;

	/**
	 * Per-enemy-slot coordinates with [i][0] as x and [i][1] as y; row 0 is also where backButton
	 * plays while actionLocked is set.
	 */
	private static int[][] anchorPositions;
	/**
	 * Despite the name, each row i holds the x and y of party member i.
	 */
	private static int[][] colorTable;

	private Image backgroundImage2;
	private Image[] frameImages;
	private Game game;
	private int menuX;
	private int frameY;
	private int frameDelay;
	private int itemHeight;
	private int activeUnit;
	private int phase;
	private Animation cursorAnim;
	private int animFrame;
	private Animation enemyAnim;
	private Animation bulletSprite;
	private int enemyFrame;
	private int seedLo;
	private Animation anCursor;
	private int currentRng;
	private Image panelImage;

	// death effect shared by the three enemy slots
	private Effect[] effectSprites;
	private boolean[] buttonPressed;
	private Effect attackSprite;
	private Effect jumpIndicator;
	private boolean battleOver;
	private Effect attackCursor;
	private Effect dashIndicator;
	private Effect blockIndicator;
	private Effect hoverTile;
	private boolean canMove;
	private Effect fireButton;
	private Effect arrowIcon;
	private Effect idleSprite;
	private Effect effect;
	private Effect backButton;
	private boolean actionLocked;
	/**
	 * damagePosX, damagePosY, damageCounts, collisionFlags and damageAmounts are parallel arrays
	 * indexed below animState, and render nulls them all together.
	 */
	private int[] damagePosX;
	private int[] damagePosY;
	private int[] damageCounts;
	private boolean[] collisionFlags;
	private int animState;
	private int[] damageAmounts;
	/**
	 * cameraX and cameraY are the per-step x and y offsets for damage numbers (5 and 7), not a
	 * view position.
	 */
	private int cameraX;
	private int cameraY;
	private int[] addHpX;
	private int[] addHpY;
	private int[] addHpPhase;
	private boolean[] addHpActive;

	/**
	 * Number of heal-number entries in the addHp arrays, which render nulls once the last one
	 * finishes.
	 */
	private int addHpCount;

	private int[] addHpValues;
	private int nextSpawnTick;
	/**
	 * Per-step vertical offset for heal numbers, 5 by default.
	 */
	private int exitX;
	private int[] battleReady;
	private boolean[] knockbackDone;
	private int bonusTimer;
	private int animIndex;
	private Effect currentButton;
	private boolean finishStarted;
	private boolean counterAttack;
	private boolean dodgeFlag;

	private int barX;
	private int barY;
	private int[] bgIndexes;
	private boolean fromLoad;
	private int battleSeed;

	/**
	 * Sets the defaults. enemyCount starts at 3, which startBattle keeps when the party size is
	 * not 1, 2 or 3.
	 */
	public BattleCanvas(Game game) {
		enemyCount = 3;
		cursor = 0;
		cultivation = 0;
		frameCount = 0;
		firstFrame = true;
		canMove = true;
		cameraX = 5;
		cameraY = 7;
		nextSpawnTick = 0;
		exitX = 5;
		animIndex = 5;
		counterAttack = false;
		dodgeFlag = false;
		barX = 30;
		barY = 20;
		this.game = game;
	}

	/**
	 * Drops map and scene data before a battle, so the map must be loaded again after the battle
	 * ends.
	 */
	private void releaseBattleData() {
		game.releaseMapData();
		Game.releaseCaches();
		game.scene.layerData = null;
		game.scene.objectData = null;
	}

	/**
	 * Images behind null checks are loaded once and reused in later battles. tileMap, the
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
			frameDelay = frameImages[3].getWidth() / 7;
			itemHeight = frameImages[3].getHeight();
			cursorAnim = Game.loadAnimation("fightmenuselected", 
					new String[]{"fightmenuselected"}, false);
			String[] playerNames = {"selectplayer"};
			String[] enemyNames = {"selectenemy"};
			enemyAnim = Game.loadAnimation("selectplayer", 
					playerNames, false);
			bulletSprite = Game.loadAnimation("selectenemy", 
					enemyNames, false);
			anCursor = Game.loadAnimation("an", new String[]{"an"}, false);
		}
		if (cursorImage == null) {
			cursorImage = Game.loadImage("num_hurt", 0);
		}
		if (barImage == null) {
			barImage = Game.loadImage("num_cri_hurt", 0);
		}
		if (addHpImage == null) {
			addHpImage = Game.loadImage("num_add_hp", 0);
		}
		if (panelImage == null) {
			panelImage = Game.loadImage("ui_qte_time", 0);
		}
		if (gaugeImage == null) {
			gaugeImage = Game.loadImage("battle_state_icon", 0);
		}
		short[] tileIds = { 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96,
				97, 98, 99, 100, 101, 102, 103, 104, 105, 82, 83 };
		// Every id is paired with the count 1.
		tileMap = new short[tileIds.length][2];
		for (int i = 0; i < tileIds.length; i++) {
			tileMap[i][0] = tileIds[i];
			tileMap[i][1] = 1;
		}
		activeIndex = findFirstReadyActor();
		// The offscreen buffer matches the screen size assumed by the centring above, so
		// everything drawn in state 25 fits without clipping.
		backgroundImage = Image.createImage(240, 320);
		backGraphics = backgroundImage.getGraphics();
		bufferRenderer = new Hud(backgroundImage);
		// Puts render into state 25, so it paints the buffer once and then only blits it.
		state = 25;
	}

	/**
	 * Starts a random battle. The enemy count comes from the party size and a random value, and
	 * the enemy types come from bgIndexes.
	 */
	public final void startBattle() {
		fromLoad = false;
		game.inBattle = true;
		activeUnit = 0;
		playerCount = Game.partySize;
		releaseBattleData();
		// units refers to the same array as Game.party, so the position and facing set below
		// change the party members themselves.
		units = Game.party;
		effects = new Vector();
		for (int i = 0; i < playerCount; i++) {
			units[i].setPosition(colorTable[i][0], colorTable[i][1], true);
			units[i].setFacing(-1);
			effects.addElement(units[i]);
		}
		updateFighterStates();
		// With 2 or 3 members an even random value gives 3 enemies and an odd one 2; with 1 member
		// it gives 1 or 2. Any other size keeps the previous enemyCount.
		switch (playerCount) {
		case 3:
		case 2:
			if (nextRandom() % 2L == 0L) {
				enemyCount = 3;
			} else {
				enemyCount = 2;
			}
			break;
		case 1:
			if (nextRandom() % 2L == 0L) {
				enemyCount = 1;
			} else {
				enemyCount = 2;
			}
			break;
		}
		// The loop below reads bgIndexes[i] and anchorPositions[i] for each enemy, so both need at
		// least enemyCount entries after this call.
		initBackgroundSlots();
		enemies = new Character[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = new Character(
					bgIndexes[(int) i],
					anchorPositions[i][0],
					anchorPositions[i][1],
					false);
			effects.addElement(enemies[i]);
		}
		// One entry per enemy slot, all pointing at the same instance; buttonPressed[i] is set in
		// render when enemy i finishes dying.
		effectSprites = new Effect[3];
		effectSprites[0] = new Effect("siwangtexiao", "siwangtexiao");
		effectSprites[1] = effectSprites[0];
		effectSprites[2] = effectSprites[0];
		buttonPressed = new boolean[3];
		buttonPressed[0] = buttonPressed[1] = buttonPressed[2] = false;
		attackSprite = new Effect("cure", "huixue,combom");
		jumpIndicator = new Effect("leiji", "leiguangzhan,combom");
		attackCursor = new Effect("baodou", "baodou,motor");
		dashIndicator = new Effect("defence_up", "ice");
		blockIndicator = new Effect("power_up", "fireDragon");
		hoverTile = new Effect("suckBlood", "monster");
		fireButton = new Effect("water", "water");
		arrowIcon = new Effect("taunts", "motor");
		idleSprite = new Effect("mirror", "mirror,attact");
		effect = new Effect("swordEffect", "attact");
		backButton = new Effect("motor", "motor,baozha");
		currentButton = new Effect("IceDragon", "IceDragon,ice");
		finishStarted = false;
		// Runs after the sprites are built, which leaves state at 25 and activeIndex chosen before
		// the first frame.
		loadResources();
		Game.tickDelay = 15;
		Game.activeScreen = Game.battleScreen;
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
		fromLoad = true;
		game.inBattle = true;
		activeUnit = 0;
		playerCount = Game.partySize;
		releaseBattleData();
		units = Game.party;
		effects = new Vector();
		for (int i = 0; i < playerCount; i++) {
			units[i].setPosition(colorTable[i][0], colorTable[i][1], true);
			units[i].setFacing(-1);
			effects.addElement(units[i]);
		}
		updateFighterStates();
		// The background is chosen by the current map file, and the first list that matches wins.
		// A map in none of the lists leaves backgroundImage2 unchanged, so it keeps the last image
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
			backgroundImage2 = Game.loadImage("fightbg", 0);
		} else if ("/zhongyangyiji.m".equals(game.mapFile)
				|| "/jiuguan.m".equals(game.mapFile)
				|| "/chengzhuwu.m".equals(game.mapFile)
				|| "/getianyiji.m".equals(game.mapFile)
				|| "/changbaishanxi.m".equals(game.mapFile)) {
			backgroundImage2 = Game.loadImage("fightbgsnow", 0);
		} else if ("/erceng.m".equals(game.mapFile)
				|| "/fengyin.m".equals(game.mapFile)) {
			backgroundImage2 = Game.loadImage("fightbgcave", 0);
		}
		// Enemies are created from the given ids rather than bgIndexes, so initBackgroundSlots is
		// not needed here.
		enemies = new Character[enemyIds.length];
		enemyCount = enemyIds.length;
		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = new Character(enemyIds[i],
					anchorPositions[i][0], anchorPositions[i][1], false);
			effects.addElement(enemies[i]);
		}
		// Same asset initialization as startBattle()
		effectSprites = new Effect[3];
		effectSprites[0] = new Effect("siwangtexiao", "siwangtexiao");
		effectSprites[1] = effectSprites[0];
		effectSprites[2] = effectSprites[0];
		buttonPressed = new boolean[3];
		buttonPressed[0] = buttonPressed[1] = buttonPressed[2] = false;
		attackSprite = new Effect("cure", "huixue,combom");
		jumpIndicator = new Effect("leiji", "leiguangzhan,combom");
		attackCursor = new Effect("baodou", "baodou,motor");
		dashIndicator = new Effect("defence_up", "ice");
		blockIndicator = new Effect("power_up", "fireDragon");
		hoverTile = new Effect("suckBlood", "monster");
		fireButton = new Effect("water", "water");
		arrowIcon = new Effect("taunts", "motor");
		idleSprite = new Effect("mirror", "mirror,attact");
		effect = new Effect("swordEffect", "attact");
		backButton = new Effect("motor", "motor,baozha");
		currentButton = new Effect("IceDragon", "IceDragon,ice");
		finishStarted = false;
		loadResources();
		Game.tickDelay = 15;
		Game.activeScreen = Game.battleScreen;
		// lastScreen is left unchanged here, unlike in startBattle.
		Game.setMode((byte) 3);
	}

	/**
	 * Resets the clip to the full screen, draws the arena image 48 px down, then draws the top and
	 * bottom frame panels over it.
	 */
	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (backgroundImage2 != null) {
			graphics.drawImage(backgroundImage2, 0, 48, 0);
		}
		DrawUtil.drawPanel(graphics, Game.frameSkin,
						null, 0, 0, 15, 3);
		DrawUtil.drawPanel(graphics, Game.frameSkin,
						null, 0, 256, 15, 4);
	}

	/**
	 * Every element of effects is cast to Character, so the list must hold only Character objects.
	 */
	private void drawSprites(Graphics graphics) {
		// sort by depth so nearer actors are drawn last
		for (int i = 0; i < effects.size() - 1; i++) {
			Character character1 = (Character) effects.elementAt(i);
			for (int j = i + 1; j < effects.size(); j++) {
				Character temp;
				if ((temp = (Character) effects.elementAt(j)).depth < character1.depth) {
					Character temp2 = (Character) effects.elementAt(i);
					effects.setElementAt(temp, i);
					effects.setElementAt(temp2, j);
				}
			}
		}
		// Draws in sorted order, so later actors overlap earlier ones.
		for (int i = 0; i < effects.size(); i++) {
			Character character;
			(character = (Character) effects.elementAt(i)).draw(graphics);
		}
	}

	public final void render(Graphics graphics) {
		// In the entry state the arena is drawn from the cached offscreen image, so sprite changes
		// do not show until state changes.
		if (state == 25) {
			if (firstFrame) {
				drawBackground(backGraphics);
				drawSprites(backGraphics);
				firstFrame = false;
				return;
			}
			bufferRenderer.draw(graphics, 0, 0, 1);
			return;
		}
		drawBackground(graphics);
		drawSprites(graphics);
		// Damage numbers use the critical digit image when counterAttack or dodgeFlag is set; each
		// image is a strip of ten digit glyphs, hence width / 10.
		if (collisionFlags != null) {
			for (int i = 0; i < animState; i++) {
				if (collisionFlags[i]) {
					if (!counterAttack && !dodgeFlag) {
						DrawUtil.drawNumber(
							graphics, 
							cursorImage, 
							Integer.toString(damageAmounts[i]), 
							damagePosX[i],
							damagePosY[i],
							cursorImage.getWidth() / 10, 
							0
						);
					} else {
						DrawUtil.drawNumber(
							graphics, 
							barImage, 
							Integer.toString(damageAmounts[i]), 
							damagePosX[i],
							damagePosY[i],
							barImage.getWidth() / 10, 
							0
						);
					}
					// Each frame moves a number 5 px right; y goes up 7 for steps 0-2, down for
					// 3-5, up for 6-7 and down for 8-9. Over ten steps that is x +50 and y back to
					// its start.
					switch (damageCounts[i]) {
					case 0:
					case 1:
					case 2:
						damageCounts[i]++;
						damagePosX[i] += cameraX;
						damagePosY[i] -= cameraY;
						break;
					case 3:
					case 4:
					case 5:
						damageCounts[i]++;
						damagePosX[i] += cameraX;
						damagePosY[i] += cameraY;
						break;
					case 6:
					case 7:
						damageCounts[i]++;
						damagePosX[i] += cameraX;
						damagePosY[i] -= cameraY;
						break;
					case 8:
					case 9:
						damageCounts[i]++;
						damagePosX[i] += cameraX;
						damagePosY[i] += cameraY;
						break;
					case 10:
						// An entry that finishes only clears its own flag. When the entry at the
						// last index finishes, all the arrays are released and both critical flags
						// are reset.
						damageCounts[i] = 0;
						collisionFlags[i] = false;
						if (i == animState - 1) {
							damageCounts = null;
							collisionFlags = null;
							damagePosX = null;
							damagePosY = null;
							damageAmounts = null;
							animState = 0;
							counterAttack = false;
							dodgeFlag = false;
						}
					}
				}
			}
		}
		// Heal numbers keep their x and rise 5 px per step for steps 0-7, then drop 5 px for steps
		// 8-9. With exitX 5 they end 30 px above where they started.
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
						addHpX[i] = addHpX[i];
						addHpY[i] -= exitX;
						break;
					case 3:
					case 4:
					case 5:
						addHpPhase[i]++;
						addHpX[i] = addHpX[i];
						addHpY[i] -= exitX;
						break;
					case 6:
					case 7:
						addHpPhase[i]++;
						addHpX[i] = addHpX[i];
						addHpY[i] -= exitX;
						break;
					case 8:
					case 9:
						addHpPhase[i]++;
						addHpX[i] = addHpX[i];
						addHpY[i] += exitX;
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
		if (knockbackDone != null) {
			paintDamageNumbers(graphics);
		}
		// While locked, backButton plays at enemy slot 0 each frame. When playAt returns false the
		// lock ends, and each dying enemy is marked dead, flagged in buttonPressed, and followed
		// by one beginPlayerAction call.
		if (actionLocked) {
			boolean pressed;
			if (!(pressed = backButton.playAt(graphics, anchorPositions[0][0],
					anchorPositions[0][1]))) {
				actionLocked = false;
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i].dying) {
						enemies[i].dying = false;
						enemies[i].alive = false;
						buttonPressed[i] = true;
						beginPlayerAction(activeIndex);
					}
				}
			}
		}
		// States without a case here show only the background, sprites and floating numbers drawn
		// above.
		switch (state) {
		case 0:
			drawEnemyAnim(graphics, activeIndex);
			drawActorInfo(graphics, activeIndex);
			drawEffects(graphics);
			return;
		case 1:
			drawActorInfo(graphics, activeIndex);
			drawScrollingBackground(graphics);
			drawConsumedPoints(graphics, activeIndex);
			return;
		case 2:
			drawAllyAnim(graphics, targetIndex);
			drawSlotInfo(graphics, targetIndex);
			return;
		// The name goes at (20, 20), and the HP and SP bars go 20 px to the right of the name's
		// width.
		case 3:
			drawActorInfo(graphics, activeIndex);
			drawEnemyAnim(graphics, targetIndex);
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
				drawUnitSprites(graphics);
				drawSpreadEffects(graphics);
				drawHealEffect(graphics);
				drawPingEffect(graphics);
				drawRowEffects(graphics);
				drawMissEffect(graphics);
				drawHitEffect(graphics);
				drawIdleEffect(graphics);
				if (battleOver) {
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
			drawLevelUpPanel(graphics);
			return;
		case 12:
			handleUnitState(graphics);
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
			drawModePanel(graphics, 1, 32, 56);
			return;
		case 19:
			drawModePanel(graphics, 0, 32, 56);
			return;
		case 20:
			drawMainPanel(graphics);
			return;
		case 23:
			refreshViews();
			return;
		case 24:
			refreshPanels();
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
			drawMainPanel(graphics);
			game.itemList.draw(graphics, tileMap, menuIndex + Animator.pageOffset, 56, 120);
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
			drawConsumedPoints(graphics, activeIndex);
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
			drawMainPanel(graphics);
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
}
