import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hit effects of one actor: sequences 0 a shell's hit, 1 the player hit, 2 an object
 * destroyed, from the /specific.* frame data that BattleStage.loadGameImages loads.
 */
public final class EffectSink {
    static Image sheet;
    static short[][] modules;
    static short[][] frames;
    static short[] params;
    static Image[] images;

    // each running effect is {x, y, type, step} in map pixels
    private Vector running = new Vector();

    void spawn(int x, int y, int type) {
        running.addElement(new int[] {x, y, type, 0});
    }

    // Plays one frame of each effect and drops the ones that have played out.
    void draw(Graphics g) {
        for (int i = 0; i < running.size(); i++) {
            int[] effect = (int[]) running.elementAt(i);
            Sprites.drawFrame(images, g, frames[modules[effect[2]][effect[3]]], params,
                    effect[0] - BattleState.cameraX, effect[1] - BattleState.cameraY, 0, false);
            if (++effect[3] == modules[effect[2]].length) {
                running.removeElementAt(i--);
            }
        }
        GameUtil.resetClip(g);
    }
}
