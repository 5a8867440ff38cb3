import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** SKELETON: the boss tank; to be filled. */
public final class Sender extends Actor {
    int phase;
    Vector shotList = new Vector(), orbList = new Vector(), spawnList = new Vector(), effectList = new Vector();

    Sender() {}
    void setup(int type, Stage player, int x, int y, boolean special) {}
    void refreshHealth() {}
    int getHealthPermille() { return 0; }
    void loadImages() {}
    public void drawBody(Graphics g) {}
    public void drawTop(Graphics g) {}
    void drawShots(Graphics g) {}
    public boolean isFinished() { return false; }
}
