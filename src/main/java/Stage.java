import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** SKELETON: the player's tank; to be filled. */
public final class Stage extends Actor {
    static long playTime;
    static int[] itemLevels = new int[10];
    static boolean[] equipped = new boolean[10];
    static int subWeapon = -1;
    Vector shots = new Vector();
    boolean timeStopped, shieldHit, pickupFlash;
    int health, healthDrainStep = 1, fireLevel, chargeState, loadedShots, speed = 2, inputState;
    int[] statSteps = new int[5];
    Overlay aura = new Overlay(0, 0, 0);

    Stage(BattleStage battleStage, BattleState battleState) {}
    void spawn(int[] point, int dir) {}
    void update() {}
    void loadImages() {}
    static void refreshEquipment() {}
    static boolean canEquip() { return false; }
    static boolean isShieldActive() { return false; }
    static void endShield() {}
    void equipSubWeapon() {}
    void applyHealthUpgrade() {}
    int getStat(int row) { return 0; }
    int getMaxFireLevel() { return 0; }
    int healthPermille(int h) { return 0; }
    int getMaxHealth() { return 1; }
    void heal(int n) {}
    void destroy() {}
    boolean isInvincible() { return false; }
    int getPowerPermille() { return 0; }
    int getSubWeaponCooldown() { return 0; }
    int getBulletCount() { return 0; }
    int getReloadPermille() { return 0; }
    public void drawBody(Graphics g) {}
    public void drawTop(Graphics g) {}
    void drawShots(Graphics g) {}
    public boolean isFinished() { return false; }
}
