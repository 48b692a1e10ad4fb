/*
 * The game's main Canvas and its loop thread. GameMidlet creates it once the splash has run, and
 * it then drives one of two screens: the map (Scene), from which the battles start, and the
 * battle (BattleCanvas, set to battle mode by setMode(3)). Keys pressed on the canvas are kept
 * for the one tick after the press. The class also holds what every screen shares: the party, the
 * font, the panel skin and portraits, and the image cache.
 */
package unnamed;

import com.mobai.client.GameMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16,
            KEY_SELECT = 32, KEY_BACK = 64, KEY_OTHER = 128;
    /** The soft keys of the emulated handset: left confirms, right goes back. */
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMidlet app;
    static int tickDelay = 50;
    private static byte mode;
    static Object currentScreen;
    static Object lastScreen;
    static BattleCanvas battleScreen;
    static Scene mapScreen;
    static Game mapCanvas;
    static int nextState;
    private static int progress;

    static Hashtable cache = new Hashtable();
    static Font font;
    static int fontHeight;
    static Image digitFont;
    static Image frameSkin;
    static Object frameData;
    static Image[] portraits;

    static Character[] party;
    static int partySize;
    /** Still offered at the level cap until the player declines it once. */
    static boolean promptPending = true;
    static Vector pendingRecords = new Vector();

    private static int keys, pendingKeys;
    private static int digit = -1, pendingDigit = -1;

    Scene scene;
    ItemMenu itemMenu;
    String mapFile;
    static byte[] sceneData;
    boolean inBattle;
    boolean recordPending;
    String recordKey;
    private Image mapImage;
    /** The first map: the setting battle.map, by default /nvwayiji.m. */
    private final String startMap;
    private final Object lock = new Object();

    /**
     * Loads the game data, builds the party and the two screens, and reads the first map.
     */
    public Game(GameMidlet midlet) throws IOException {
        app = midlet;
        setFullScreenMode(true);
        Tools.loadData();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        digitFont = loadImage("num_digit", 0);
        frameSkin = loadImage("frame", 0);
        partySize = 3;
        party = new Character[partySize];
        portraits = new Image[partySize];
        for (int t = 0; t < partySize; t++) {
            party[t] = new Character(t, 0, 0, true);
            // The start levels of the heroes' skills come with the data, so skills can be used.
            for (int i = 0; i < party[t].skills.length; i++) {
                party[t].skills[i][1] = (short) Calc.skillLevels[t][i];
            }
            portraits[t] = loadImage("portrait" + t, 0);
        }
        itemMenu = new ItemMenu();
        scene = new Scene();
        mapScreen = scene;
        currentScreen = scene;
        mapCanvas = this;
        battleScreen = new BattleCanvas(this);
        String map = System.getProperty("battle.map");
        startMap = map == null ? "/nvwayiji.m" : map;
        enterMap(startMap);
    }

    /**
     * Reads a map file and shows it.
     */
    void enterMap(String file) throws IOException {
        mapFile = file;
        InputStream in = BattleCanvas.loadResource(Game.class, file);
        if (in == null) {
            throw new IOException(file);
        }
        sceneData = Tools.readAll(in);
        scene.load(sceneData, true);
        resetView();
        setProgress((byte) 100);
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long begin = System.currentTimeMillis();
            synchronized (lock) {
                keys = pendingKeys;
                pendingKeys = 0;
                digit = pendingDigit;
                pendingDigit = -1;
                if (mode == 3) {
                    battleScreen.updateState();
                }
                // A battle that ended on a key has already switched back to the map.
                if (mode == 3) {
                    battleScreen.update();
                } else {
                    scene.update(this);
                }
            }
            repaint();
            serviceRepaints();
            long left = tickDelay - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            g.setFont(font);
            if (mode == 3) {
                battleScreen.render(g);
            } else if (progress < 100) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.fillRect(40, 156, 160 * progress / 100, 8);
            } else {
                if (mapImage != null) {
                    g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                scene.paint(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = KEY_OTHER;
        if (keyCode == SOFT_LEFT) {
            bit = KEY_SELECT;
        } else if (keyCode == SOFT_RIGHT) {
            bit = KEY_BACK;
        } else {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                pendingDigit = keyCode - KEY_NUM0;
            }
            try {
                switch (getGameAction(keyCode)) {
                    case UP: bit = KEY_UP; break;
                    case DOWN: bit = KEY_DOWN; break;
                    case LEFT: bit = KEY_LEFT; break;
                    case RIGHT: bit = KEY_RIGHT; break;
                    case FIRE: bit = KEY_FIRE; break;
                    default: break;
                }
            } catch (IllegalArgumentException e) {
                // a key with no game action counts only as "some key"
            }
        }
        pendingKeys |= bit;
    }

    static boolean isUpKey() { return (keys & KEY_UP) != 0; }
    static boolean isDownKey() { return (keys & KEY_DOWN) != 0; }
    static boolean isLeftKey() { return (keys & KEY_LEFT) != 0; }
    static boolean isRightKey() { return (keys & KEY_RIGHT) != 0; }
    static boolean isFireKey() { return (keys & KEY_FIRE) != 0; }
    static boolean isSelectKey() { return (keys & KEY_SELECT) != 0; }
    static boolean isBackKey() { return (keys & KEY_BACK) != 0; }
    static boolean hasKeyInput() { return keys != 0; }

    /**
     * The digit of the keypad key pressed this tick, or -1.
     */
    static int lastKey() {
        return digit;
    }

    static void clearKeys() {
        keys = pendingKeys = 0;
        digit = pendingDigit = -1;
    }

    static void setMode(byte m) {
        mode = m;
    }

    /**
     * Shows d; showing the map canvas also leaves battle mode.
     */
    static void switchTo(Displayable d) {
        if (d == mapCanvas) {
            mode = 0;
        }
        Display.getDisplay(app).setCurrent(d);
    }

    static void setProgress(byte percent) {
        progress = percent;
    }

    static Image loadImage(String name, int flag) {
        Image img = (Image) cache.get(name);
        if (img == null) {
            try {
                InputStream in = BattleCanvas.loadResource(Game.class, "/" + name + ".png");
                if (in == null) {
                    return null;
                }
                img = Image.createImage(in);
                cache.put(name, img);
            } catch (IOException e) {
                return null;
            }
        }
        return img;
    }

    static Animation loadAnimation(String name, String[] imageNames, boolean flag) {
        return new Animation(name, imageNames);
    }

    static void releaseCaches() {
        cache.clear();
    }

    /**
     * Drops the map's own image for the length of a battle; resetView loads it again.
     */
    void releaseMapData() {
        mapImage = null;
    }

    void resetView() {
        mapImage = loadImage("map", 0);
    }

    /**
     * The party lost and declined the revive: the player starts again from the first map.
     */
    void leaveBattle() {
        inBattle = false;
        try {
            enterMap(startMap);
        } catch (IOException e) {
            // the map that the game started on is still shown
        }
    }

    /**
     * Asks the billing service for purchase id, after GameMidlet.loader has loaded its group.
     * Unpaid changes nothing. Paid gives 1 the revive, 2 the bomb that ends the battle, 3 the
     * chosen shop item and 16 a higher level cap.
     */
    static void showScreen(byte id) {
        if (!app.loader.pay(id)) {
            return;
        }
        switch (id) {
            case 1:
                battleScreen.resetFighters();
                break;
            case 2:
                for (int i = 0; i < battleScreen.enemies.length; i++) {
                    Character enemy = battleScreen.enemies[i];
                    if (enemy.active) {
                        enemy.dying = true;
                        enemy.setHp(0);
                        enemy.active = false;
                    }
                }
                battleScreen.enterResultState();
                break;
            case 3:
                mapCanvas.itemMenu.give();
                break;
            case 16:
                Level.finalLevel += 10;
                battleScreen.checkBattleOutcome();
                break;
            default:
                break;
        }
    }

    static void drawTypeName(Graphics g, int type, int x, int y) {
        g.setColor(0xffffff);
        DrawUtil.drawString(g, Character.titles[type], x, y, 0);
    }

    static void drawHpBar(Graphics g, Character c, int x, int y) {
        drawBar(g, 0xe02020, c.stats[1], c.getMaxHp(), x, y);
    }

    static void drawSpBar(Graphics g, Character c, int x, int y) {
        drawBar(g, 0x2060e0, c.stats[5], c.getMaxMp(), x, y);
    }

    static void drawHealth(Graphics g, Character c, int x, int y) {
        drawHpBar(g, c, x, y);
    }

    /**
     * HP and MP of the acting member, one line each.
     */
    static void drawStats(Graphics g, Character c, int x, int y) {
        g.setColor(0xffffff);
        DrawUtil.drawString(g, "血 " + c.stats[1] + "/" + c.getMaxHp(), x, y, 0);
        DrawUtil.drawString(g, "气 " + c.stats[5] + "/" + c.getMaxMp(), x, y + fontHeight + 2, 0);
    }

    /**
     * A 60x6 bar filled in proportion to value / max.
     */
    private static void drawBar(Graphics g, int rgb, int value, int max, int x, int y) {
        g.setColor(0x404040);
        g.fillRect(x, y, 60, 6);
        g.setColor(rgb);
        g.fillRect(x, y, max > 0 ? 60 * value / max : 0, 6);
    }
}
