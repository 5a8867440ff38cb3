import javax.microedition.lcdui.Graphics;

/** SKELETON: a picture over the field; to be filled. */
public final class Overlay {
    Overlay(int x, int y, int kind) {}
    void start(int x, int y, int n) {}
    void stop() {}
    void draw(Graphics g) {}
    boolean isFinished() { return true; }
    static void loadImages() {}
}
