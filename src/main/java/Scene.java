import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** SKELETON: an enemy tank; to be filled. */
public final class Scene extends Actor {
    int health;
    int[] route;
    Vector pendingShots = new Vector();

    Scene(int[] template) {}
    boolean isBlocked() { return false; }
    boolean isAlive() { return false; }
    void damage(int n) {}
    static void loadImages() {}
    public void drawBody(Graphics g) {}
    public void drawTop(Graphics g) {}
    void drawShots(Graphics g) {}
    public boolean isFinished() { return false; }
}
