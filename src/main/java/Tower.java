/**
 * The boss's slow shell: where a spark burst, it drifts toward the player with its orbit bullets
 * circling it, and fires on arrival. The player cannot destroy it; BattleStage bursts its fired
 * orbit bullets into ShellCasings and then drops the tower.
 */
public final class Tower {
    // orbit of a level 0 tower's bullets; from level 1 on OrbitBullet uses 8
    static int orbitRadius = 16;
    int level, centerX, centerY;
    boolean firing;
    private int targetX, targetY;

    Tower(int x, int y, int targetX, int targetY, int level) {
        this.centerX = x;
        this.centerY = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.level = level;
        for (int angle = 0; angle < 360; angle += 90) {
            BattleStage.addOrbitBullet(new OrbitBullet(x, y, angle, this));
        }
    }

    // One pixel a frame on each axis toward the target.
    void update() {
        this.centerX += Math.max(-1, Math.min(1, this.targetX - this.centerX));
        this.centerY += Math.max(-1, Math.min(1, this.targetY - this.centerY));
        this.firing = this.centerX == this.targetX && this.centerY == this.targetY;
    }
}
