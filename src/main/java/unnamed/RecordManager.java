/*
 * Keeps the game's records by key. A record starts open (status 1) the first time a scripted
 * fight names it; the battle moves an open record to status 4 when the fight ends.
 */
package unnamed;

import java.util.Hashtable;

final class RecordManager {
    /** 3 after a scripted fight, 5 after a random one. */
    static int mode;
    private static Hashtable records = new Hashtable();

    static ScoreRecord find(String key) {
        ScoreRecord record = (ScoreRecord) records.get(key);
        if (record == null) {
            record = new ScoreRecord();
            record.status = 1;
            record.visible = true;
            record.shown = true;
            records.put(key, record);
        }
        return record;
    }
}
