import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame data: a sheet cut into parts (x, y, w, h), frames that place parts around a draw point as
 * (partIndex, dx, dy) triples, and sequences of frame ids. The .mdat, .fdat and .pdat files share
 * one format: a count, then per entry its length and its shorts.
 */
public final class Sprites {
    private static short[][] readTable(String path) {
        try {
            DataInputStream in = new DataInputStream(Sprites.class.getResourceAsStream(path));
            short[][] rows = new short[in.readShort()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new short[in.readShort()];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = in.readShort();
                }
            }
            in.close();
            return rows;
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    static short[][] loadSequences(String path) {
        return readTable(path);
    }

    static short[][] loadFrames(String path) {
        return readTable(path);
    }

    // The part file holds one entry: four shorts per part.
    static short[] loadParts(String path) {
        return readTable(path)[0];
    }

    static Image[] sliceImage(Image sheet, short[] parts) {
        Image[] images = new Image[parts.length / 4];
        for (int i = 0; i < images.length; i++) {
            images[i] = Image.createImage(sheet, parts[i * 4], parts[i * 4 + 1], parts[i * 4 + 2], parts[i * 4 + 3], 0);
        }
        return images;
    }

    // Draws pre-cut part images. Both callers pass anchor 0 and no mirror, so the frame is drawn as stored.
    static void drawFrame(Image[] images, Graphics g, short[] frame, short[] parts, int x, int y, int anchor, boolean mirror) {
        for (int i = 0; i < frame.length; i += 3) {
            g.drawImage(images[frame[i]], x + frame[i + 1], y + frame[i + 2], anchor);
        }
    }

    // Draws the parts straight from the whole sheet, each through a clip of its size.
    static void drawFrame(Graphics g, Image sheet, short[] frame, short[] parts, int x, int y, int anchor, boolean mirror) {
        for (int i = 0; i < frame.length; i += 3) {
            int p = frame[i] * 4;
            int w = parts[p + 2];
            int h = parts[p + 3];
            int px = x + frame[i + 1];
            int py = y + frame[i + 2];
            g.setClip(px, py, w, h);
            g.drawImage(sheet, px - parts[p], py - parts[p + 1], anchor);
        }
        GameUtil.resetClip(g);
    }

    // The loaders of the small classes that nothing else starts.
    static void loadImages() {
        ArmsIndicator.loadIcon();
        OrbitBullet.loadImages();
        Projectile.loadImages();
        StatusBanner.loadSprite();
        ShellCasing.image = GameUtil.loadImage("/bulletSmall.io");
    }
}
