/*
 * Resolves battles between the party in units and the enemies array, tracking progress in a static
 * state code. Turns alternate by energy: runPlayerTurn and runEnemyTurn check whether one side has
 * spent all its energy, refill the other side, count down status effects and pick the next actor,
 * and prepareUnitAction chooses an enemy's attack or skill. Each action first fills the shared
 * damages array (applySkillEffect for the party, applyAttackResult for enemies), which
 * applyPlayerSkill or applyEnemySkill then turn into HP changes. Between those two calls,
 * activeIndex, cameraY2, targetIndex, phase and actionMode must stay unchanged.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Battle canvas: turn flow, damage calculation, status effect upkeep and the
// application of skills.
public final class BattleCanvas extends Canvas implements Runnable {
    private short[][] tileMap;
    private int menuIndex;
    private int playerCount;
    private int enemyCount;
    /**
     * Index into units of the party member acting.
     */
    private int activeIndex;
    /**
     * Index into enemies of the enemy acting; runEnemyTurn passes it to findNextReadySlot to move
     * on to the next enemy.
     */
    private int cameraY2;
    /**
     * Slot hit by the current action; a value of -1 in an enemy skill makes applyAttackResult heal
     * every active party member.
     */
    private int targetIndex;
    /**
     * Skill slot passed as j to the skill methods.
     */
    private int actionMode;
    /**
     * Per-slot HP changes for the current action, indexed like the side being hit; the undo
     * methods subtract each entry from HP, and it may be null when a skill type fills nothing.
     */
    private int[] damages;
    private int frameCount;
    private short[] commandBuffer;
    private BattleUnit[] units;
    private BattleUnit[] enemies;
    private Vector pendingEvents;
    /**
     * Battle step code set here: 0 hands control to the party, 12 follows an enemy action, 16
     * follows the fall of every enemy, 17 the fall of every party member, and 23 and 24 mark
     * status handling for a party member or an enemy.
     */
    static byte state;
    private boolean anySpecialReady;
    private Image backgroundImage;
    private boolean redrawNeeded;
    private BattleMenu menu;
    private int frameCounter;
    private int frameY;
    private int frameDelay;
    /**
     * Action kind shared by the resolve and apply methods: 0 is a plain attack, 3 a skill, and 5
     * an item in applyPlayerSkill.
     */
    private int phase;
    private int animFrame;
    private BattleEffect playerEffect;
    private int enemyFrame;
    private int ammo;
    private BattleEffect enemyEffect;
    private int damage;
    /**
     * One per enemy slot; undoEnemyDamage rewinds an entry's frames when that enemy dies.
     */
    private EffectSprite[] effectSprites;
    /**
     * Set per enemy slot by undoEnemyDamage when that enemy's HP reaches zero or below.
     */
    private boolean[] buttonPressed;
    private EffectSprite cursorSprite;
    private EffectSprite selectSprite;
    private boolean canMove;
    private EffectSprite hitSprite;
    private EffectSprite missSprite;
    private boolean actionLocked;
    private int[] addHpY;
    private boolean dodged;
    private boolean critical;
    /**
     * Result of the acting party member's luck roll; it doubles damage in computeDamage and grants
     * that member heal(5).
     */
    private boolean counterAttack;
    /**
     * Result of the acting enemy's luck roll; computeDamage reads it together with counterAttack,
     * and it raises the target's heal from 1 to 5.
     */
    private boolean dodgeFlag;
    private int battleSeed;

    /**
     * Picks and resolves the action of enemy i. Listed kinds use a skill (phase 3) when
     * currentMillis() is a multiple of 4, and every other kind attacks. The damage is computed at
     * once by applyAttackResult, the enemy gets state 2 for an attack or 8 for a skill, and the
     * battle state becomes 12.
     */
    private void prepareUnitAction(int i) {
        enemies[i].reserveEnergy();
        switch (enemies[i].kind) {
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
                phase = 0;
            } else {
                phase = 3;
            }
            break;

        default:
            phase = 0;
            break;
        }
        // These overrides run after the roll, so kinds 35 to 37 always attack and kinds 58 and 59
        // always use a skill.
        if (enemies[i].kind == 35 || enemies[i].kind == 36 || enemies[i].kind == 37) {
            phase = 0;
        }
        if (enemies[i].kind == 58 || enemies[i].kind == 59) {
            phase = 3;
        }
        if (phase == 0) {
            phase = 0;
            BattleUnit hb = units[0];
            // Party member 0 with flags[3] set draws every plain enemy attack; otherwise the
            // target is random.
            if (hb.active && hb.flags[3] && units[0].active) {
                targetIndex = 0;
            } else {
                targetIndex = chooseRandomReadyActor();
            }
            applyAttackResult();
            enemies[i].state = 2;
        } else if (phase == 3) {
            targetIndex = chooseRandomReadyActor();
            // Enemy skills always use skill slot 0; applyAttackResult likewise passes 0 to
            // collectSkillTargets.
            actionMode = 0;
            switch (enemies[i].kind) {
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
                enemies[i].setState((byte)7);
                break;
            default:
                break;
            }
            applyAttackResult();
            enemies[i].state = 8;
        }
        state = 12;
    }

    /**
     * True when every active party member has spent its energy; also true when playerCount is 0.
     */
    private boolean noPlayerMoving() {
        for (int i = 0; i < playerCount; i++) {
            BattleUnit pi = units[i];
            if (pi.active && pi.energy > 0) {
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
            damages[i] = units[i].computeStatusChance();
            state = 23;
        } else {
            runPlayerTurn();
        }
    }

    private void beginEnemyAction(int i) {
        if (enemies[i].hasStatus()) {
            damages = new int[enemyCount];
            damages[i] = enemies[i].computeStatusChance();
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
    private static void updateStatusEffects(BattleUnit[] characters) {
        for (int l = 0; l < characters.length; l++) {
            if (characters[l] != null && characters[l].active) {
                BattleUnit character = characters[l];
                for (int j1 = 0; j1 < character.flags.length; j1++) {
                    if (character.flags[j1]) {
                        if (character.flagValues[j1] > 0) {
                            character.flagValues[j1]--;
                        } else {
                            // Flag 2 carries mastery, the drain percentage used by
                            // applyPlayerSkill, so mastery is zeroed when that flag expires.
                            if (j1 == 2) {
                                character.mastery = 0;
                            }
                            character.flags[j1] = false;
                        }
                    }
                }

                for (int k1 = 0; k1 < character.statusFlags.length; k1++) {
                    if (character.statusFlags[k1]) {
                        if (character.statusValues[k1] > 0) {
                            character.statusValues[k1]--;
                        } else {
                            character.statusFlags[k1] = false;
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
     * left, control passes to waitForInput.
     */
    private void runPlayerTurn() {
        if (hasActiveEnemy()) {
            if (noPlayerMoving()) {
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].resetEnergy();
                }

                cameraY2 = findNextReadySlot(-1);
                prepareUnitAction(cameraY2);
                updateStatusEffects(units);
                state = 12;
            } else {
                state = 0;
            }
        } else {
            waitForInput();
        }
    }

    /**
     * Reached when no enemy is active: every living party member gets pose 14 and state 9, and the
     * battle state becomes 16.
     */
    private void waitForInput() {
        for (int i = 0; i < playerCount; i++) {
            if (units[i].active) {
                units[i].setState((byte)14);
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
        int ai[][] = new int[3][5];
        for (int i = 0; i < playerCount; i++) {
            ai[units[i].kind][0] = units[i].stats[17];
            ai[units[i].kind][1] = units[i].getMaxHp();
            ai[units[i].kind][2] = units[i].getMaxMp();
            ai[units[i].kind][3] = units[i].getAttack();
            ai[units[i].kind][4] = units[i].getDefense();
        }

        return ai;
    }

    /**
     * Runs after an enemy action. With no active party member the state becomes 17, and with no
     * active enemy control passes to waitForInput. Once every active enemy has spent its energy,
     * the party is refilled, the first ready member and slot are picked, enemy statuses count down
     * and state 0 returns control to the party. Otherwise the next ready enemy after cameraY2
     * acts.
     */
    private void runEnemyTurn() {
        boolean flag = false;
        for (int i = 0; i < playerCount; i++) {
            if (units[i].active) {
                flag = true;
                break;
            }
        }

        if (flag) {
            if (hasActiveEnemy()) {
                boolean flag1 = true;
                for (int j = 0; j < enemyCount; j++) {
                    if (enemies[j].active && enemies[j].energy > 0) {
                        flag1 = false;
                        break;
                    }
                }

                if (flag1) {
                    for (int k = 0; k < playerCount; k++) {
                        units[k].resetEnergy();
                    }

                    activeIndex = findFirstReadyActor();
                    targetIndex = findFirstReadySlot();
                    updateStatusEffects(enemies);
                    state = 0;
                } else {
                    cameraY2 = findNextReadySlot(cameraY2);
                    prepareUnitAction(cameraY2);
                }
            } else {
                waitForInput();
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
     * True when the draw from DrawUtil.randomInt(100, true) falls below the unit's luck, so higher
     * luck makes it more likely; callers use the result as a bonus roll, not as a dodge.
     */
    private boolean rollPlayerDodge(int i) {
        if (DrawUtil.randomInt(100, true) < units[i].getLuck()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean rollEnemyDodge(int i) {
        if (DrawUtil.randomInt(100, true) < enemies[i].getLuck()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the acting party member's move into damages before applyPlayerSkill applies it.
     * counterAttack must be set before any damage is computed, because computeDamage reads it.
     */
    private void applySkillEffect() {
        switch (phase) {
        case 0:
            damages = new int[enemyCount];
            // A target enemy whose own luck roll succeeds takes no damage from a plain attack.
            critical = DrawUtil.randomInt(100, true) < enemies[targetIndex].getLuck();
            counterAttack = rollPlayerDodge(activeIndex);
            if (counterAttack) {
                units[activeIndex].heal(5);
            }
            if (critical) {
                damages[targetIndex] = 0;
            } else {
                damages[targetIndex] = computeUnitDamage(units[activeIndex], enemies[targetIndex]);
            }
            break;

        case 3:
            counterAttack = rollPlayerDodge(activeIndex);
            if (counterAttack) {
                units[activeIndex].heal(5);
            }
            // A skill that is neither target-all nor healing is aimed at the party array, and any
            // other skill at the enemies; applyPlayerSkill makes the same choice when applying the
            // result.
            BattleUnit character[] = !units[activeIndex].isSkillTargetAll(actionMode) && !units[activeIndex].isSkillHealing(actionMode) ? units : enemies;
            damages = collectSkillTargets(units[activeIndex], character, targetIndex, actionMode);
            break;
        }
    }

    /**
     * Resolves the action of enemy cameraY2 into damages for the party. A plain attack misses when
     * the target's agility roll succeeds; either way the target then gets heal(5) if the enemy's
     * luck roll succeeded, or heal(1) otherwise.
     */
    private void applyAttackResult() {
        switch (phase) {
        case 0:
            damages = new int[playerCount];
            dodged = DrawUtil.randomInt(100, true) < units[targetIndex].getAgility();
            dodgeFlag = rollEnemyDodge(cameraY2);
            if (dodged) {
                damages[targetIndex] = 0;
            } else {
                damages[targetIndex] = computeUnitDamage(enemies[cameraY2], units[targetIndex]);
            }
            units[targetIndex].heal(dodgeFlag ? 5 : 1);
            break;

        case 3:
            dodgeFlag = rollEnemyDodge(cameraY2);
            // Only the listed kinds refill damages from skill slot 0; any other kind keeps
            // whatever damages already holds.
            switch (enemies[cameraY2].kind) {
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
                damages = collectSkillTargets(enemies[cameraY2], units, targetIndex, 0);
                break;
            }
            if (targetIndex != -1) {
                units[targetIndex].heal(dodgeFlag ? 5 : 1);
            } else {
                for (int i = 0; i < units.length; i++) {
                    if (units[i] != null && units[i].active) {
                        units[i].heal(dodgeFlag ? 5 : 1);
                    }
                }

            }
            break;
        }
    }

    /**
     * Scales attack i by 1500 / (defense j + 1500) with integer truncation, and doubles the result
     * when either luck flag is set. Example: attack 200 against defense 500 gives 200*1500/2000 =
     * 150, or 300 when doubled; defense 0 returns the attack unchanged. Very large attack values
     * overflow the int product.
     */
    private int computeDamage(int i, int j) {
        if (counterAttack || dodgeFlag) {
            i = i * 2 * 1500 / (j + 1500);
        } else {
            i = i * 1500 / (j + 1500);
        }
        return i;
    }

    private int computeUnitDamage(BattleUnit character, BattleUnit character1) {
        return computeDamage(character.getAttack(), character1.getDefense());
    }

    /**
     * Scales attack by the skill's ratio in percent, then applies the same defense formula: attack
     * 200 with ratio 150 gives 300, which against defense 500 becomes 225.
     */
    private int computeSkillDamage(BattleUnit character, BattleUnit character1[], int i, int j) {
        return computeDamage(character.getAttack() * Calc.skillRatio(character.skills[j]) / 100, character1[i].getDefense());
    }

    /**
     * Returns one entry per target slot, with 0 for inactive targets.
     */
    private int[] computeAllDamages(BattleUnit character, BattleUnit character1[], int i) {
        int ai[] = new int[character1.length];
        for (int j = 0; j < ai.length; j++) {
            if (character1[j].active) {
                ai[j] = computeSkillDamage(character, character1, j, i);
            } else {
                ai[j] = 0;
            }
        }

        return ai;
    }

    /**
     * Builds damages for skill j used by character against target slot i. For target-all skills,
     * types 0 to 3 and 15 hit only slot i, while types 9, 10, 11 and 77 hit every active slot.
     * Otherwise, when canUseSkill holds, types 50 and 52 hit every slot and type 51 fills the
     * first playerCount entries. Any other skill type returns null.
     */
    private int[] collectSkillTargets(BattleUnit character, BattleUnit character1[], int i, int j) {
        int ai[] = null;
        if (character.isSkillTargetAll(j)) {
            switch (character.getSkillType(j)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 15:
                ai = new int[character1.length];
                ai[i] = computeSkillDamage(character, character1, i, j);
                break;

            case 9:
            case 10:
            case 11:
            case 77:
                ai = computeAllDamages(character, character1, j);
                break;
            }
        } else
        if (character.canUseSkill(j)) {
            switch (character.getSkillType(j)) {
            case 50:
            case 52:
                ai = computeAllDamages(character, character1, j);
                break;
            case 51:
                ai = new int[character1.length];
                // Negative entries raise HP, because the undo methods subtract each entry.
                for (int k = 0; k < playerCount; k++) {
                    ai[k] = -9999;
                }
                break;
            }
        } else {
            // These types always compute through units[activeIndex].computeDamage against party
            // slots, whatever array was passed in.
            switch (character.getSkillType(j)) {
            case 7:
            case 17:
                ai = new int[character1.length];
                ai[i] = units[activeIndex].computeDamage(units[i], j);
                break;
            case 8:
                ai = new int[character1.length];
                for (int l = 0; l < playerCount; l++) {
                    if (units[l].active) {
                        ai[l] = units[activeIndex].computeDamage(units[l], j);
                    }
                }
                break;
            }
        }
        return ai;
    }

    /**
     * Applies the action resolved by applySkillEffect; i is the phase (0 attack, 3 skill, 5 item)
     * and j the skill slot.
     */
    private void applyPlayerSkill(int i, int j) {
        switch (i) {
        case 0:
            undoEnemyDamage();
            // With flag 2 set, the attacker changes its own HP by mastery percent of the damage
            // dealt: 150 damage at mastery 20 gives 30.
            if (units[activeIndex].flags[2] && damages != null) {
                int k = damages[targetIndex] * units[activeIndex].mastery / 100;
                units[activeIndex].changeHp(k);
            }
            break;

        case 3:
            // Mirrors the side chosen in applySkillEffect, so damages lands on the array it was
            // built for.
            if (!units[activeIndex].isSkillTargetAll(j) && !units[activeIndex].isSkillHealing(j)) {
                undoPlayerDamage();
            } else {
                undoEnemyDamage();
            }
            // Status and buff types pass the skill cost as their value, while type 12 passes the
            // skill power; single-target types use targetIndex, and types 9 to 11 hit every enemy
            // up to enemyCount.
            switch (units[activeIndex].getSkillType(j)) {
            case 1:
                enemies[targetIndex].setStatusA(units[activeIndex].getSkillCost(j));
                break;

            case 2:
                enemies[targetIndex].setStatusB(units[activeIndex].getSkillCost(j));
                break;

            case 3:
                enemies[targetIndex].setStatusC(units[activeIndex].getSkillCost(j));
                break;

            case 9:
                for (int k = 0; k < enemyCount; k++) {
                    enemies[k].setStatusB(units[activeIndex].getSkillCost(j));
                }

                break;

            case 10:
                for (int l = 0; l < enemyCount; l++) {
                    enemies[l].setStatusA(units[activeIndex].getSkillCost(j));
                }

                break;

            case 11:
                for (int i1 = 0; i1 < enemyCount; i1++) {
                    enemies[i1].setStatusC(units[activeIndex].getSkillCost(j));
                }

                break;

            case 12:
                units[targetIndex].setMastery(units[activeIndex].getSkillPower(j));
                break;

            case 13:
                units[targetIndex].setAttackBonus(units[activeIndex].getSkillCost(j));
                break;

            case 14:
                units[targetIndex].setDefenseBonus(units[activeIndex].getSkillCost(j));
                break;

            case 15:
                enemies[targetIndex].setBuffValue(units[activeIndex].getSkillCost(j));
                break;

            case 16:
                units[0].setSkillBonus(j);
                break;

            case 17:
                // Adds the damage dealt to the target back to the user's HP; damages must not be
                // null here.
                units[activeIndex].changeHp(damages[targetIndex]);
                break;

            case 51:
                for (int j1 = 0; j1 < playerCount; j1++) {
                    if (units[j1] != null) {
                        units[j1].resetTurn();
                    }
                }

                break;
            }
            break;

        case 5:
            // Takes the item at scrollOffset + cursorIndex from Tools.items, applies it to the
            // target, then re-settles the pose of every active party member.
            MenuRenderer.applyItem(units[targetIndex], Tools.takeItem(Tools.items, MenuRenderer.scrollOffset + MenuRenderer.cursorIndex, 1, true, 0));
            for (int i2 = 0; i2 < playerCount; i2++) {
                if (units[i2].active) {
                    settleUnit(units[i2]);
                }
            }

            break;
        }
    }

    /**
     * Applies an enemy action resolved by applyAttackResult. Damages always lands on the party,
     * while types 12 to 15 act on enemies[targetIndex].
     */
    private void applyEnemySkill(int i, int j) {
        switch (i) {
        case 0:
            undoPlayerDamage();
            break;

        case 3:
            undoPlayerDamage();
            switch (enemies[cameraY2].getSkillType(j)) {
            case 1:
                units[targetIndex].setStatusA(enemies[cameraY2].getSkillCost(j));
                break;

            case 2:
                units[targetIndex].setStatusB(enemies[cameraY2].getSkillCost(j));
                break;

            case 3:
                units[targetIndex].setStatusC(enemies[cameraY2].getSkillCost(j));
                break;

            case 9:
                for (int k = 0; k < playerCount; k++) {
                    units[k].setStatusB(enemies[cameraY2].getSkillCost(j));
                }

                break;

            case 10:
                for (int l = 0; l < playerCount; l++) {
                    units[l].setStatusA(enemies[cameraY2].getSkillCost(j));
                }

                break;

            case 11:
                for (int i1 = 0; i1 < playerCount; i1++) {
                    units[i1].setStatusC(enemies[cameraY2].getSkillCost(j));
                }

                break;

            case 12:
                enemies[targetIndex].setMastery(enemies[cameraY2].getSkillPower(j));
                break;

            case 13:
                enemies[targetIndex].setAttackBonus(enemies[cameraY2].getSkillCost(j));
                break;

            case 14:
                enemies[targetIndex].setDefenseBonus(enemies[cameraY2].getSkillCost(j));
                break;

            case 15:
                enemies[targetIndex].setBuffValue(enemies[cameraY2].getSkillCost(j));
                break;

            case 16:
                enemies[0].setSkillBonus(j);
                break;

            case 17:
                // Unlike the party's type 17, this passes the negated damage to changeHp.
                enemies[cameraY2].changeHp(-damages[targetIndex]);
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
    private static void settleUnit(BattleUnit character) {
        if (character.stats[1] <= 0) {
            character.active = false;
            character.setState((byte)4);
            character.state = 4;
        } else
        if (character.stats[1] <= character.getMaxHp() / 3 && character.stats[1] > 0) {
            character.setState((byte)5);
            character.state = 5;
        } else
        if (character.stats[1] > character.getMaxHp() / 3) {
            character.setState((byte)0);
            character.state = 0;
        }
    }

    /**
     * Subtracts each active party member's entry of damages from its HP and settles its pose;
     * damages must hold at least playerCount entries.
     */
    private void undoPlayerDamage() {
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
    private void undoEnemyDamage() {
        if (damages != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    enemies[i].changeHp(-damages[i]);
                    // A dead enemy is marked inactive and not alive, its slot in buttonPressed is
                    // set, and its effect sprite rewinds to frame 0.
                    if (enemies[i].stats[1] <= 0) {
                        enemies[i].active = false;
                        enemies[i].alive = false;
                        buttonPressed[i] = true;
                        effectSprites[i].frameIndex = 0;
                        effectSprites[i].frameTick = 0;
                        enemies[i].state = 4;
                    }
                }
            }

        }
    }
}
