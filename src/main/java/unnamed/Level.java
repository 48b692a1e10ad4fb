package unnamed;

/**
 * The level cap, read from settings.txt; Game raises it by adding to finalLevel.
 */
public final class Level
{
    static int finalLevel;

    static int getFinalLevel()
    {
        return finalLevel;
    }
}
