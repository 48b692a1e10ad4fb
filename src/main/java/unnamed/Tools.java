package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game data, the inventory and the party's gold. loadData reads the shipped text files once:
 * lines of comma-separated fields, '#' starts a comment line. An item is a row of itemTable,
 * indexed by item id; ids without a row read as 0 everywhere.
 */
public final class Tools
{
    // Columns of an item row: the fields of items.txt after id and name.
    private static final int KIND = 0, PRICE = 1, TYPE = 2, HP = 3, MP = 4, HP_BONUS = 5,
        MP_BONUS = 6, ATTACK = 7, DEFENSE = 8, AGILITY = 9, LUCK = 10, COST_ROW = 11;

    /** The inventory: short[] {itemId, count}, in the order the items came. */
    static Vector items = new Vector();
    static int money;
    static String[] itemNames;
    private static int[][] itemTable;

    static void loadData() throws IOException
    {
        Vector rows = rows("/units.txt");
        int n = maxId(rows) + 1;

        Character.titles = new String[n];
        Character.subtitles = new String[n];
        Character.icons = new String[n];
        Character.expRewards = new int[n];
        Character.goldRewards = new int[n];
        Character.dropTables = new short[n][];
        Character.statTable = new int[n][15];
        Calc.skillIds = new int[n][];
        Calc.skillLevels = new int[n][];

        for(int i = 0; i < rows.size(); i++)
        {
            String[] f = (String[])rows.elementAt(i);
            int id = number(f[0]);

            Character.titles[id] = f[1];
            Character.subtitles[id] = f[2];
            Character.icons[id] = f[3];
            // The exp and gold rewards are what the battle sums over the enemies it beat.
            Character.expRewards[id] = number(f[4]);
            Character.goldRewards[id] = number(f[5]);

            for(int k = 0; k < 15; k++)
                Character.statTable[id][k] = number(f[6 + k]);

            Calc.skillIds[id] = numbers(f[21]);
            Calc.skillLevels[id] = numbers(f[22]);

            // No drops is a null row, since the drop roll indexes the row without a length check.
            int[] drops = numbers(f.length > 23 ? f[23] : "");

            if(drops.length > 0)
            {
                Character.dropTables[id] = new short[drops.length];

                for(int k = 0; k < drops.length; k++)
                    Character.dropTables[id][k] = (short)drops[k];
            }
        }

        rows = rows("/skills.txt");
        n = maxId(rows) + 1;
        Calc.skillNames = new String[n];
        Calc.skillTable = new int[n][];

        for(int i = 0; i < rows.size(); i++)
        {
            String[] f = (String[])rows.elementAt(i);
            int id = number(f[0]);

            Calc.skillNames[id] = f[1];
            Calc.skillTable[id] = fields(f, 2);
        }

        rows = rows("/items.txt");
        n = maxId(rows) + 1;
        itemNames = new String[n];
        itemTable = new int[n][];

        for(int i = 0; i < n; i++)
            itemNames[i] = "";

        for(int i = 0; i < rows.size(); i++)
        {
            String[] f = (String[])rows.elementAt(i);
            int id = number(f[0]);

            itemNames[id] = f[1];
            itemTable[id] = fields(f, 2);
        }

        rows = rows("/costs.txt");
        Costs.costTable = new int[maxId(rows) + 1][];

        for(int i = 0; i < rows.size(); i++)
        {
            String[] f = (String[])rows.elementAt(i);
            Costs.costTable[number(f[0])] = fields(f, 1);
        }

        rows = rows("/settings.txt");
        items.removeAllElements();

        for(int i = 0; i < rows.size(); i++)
        {
            String[] f = (String[])rows.elementAt(i);
            String key = f[0];

            if(key.equals("finalLevel"))
                Level.finalLevel = number(f[1]);
            else if(key.equals("money"))
                money = number(f[1]);
            else if(key.equals("scaleA"))
                SoundPlayer.cultivationScale = number(f[1]);
            else if(key.equals("scaleB"))
                SoundPlayer.expScale = number(f[1]);
            else if(key.equals("scaleC"))
                SoundPlayer.goldScale = number(f[1]);
            else if(key.equals("item"))
                addItem((short)number(f[1]), (short)number(f[2]));
        }
    }

    // ---- Reading the data files ----

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;

        try
        {
            while((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
        finally
        {
            in.close();
        }

        return out.toByteArray();
    }

    static String text(byte[] data)
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch(IOException e)
        {
            return new String(data);
        }
    }

    /**
     * Cuts s at every sep. Empty pieces are kept, so "a,,b," gives four.
     */
    static String[] split(String s, char sep)
    {
        Vector parts = new Vector();
        int start = 0, end;

        while((end = s.indexOf(sep, start)) >= 0)
        {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }

        parts.addElement(s.substring(start));

        String[] result = new String[parts.size()];
        parts.copyInto(result);

        return result;
    }

    /**
     * The trimmed fields of every line of the resource that is neither blank nor a comment.
     */
    private static Vector rows(String name) throws IOException
    {
        InputStream in = BattleCanvas.loadResource(Tools.class, name);

        if(in == null)
            throw new IOException(name);

        String[] lines = split(text(readAll(in)), '\n');
        Vector rows = new Vector();

        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();

            if(line.length() == 0 || line.charAt(0) == '#')
                continue;

            String[] f = split(line, ',');

            for(int k = 0; k < f.length; k++)
                f[k] = f[k].trim();

            rows.addElement(f);
        }

        return rows;
    }

    private static int maxId(Vector rows)
    {
        int max = -1;

        for(int i = 0; i < rows.size(); i++)
            max = Math.max(max, number(((String[])rows.elementAt(i))[0]));

        return max;
    }

    private static int number(String s)
    {
        return Integer.parseInt(s.trim());
    }

    // The fields from index first on, as numbers.
    private static int[] fields(String[] f, int first)
    {
        int[] values = new int[f.length - first];

        for(int i = 0; i < values.length; i++)
            values[i] = number(f[first + i]);

        return values;
    }

    // A space-separated list of numbers; an empty field gives an empty array.
    private static int[] numbers(String s)
    {
        Vector parts = new Vector();
        String[] words = split(s, ' ');

        for(int i = 0; i < words.length; i++)
        {
            if(words[i].length() > 0)
                parts.addElement(words[i]);
        }

        int[] values = new int[parts.size()];

        for(int i = 0; i < values.length; i++)
            values[i] = number((String)parts.elementAt(i));

        return values;
    }

    // ---- Inventory and gold ----

    /**
     * Adds the battle's gold, capped at 999999 like the characters' own cultivation.
     */
    static void addMoney(int amount)
    {
        money += amount;

        if(money > 999999)
            money = 999999;
    }

    /**
     * Adds count of the item to the inventory, at most 99 in a row. The victory payout passes
     * every drop slot, and a slot without a drop holds -1, which is ignored.
     */
    static void addItem(short itemId, short count)
    {
        if(itemId < 0)
            return;

        for(int i = 0; i < items.size(); i++)
        {
            short[] entry = (short[])items.elementAt(i);

            if(entry[0] == itemId)
            {
                entry[1] = (short)Math.min(entry[1] + count, 99);
                return;
            }
        }

        items.addElement(new short[] { itemId, count });
    }

    /**
     * The number of inventory rows whose item is of this kind (1 = usable in battle).
     */
    static int itemAmount(int kind)
    {
        int count = 0;

        for(int i = 0; i < items.size(); i++)
        {
            if(kind(((short[])items.elementAt(i))[0]) == kind)
                count++;
        }

        return count;
    }

    /**
     * The id of the index-th row of t (counting only usable rows when usableOnly is set, as the
     * battle's item list shows them), or -1 when there is no such row or it holds fewer than n.
     * It only looks: the list cursor calls it on every move. who, the acting slot, does not
     * change the list.
     */
    static short peekItem(Vector t, int index, int n, boolean usableOnly, int who)
    {
        short[] entry = findRow(t, index, usableOnly);

        if(entry == null || entry[1] < n)
            return -1;

        return entry[0];
    }

    /**
     * Takes n of the row that peekItem would name and returns its id; a row left at 0 is removed.
     */
    static short takeItem(Vector t, int index, int n, boolean usableOnly, int who)
    {
        short id = peekItem(t, index, n, usableOnly, who);

        if(id < 0)
            return -1;

        short[] entry = findRow(t, index, usableOnly);
        entry[1] -= n;

        if(entry[1] <= 0)
            t.removeElement(entry);

        return id;
    }

    private static short[] findRow(Vector t, int index, boolean usableOnly)
    {
        int row = 0;

        for(int i = 0; i < t.size(); i++)
        {
            short[] entry = (short[])t.elementAt(i);

            if(usableOnly && kind(entry[0]) != 1)
                continue;

            if(row == index)
                return entry;

            row++;
        }

        return null;
    }

    // ---- Item table ----

    static String itemName(int id)
    {
        if(id < 0 || id >= itemNames.length)
            return "";

        return itemNames[id];
    }

    static int kind(int id)
    {
        return value(id, KIND);
    }

    static int price(short id)
    {
        return value(id, PRICE);
    }

    /**
     * 11 marks a revive item, which may target a fallen ally.
     */
    static int itemType(short id)
    {
        return value(id, TYPE);
    }

    /** The HP an item restores. */
    static int itemHp(short id)
    {
        return value(id, HP);
    }

    /** The MP an item restores. */
    static int itemMp(short id)
    {
        return value(id, MP);
    }

    static int hpBonus(short equipId)
    {
        return value(equipId, HP_BONUS);
    }

    static int mpBonus(short equipId)
    {
        return value(equipId, MP_BONUS);
    }

    static int attackBonus(int equipId)
    {
        return value(equipId, ATTACK);
    }

    static int defenseBonus(int equipId)
    {
        return defenseOf(itemOf((short)equipId));
    }

    static int agilityBonus(short equipId)
    {
        return value(equipId, AGILITY);
    }

    static int luckBonus(short equipId)
    {
        return value(equipId, LUCK);
    }

    /**
     * The item's row, or null for an empty slot (-1) or an id without a row.
     */
    static int[] itemOf(short equipId)
    {
        if(equipId < 0 || equipId >= itemTable.length)
            return null;

        return itemTable[equipId];
    }

    static int defenseOf(int[] item)
    {
        return item == null ? 0 : item[DEFENSE];
    }

    /**
     * The row of Costs.costTable for the weapon in equipment slot 3; an empty slot (-1) and
     * anything that is not a weapon give row 0.
     */
    static short costRowOf(short equipId)
    {
        return (short)value(equipId, COST_ROW);
    }

    private static int value(int id, int column)
    {
        int[] item = itemOf((short)id);

        return item == null ? 0 : item[column];
    }
}
