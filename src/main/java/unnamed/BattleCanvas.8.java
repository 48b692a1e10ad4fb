/*
 * Plays the scripted fight animations of a turn-based battle screen drawn on a MIDP Canvas. The
 * set*Action methods start the acting unit's animation for the chosen actionMode when phase is 3,
 * and rewind the matching Effect to frame 0. stepScript takes the Graphics it draws on and watches
 * the acting unit's actionType, stateCode and actionStep. At fixed steps it draws hitEffect,
 * prepares the damage slots and puts the targets into state 1. updateEnemyStates then moves the
 * acting enemy through states 2, 6 and 3, or from 8 to 0, and at the end applies the skill and
 * starts the next enemy action. Every method reads the shared fields activeIndex, targetIndex,
 * actionMode, phase and critical, so these must be set before the calls.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All the state shown belongs to each instance, except anchorPositions and colorTable, which are
 * static and so shared by every BattleCanvas.
 */
public final class BattleCanvas extends Canvas implements Runnable {
    private short[][] tileMap;
    private int frameCount;
    /**
     * playerCount bounds the loop that reactivates units. enemyCount bounds updateEnemyStates and
     * most of the area-hit loops.
     */
    private int playerCount;
    private int enemyCount;
    /**
     * Index into units of the unit whose animation stepScript, triggerEvent and the set*Action
     * methods read and change.
     */
    private int activeIndex;
    private int cameraY2; // index of the enemy currently acting
    /**
     * Used two ways: as an index into enemies when a unit's hit lands, and as an index into units
     * and colorTable rows when the acting enemy approaches or returns.
     */
    private int targetIndex;
    /**
     * Read by the set*Action methods only while phase is 3, where it picks the animation and
     * Effect to start. updateEnemyStates also passes it with phase to applyEnemySkill.
     */
    private int actionMode;
    private int[] damageValues;
    private int[] damageOffsets;
    private int turnCount;
    private Character[] units;
    private Character[] enemies;
    private Vector effects;
    /**
     * Rows of two ints, x then y, indexed by enemy index. The acting enemy is put back at its own
     * row when it leaves state 6.
     */
    private static int[][] anchorPositions;
    /**
     * Rows of two ints, x then y, indexed by targetIndex. They give the spot the acting enemy
     * moves toward and the spot a dodging target is reset to.
     */
    private static int[][] colorTable;
    /**
     * Only the values 3 and 0 change anything in the set*Action methods. 3 starts the actionMode
     * animation, and 0 puts the unit into state 2.
     */
    private int phase;
    private int tick;
    private Effect playerStrikeEffect;
    private Effect playerBurstEffect;
    /**
     * Set to true by setPlayerAction when actionMode is 2.
     */
    private boolean battleOver;
    private Effect playerSpellEffect;
    private Effect playerSpecialEffect;
    private Effect enemySpellEffect;
    private Effect enemyRangedEffect;
    private Effect enemyBurstEffect;
    private Effect enemySpecialEffect;
    private Effect enemyStrikeEffect;
    /**
     * Shared by every hit step. Each use sets its type, rewinds it to frame 0 and draws it once at
     * an offset from the target's posX and posY.
     */
    private Effect hitEffect;
    /**
     * Number of damage slots the current action will use. For single-target scripts it is the hit
     * count, for example 3 for triggerEvent stateCode 6 with hits at steps 3, 5 and 9. For area
     * actions it is the live enemy count.
     */
    private int animState;
    private int effectTimer;
    private int delayCounter;
    /**
     * Set to 1 for type-1 stateCode 8, or to countActivePlayers() for stateCodes 9 and 13, just
     * before initHitArrays runs.
     */
    private int pendingSlot;
    /**
     * When true, the acting enemy's return from state 6 also puts units[targetIndex] back at its
     * colorTable row. The flag is cleared there, so this happens once per return.
     */
    private boolean dodged;
    /**
     * When true, the first hit step of a strike only shifts the target by -barX, and the later hit
     * steps of that animation are skipped, so no damage slots are prepared.
     */
    private boolean critical;
    /**
     * Horizontal amount passed negated to moveBy on the target when critical is set.
     */
    private int barX;

    // hit events for the active unit's animation frame (action type 2)
    private void triggerEvent(Graphics g) {
        // Each case is one animation whose hits fall on fixed actionStep values. The first hit
        // calls initDamageArrays(false) before markDamageActive(0), while later hits mark only
        // slots 1, 2 and so on. So the later steps rely on the first step having run in the same
        // animation.
        switch (units[activeIndex].stateCode) {
            case 6: {
                if (units[activeIndex].actionStep == 3) {
                    // Critical path: the target is shifted and the method returns before any
                    // effect or slot. Steps 5 and 9 also check critical, so a critical stateCode 6
                    // strike yields no damage slots here.
                    if (critical) {
                        enemies[targetIndex].moveBy(-barX, 0);
                        return;
                    }
                    hitEffect.type = 3;
                    hitEffect.frame = 0;
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                    // Three hits land at steps 3, 5 and 9, so three slots are announced.
                    animState = 3;
                    initDamageArrays(false);
                    markDamageActive(0);
                    // setState changes the target's animation, while the state field is what
                    // updateEnemyStates reads. Both are set to 1, so the hit reaction starts now
                    // and is cleared on the next update pass.
                    enemies[targetIndex].setState((byte) 1);
                    enemies[targetIndex].state = 1;
                    return;
                }
                if (units[activeIndex].actionStep == 5 && !critical) {
                    hitEffect.type = 2;
                    hitEffect.frame = 0;
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                    markDamageActive(1);
                    enemies[targetIndex].setState((byte) 1);
                    enemies[targetIndex].state = 1;
                    return;
                }
                if (units[activeIndex].actionStep == 9 && !critical) {
                    hitEffect.type = 1;
                    hitEffect.frame = 0;
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                    markDamageActive(2);
                    enemies[targetIndex].setState((byte) 1);
                    enemies[targetIndex].state = 1;
                    return;
                }
                break;
            }
            case 7: {
                // Unlike stateCode 6, a critical strike here neither shifts the target nor marks
                // any slot; the whole block is skipped.
                if (!critical) {
                    if (units[activeIndex].actionStep == 6) {
                        hitEffect.type = 3;
                        hitEffect.frame = 0;
                        hitEffect.draw(g, enemies[targetIndex].posX - 5,
                                ((Character) enemies[targetIndex]).posY - 15);
                        // Hits at steps 6, 8 and 12 give three slots.
                        animState = 3;
                        initDamageArrays(false);
                        markDamageActive(0);
                        enemies[targetIndex].setState((byte) 1);
                        enemies[targetIndex].state = 1;
                        return;
                    }
                    if (units[activeIndex].actionStep == 8) {
                        hitEffect.type = 2;
                        hitEffect.frame = 0;
                        hitEffect.draw(g, enemies[targetIndex].posX - 5,
                                ((Character) enemies[targetIndex]).posY - 15);
                        markDamageActive(1);
                        enemies[targetIndex].setState((byte) 1);
                        enemies[targetIndex].state = 1;
                        return;
                    }
                    if (units[activeIndex].actionStep == 12) {
                        hitEffect.type = 1;
                        hitEffect.frame = 0;
                        hitEffect.draw(g, enemies[targetIndex].posX - 5,
                                ((Character) enemies[targetIndex]).posY - 15);
                        markDamageActive(2);
                        enemies[targetIndex].setState((byte) 1);
                        enemies[targetIndex].state = 1;
                        return;
                    }
                }
                break;
            }
            case 10: {
                if (units[activeIndex].actionStep == 10) {
                    // Area hit: one slot per active enemy, announced once at step 10. Every active
                    // enemy within enemyCount is put into state 1, not only enemies[targetIndex].
                    animState = countActiveEnemies();
                    initDamageArrays(false);
                    markDamageActive(0);
                    for (int ei = 0; ei < enemyCount; ei++) {
                        if (enemies[ei].active) {
                            enemies[ei].setState((byte) 1);
                            enemies[ei].state = 1;
                        }
                    }
                    return;
                }
                break;
            }
            case 11: {
                // Four hits at steps 18, 21, 23 and 25 fill slots 0 to 3, hence animState 4. Only
                // the last check returns, but each call carries one actionStep, so at most one
                // block runs.
                if (units[activeIndex].actionStep == 18) {
                    hitEffect.type = 3;
                    hitEffect.frame = 0;
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                    animState = 4;
                    initDamageArrays(false);
                    markDamageActive(0);
                    enemies[targetIndex].setState((byte) 1);
                    enemies[targetIndex].state = 1;
                }
                // This step marks slot 1 and draws the effect without setting the target's state,
                // as step 25 does too.
                if (units[activeIndex].actionStep == 21) {
                    hitEffect.type = 1;
                    hitEffect.frame = 0;
                    markDamageActive(1);
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                }
                if (units[activeIndex].actionStep == 23) {
                    hitEffect.type = 2;
                    hitEffect.frame = 0;
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                    markDamageActive(2);
                    enemies[targetIndex].setState((byte) 1);
                    enemies[targetIndex].state = 1;
                }
                if (units[activeIndex].actionStep == 25) {
                    hitEffect.type = 4;
                    hitEffect.frame = 0;
                    markDamageActive(3);
                    hitEffect.draw(g, enemies[targetIndex].posX - 5,
                            ((Character) enemies[targetIndex]).posY - 15);
                    return;
                }
                break;
            }
            case 12: {
                // Same area pattern as stateCode 10, but fired at step 16. It ends with break
                // instead of return, with the same effect.
                if (units[activeIndex].actionStep == 16) {
                    animState = countActiveEnemies();
                    initDamageArrays(false);
                    markDamageActive(0);
                    for (int ei = 0; ei < enemyCount; ei++) {
                        if (enemies[ei].active) {
                            enemies[ei].setState((byte) 1);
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
        switch (units[activeIndex].actionType) {
            case 0: {
                switch (units[activeIndex].stateCode) {
                    case 6: {
                        // Type 0 draws at the target's posX with no -5 shift: 10 pixels up for the
                        // first hit and 20 up for the second.
                        if (units[activeIndex].actionStep == 5) {
                            if (critical) {
                                enemies[targetIndex].moveBy(-barX, 0);
                            } else {
                                hitEffect.type = 3;
                                hitEffect.frame = 0;
                                hitEffect.draw(g, enemies[targetIndex].posX,
                                        ((Character) enemies[targetIndex]).posY - 10);
                                // Two hits, at steps 5 and 11, so animState is 2.
                                animState = 2;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setState((byte) 1);
                                enemies[targetIndex].state = 1;
                            }
                        }
                        if (units[activeIndex].actionStep == 11 && !critical) {
                            hitEffect.type = 1;
                            hitEffect.frame = 0;
                            hitEffect.draw(g, enemies[targetIndex].posX,
                                    ((Character) enemies[targetIndex]).posY - 20);
                            markDamageActive(1);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 7: {
                        if (units[activeIndex].actionStep == 7) {
                            if (critical) {
                                enemies[targetIndex].moveBy(-barX, 0);
                            } else {
                                hitEffect.type = 3;
                                hitEffect.frame = 0;
                                hitEffect.draw(g, enemies[targetIndex].posX,
                                        ((Character) enemies[targetIndex]).posY - 10);
                                // Same two-hit pattern as stateCode 6, shifted to steps 7 and 14.
                                animState = 2;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setState((byte) 1);
                                enemies[targetIndex].state = 1;
                            }
                        }
                        if (units[activeIndex].actionStep == 14 && !critical) {
                            hitEffect.type = 1;
                            hitEffect.frame = 0;
                            hitEffect.draw(g, enemies[targetIndex].posX,
                                    ((Character) enemies[targetIndex]).posY - 20);
                            markDamageActive(1);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    // stateCodes 8 and 9 mark slots and set target states but draw no hitEffect
                    // and ignore critical.
                    case 8: {
                        if (units[activeIndex].actionStep == 3) {
                            animState = 2;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        if (units[activeIndex].actionStep == 11) {
                            markDamageActive(1);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 9: {
                        if (units[activeIndex].actionStep == 3) {
                            // Three hits at steps 3, 5 and 14 give animState 3.
                            animState = 3;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        if (units[activeIndex].actionStep == 5) {
                            markDamageActive(1);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        if (units[activeIndex].actionStep == 14) {
                            markDamageActive(2);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 10: {
                        if (units[0].actionStep == 31) {
                            animState = countActiveEnemies();
                            initDamageArrays(false);
                            markDamageActive(0);
                            for (int ei = 0; ei < enemies.length; ei++) {
                                if (enemies[ei].active) {
                                    enemies[ei].setState((byte) 1);
                                    enemies[ei].state = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 11: {
                        // Area hit at step 4: one slot per active enemy, and each active enemy
                        // within enemyCount enters state 1.
                        if (units[activeIndex].actionStep == 4) {
                            animState = countActiveEnemies();
                            initDamageArrays(false);
                            markDamageActive(0);
                            for (int ei = 0; ei < enemyCount; ei++) {
                                if (enemies[ei].active) {
                                    enemies[ei].setState((byte) 1);
                                    enemies[ei].state = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (units[activeIndex].actionStep == 19) {
                            // A single hit at step 19, so animState is 1.
                            animState = 1;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setState((byte) 1);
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
                switch (units[activeIndex].stateCode) {
                    case 6: {
                        // Type 1 prepares the slot and the target state first and draws at (posX -
                        // 5, posY - 15) afterwards. A critical strike only shifts the target, as
                        // in type 0.
                        if (units[activeIndex].actionStep == 5) {
                            if (critical) {
                                enemies[targetIndex].moveBy(-barX, 0);
                            } else {
                                animState = 1;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setState((byte) 1);
                                enemies[targetIndex].state = 1;
                                hitEffect.type = 3;
                                hitEffect.frame = 0;
                                hitEffect.draw(g, enemies[targetIndex].posX - 5,
                                        ((Character) enemies[targetIndex]).posY - 15);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (units[activeIndex].actionStep == 7) {
                            if (critical) {
                                enemies[targetIndex].moveBy(-barX, 0);
                            } else {
                                animState = 1;
                                initDamageArrays(false);
                                markDamageActive(0);
                                enemies[targetIndex].setState((byte) 1);
                                enemies[targetIndex].state = 1;
                                hitEffect.type = 3;
                                hitEffect.frame = 0;
                                hitEffect.draw(g, enemies[targetIndex].posX - 5,
                                        ((Character) enemies[targetIndex]).posY - 15);
                            }
                        }
                        break;
                    }
                    case 8: {
                        // stateCodes 8, 9 and 13 of type 1 count players rather than enemies.
                        // pendingSlot is set before initHitArrays and activateFirstHit(0) run, 1
                        // here for a single target.
                        if (units[activeIndex].actionStep == 14) {
                            pendingSlot = 1;
                            initHitArrays();
                            activateFirstHit(0);
                        }
                        break;
                    }
                    case 9: {
                        if (units[activeIndex].actionStep == 14) {
                            pendingSlot = countActivePlayers();
                            initHitArrays();
                            activateFirstHit(0);
                        }
                        break;
                    }
                    case 10: {
                        if (units[activeIndex].actionStep == 8) {
                            animState = 1;
                            initDamageArrays(false);
                            markDamageActive(0);
                            enemies[targetIndex].setState((byte) 1);
                            enemies[targetIndex].state = 1;
                        }
                        break;
                    }
                    case 11: {
                        // Fires at both step 7 and step 12, so initDamageArrays(false) and
                        // markDamageActive(0) run twice within one animation, each time starting
                        // from slot 0.
                        if (units[activeIndex].actionStep == 7 || units[activeIndex].actionStep == 12) {
                            animState = countActiveEnemies();
                            initDamageArrays(false);
                            markDamageActive(0);
                            for (int ei = 0; ei < enemyCount; ei++) {
                                if (enemies[ei].active) {
                                    enemies[ei].setState((byte) 1);
                                    enemies[ei].state = 1;
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (units[activeIndex].actionStep == 14) {
                            pendingSlot = countActivePlayers();
                            initHitArrays();
                            activateFirstHit(0);
                            // Runs after pendingSlot was taken from countActivePlayers(), so units
                            // inactive at that moment are made active but were not counted in
                            // pendingSlot.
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

    // starts the active player unit's action animation for the selected mode
    private void setPlayerAction() {
        // phase 3 starts the animation for actionMode, and phase 0 puts the unit into state 2. Any
        // other phase leaves the unit as it is.
        if (phase == 3) {
            switch (actionMode) {
                case 0:
                    // setState gets the animation code, while the state field gets 8 for each
                    // ordinary mode; only mode 6 uses 10. Each mode rewinds one player Effect to
                    // frame 0.
                    units[activeIndex].setState((byte) 9);
                    units[activeIndex].state = 8;
                    playerStrikeEffect.type = 1;
                    playerStrikeEffect.frame = 0;
                    return;
                case 1:
                    units[activeIndex].setState((byte) 8);
                    units[activeIndex].state = 8;
                    playerStrikeEffect.type = 0;
                    playerStrikeEffect.frame = 0;
                    units[activeIndex].state = 8;
                    return;
                case 2:
                    units[activeIndex].setState((byte) 10);
                    units[activeIndex].state = 8;
                    playerBurstEffect.type = 1;
                    playerBurstEffect.frame = 0;
                    // Mode 2 also raises battleOver.
                    battleOver = true;
                    return;
                case 3:
                    units[activeIndex].setState((byte) 11);
                    units[activeIndex].state = 8;
                    playerSpellEffect.type = 1;
                    playerSpellEffect.frame = 0;
                    return;
                case 4:
                    units[activeIndex].setState((byte) 12);
                    units[activeIndex].state = 8;
                    playerSpecialEffect.type = 0;
                    playerSpecialEffect.frame = 0;
                    return;
                // There is no case for mode 5, so it changes nothing here.
                case 6:
                    units[activeIndex].setState((byte) 13);
                    units[activeIndex].state = 10;
                    playerStrikeEffect.type = 2;
                    playerStrikeEffect.frame = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0) {
            units[activeIndex].setState((byte) 2);
            units[activeIndex].state = 2;
        }
    }

    // starts the active unit's action animation, enemy variant
    private void setEnemyAction() {
        // Same shape as setPlayerAction but with other animation codes and the enemy Effect
        // objects. Like it, this changes units[activeIndex].
        if (phase == 3) {
            switch (actionMode) {
                case 0:
                    units[activeIndex].setState((byte) 11);
                    units[activeIndex].state = 8;
                    enemyStrikeEffect.type = 1;
                    enemyStrikeEffect.frame = 0;
                    return;
                case 1:
                    units[activeIndex].setState((byte) 9);
                    units[activeIndex].state = 8;
                    enemyRangedEffect.type = 0;
                    enemyRangedEffect.frame = 0;
                    return;
                case 2:
                    units[activeIndex].setState((byte) 12);
                    units[activeIndex].state = 8;
                    enemyBurstEffect.type = 0;
                    enemyBurstEffect.frame = 0;
                    return;
                case 3:
                    // Modes 1 and 3 both start animation 9 and differ only in which Effect is
                    // rewound.
                    units[activeIndex].setState((byte) 9);
                    units[activeIndex].state = 8;
                    enemySpellEffect.type = 0;
                    enemySpellEffect.frame = 0;
                    return;
                case 4:
                    units[activeIndex].setState((byte) 13);
                    units[activeIndex].state = 8;
                    enemySpecialEffect.type = 0;
                    enemySpecialEffect.frame = 0;
                    return;
                case 6:
                    // Mode 6 sets state 10 and rewinds no Effect.
                    units[activeIndex].setState((byte) 10);
                    units[activeIndex].state = 10;
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0) {
            units[activeIndex].setState((byte) 2);
            units[activeIndex].state = 2;
        }
    }

    // starts the active unit's action animation without an effect
    private void setNeutralAction() {
        if (phase == 3) {
            // No Effect is touched here. Modes 1 to 3 give state 2, the same result as phase 0,
            // and only modes 0, 5 and 6 start an animation.
            switch (actionMode) {
                case 0:
                    units[activeIndex].setState((byte) 11);
                    units[activeIndex].state = 8;
                    return;
                case 1:
                    units[activeIndex].setState((byte) 2);
                    units[activeIndex].state = 2;
                    return;
                case 2:
                    // state and setState are set in the opposite order from mode 1, but both end
                    // with the same values.
                    units[activeIndex].state = 2;
                    units[activeIndex].setState((byte) 2);
                    return;
                case 3:
                    units[activeIndex].state = 2;
                    units[activeIndex].setState((byte) 2);
                    return;
                case 5:
                    units[activeIndex].setState((byte) 13);
                    units[activeIndex].state = 8;
                    return;
                case 6:
                    units[activeIndex].setState((byte) 10);
                    units[activeIndex].state = 10;
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0) {
            units[activeIndex].setState((byte) 2);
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
            if (enemies[i].alive && enemies[i].state == 1) {
                enemies[i].setState((byte) 0);
                enemies[i].state = 0;
            }
            // From here on only the alive enemy whose index is cameraY2 moves through its
            // sequence: 2 to 6 to 3 to 0, one step per call, or 8 straight to 0.
            if (i != cameraY2 || !enemies[i].alive) continue;

            if (enemies[i].state == 2) {
                // Approach: x is the colorTable row's x minus the enemy's current getPosX(), and y
                // is the row's y plus 2.
                enemies[i].setState((byte) 6);
                enemies[i].state = 6;
                enemies[i].setPosition(
                        colorTable[targetIndex][0] - enemies[i].getPosX(),
                        colorTable[targetIndex][1] + 2);
            } else if (enemies[i].state == 6) {
                // Return: the enemy goes back to its anchorPositions row, and a dodging target is
                // restored as well.
                enemies[i].setState((byte) 3);
                enemies[i].state = 3;
                enemies[i].setPosition(anchorPositions[cameraY2][0],
                        anchorPositions[cameraY2][1]);
                if (dodged) {
                    dodged = false;
                    units[targetIndex].setPosition(colorTable[targetIndex][0],
                            colorTable[targetIndex][1]);
                }
            } else if (enemies[i].state == 8) {
                // States 8 and 3 end the action the same way. The state becomes 0 first, so later
                // calls do not apply the skill again. applyEnemySkill then uses the current phase
                // and actionMode, and beginEnemyAction gets the same cameraY2.
                enemies[i].setState((byte) 0);
                enemies[i].state = 0;
                applyEnemySkill(phase, actionMode);
                beginEnemyAction(cameraY2);
            } else if (enemies[i].state == 3) {
                enemies[i].setState((byte) 0);
                enemies[i].state = 0;
                applyEnemySkill(phase, actionMode);
                beginEnemyAction(cameraY2);
            }
        }
    }

}
