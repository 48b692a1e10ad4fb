/*
 * Runs the battle screen: each frame it advances the party fighters' attack animations, handles
 * the end-of-battle payout, and builds the floating damage and heal numbers for hits. update() is
 * the per-frame driver. It keys off the shared static state code, moves each acting party member
 * through approach, strike, return and finish states, and then hands off to the broader battle
 * flow. Enemy attacks are drawn by handleUnitState(), which matches the acting enemy's group and
 * animation step to the hit frames. Those frames fill the damage arrays that initDamageArrays()
 * builds and that markDamageActive() reveals one entry at a time.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas
        extends Canvas
        implements Runnable {

    private short[][] layerData;
    private int playerCount;
    private int enemyCount;
    /**
     * Index of the party member whose action is playing; it selects the home slot in colorTable
     * and whose side decides how the approach ends.
     */
    private int activeIndex;
    /**
     * Index into enemies of the enemy whose attack handleUnitState() is animating.
     */
    private int cameraY2;
    /**
     * Index of the single target of the current action, or -1 when the action covers every active
     * fighter on the receiving side.
     */
    private int targetIndex;
    private int actionMode;
    /**
     * Damage or heal amounts indexed by fighter slot; single-target entries are split, and
     * all-target entries are taken per active fighter.
     */
    private int[] damages;
    private int[] extraValues;
    /**
     * Reused during the payout as the experience total: first the sum of enemy startLevel, then
     * the level-gap-scaled value, then that value times getScaleB().
     */
    private int cursor;
    private int cultivation;
    private int goldReward;
    /**
     * One entry per enemy picked during the payout; -1 marks an enemy that produced nothing.
     */
    private short[] commandBuffer;
    private Fighter[] units;
    private Fighter[] enemies;
    private Vector eventQueue;
    /**
     * Battle phase code shared by every instance; update() treats 16 as the payout countdown, 25
     * as keeping the background, 5 and 12 as keeping the damage arrays, and 7 as running the fade
     * timer.
     */
    static byte state;
    private boolean anySpecialReady;
    private Image backgroundImage;
    private boolean firstFrame;
    private EffectManager effectManager;
    private int frameCount;
    private Image overlayImage;
    private Image addHpImage;
    /**
     * Home [x, y] of each enemy slot; approaches are measured from it and a struck enemy is put
     * back on it.
     */
    private static int[][] enemyPositions;
    /**
     * Home [x, y] of each party slot, used to send a fighter back after its strike.
     */
    private static int[][] colorTable;
    private int phase;
    private BattlePanel battlePanel;
    private int turnTimer;
    private int waitTimer;
    private Effect attackCursor;
    private Effect effect;
    private int[] damagePosX;
    private int[] damagePosY;
    /**
     * Per-entry counters allocated next to the damage positions, sized by animState.
     */
    private int[] damageCounts;
    /**
     * Per-entry visibility flags for damage numbers; an entry stays hidden until
     * markDamageActive() sets it.
     */
    private boolean[] collisionFlags;
    /**
     * Number of damage entries to build; 1 for a single hit and 4 for the four-stage attacks.
     */
    private int animState;
    private int[] damageAmounts;
    private int[] addHpX;
    private int[] addHpY;
    private int[] addHpPhase;
    private boolean[] addHpActive;
    /**
     * Number of heal entries initHitArrays() builds.
     */
    private int addHpCount;
    private int[] addHpValues;
    private int hitCounter;
    /**
     * X positions of the rising numbers drawn by paintDamageNumbers(); it is paired with
     * knockbackY, knockbackSteps, knockbackDone and animFrames, all of length bonusTimeLimit.
     */
    private int[] battleReady;
    private int[] knockbackY;
    private int[] knockbackSteps;
    private boolean[] knockbackDone;
    /**
     * Count of rising-number slots; it is reset to 0 once the last slot finishes.
     */
    private int bonusTimeLimit;
    private int[] animFrames;
    /**
     * Pixels a rising number climbs on each painted frame.
     */
    private int animIndex;
    private boolean dodged;
    private boolean critical;
    private boolean counterAttack;
    private int barY;
    /**
     * Unit stats captured just before the payout, so they can be compared with collisionLayers,
     * which is captured just after.
     */
    private int[][] baseStats;
    private int[][] collisionLayers;
    /**
     * One flag per side (0–2), set when a fighter on that side advances from the payout
     * experience.
     */
    private boolean[] optionEnabled;
    private int timerValue;

    public final void update()
    {
        // Outside state 25 the background and effect manager are released, and firstFrame is
        // raised so they are rebuilt on the next entry.
        if (state != 25) {
            backgroundImage = null;
            firstFrame = true;
            effectManager = null;
        }
        // Damage-number arrays live only while the state is 5 or 12; elsewhere they are dropped,
        // which is why markDamageActive() checks for null.
        if ((state != 5) && (state != 12))
        {
            damageCounts = null;
            collisionFlags = null;
            damagePosX = null;
            damagePosY = null;
            damageAmounts = null;
            animState = 0;
        }
        // State 16 waits 20 frames and then pays out once, switching to state 60 in the same step
        // so the payout does not repeat.
        if (state == 16) {
            if (frameCount < 20) {
                frameCount += 1;
            } else {
                frameCount = 0;
                state = 60;
                optionEnabled = new boolean[3];
                for (int iv = 0; iv < 3; iv++) {
                    optionEnabled[iv] = false;
                }
                // Stats are captured before any experience or money is applied.
                baseStats = collectUnitStats();
                cursor = 0;
                cultivation = 0;
                goldReward = 0;
                // The buffer is sized by enemyCount but filled by walking enemies.length, so the
                // two counts need to agree.
                commandBuffer = new short[enemyCount];
                for (int iu = 0; iu < enemies.length; iu++) {
                    cursor += enemies[iu].startLevel;
                    goldReward += enemies[iu].baseValue;
                    // If randomIndex(2, true) returns 0 and the enemy has an equipTable, one table
                    // entry is picked with a bound of length - 1; otherwise the slot gets -1.
                    commandBuffer[iu] = DrawUtil.randomIndex(2, true) == 0
                            ? enemies[iu].equipTable != null ? enemies[iu].equipTable[DrawUtil.randomIndex(enemies[iu].equipTable.length - 1, true)] : (short) -1
                            : (short) -1;
                }
                // Keeps the unscaled experience sum before cursor is overwritten.
                int totalExp = cursor;

                // scale the experience by the level gap between the party and the enemies
                int iw = 0;
                // iw sums party levels and iy sums enemy levels; null party slots add nothing but
                // still count in units.length.
                int iy = 0;
                for (int ix = 0; ix < units.length; ix++) {
                    if (units[ix] != null) {
                        iw += units[ix].getLevel();
                    }
                }
                int unitAverage = iw / units.length;
                for (int iz = 0; iz < enemies.length; iz++) {
                    iy += enemies[iz].getLevel();
                }
                int levelGap;
                int scaledExp;
                // The gap is the party average minus the enemy average, with both averages
                // truncated. Example: averages 12 and 6 give a gap of 6 and a single experience
                // point; a gap of 4 halves the sum; -4 turns 10 into 15; -6 doubles it. Gaps from
                // -3 to 3 leave the sum unchanged.
                if ((levelGap = unitAverage - iy / enemies.length) > 5) {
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
                cursor = scaledExp;

                // cultivation is taken from the level-scaled value before getScaleB() multiplies
                // cursor, so the two rewards scale independently.
                cultivation = cursor * SoundPlayer.getScaleA();
                cursor *= SoundPlayer.getScaleB();
                goldReward *= SoundPlayer.getScaleC();

                anySpecialReady = false;
                // Only active fighters among the first playerCount slots gain experience and
                // money; these slots must be non-null.
                for (int ja = 0; ja < playerCount; ja++) {
                    if (units[ja].active) {
                        // tryAdvance() returning true marks that fighter's side in optionEnabled,
                        // which has three slots, so side must be 0–2.
                        boolean gy = units[ja].tryAdvance(cursor);
                        units[ja].addMoney(cultivation);
                        if (gy) {
                            optionEnabled[units[ja].side] = true;
                        }
                        if (units[ja].capReached) {
                            anySpecialReady = true;
                        }
                    }
                }
                Tools.setVolume(goldReward);
                // Every buffered entry is passed on, including the -1 slots.
                for (int jb = 0; jb < commandBuffer.length; jb++) {
                    Tools.playSound(commandBuffer[jb], (short) 1);
                }
                // Stats are captured again after the rewards, giving a before/after pair with
                // baseStats.
                collisionLayers = collectUnitStats();
            }
        }
        // Every party member's animation advances each frame; the rest of this loop acts only on
        // fighters flagged as acting.
        for (int gb = 0; gb < playerCount; gb++) {
            units[gb].advanceFrame();
            // A fighter that is still in the hurt state (1) while it should be acting is returned
            // to idle (0) first.
            if (units[gb].acting && (units[gb].state == 1)) {
                units[gb].setState((byte) 0);
                units[gb].state = 0;
            }
            if (units[gb].acting) {
                switch (units[gb].state) {
                    // State 2 is the approach. Its ending is chosen from the side of the fighter
                    // at activeIndex, not the side of the fighter being updated.
                    case 2:
                        switch (units[activeIndex].side) {
                            case 0:
                                // In phase 0 the approach turns straight into a strike: 7 when
                                // counterAttack is set, otherwise 6.
                                if (phase == 0) {
                                    if (counterAttack) {
                                        units[gb].setState((byte) 7);
                                        units[gb].state = 7;
                                    } else {
                                        units[gb].setState((byte) 6);
                                        units[gb].state = 6;
                                    }
                                    break;
                                }
                                // In other phases on side 0, actionMode 1, 2 and 3 give the active
                                // fighter animations 9, 12 and 8, and all of them move this
                                // fighter to state 8. Any other mode leaves it in state 2.
                                switch (actionMode) {
                                    case 1:
                                        units[activeIndex].setState((byte) 9);
                                        units[gb].state = 8;
                                        break;
                                    case 2:
                                        units[activeIndex].setState((byte) 12);
                                        units[gb].state = 8;
                                        break;
                                    case 3:
                                        units[activeIndex].setState((byte) 8);
                                        units[gb].state = 8;
                                        break;
                                }
                                break;
                            case 1:
                                if (phase == 0) {
                                    if (counterAttack) {
                                        units[gb].setState((byte) 7);
                                        units[gb].state = 7;
                                    } else {
                                        units[gb].setState((byte) 6);
                                        units[gb].state = 6;
                                    }
                                }
                                break;
                            case 2:
                                if (phase == 0) {
                                    if (counterAttack) {
                                        units[gb].setState((byte) 7);
                                        units[gb].state = 7;
                                    } else {
                                        units[gb].setState((byte) 6);
                                        units[gb].state = 6;
                                    }
                                }
                                break;
                        }
                        // The fighter is placed relative to the target's home point and anchor
                        // offset, and this is redone every frame while in state 2. Side 0 stands
                        // 40 px right in phase 0 and 20 px right otherwise; sides 1 and 2 stand 5
                        // px right and are placed only in phase 0.
                        switch (units[activeIndex].side) {
                            case 0:
                                if (phase == 0) {
                                    units[gb].setPosition(enemyPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 40, enemyPositions[targetIndex][1] + 2);
                                } else {
                                    units[gb].setPosition(enemyPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 20, enemyPositions[targetIndex][1] + 2);
                                }
                                break;
                            case 1:
                                if (phase == 0) {
                                    units[gb].setPosition(enemyPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 5, enemyPositions[targetIndex][1] + 2);
                                }
                                break;
                            case 2:
                                if (phase == 0) {
                                    units[gb].setPosition(enemyPositions[targetIndex][0] + enemies[targetIndex].getAnchorOffset() + 5, enemyPositions[targetIndex][1] + 2);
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
                        applyPlayerSkill(phase, actionMode);
                        beginPlayerAction(activeIndex);
                        break;
                    // After a strike the fighter returns to its home slot in state 3. A critical
                    // hit also puts the struck enemy back on its home point, once.
                    case 6:
                        units[gb].state = 3;
                        units[gb].setState((byte) 3);
                        units[gb].setPosition(colorTable[activeIndex][0], colorTable[activeIndex][1]);
                        if (critical) {
                            enemies[targetIndex].setPosition(enemyPositions[targetIndex][0], enemyPositions[targetIndex][1]);
                            critical = false;
                        }
                        break;
                    case 7:
                        units[gb].state = 3;
                        units[gb].setState((byte) 3);
                        units[gb].setPosition(colorTable[activeIndex][0], colorTable[activeIndex][1]);
                        if (critical) {
                            enemies[targetIndex].setPosition(enemyPositions[targetIndex][0], enemyPositions[targetIndex][1]);
                            critical = false;
                        }
                        break;
                    // State 8 either finishes on the spot or walks home first. The choice uses
                    // this fighter's own side and actionMode.
                    case 8:
                        switch (units[gb].side) {
                            case 0:
                                // On side 0 only mode 0 finishes at once; the other modes walk
                                // home through state 3.
                                if (actionMode == 0) {
                                    updateFighterStates();
                                    applyPlayerSkill(phase, actionMode);
                                    beginPlayerAction(activeIndex);
                                } else {
                                    units[gb].state = 3;
                                    units[gb].setState((byte) 3);
                                    units[gb].setPosition(colorTable[activeIndex][0], colorTable[activeIndex][1]);
                                }
                                break;
                            case 1:
                                // Side 1 always finishes on the spot.
                                updateFighterStates();
                                applyPlayerSkill(phase, actionMode);
                                beginPlayerAction(activeIndex);
                                break;
                            case 2:
                                // Side 2 finishes on the spot for modes 0–4 and 6; mode 5 and any
                                // other mode walk home first.
                                if ((actionMode != 0) && (actionMode != 1) && (actionMode != 2) && (actionMode != 3) && (actionMode != 4) && (actionMode != 6)) {
                                    units[gb].state = 3;
                                    units[gb].setState((byte) 3);
                                    units[gb].setPosition(colorTable[activeIndex][0], colorTable[activeIndex][1]);
                                } else {
                                    updateFighterStates();
                                    applyPlayerSkill(phase, actionMode);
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
        updateBattleFlow();
        // The fade timer runs only while the shared state is 7, checked after updateBattleFlow()
        // may have changed it.
        if (state == 7) {
            updateFadeTimer();
        }
    }

    /**
     * Builds the heal-number entries: one per active party member when the action targets
     * everyone, or addHpCount equal shares on a single target. Entries start hidden;
     * activateFirstHit() reveals one.
     */
    private void initHitArrays() {
        addHpX = new int[addHpCount];
        addHpY = new int[addHpCount];
        addHpPhase = new int[addHpCount];
        addHpActive = new boolean[addHpCount];
        addHpValues = new int[addHpCount];
        int jf = 0;
        for (int jh = 0; jh < addHpCount; jh++) {
            addHpActive[jh] = false;
            // The all-target scan carries jf across entries, so each entry takes the next active
            // unit after the previous one. This needs at least addHpCount active units in the
            // array.
            if (targetIndex == -1) {
                // take the next active unit
                while (true) {
                    if (units[jf].active) {
                        addHpActive[jh] = true;
                        // Each fighter in an all-target heal gets its full amount, with no split.
                        addHpValues[jh] = damages[jf];
                        addHpX[jh] = units[jf].posX - 10;
                        addHpY[jh] = units[jf].posY - 30;
                        jf++;
                        break;
                    }
                    jf++;
                }
            } else {
                // A single-target heal is split with integer division: 100 over 3 entries shows 33
                // each, and the remainder of 1 is not shown. Every entry sits at the same spot, 10
                // px left of and 30 px above the unit.
                addHpValues[jh] = (damages[targetIndex] / addHpCount);
                addHpX[jh] = (units[targetIndex].posX - 10);
                addHpY[jh] = (units[targetIndex].posY - 30);
            }
        }
    }

    /**
     * Starts the rising number in the given slot. The null check covers the window after
     * paintDamageNumbers() has released the slot arrays.
     */
    private void showDamageNumber(int index) {
        if (knockbackDone != null) {
            knockbackDone[index] = true;
        }
    }

    /**
     * Draws each started rising number and moves it up animIndex pixels per frame for ten frames.
     * On the eleventh frame the slot is hidden and its counter reset.
     */
    private void paintDamageNumbers(Graphics g) {
        for (int i = 0; i < bonusTimeLimit; i++) {
            if (knockbackDone[i]) {
                // A zero value stops the whole pass, so slots after it are not drawn or advanced
                // on this frame.
                if (animFrames[i] == 0) {
                    return;
                }
                // addHpImage is used as a strip of ten equal-width digit glyphs, so each glyph is
                // one tenth of the image width.
                DrawUtil.drawText(g, addHpImage, Integer.toString(animFrames[i]), battleReady[i], knockbackY[i], addHpImage.getWidth() / 10, 0);

                // Steps 0 through 9 all climb by the same amount; with animIndex 2 a number rises
                // 20 px before it is removed.
                switch (knockbackSteps[i]) {
                    case 0:
                    case 1:
                    case 2:
                        knockbackSteps[i]++;
                        knockbackY[i] -= animIndex;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        knockbackSteps[i]++;
                        knockbackY[i] -= animIndex;
                        break;
                    case 6:
                    case 7:
                        knockbackSteps[i]++;
                        knockbackY[i] -= animIndex;
                        break;
                    case 8:
                    case 9:
                        knockbackSteps[i]++;
                        knockbackY[i] -= animIndex;
                        break;
                    case 10:
                        knockbackSteps[i] = 0;
                        knockbackDone[i] = false;
                        // When the last slot finishes, all slot arrays are released and the count
                        // drops to 0, so nothing is drawn until new slots are set up.
                        if (i == bonusTimeLimit - 1) {
                            knockbackSteps = null;
                            knockbackDone = null;
                            battleReady = null;
                            knockbackY = null;
                            animFrames = null;
                            bonusTimeLimit = 0;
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
    private void activateFirstHit(int hitIndex) {
        if (addHpActive != null) {
            addHpActive[0] = true;
        }
    }

    /**
     * Builds animState damage entries, either one per active enemy or equal shares on one target.
     * isAttack selects whether that single target is a party member (true, for enemy attacks) or
     * an enemy.
     */
    private void initDamageArrays(boolean isAttack) {
        damagePosX = new int[animState];
        damagePosY = new int[animState];
        damageCounts = new int[animState];
        collisionFlags = new boolean[animState];
        damageAmounts = new int[animState];
        int jf = 0;
        for (int jh = 0; jh < animState; jh++) {
            collisionFlags[jh] = false;

            // As in initHitArrays, jf carries forward so each entry takes the next active enemy,
            // and all-target entries are shown at once.
            if (targetIndex == -1) {
                // take the next active enemy
                while (true) {
                    if (enemies[jf].active) {
                        collisionFlags[jh] = true;
                        damageAmounts[jh] = damages[jf];
                        damagePosX[jh] = enemies[jf].posX;
                        damagePosY[jh] = (enemies[jf].posY - 10);
                        jf++;
                        break;
                    }
                    jf++;
                }
            } else {
                // A four-stage attack splits single-target damage in four with integer division;
                // 50 damage shows 12 per entry.
                damageAmounts[jh] = (damages[targetIndex] / animState);
                if (isAttack) {
                    damagePosX[jh] = (units[targetIndex].posX);
                    damagePosY[jh] = (units[targetIndex].posY - 10);
                } else {
                    damagePosX[jh] = (enemies[targetIndex].posX);
                    damagePosY[jh] = (enemies[targetIndex].posY - 10);
                }
            }
        }
    }

    /**
     * Reveals one damage entry. The arrays may have been released by update(), hence the null
     * check, and the index must be below animState.
     */
    private void markDamageActive(int damageIndex) {
        if (collisionFlags != null) {
            collisionFlags[damageIndex] = true;
        }
    }

    /**
     * Lands a single hit only on the enemy animation step equal to type, so type is the step
     * number on which the blow connects.
     */
    private void useSkill(Graphics g, int type) {
        if (enemies[cameraY2].actionStep == type) {
            // A dodge only shifts the target sideways by barY pixels; no effect, damage entry or
            // hurt state follows.
            if (dodged) {
                units[targetIndex].moveBy(barY, 0);
                return;
            }
            effect.type = 3;
            effect.frame = 0;
            effect.drawFrame(g, units[targetIndex].posX, units[targetIndex].posY - 10);
            // One damage entry is built anchored on the party target and shown at once, and the
            // target enters the hurt state (1).
            animState = 1;
            initDamageArrays(true);
            markDamageActive(0);
            units[targetIndex].setState((byte) 1);
            units[targetIndex].state = 1;
        }
    }

    /**
     * Picks the hit timing for the attacking enemy from its side group. actionType 6 is a single
     * hit landing on step 1, 2, 3 or 4 through useSkill(), and actionType 7 is a group-specific
     * multi-stage attack. Side values without a case draw nothing and deal no hits.
     */
    private void handleUnitState(Graphics g) {
        switch (enemies[cameraY2].side) {
            case 3:
            case 4:
            case 5:
            case 6:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                }
                break;
            case 7:
            case 8:
            case 9:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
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
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
                        break;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
                        break;
                }
                break;
            case 26:
            case 27:
            case 28:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
                        break;
                }
                break;
            case 29:
            case 30:
            case 31:
            case 32:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 1);
                        break;
                }
                break;
            case 33:
            case 34:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
                        break;
                }
                break;
            case 35:
            case 36:
            case 37:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
                        break;
                    case 7:
                        // Step 10 restarts the cursor effect on the target; steps 11–19 keep
                        // drawing it, and the hit lands on the draw where the effect reports frame
                        // 17.
                        if (enemies[cameraY2].actionStep == 10) {
                            attackCursor.type = 1;
                            attackCursor.frame = 0;
                            attackCursor.drawFrame(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                        } else if ((enemies[cameraY2].actionStep > 10)
                                && (enemies[cameraY2].actionStep < 20)) {
                            attackCursor.drawFrame(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                            if (attackCursor.frame == 17) {
                                animState = 1;
                                initDamageArrays(true);
                                markDamageActive(0);
                                units[targetIndex].setState((byte) 1);
                                units[targetIndex].state = 1;
                            }
                        }
                        break;
                }
                break;
            case 38:
            case 39:
            case 40:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 3);
                        break;
                }
                break;
            case 42:
            case 55:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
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
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                    case 7:
                        // A four-hit combo on steps 6, 8, 10 and 12. The first step builds four
                        // entries and reveals entry 0, and each later step reveals the next entry.
                        if (enemies[cameraY2].actionStep == 6) {
                            effect.type = 3;
                            effect.frame = 0;
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            animState = 4;
                            initDamageArrays(true);
                            markDamageActive(0);
                            units[targetIndex].setState((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[cameraY2].actionStep == 8) {
                            effect.type = 1;
                            effect.frame = 0;
                            markDamageActive(1);
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                        } else if (enemies[cameraY2].actionStep == 10) {
                            effect.type = 2;
                            effect.frame = 0;
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(2);
                            units[targetIndex].setState((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[cameraY2].actionStep == 12) {
                            effect.type = 4;
                            effect.frame = 0;
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(3);
                            units[targetIndex].setState((byte) 1);
                            units[targetIndex].state = 1;
                        }
                        break;
                }
                break;
            case 44:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                }
                break;
            case 49:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                }
                break;
            case 50:
            case 51:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                    case 7:
                        // Same cursor pattern as groups 35–37 but earlier: it restarts on step 2,
                        // draws through step 10, and the hit lands at frame 7.
                        if (enemies[cameraY2].actionStep == 2) {
                            attackCursor.type = 1;
                            attackCursor.frame = 0;
                            attackCursor.drawFrame(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                        } else if ((enemies[cameraY2].actionStep > 2)
                                && (enemies[cameraY2].actionStep < 11)) {
                            attackCursor.drawFrame(g, units[targetIndex].posX, units[targetIndex].posY - 10);
                            if (attackCursor.frame == 7) {
                                animState = 1;
                                initDamageArrays(true);
                                markDamageActive(0);
                                units[targetIndex].setState((byte) 1);
                                units[targetIndex].state = 1;
                            }
                        }
                        break;
                }
                break;
            case 54:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 4);
                        break;
                }
                break;
            case 57:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 4);
                        break;
                }
                break;
            case 58:
            case 59:
                switch (enemies[cameraY2].actionType) {
                    case 7:
                        Object lastT = null;
                        long lastScheduledSystemTime = 0L;
                        Object vi = null;

                        currentMillis();

                        // The same four-stage combo as groups 43–53, shifted to steps 3, 5, 7 and
                        // 9.
                        if (enemies[cameraY2].actionStep == 3) {
                            effect.type = 3;
                            effect.frame = 0;
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            animState = 4;
                            initDamageArrays(true);
                            markDamageActive(0);
                            units[targetIndex].setState((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[cameraY2].actionStep == 5) {
                            effect.type = 1;
                            effect.frame = 0;
                            markDamageActive(1);
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                        } else if (enemies[cameraY2].actionStep == 7) {
                            effect.type = 2;
                            effect.frame = 0;
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(2);
                            units[targetIndex].setState((byte) 1);
                            units[targetIndex].state = 1;
                        } else if (enemies[cameraY2].actionStep == 9) {
                            effect.type = 4;
                            effect.frame = 0;
                            effect.drawFrame(g, units[targetIndex].posX - 5, units[targetIndex].posY - 15);
                            markDamageActive(3);
                            units[targetIndex].setState((byte) 1);
                            units[targetIndex].state = 1;
                        }
                        break;
                }
                break;
            case 60:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 2);
                        break;
                }
                break;
            case 61:
                switch (enemies[cameraY2].actionType) {
                    case 6:
                        useSkill(g, 4);
                        break;
                }
                break;
        }
    }
}
