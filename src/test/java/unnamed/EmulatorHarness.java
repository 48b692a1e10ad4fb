/*
 * EmulatorHarness: runs a MIDlet in MicroEmulator's Headless emulator inside the test JVM, so
 * that a JUnit test can look at the current Displayable and press phone keys.
 *
 * - start(midletClass) launches org.microemu.app.Headless on a background thread with the
 *   240x320 device (system property "device", default device240x320/device.xml) and
 *   "--appclassloader system": test and MIDlet share classes and static fields.
 *   MicroEmulator's state is static, so one emulator per JVM: surefire forks a JVM per test class.
 * - press(keyCode) goes through the emulator's own input path (J2SEInputMethod, as a key of
 *   the window would), so keyPressed/keyReleased run on the emulator's event thread; it returns
 *   once both have been handled.
 * Key codes: '0'..'9' (Canvas.KEY_NUM0..9), SOFT_LEFT/SOFT_RIGHT, gameKey(Canvas.UP) etc.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

public final class EmulatorHarness {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private static boolean started;

    private EmulatorHarness() {
    }

    /** Starts the emulator with this MIDlet once per JVM; returns when the MIDlet is running. */
    public static synchronized void start(final String midletClass) {
        if (!started) {
            started = true;
            final String[] args = { "--device", System.getProperty("device", "device240x320/device.xml"),
                    "--appclassloader", "system", midletClass };
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(args);
                }
            }, "emulator-start");
            t.setDaemon(true);
            t.start();
        }
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals(midletClass);
            }
        }, 20000);
    }

    /** The Displayable currently shown by the running MIDlet, or null. */
    public static Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Polls the condition every 20 ms; fails with AssertionError after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            sleep(20);
        }
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on this device. */
    public static int gameKey(int gameAction) {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
    }

    /** Presses and releases a key, as the emulator does for a real key; waits until handled. */
    public static void press(int keyCode) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = null;
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) {
                button = (J2SEButton) o;
            }
        }
        if (button != null) {
            im.buttonPressed(button, '\0');
            im.buttonReleased(button, '\0');
            sleep(80); // the device has repeat events: the release is sent 50 ms later by a timer
        } else { // no such button on the device: straight to the Display
            displayAccess().keyPressed(keyCode);
            displayAccess().keyReleased(keyCode);
        }
        flush();
    }

    /** Waits until the emulator's event thread has handled every event queued so far. */
    public static void flush() {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("emulator event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
