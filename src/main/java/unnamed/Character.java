/*
 * Models one battle unit, either a party member or an enemy, on top of the animated Effect base.
 * The constructors fill the stat array and skill list from the static per-type tables, and
 * resetFlags clears every battle modifier. During a battle, the energy methods gate commands, the
 * stat getters add equipment bonuses through Tools, and the skill queries defer to Calc. Level
 * growth goes through gainExp, addExp, levelUp and expForLevel, with all values kept in stats.
 * advanceFrame and the state byte step the animation frames that Effect paints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Character extends Effect
{  
    /**
     * Parallel static tables indexed by unit type; the constructors read one entry from each, so
     * every table needs an entry for each type used.
     */
    public static String[] titles;
    public static String[] subtitles;
    public static String[] icons;
    public static int[] expRewards;
    public static int[] goldRewards;
    public static short[][] dropTables;    
    /**
     * Each row holds the starting level followed by the growth and base values that loadStats
     * copies into stats[1] to stats[16].
     */
    public static int[][] statTable;
    
    /**
     * Selects the playback mode in advanceFrame: modes 0, 4, 5 and 9 loop, modes 1 to 3, 6 to 8
     * and 10 play once and set finished, and any other value leaves the frame unchanged.
     */
    byte state = 0;
    /**
     * Index use in this class: 1 and 2 are HP and base max HP, 5 and 6 MP and base max MP, 9, 12,
     * 15 and 16 attack, defense, agility and luck, 17 level, 18 to 20 experience, 21 cultivation,
     * and 22 and 23 the gauge and its cap.
     */
    public int[] stats = new int[24];
    
    /**
     * Set only when addExp hits the level cap: the experience that could not be stored.
     */
    public int overflow;   
    private boolean levelGained;
    boolean capReached;
    
    // Battle Info
    public short[][] skills;
    /**
     * Slot 3 holds the weapon read by getCostRow and costOf. All four slots add bonuses to the
     * derived stats.
     */
    public short[] equipment = { 0, 0, 60, -1 };
    
    /**
     * Copied from the static tables by the positional constructor only; the single-argument form
     * leaves them at 0 and null.
     */
    int expReward, goldReward;
    short[] dropTable;
    
    // Turn based info
    int energy;
    /**
     * The cost remembered by canAfford, trySpend or reserveEnergy, so that spendReserve can deduct
     * it or restoreEnergy can refund it later.
     */
    private int reserve;
    public boolean active;
    /**
     * Slot 0 doubles attack, slot 1 doubles defense, slot 2 is set by setDrain and slot 3 by
     * setTaunt. The matching flagValues entries hold each modifier's amount.
     */
    public boolean[] flags = { false, false, false, false };
    int[] flagValues;
        
    int drainPercent;

    /**
     * A single buff; while it is set, its value is added to each status applied by setStatusA,
     * setStatusB and setStatusC.
     */
    private boolean[] buffFlags = { false };
    private int[] buffValues;
    
    public boolean[] statusFlags = { false, false, false };
    int[] statusValues;    
    
    public Character(int type, int x, int y, boolean ready)
    {
        super(type);
        
        // initialize may return early, but energy is set again below, so a unit built this way
        // always starts with 100.
        initialize(x, y, false);
        loadStats(type);
        
        expReward = expRewards[type];
        goldReward = goldRewards[type];
        dropTable = dropTables[type];    
        
        energy = 100;
    }
    
    /**
     * This form skips initialize and the expReward, goldReward and dropTable lookups, so
     * energy starts at 0.
     */
    public Character(int type)
    {
        super(type);
        loadStats(type);
    }    
    
    public final void resetFlags()
    {
        // The value arrays are reallocated here and sized from the flag arrays, so a length change
        // in a flag array initializer is enough to keep both in step.
        flagValues = new int[flags.length];
        buffValues = new int[buffFlags.length];
        statusValues = new int[statusFlags.length];
        
        for(int i = 0; i < flags.length; i++)
            flags[i] = false;
        
        drainPercent = 0;
        
        for(int i = 0; i < buffFlags.length; i++)
            buffFlags[i] = false;
        
        for(int i = 0; i < statusFlags.length; i++)
            statusFlags[i] = false;
    }
    
    public final void initialize(int x, int y, boolean dummy)
    {
        Object dummyAlloc = null;
        
        // Returns without setting visibility, text or position when BattleCanvas.verifyChecksumA
        // reports true.
        if(BattleCanvas.verifyChecksumA())
            return;
        
        visible = true;
        setText(titles[type], subtitles[type]);

        setPosition(x, y);
        
        energy = 100;
    }
    
    /**
     * Breaks the link in both directions before dropping the animation, so the old animation no
     * longer points back at this unit. The indices are reset so a later animation starts from its
     * first frame.
     */
    final void detachAnimation()
    {
        if(animation != null)
        {
            animation.owner = null;
            animation = null;
        }
        
        animIndex = 0;
        frameIndex = 0;
        delayCounter = 0;
    }
    
    public final void setSequence(byte sequence)
    {
        // With no animation attached the call does nothing, and the current indices stay as they
        // were.
        if(animation != null)
        {
            animIndex = sequence;
            frameIndex = 0;
            delayCounter = 0;
            
            finished = false;
        }
    }
    
    public final void paintSprite(Graphics g)
    {
        super.paintAt(g, posX, posY);
    }
        
    public final void advanceFrame()
    {
        byte newIndex;
        
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumA())
            return;
        
        // Requires a non-null animation, unlike setSequence, which checks for one.
        int frames = animation.frames[this.animIndex].count;
        
        switch(state)
        {
            case 0:
            case 4:
            case 5:
            case 9:
            {
                if(delayCounter <= 0)
                {
                    delayCounter++;
                    break;
                }
                
                delayCounter = 0;
                
                // Wraps to the first frame after the last one, so a looping mode never sets
                // finished.
                if(frameIndex >= frames - 1)
                    newIndex = 0;
                else
                    newIndex = (byte)(frameIndex + 1);
                
                frameIndex = newIndex;
                
                break;
            }
            
            case 1:
            {
                // The last frame is tested before the delay, so finished is set on the first call
                // that finds frameIndex at the end. The index is never pushed past the end.
                if(frameIndex >= frames - 1)
                {
                    finished = true;
                    break;
                }
                
                if(delayCounter <= 0)
                {
                    delayCounter++;
                    break;
                }
                
                delayCounter = 0;
                
                frameIndex++;
                
                break;
            }
            
            case 2:
            case 3:
            {
                // These one-shot modes step through the frames two calls each and then set
                // finished on every call made at the last frame. Modes 6, 7, 8 and 10 below run
                // the same steps.
                if(frameIndex < frames - 1)
                {
                    if(delayCounter <= 0)
                    {
                        delayCounter++;
                        break;
                    }
                    
                    delayCounter = 0;
                
                    frameIndex++;
                    
                    break;
                }
                
                finished = true;
                break;
            }
            
            case 6:
            case 7:
            {
                if(frameIndex < frames - 1)
                {
                    if(delayCounter <= 0)
                    {
                        delayCounter++;
                        break;
                    }
                    
                    delayCounter = 0;
                
                    frameIndex++;
                    
                    break;
                }
                
                finished = true;
                break;                
            }
            
            case 8:
            case 10:
            {
                if(frameIndex < frames - 1)
                {
                    if(delayCounter <= 0)
                    {
                        delayCounter++;
                        break;
                    }
                    
                    delayCounter = 0;
                
                    frameIndex++;
                    
                    break;
                }
                
                finished = true;
                break;
            }
            
            default:
                break;
        }
    } 
    
    public final void setPosition(int x, int y) 
    {  
        this.posX = x;
        this.posY = y;
    }
    
    public final void moveBy(int dx, int dy) 
    {  
        // Moves only on calls where delayCounter is above 0. That is every other call while
        // advanceFrame is cycling, so the movement stays in step with the frame changes.
        if(delayCounter > 0)
        {
            posX += dx;
            posY += dy;
        }
    }
    
    private void loadStats(int type)
    {
        // The icon is read through this.type as set by the Effect constructor, while the table
        // rows below use the type parameter.
        icon = icons[this.type];
                
        active = true;
          
        stats[17] = 1;
        stats[18] = 0;        
        // expForLevel(1) is 3 * 4 / 20 + 150 = 0 + 150 = 150.
        stats[20] = expForLevel(stats[17]);
                
        stats[17] = statTable[type][0];                                
        // HP and MP start full: current and maximum take the same table value.
        stats[1] = stats[2] = statTable[type][1];
        stats[3] = statTable[type][2];
        stats[4] = statTable[type][3];
        stats[5] = stats[6] = statTable[type][4];
        stats[7] = statTable[type][5];
        stats[8] = statTable[type][6];
        stats[9] = statTable[type][7];
        stats[10] = statTable[type][8];
        stats[11] = statTable[type][9];
        stats[12] = statTable[type][10];
        stats[13] = statTable[type][11];
        stats[14] = statTable[type][12];
        stats[15] = statTable[type][13];
        stats[16] = statTable[type][14];
        stats[22] = 0;
        // Sets the gauge cap that chargeGauge clamps to.
        stats[23] = 100;   
        
        // Column 0 holds the skill id and column 1 the skill level, which starts at 0.
        // countUsableSkills and findUsableSkill skip any skill whose level is not above 0.
        skills = new short[Calc.skillIds[type].length][2];
        
        for(int i = 0; i < skills.length; i++)
            skills[i][0] = (short)Calc.skillIds[type][i];        
        
        // Also allocates flagValues, buffValues and statusValues, which the setters below write
        // into.
        resetFlags();
    }
    
    /**
     * Experience is cumulative: stats[18] is the current total and stats[20] the total needed for
     * the next level. Leftover experience carries into further level-ups in the same call.
     */
    private int addExp(int exp)
    {
        int newExp = stats[18] + exp;
        
        // Example: at stats[18] = 140 and stats[20] = 150, a gain of 20 gives 160. exp becomes 10,
        // levelUp moves stats[18] to 150 and raises stats[20], and the loop retests 160 against
        // the new threshold.
        while(newExp >= stats[20])
        {
            // At the final level the stored total is held one below the threshold. With newExp =
            // 160 and stats[20] = 150, overflow becomes 11 and 149 is returned.
            if(stats[17] >= Level.getFinalLevel())
            {
                overflow = newExp - stats[20] + 1;
                capReached = true;
                
                return stats[20] - 1;
            }
            
            exp = newExp - stats[20];
            
            levelUp();         
            levelGained = true;
            
            newExp = stats[18] + exp;
        }
        
        return newExp;
    }  
        
    public final boolean gainExp(int exp)
    {
        // Both flags are cleared first, so they report only what happened during this call.
        levelGained = false;
        capReached = false;       
        stats[18] = addExp(exp);
        
        return levelGained;
    }
    
    public final void levelUp()
    {
        stats[17]++;
        
        // Each maximum is level times growth plus base. Setting stats[1] and stats[5] from
        // getMaxHp and getMaxMp refills HP and MP, including the equipment bonuses.
        stats[2] = stats[17] * stats[3] + stats[4];
        stats[6] = stats[17] * stats[7] + stats[8];
        
        stats[1] = getMaxHp();
        stats[5] = getMaxMp();
        
        stats[9] = stats[10] * stats[17] + stats[11];
        stats[12] = stats[13] * stats[17] + stats[14];
        
        // stats[19] keeps the total at which the new level began, and stats[20] becomes the
        // threshold for the level after it.
        stats[18] = stats[19] = stats[20];
        stats[20] = expForLevel(stats[17]);
    }
    
    public static int expForLevel(int level)
    {
        // Integer arithmetic truncates the first term. Level 2 gives 3 * 36 / 20 + 300 = 5 + 300 =
        // 305, and level 10 gives 36300 / 20 + 1500 = 3315.
        return 3 * (level * level * (level + 1) * (level + 1)) / 20 + 150 * level;
    }
    
    public final int getLevel()
    {
        return stats[17];
    }
    
    public final void spendReserve()
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return;
            
        // Deducts whatever canAfford last stored in reserve, so canAfford must run first for the
        // right amount to be taken.
        energy -= reserve;
    }
    
    public final boolean canAfford(int cell)
    {
        // Only records the cost and compares it with energy; nothing is deducted until
        // spendReserve is called.
        reserve = costOf(cell);
         
        if(reserve <= energy)
            return true;
        
        return false;        
    }

    public final boolean trySpend(int cell)
    {
        reserve = costOf(cell);
         
        if(reserve <= energy)
        {
            energy -= reserve;
            return true;
        }
        
        return false;        
    }
    
    public final int costOf(int cell)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return 0;
        
        short costRow = getCostRow();
        // A table value of -1 means the command costs all remaining energy. The row depends on the
        // weapon in equipment slot 3.
        int cost = Costs.costTable[costRow][cell];
        
        if(cost != -1)
            return cost;
         
        // All remaining energy counts as the cost, so such a command is always affordable and
        // leaves energy at 0 once paid.
        return energy;
    }
    
    public final void resetEnergy()
    {
        energy = 100;
        reserve = 0;
    }
    
    public final void restoreEnergy(boolean refill)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumA())
            return;
        
        // A refill restores the full 100 whatever is held in reserve; otherwise only the reserved
        // amount is refunded. In both cases the reserve is cleared so it cannot be refunded twice.
        if(refill)
            energy = 100;
        else
            energy += reserve;
        
        reserve = 0;
    }
    
    public final void reserveEnergy()
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumA())
            return;
        
        // Moves all current energy into the reserve, which isDepleted then reports as empty.
        reserve = energy;
        energy = 0;
    }
    
    public final boolean isDepleted()
    {
        if(energy == 0)
            return true;
        
        return false;
    }
    
    public final boolean hasStatus()
    {
        for(int i = 0; i < statusFlags.length; i++)
        {
            if(statusFlags[i])
                return true;
        }
        
        return false;
    }
    
    public final int getMaxHp()
    {
        // The bonus is added on top of the level-based value in stats[2]; the stored value itself
        // never changes.
        int maxHp = stats[2];
        int itemHp = 0;
        
        for(int i = 0; i < equipment.length; i++)
            itemHp += Tools.hpBonus(equipment[i]);        
        
        return maxHp + itemHp;
    }
    
    public final int getMaxMp()
    {
        int maxMp = stats[6];
        int itemMp = 0;
        
        for(int i = 0; i < equipment.length; i++)
            itemMp += Tools.mpBonus(equipment[i]);        
        
        return maxMp + itemMp;
    }    
    
    public final void chargeGauge(int amount)
    {
        stats[22] += amount;
        
        // Clamped at stats[23], which loadStats sets to 100. Negative amounts are not clamped from
        // below.
        if(stats[22] >= stats[23])
            stats[22] = stats[23];        
    }
    
    public final int getWeaponAttack(int slot)
    {
        return Tools.attackBonus(equipment[slot]);
    }  
    
    public final int getWeaponDefense(int slot)
    {
        // Unlike getWeaponAttack, the equipment value is first mapped through Tools.itemOf before
        // its defense is looked up.
        return Tools.defenseOf(Tools.itemOf(equipment[slot]));
    }  
    
    public final int getAttack()
    {
        int attack = stats[9];
        int itemAttack = 0;
        
        for(int i = 0; i < equipment.length; i++)
            itemAttack += Tools.attackBonus(equipment[i]); 
        
        // The attack bonus doubles attack, as the defense bonus doubles defense.
        // The stored flag values do not enter either result.
        return ((attack + itemAttack) * (flags[0] ? 2 : 1));
    }
    
    public final int getDefense()
    {
        int defense = stats[12];
        int itemDefense = 0;
        
        for(int i = 0; i < equipment.length; i++)
            itemDefense += Tools.defenseBonus(equipment[i]);
        
        return ((defense + itemDefense) * (flags[1] ? 2 : 1));
    }
    
    public final int getAgility()
    {
        int agility = stats[15];
        int itemAgility = 0;
        
        for(int i = 0; i < equipment.length; i++)
            itemAgility += Tools.agilityBonus(equipment[i]);
        
        return agility + itemAgility;
    }
    
    public final int getLuck()
    {
        int luck = stats[16];
        int itemLuck = 0;
        
        for(int i = 0; i < equipment.length; i++)
            itemLuck += Tools.luckBonus(equipment[i]);
        
        return luck + itemLuck;
    }
    
    public final void addCultivation(int amount)
    {
        stats[21] += amount;
                    
        // Capped at 999999.
        if(stats[21] > 999999)
            stats[21] = 999999;                       
    }    
    
    public final int computeDamage(Character target, int skillIndex)
    {
        // Scales the target's base max HP (without equipment) by the skill power as a percentage.
        // The sign is negated, so the result can be passed to changeHp to lower HP.
        return (-target.stats[2] * Calc.skillPower(skills[skillIndex])) / 100;
    }
    
    public final byte getSkillType(int skillIndex)
    {
        return Calc.skillType(skills[skillIndex][0]);
    }
    
    public final boolean isSkillTargetAll(int skillIndex)
    {
        return Calc.isTargetAll(skills[skillIndex][0]);
    }    
    
    public final boolean canUseSkill(int skillIndex)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return false;
        
        return Calc.isUltimate(skills[skillIndex][0]);
    }
    
    public final boolean isSkillUltimateOnEnemies(int skillIndex)
    {
        return Calc.isUltimateOnEnemies(skills[skillIndex][0]);
    }
    
    public final boolean isSkillOffensive(int skillIndex)
    {
        return Calc.isOffensive(skills[skillIndex][0]);
    }
    
    public final boolean isSkillSealed(int skillIndex)
    {
        return Calc.isSealed(skills[skillIndex][0]);
    }
    
    public final int getSkillCost(int skillIndex)
    {
        return Calc.skillCost(skills[skillIndex]);
    }
    
    public final void changeHp(int value)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return;
        
        // Clamped to the range 0 to getMaxHp(), so equipment bonuses raise the cap.
        stats[1] += value;
        
        if(stats[1] < 0)
            stats[1] = 0;
        else if(stats[1] > getMaxHp())
            stats[1] = getMaxHp();
    }
    
    public final void changeMp(int value)
    {
        stats[5] += value;
        
        if(stats[5] < 0)
            stats[5] = 0;
        else if(stats[5] > getMaxMp())
            stats[5] = getMaxMp();        
    }
    
    public final boolean trySpendMp(int value)
    {
        // Fails without changing MP when MP is short. A value of 0 always succeeds.
        if(stats[5] >= value)
        {
            changeMp(-value);
            return true;
        }
        
        return false;
    }
    
    public final int countUsableSkills(boolean includeAll)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumA())
            return 0;
               
        int count = 0;
        
        if(includeAll)
            count = skills.length;
        else
        {
            for(int i = 0; i < skills.length; i++)
            {
                // Uses the same filter as findUsableSkill; the two must stay matched, or list
                // positions will map to the wrong skills.
                if(skills[i][1] <= 0 || isSkillSealed(i))
                    continue;

                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Maps the n-th usable skill to its index in skills. With includeAll the index is returned
     * unchanged. Falls back to 0 when no match is found.
     */
    public final int findUsableSkill(int listIndex, boolean includeAll)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumA())
            return 0;
        
        int index = 0;        
        
        if(includeAll)
            return listIndex;
        
        // Example: skill levels 0, 2 and 3, with none sealed, give the usable list 1, 2, so
        // listIndex 1 returns index 2.
        for(int i = 0; i < skills.length; i++)
        {
            if(isSkillSealed(i) || skills[i][1] <= 0)
                continue;
                
            if(index == listIndex)
                return i;
                
            index++;
        }
        
        // Returns 0 also when listIndex is past the end, which is indistinguishable from a real
        // match at index 0.
        return 0;
    }    
    
    public final void setBuffValue(int value)
    {
        // Zero or a negative value clears the buff.
        if(value > 0)
        {
            buffFlags[0] = true;
            buffValues[0] = value;            
        }
        else
        {
            buffFlags[0] = false;
            buffValues[0] = 0;
        }        
    }
    
    public final void setTaunt(int skillIndex)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumA())
            return;
        
        if(skillIndex != -1)
        {
            // The flag is raised before its own test in the next line, so the earlier
            // flagValues[3] is always added; repeated calls accumulate the skill costs.
            flags[3] = true;
            flagValues[3] = Calc.skillCost(skills[skillIndex]) + (flags[3] ? flagValues[3] : 0);
        }
        else
        {
            flags[3] = false;
            flagValues[3] = 0;
        }
    }    
    
    public final void setAttackBonus(int value)
    {
        flags[0] = true;
        flagValues[0] = value;        
    }
    
    public final void setDefenseBonus(int value)
    {
        flags[1] = true;
        flagValues[1] = value;        
    }
    
    public final void setStatusA(int value)
    {
        if(value > 0)
        {
            statusFlags[0] = true;
            // Any positive value sets the status; the active buff value, if any, is added to it.
            statusValues[0] = value + (buffFlags[0] ? buffValues[0] : 0);
        }
        else
        {
            statusFlags[0] = false;
            statusValues[0] = 0;
        }
    }
    
    public final void setStatusB(int value)
    {
        if(value > 0)
        {
            statusFlags[1] = true;
            statusValues[1] = value + (buffFlags[0] ? buffValues[0] : 0);
        }
        else
        {
            statusFlags[1] = false;
            statusValues[1] = 0;
        }
    }
    
    public final void setStatusC(int value)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return;

        if(value > 0)
        {
            statusFlags[2] = true;
            statusValues[2] = value + (buffFlags[0] ? buffValues[0] : 0);
        }
        else
        {
            statusFlags[2] = false;
            statusValues[2] = 0;
        }        
    }
    
    public final int computeStatusDamage()
    {
        int sum = 0, damage;
        
        // Percentages of base max HP for the three statuses. Example: stats[2] = 250 with statuses
        // 0 and 2 set gives 5 percent, so 1250 / 100 = 12.
        int[] multipliers = new int[] { 3, 1, 2 };
        
        for(int i = 0; i < statusFlags.length; i++)
        {
            if(statusFlags[i])
                sum += multipliers[i];
        }
        
        damage = (stats[2] * sum) / 100;
        
        // The result is at least 1, including when no status is set.
        if(damage == 0)
            damage = 1;
        
        return damage;
    }
    
    public final int getSkillPower(int skillIndex)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return 0;
        
        return Calc.skillPower(skills[skillIndex]);
    }
    
    public final void setDrain(int percent)
    {
        drainPercent = percent;

        flags[2] = true;
        // The drain flag stores a fixed value of 3, while the percent goes into drainPercent.
        flagValues[2] = 3;
    }
    
    public final boolean hasCharges(int slot)
    {
        Object dummyAlloc = null;
        
        if(BattleCanvas.verifyChecksumB())
            return false;
        
        // Example: 60 gives 61 % 10 = 1, which is true, and 9 gives 10 % 10 = 0, which is false.
        // The empty slot value -1 gives 0, and other negatives give a negative remainder, so both
        // yield false.
        if((equipment[slot] + 1) % 10 > 0)
            return true;
        
        return false;
    }
    
    public final int getSkillLevel(int skillIndex)
    {
        return skills[skillIndex][1];
    }
    
    public final short getCostRow()
    {
        return Tools.costRowOf(equipment[3]);               
    }
    
    public final void revive()
    {
        // Restores to the base maxima in stats[2] and stats[6], without the equipment bonuses that
        // getMaxHp and getMaxMp add.
        stats[1] = stats[2];
        stats[5] = stats[6];
        
        setBuffValue(0);
        
        active = true;
        
        // The buff is cleared first, so a buff value cannot carry into the cleared statuses.
        setStatusA(0);
        setStatusB(0);
        setStatusC(0);
    }

    /**
     * Sets HP directly, as the battle does when it raises a fallen member to 1 HP.
     */
    public final void setHp(int hp)
    {
        // Not clamped: unlike changeHp, any value is stored as given.
        stats[1] = hp;
    }

    /**
     * True when the skill in this slot hits one chosen unit: the single-target offensive types
     * 0-3 and 15, and the support types 7, 12, 13, 14 and 17 that act on one ally.
     */
    public final boolean needsTarget(int skillIndex)
    {
        switch(getSkillType(skillIndex))
        {
            case 0: case 1: case 2: case 3: case 15:
            case 7: case 12: case 13: case 14: case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * One escape attempt costs what the flee command (grid cell 4) costs.
     */
    public final void payFleeCost()
    {
        // Deducted without an affordability check. Because costOf returns all remaining energy for
        // a -1 entry, that case leaves energy at 0.
        energy -= costOf(4);
    }

    public final boolean hasBuff()
    {
        return buffFlags[0];
    }

    /**
     * The ultimate family (types 50 to 52) fires only with a full gauge, after a key sequence.
     */
    public final boolean isUltimate(int skillIndex)
    {
        return Calc.isUltimate(skills[skillIndex][0]);
    }

    /**
     * Leaves the battle: the unit goes back to its idle pose with full action points, so a party
     * member starts the next battle ready. The animation is kept, since the party objects
     * outlive the battle.
     */
    public final void dispose()
    {
        state = 0;
        // The sequence resets only when an animation is attached. The state byte is reset to the
        // looping mode 0 in every case.
        setSequence((byte) 0);
        resetEnergy();
    }
}
