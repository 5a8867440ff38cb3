import javax.microedition.lcdui.Graphics;

/** SKELETON: purchase prompts; to be filled. */
public final class Sfx {
    static void show(short id, boolean b) {}
    static void draw(Graphics g) {}
    static void update() {}
    static int loadMoney() { return 0; }
    static void saveMoney(int n) {}
    static boolean isFlagSet(int i) { return false; }
}
