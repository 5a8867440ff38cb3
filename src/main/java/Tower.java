/** SKELETON: the boss's slow shell; to be filled. */
public final class Tower {
    static int orbitRadius = 16;
    int level, centerX, centerY;
    boolean firing;

    Tower(int x, int y, int targetX, int targetY, int level) { this.level = level; }
    void update() {}
}
