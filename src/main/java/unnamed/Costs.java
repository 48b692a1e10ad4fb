package unnamed;

/**
 * Action-point costs, filled by Tools.loadData from costs.txt: costTable[weapon row][grid cell],
 * the cells being attack, items, shop, skills, flee, standby and sms. A full bar is 100, and -1
 * takes all remaining points (Character.costOf).
 */
public final class Costs
{
    static int[][] costTable;
}
