/*
 * Runs a turn-based battle screen as a state machine keyed on the static state byte. updateState
 * reads the keys on each call and dispatches to per-state handlers, which move between the command
 * grid (state 1), enemy targeting (2), ally targeting (3), the skill list (18), the item list
 * (19), a key sequence for ultimates (7), and message or result screens. Those screens hand
 * control on through runPlayerTurn or resetBattle. The handlers share activeIndex, targetIndex,
 * actionMode and selectedCommand, so each value must be set before the state that reads it is
 * entered. The draw helpers render actor, enemy and status panels from the same arrays, and
 * resetBattle releases everything and returns to the map canvas.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {
    private short[][] tileMap;
    private int menuIndex;
    private int playerCount;
    private int enemyCount;
    private int activeIndex;
    /**
     * Index of the chosen target. It is an enemy slot in state 2, an ally slot in state 3, and -1
     * when the action has no single target.
     */
    private int targetIndex;
    /**
     * Skill slot of the acting unit, as returned by skillIndex. It indexes skills[] for MP cost
     * and type checks.
     */
    private int actionMode;
    private int[] damages;
    private int cursor;
    private int frameCount;
    private short[] commandBuffer;
    private Combatant[] units;
    private Combatant[] enemies;
    private Vector effects;
    /**
     * Current battle state, shared statically and read by updateState and drawActorInfo. Message
     * states 50 to 57 all wait for fire and then call runPlayerTurn.
     */
    static byte state;
    private boolean anySpecialReady;
    private Image backgroundImage;
    private int frameY;
    private Image cursorImage;
    private Image barImage;
    private Image addHpImage;
    private Image gaugeImage;
    private static int[][] bulletPositions;
    private static int[][] enemyPositions;
    private Image backgroundImage2;
    private Image[] frameImages;
    private Game game;
    private int itemHeight;
    private int frameCounter;
    /**
     * Selected cell (0 to 6) of the command grid in state 1. The arrow keys move it through a
     * fixed neighbour table in updateState.
     */
    private int phase;
    /**
     * Records which command started the action. A value of 3 marks a skill, so backing out of
     * targeting calls changeMp with that skill's cost.
     */
    private int selectedCommand;
    private Animation cursorAnim;
    private Animation enemyAnim;
    private Animation bulletSprite;
    private int enemyFrame;
    /**
     * Frame counter of bulletSprite, advanced and wrapped on every drawBulletMarker call.
     */
    private int ammo;
    private Animation anCursor;
    /**
     * Key code that handleRetry compares with Game.lastKey() during the ultimate's key sequence.
     */
    private int delayTicks;
    /**
     * Number of correct keys entered so far in state 7. Three matches in a row fire the ultimate.
     */
    private int damage;
    private int combo;
    private boolean fadingOut;
    private Effect[] effectSprites;
    private Effect attackSprite;
    private Effect jumpIndicator;
    private boolean battleOver;
    private Effect attackCursor;
    private Effect dashIndicator;
    private Effect blockIndicator;
    private Effect hoverTile;
    private Effect fireButton;
    private Effect arrowIcon;
    private Effect idleSprite;
    private Effect effect;
    private Effect backButton;
    private int cameraX;
    private int cameraY;
    private int activeUnit;
    private int[] markerOffsets;
    private Effect currentButton;
    private boolean fromLoad;
    /**
     * Flags that decide which result screens (30, 31, 32) are shown before resetBattle runs.
     */
    private boolean[] optionEnabled;
    private int tickCount;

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
            // see the results of applySkillEffect.
            applySkillEffect();
            switch (units[activeIndex].type) {
                case 1:
                    setPlayerAction();
                    break;
                case 2:
                    setEnemyAction();
                    break;
                case 0:
                    setDefaultAction();
                    break;
            }
            // finishTurn runs before state 5 is entered, so the acting unit is marked done before
            // the next state reads it.
            units[activeIndex].finishTurn();
            state = 5;
            return;
        }
        if (Game.isBackKey()) {
            // Only skills (selectedCommand 3) call changeMp here. Plain attacks go straight back
            // to the grid.
            if (selectedCommand == 3) {
                units[activeIndex].changeMp(Calc.mpCost(units[activeIndex].skills[actionMode]));
            }
            state = 1;
        }
    }

    /**
     * Handles state 18, the skill list. It maps the list position to a skill slot, checks MP, and
     * then branches by skill kind into enemy targeting, an untargeted action, the ultimate key
     * sequence, or ally targeting.
     */
    private void handleTargetConfirm() {
        // With no usable skills, the whole handler does nothing and input is ignored, including
        // the back key.
        if (units[activeIndex].skillCount(false) > 0) {
            // The list size is one less than the count and comes from Game.party, not from units,
            // so the two arrays must stay aligned by index.
            Animator.setListSize(Game.party[activeIndex].skillCount(false) - 1);
            if (Game.isFireKey() || Game.isSelectKey()) {
                // listTop plus listCursor gives the absolute row in a scrolled list. For example,
                // top 2 with cursor 1 selects the fourth usable skill.
                actionMode = units[activeIndex].skillIndex(Animator.listTop + Animator.listCursor, false);
                if (units[activeIndex].hasMp(Calc.mpCost(units[activeIndex].skills[actionMode]))) {
                    selectedCommand = 3;
                    if (units[activeIndex].isOffensive(actionMode)) {
                        if (units[activeIndex].needsTarget(actionMode)) {
                            targetIndex = findFirstReadySlot();
                            state = 2;
                        } else {
                            // A targetIndex of -1 tells applySkillEffect there is no single
                            // target.
                            targetIndex = -1;
                            applySkillEffect();
                            switch (units[activeIndex].type) {
                                case 1:
                                    setPlayerAction();
                                    break;
                                case 2:
                                    setEnemyAction();
                                    break;
                                case 0:
                                    setDefaultAction();
                                    break;
                            }
                            units[activeIndex].finishTurn();
                            state = 5;
                        }
                    } else if (units[activeIndex].isUltimate(actionMode)) {
                        // the ultimate only fires when the gauge is full
                        if (units[activeIndex].stats[22] == units[activeIndex].stats[23]) {
                            // The ultimate empties the gauge and ends the turn before the key
                            // sequence starts. A miss in handleRetry therefore still costs the
                            // gauge.
                            targetIndex = -1;
                            rollRandomSlot();
                            fadingOut = true;
                            combo = 0;
                            units[activeIndex].changeGauge(-100);
                            units[activeIndex].finishTurn();
                            // State 7 hands control to handleRetry for the key sequence.
                            state = 7;
                        } else {
                            state = 54;
                        }
                    } else if (units[activeIndex].needsTarget(actionMode)) {
                        // Support skills start with the cursor on the user itself and continue in
                        // state 3.
                        targetIndex = activeIndex;
                        state = 3;
                    } else {
                        targetIndex = -1;
                        applySkillEffect();
                        // Untargeted support skills always use setPlayerAction, whatever the unit
                        // type.
                        setPlayerAction();
                        units[activeIndex].finishTurn();
                        state = 5;
                    }
                    // The scroll position is reset so the next time the list opens it starts at
                    // the top.
                    Animator.listTop = 0;
                    Animator.listCursor = 0;
                } else {
                    // State 53 is the message shown when hasMp fails.
                    state = 53;
                }
                // The list is closed after any confirm, whether the skill went ahead or failed the
                // MP check.
                Animator.closeList();
            } else {
                if (Game.isBackKey()) {
                    Animator.closeList();
                    state = 1;
                    Animator.listTop = 0;
                    Animator.listCursor = 0;
                }
            }
        }
    }

    /**
     * Handles state 7, the ultimate's key sequence. Each key press is compared with delayTicks,
     * and a matching press rolls a new slot.
     */
    private void handleRetry() {
        if (Game.hasKeyInput()) {
            if (Game.lastKey() == delayTicks) {
                // damage counts the matches. The first two raise it (0 to 1, then 1 to 2). The
                // third match finds it at 2, resets it and fires the skill.
                if (damage < 2) {
                    damage++;
                    rollRandomSlot();
                } else {
                    damage = 0;
                    applySkillEffect();
                    state = 5;
                    switch (units[activeIndex].type) {
                        case 1:
                            setPlayerAction();
                            break;
                        case 2:
                            setEnemyAction();
                            break;
                        case 0:
                            setDefaultAction();
                            break;
                    }
                }
            } else {
                // A wrong key clears the sequence and ends the unit's action without applying the
                // skill.
                combo = damage = 0;
                fadingOut = false;
                finishAction(activeIndex);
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
                switch (phase) {
                    case 0:
                        // In phase 0 (attack), left goes to 3, right to 6, up to 1 and down to 5.
                        // The other phases each use their own fixed neighbours.
                        if (Game.isLeftKey()) {
                            phase = 3;
                        } else if (Game.isRightKey()) {
                            phase = 6;
                        } else if (Game.isUpKey()) {
                            phase = 1;
                        } else if (Game.isDownKey()) {
                            phase = 5;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            selectedCommand = 0;
                            // useCommand returns false when the command cannot be paid for. That
                            // leads to message state 50 instead of targeting.
                            if (units[activeIndex].useCommand(phase)) {
                                // Targeting starts on the lowest-numbered active enemy.
                                targetIndex = findFirstReadySlot();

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
                            phase = 0;
                        } else if (Game.isRightKey()) {
                            phase = 2;
                        } else if (Game.isUpKey()) {
                            phase = 5;
                        } else if (Game.isDownKey()) {
                            phase = 6;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            selectedCommand = 5;
                            if (units[activeIndex].useCommand(phase)) {
                                // The item list cursors are cleared so the list opens at its first
                                // entry.
                                Animator.itemCursor = 0;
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
                            phase = 1;
                        } else if (Game.isRightKey()) {
                            phase = 3;
                        } else if (Game.isUpKey()) {
                            phase = 4;
                        } else if (Game.isDownKey()) {
                            phase = 6;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            state = 20;
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 3:
                        if (Game.isLeftKey()) {
                            phase = 6;
                        } else if (Game.isRightKey()) {
                            phase = 0;
                        } else if (Game.isUpKey()) {
                            phase = 2;
                        } else if (Game.isDownKey()) {
                            phase = 4;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            selectedCommand = phase;
                            if (units[activeIndex].useCommand(phase)) {
                                // Opens the skill list from slot 0 and sizes it with
                                // Calc.itemCount on the first skill's id paired with 1.
                                actionMode = units[activeIndex].skillIndex(0, false);
                                Animator.setListSize(Calc.itemCount(new short[]{
                                    units[activeIndex].skills[actionMode][0], 1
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
                            phase = 5;
                        } else if (Game.isRightKey()) {
                            phase = 3;
                        } else if (Game.isUpKey()) {
                            phase = 6;
                        } else if (Game.isDownKey()) {
                            phase = 2;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            // Battles started with fromLoad set cannot be fled and show message 57
                            // instead.
                            if (fromLoad) {
                                state = 57;
                            } else if (units[activeIndex].energy == 0) {
                                state = 50;
                            } else {
                                // Each escape attempt uses one action point. A failed attempt uses
                                // a second point before showing message 51.
                                units[activeIndex].useActionPoint();
                                Object obj = null;
                                long tick = 0L;
                                Object srcObj = null;
                                // one chance in four to escape
                                if (battleSeed() % 4L == 3L) {
                                    resetBattle();
                                } else {
                                    units[activeIndex].useActionPoint();
                                    state = 51;
                                }
                            }
                        } else if (Game.isBackKey()) {
                            state = 0;
                        }
                        break;
                    case 5:
                        if (Game.isLeftKey()) {
                            phase = 0;
                        } else if (Game.isRightKey()) {
                            phase = 4;
                        } else if (Game.isUpKey()) {
                            phase = 6;
                        } else if (Game.isDownKey()) {
                            phase = 1;
                        } else if (Game.isFireKey() || Game.isSelectKey()) {
                            selectedCommand = 1;
                            // The result of useCommand is ignored here, so this command always
                            // ends the unit's turn.
                            units[activeIndex].useCommand(phase);
                            units[activeIndex].finishTurn();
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
                            phase = 0;
                        } else if (Game.isRightKey()) {
                            phase = 3;
                        } else if (Game.isUpKey()) {
                            phase = 1;
                        } else if (Game.isDownKey()) {
                            phase = 5;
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
                handleBattleInput();
                break;
            case 7:
                handleRetry();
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
                    if (fromLoad) {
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
                handleTargetConfirm();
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
                    Animator.itemCursor = 0;
                    Animator.listCursor = 0;
                    state = 1;
                }
                break;
            case 20:
                handleMenuKeys(tileMap.length);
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
                    if (game.itemMenu.canUse()) {
                        // A usable item is applied to the tileMap entry at menuIndex. Otherwise
                        // message 52 is shown, and either key there returns to state 20.
                        game.itemMenu.use(tileMap, menuIndex);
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
                // next enabled one, and the end of the chain calls resetBattle.
                if (Game.isFireKey() || Game.isSelectKey()) {
                    if (optionEnabled[1]) {
                        state = 31;
                    } else {
                        if (optionEnabled[2]) {
                            state = 32;
                        } else {
                            resetBattle();
                        }
                    }
                }
                break;
            case 31:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    if (optionEnabled[2]) {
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
                    // at the first enabled screen.
                    Game.promptPending = false;
                    if (optionEnabled[0]) {
                        state = 30;
                    } else if (optionEnabled[1]) {
                        state = 31;
                    } else if (optionEnabled[2]) {
                        state = 32;
                    } else {
                        resetBattle();
                    }
                }
                break;
            case 60:
                if (Game.isFireKey() || Game.isSelectKey()) {
                    // State 60 opens the results. Prompt 58 is shown only when promptPending and
                    // anySpecialReady are both set.
                    if (Game.promptPending && anySpecialReady) {
                        state = 58;
                    } else if (optionEnabled[0]) {
                        state = 30;
                    } else if (optionEnabled[1]) {
                        state = 31;
                    } else if (optionEnabled[2]) {
                        state = 32;
                    } else {
                        resetBattle();
                    }
                }
                break;
        }
    }

    /**
     * Draws the tileMap item menu through drawMenuPanel's case 2.
     */
    private void drawItemMenu(Graphics g) {
        drawMenuPanel(g, 2, 32, 56);
    }

    /**
     * Ends the battle. It revives fallen party members with 1 HP, releases every sprite and
     * combatant, files any pending score record and switches to the map canvas. Because it nulls
     * effectSprites, units, enemies and effects, it can run only once per battle, and no caller
     * may touch those arrays after it returns.
     */
    private void resetBattle() {
        // Status is reset and fallen units are set to 1 HP before dispose runs on them below.
        for (int i = 0; i < playerCount; i++) {
            units[i].resetStatus();
            if (!units[i].active) {
                units[i].setHp(1);
                units[i].active = true;
            }
        }
        backButton.release();
        currentButton.release();
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i].release();
        }
        effectSprites = null;
        attackSprite.release();
        jumpIndicator.release();
        attackCursor.release();
        dashIndicator.release();
        blockIndicator.release();
        hoverTile.release();
        fireButton.release();
        arrowIcon.release();
        idleSprite.release();
        effect.release();
        if (frameImages != null) {
            frameImages = null;
        }
        backgroundImage2 = null;
        cursorAnim.frames = null;
        cursorAnim = null;

        // The effects vector holds Combatant objects, and each is disposed before the vector is
        // emptied.
        for (int i = 0; i < effects.size(); i++) {
            Combatant unit = (Combatant) effects.elementAt(i);
            unit.dispose();
        }
        effects.removeAllElements();
        effects = null;
        for (int i = 0; i < playerCount; i++) {
            units[i].dispose();
        }
        units = null;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].dispose();
        }
        enemies = null;

        cursorImage = null;
        barImage = null;
        addHpImage = null;
        game.battleReady = false;
        if (game.recordPending) {
            game.recordPending = false;
            ScoreRecord matchRecord = RecordManager.find(game.recordKey);
            game.recordKey = null;
            // Only a record with status 1 is moved to status 4, hidden, stamped with battleSeed()
            // and queued in Game.pendingRecords.
            if (matchRecord.status == 1) {
                matchRecord.status = 4;
                matchRecord.visible = false;
                matchRecord.shown = false;
                matchRecord.time = battleSeed();
                Game.pendingRecords.addElement(matchRecord);
            }
        }
        Game.cache.clear();
        game.scene.load(Game.sceneData, true);
        Game.clearKeys();
        Game.setProgress((byte) 100);
        game.resetView();
        // The record mode differs for loaded battles (3) and normal ones (5) before the map screen
        // takes over with nextState 18.
        if (fromLoad) {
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
     * unit's skills, 2 the tileMap items with scroll arrows. The cursor is always drawn last, on
     * top.
     */
    private void drawMenuPanel(Graphics g, int menuIdx, int x, int y) {
        DrawUtil.drawFrame(g, Game.frameImage, Game.frameData, 0, 0, 15, 20);
        switch (menuIdx) {
            case 0:
                game.itemMenu.drawList(g, 40, 56, 1, Animator.itemCursor);
                break;
            case 1:
                Animator.drawSkills(g, units[activeIndex], 56, Animator.listTop, false, true);
                break;
            case 2:
                game.itemMenu.drawItems(g, Tools.itemNames, tileMap, 0, -1, true, 2, 40, 156, 56, menuIndex);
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
            drawGaugeIcon(g, 0, 20, 300);
        }
        drawStatusIcons(g, units[activeIndex], 80, 280);
        Game.drawStats(g, units[activeIndex], 130, 270);
        // Action points are hidden while an ally is being targeted in state 3.
        if (BattleCanvas.state != 3) {
            drawActionPoints(g, activeIndex);
        }
    }

    // draws one of the seven icons laid out side by side in the gauge image
    private void drawGaugeIcon(Graphics g, int index, int x, int y) {
        // Each icon is one seventh of the strip. For example, a 70-pixel-wide image gives 10-pixel
        // icons, so index 3 starts at x 30.
        DrawUtil.drawRegion(g, gaugeImage, gaugeImage.getWidth() * index / 7, 0, gaugeImage.getWidth() / 7, gaugeImage.getHeight(), 0, x, y);
    }

    /**
     * Draws active status icons in two rows. The first two flags use icons 1 and 2. The
     * statusFlags use icons from 4 up, on a row one icon height lower.
     */
    private void drawStatusIcons(Graphics g, Combatant chr, int x, int y) {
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
                drawGaugeIcon(g, i + 1, x + offset * gaugeImage.getWidth() / 7, y);
                offset++;
            }
        }
        y += gaugeImage.getHeight();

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
                drawGaugeIcon(g, i + 4, x + offset * gaugeImage.getWidth() / 7, y);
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
        // under the grid cursor (phase).
        DrawUtil.drawNumber(g, Game.digitFont, new StringBuffer().append("").append(units[actorIdx].commandCost(phase)).toString(), 35 + Game.font.stringWidth("消耗"), 20, 8, 0);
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

    private void drawEnemyMarker(Graphics g, int targetIdx) {
        // The marker is drawn 56 pixels above the enemy's stored position, and its frame advances
        // by one on each call. Its speed therefore follows the repaint rate.
        enemyAnim.draw(g, enemyFrame, enemyPositions[targetIdx][0], enemyPositions[targetIdx][1] - 40 - 16);
        if (enemyFrame < enemyAnim.frameTotal - 1) {
            enemyFrame++;
        } else {
            enemyFrame = 0;
        }
    }

    /**
     * Works like drawEnemyMarker but uses bulletPositions and the ammo frame counter.
     */
    private void drawBulletMarker(Graphics g, int targetIdx) {
        bulletSprite.draw(g, ammo, bulletPositions[targetIdx][0], bulletPositions[targetIdx][1] - 40 - 16);
        if (ammo < bulletSprite.frameTotal - 1) {
            ammo++;
        } else {
            ammo = 0;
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
    private int findFirstReadySlot() {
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
        // With two units, the parity of battleSeed() chooses one. If that unit has fallen, the
        // other is returned unchecked. Counts other than 1, 2 or 3 give 0.
        switch (playerCount) {
            case 1:
                return 0;
            case 2: {
                Object obj = null;
                long tick = 0L;
                Object srcObj = null;
                tick = battleSeed();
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
                    random = battleSeed() % 3L;
                } while (!units[(int) random].active);
                return (int) random;
            }
        }
        return 0;
    }
}
