package unnamed;

/**
 * The skill table, filled by Tools.loadData from skills.txt (by skill id) and units.txt (the
 * skills of each type). The methods that take a short[] get a character's skill row
 * {id, level}.
 */
public final class Calc
{
    static int[][] skillIds;
    /** Parallel to skillIds: the start level of each skill; 0 leaves it unusable. */
    static int[][] skillLevels;
    static String[] skillNames;
    /** By skill id: the fields of skills.txt after id and name. */
    static int[][] skillTable;

    private static final int TYPE = 0, POWER = 1, RATIO = 2, COST = 3, MP = 4, SEALED = 5;

    static String skillName(short id)
    {
        return skillNames[id];
    }

    static byte skillType(short id)
    {
        return (byte)skillTable[id][TYPE];
    }

    /**
     * A percentage: of the target's base max HP for the heals, and the drain percentage for
     * type 12.
     */
    static int skillPower(short[] skill)
    {
        return skillTable[skill[0]][POWER];
    }

    /** The damage as a percentage of the user's attack. */
    static int skillRatio(short[] skill)
    {
        return skillTable[skill[0]][RATIO];
    }

    /** The value or duration that a status or buff skill gives. */
    static int skillCost(short[] skill)
    {
        return skillTable[skill[0]][COST];
    }

    static int mpCost(short[] skill)
    {
        return skillTable[skill[0]][MP];
    }

    /**
     * The skills that strike enemies: 0-3 and 15 hit one slot, 9-11 and 77 hit every active slot.
     */
    static boolean isTargetAll(short id)
    {
        switch(skillType(id))
        {
            case 0: case 1: case 2: case 3: case 15:
            case 9: case 10: case 11: case 77:
                return true;
            default:
                return false;
        }
    }

    /**
     * The same family as isTargetAll: the skill list sends these at the enemies.
     */
    static boolean isOffensive(short id)
    {
        return isTargetAll(id);
    }

    /** The ultimate family, 50-52: only with a full gauge, after the key sequence. */
    static boolean isUltimate(short id)
    {
        int type = skillType(id);

        return type >= 50 && type <= 52;
    }

    /**
     * The battle reads this as "lands on the enemies without being in the isTargetAll family",
     * which holds for the ultimates on all enemies, 50 and 52. The heals 7, 8 and the revive 51
     * must answer false: their numbers are built for the party, and a true here would apply them
     * to the enemies.
     */
    static boolean isUltimateOnEnemies(short id)
    {
        int type = skillType(id);

        return type == 50 || type == 52;
    }

    /** Sealed skills are never listed. */
    static boolean isSealed(short id)
    {
        return skillTable[id][SEALED] != 0;
    }

    /**
     * The last row of the skill list that opens on skill pair[0]: the listed skills (start level
     * above 0, not sealed) of the type whose row holds that id, less pair[1]. So {id, 1} gives
     * what handleSkillList later sets, countUsableSkills(false) - 1.
     */
    static int lastSkillRow(short[] pair)
    {
        for(int t = 0; t < skillIds.length; t++)
        {
            int count = 0;
            boolean found = false;

            for(int i = 0; i < skillIds[t].length; i++)
            {
                short id = (short)skillIds[t][i];

                if(id == pair[0])
                    found = true;

                if(skillLevels[t][i] > 0 && !isSealed(id))
                    count++;
            }

            if(found)
                return count - pair[1];
        }

        return 0;
    }
}
