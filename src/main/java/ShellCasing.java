import javax.microedition.lcdui.Image;

/** SKELETON: a splinter of the boss's slow shell; to be filled. */
public final class ShellCasing {
    static Image image;
    int x, y, angle, speed, acceleration, width, height;

    ShellCasing(int x, int y, int angle, int level) {}
}
