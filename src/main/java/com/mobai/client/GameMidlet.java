/*
 * The MIDlet. startApp shows the splash, a BattleCanvas that unlocks the runtime after about two
 * seconds and then calls prepareGame and launchGame, which build the Game and put it on the
 * display.
 */
package com.mobai.client;

import billing.SmsBilling;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;
import unnamed.Game;

public class GameMidlet extends MIDlet {
    /** The billing service that the purchase prompts ask. */
    public SmsBilling loader;
    private Game game;
    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        final BattleCanvas splash = new BattleCanvas(this, 0);
        // The splash counts time only while it is shown, so its thread starts once the display
        // has shown it: callSerially runs after the pending show.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                splash.startThread();
            }
        });
    }

    /**
     * prepareGame must run before launchGame.
     */
    public void prepareGame() throws Exception {
        loader = new SmsBilling();
        game = new Game(this);
    }

    public void launchGame() {
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
