import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** SKELETON: frame data helper; to be filled. */
public final class Sprites {
    static short[][] loadSequences(String path) { return new short[0][]; }
    static short[][] loadFrames(String path) { return new short[0][]; }
    static short[] loadParts(String path) { return new short[0]; }
    static Image[] sliceImage(Image sheet, short[] parts) { return new Image[0]; }
    static void drawFrame(Image[] images, Graphics g, short[] frame, short[] parts, int x, int y, int anchor, boolean mirror) {}
    static void drawFrame(Graphics g, Image sheet, short[] frame, short[] parts, int x, int y, int anchor, boolean mirror) {}
    static void loadImages() {}
}
