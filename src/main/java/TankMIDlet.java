import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the engine's canvas full screen and runs its loop. */
public final class TankMIDlet extends MIDlet {
    static TankMIDlet instance;

    public TankMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause: the game then simply goes on.
        if (GameUtil.instance == null) {
            GameUtil game = new GameUtil();
            game.setFullScreenMode(true);
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(GameUtil.instance);
    }

    // Nothing to release: the loop goes on while paused, as the canvas is simply hidden.
    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        GameUtil.running = false;
    }
}
