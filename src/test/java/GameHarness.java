import java.util.Iterator;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet headless in MicroEmulator on the 240x320 resizable device, once per JVM, and
 * stops its loop so that tests run the frames themselves through GameUtil.step.
 */
final class GameHarness {
    static Image screen;
    static Graphics graphics;

    static synchronized void start() {
        if (screen != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator keeps the record stores under the home folder: the tests use their own.
        System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/tankbattle-test-home");
        Headless.main(new String[] {"-d", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240",
                "320", "--appclassloader", "system", "TankMIDlet"});
        // The loading still runs; with the loop switched off the thread ends right after it.
        GameUtil.running = false;
        long until = System.currentTimeMillis() + 60000;
        while (loopThreadAlive() && System.currentTimeMillis() < until) {
            sleep(50);
        }
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    private static boolean loopThreadAlive() {
        if (GameUtil.instance == null) {
            return true;
        }
        for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) ((Map.Entry) i.next()).getValue();
            for (int j = 0; j < stack.length; j++) {
                if (stack[j].getClassName().equals("GameUtil") && stack[j].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Runs n frames of the current screen. */
    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            GameUtil.instance.step(graphics);
        }
    }

    static void press(int keyCode) {
        GameUtil.instance.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameUtil.instance.keyReleased(keyCode);
    }

    /** Presses and releases a key, then runs one frame. */
    static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        step(1);
    }

    /** Enters the given level from wherever the game is and runs its dialog and intro into play. */
    static void playLevel(int stageNumber) {
        BattleStage.stageNumber = stageNumber;
        GameUtil.enterLevel();
        if (BattleStage.screenState == 5) {
            // the dialog's skip key
            tap(-7);
        }
        for (int i = 0; i < 400 && BattleStage.screenState != 1; i++) {
            step(1);
        }
    }
}
