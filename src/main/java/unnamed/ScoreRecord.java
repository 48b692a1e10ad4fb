/*
 * One record of RecordManager: its status, whether it is shown, and when it was filed.
 */
package unnamed;

final class ScoreRecord {
    int status;
    boolean visible;
    boolean shown;
    long time;
}
