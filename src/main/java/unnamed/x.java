/*
 * Splits the canvas area into an upper and a lower z panel and routes keys: left or right switches
 * the active panel, and every other key goes to the active panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Panel controller: two panels, one above the other. */
public class x {
    public int active = 0;
    private final z[] panels = new z[2];
    private int count = 0;
    final bw screen;

    public x(bw screen) {
        this.screen = screen;
    }

    public void a(z panel) {
        // There is room for only two panels, and paint expects both to have been added.
        panels[count++] = panel;
    }

    void paint(Graphics g, int width, int height) {
        int half = height / 2;
        panels[0].paint(g, 0, width, half, active == 0);
        panels[1].paint(g, half, width, height - half, active == 1);
    }

    void keyPressed(int action, int keyCode) {
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            active = 1 - active;
            screen.repaint();
        } else {
            panels[active].keyPressed(action, keyCode);
        }
    }
}
