package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Numbers that rise from where they were spawned and fade out.
 */
public final class Effects {
    // each entry is {value, x, y, type, age}; x and y are on the screen
    private static final Vector effects = new Vector();

    public static final void spawnEffect(int kind, int value, int x, int y, int type, int age) {
        effects.addElement(new int[] {value, x, y, type, age});
    }

    public static final void draw(Graphics g) {
        g.setClip(0, 0, 128, 160);
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effects.elementAt(i);
            Collision.drawOutlinedString(g, "-" + effect[0], effect[1], effect[2] - 25 - effect[4] * 2, 33, effect[3] == 1 ? 0xff0000 : 0xffffff, 0);
            if (++effect[4] >= 20) {
                effects.removeElementAt(i);
            }
        }
    }

    public static final void clear() {
        effects.removeAllElements();
    }
}
