import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** SKELETON: hit effects; to be filled. */
public final class EffectSink {
    static Image sheet;
    static short[][] modules;
    static short[][] frames;
    static short[] params;
    static Image[] images;

    void spawn(int x, int y, int type) {}
    void draw(Graphics g) {}
}
