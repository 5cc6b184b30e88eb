/*
 * Paints a full-screen splash: the canvas is filled white and the text is drawn in black, centred
 * across and centred down by the font height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Splash screen: a text centred on white. */
public class bn extends Canvas {
    private final String text;

    public bn(String text) {
        this.text = text;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(text, getWidth() / 2, (getHeight() - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }
}
