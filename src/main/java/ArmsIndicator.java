/*
 * Draws one 14×14 icon out of a vertical strip image that loadIcon must load first; draw clips to
 * the target cell, shifts the strip so the chosen row lands in it, then resets the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArmsIndicator {
    private static int width = 14;
    private static int height = 14;
    private static Image icons;

    static {
        String[] states = {"未开启", "已开启", "已装备"};
        String[] arms = {"挖掘机", "领域盾", "修复器", "炸弹人"};
    }

    public ArmsIndicator(BattleStage battleStage, Stage stage) {
    }

    public static void loadIcon() {
        icons = GameUtil.loadImage("/armsSign.io");
    }

    // Icons are stacked vertically in one image; row selects which one is shown.
    public static void draw(Graphics graphics, int x, int y, int row) {
        graphics.setClip(x, y, width, height);
        // Row 2 places the strip at y - 28, so its third icon exactly fills the clip.
        graphics.drawImage(icons, x, y - height * row, 0);
        GameUtil.resetClip(graphics);
    }
}
