import javax.microedition.lcdui.Image;

/**
 * A splinter of the boss's slow shell. BattleStage moves it along its angle (degrees) and drops it
 * off screen; it hurts the player, and the player's shots clear it.
 */
public final class ShellCasing {
    static Image image;
    // x, y: top-left in map pixels
    int x, y, angle, speed, acceleration, width, height;

    // x, y: the centre it flies out from. A level 1 splinter starts slower but speeds up.
    ShellCasing(int x, int y, int angle, int level) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.x = x - this.width / 2;
        this.y = y - this.height / 2;
        this.angle = angle;
        this.speed = level == 0 ? 3 : 2;
        this.acceleration = level == 0 ? 0 : 1;
    }
}
