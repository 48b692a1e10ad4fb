/*
 * The map screen that the battles start from, kept as short as the battles need: it shows the
 * current map, starts a random encounter on the fire key and the map's scripted fight on the 0
 * key. A map file holds lines of name=value: title, fight (the enemy ids of the scripted fight)
 * and record (the key of the record that the fight files when it ends).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Scene {
    /** The map's title; dropped with fightEnemyIds for the length of a battle. */
    String title;
    /** The enemy ids of the map's scripted fight, or null. */
    short[] fightEnemyIds;
    private String record;

    void load(byte[] data, boolean reset) {
        title = null;
        fightEnemyIds = null;
        record = null;
        String[] lines = Tools.split(Tools.text(data), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = lines[i].substring(0, eq).trim();
            String value = lines[i].substring(eq + 1).trim();
            if (key.equals("title")) {
                title = value;
            } else if (key.equals("fight")) {
                String[] ids = Tools.split(value, ',');
                fightEnemyIds = new short[ids.length];
                for (int j = 0; j < ids.length; j++) {
                    fightEnemyIds[j] = Short.parseShort(ids[j].trim());
                }
            } else if (key.equals("record")) {
                record = value;
            }
        }
    }

    void update(Game game) {
        if (Game.isFireKey()) {
            Game.battleScreen.startBattle();
        } else if (Game.lastKey() == 0 && fightEnemyIds != null) {
            if (record != null) {
                game.recordPending = true;
                game.recordKey = record;
            }
            Game.battleScreen.startBattleWithEnemies(fightEnemyIds);
        }
    }

    void paint(Graphics g) {
        g.setFont(Game.font);
        g.setColor(0xffffff);
        if (title != null) {
            DrawUtil.drawString(g, title, 10, 10, 0);
        }
        for (int i = 0; i < Game.partySize; i++) {
            Character c = Game.party[i];
            int y = 40 + i * (Game.fontHeight + 8);
            g.setColor(0xffffff);
            DrawUtil.drawString(g, c.name + "  Lv" + c.getLevel(), 10, y, 0);
            Game.drawHpBar(g, c, 150, y + 2);
        }
        g.setColor(0xffffff);
        DrawUtil.drawString(g, "金钱 " + Tools.money, 10, 250, 0);
        DrawUtil.drawString(g, "确定: 遇敌", 10, 280, 0);
        if (fightEnemyIds != null) {
            DrawUtil.drawString(g, "0: 剧情战斗", 10, 300, 0);
        }
    }
}
