/*
 * Holds the state of a progress box (label, done and total counts, whether it is shown or
 * cancellable) that its owning canvas paints over the bottom of its content. Callers set the
 * fields and then call update to ask for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Progress bar painted over the bottom of its screen. */
public class bp {
    String text = "";
    long done;
    long total;
    boolean shown;
    boolean cancellable;
    private final Canvas screen;

    bp(Canvas screen) {
        this.screen = screen;
    }

    void update() {
        screen.repaint();
    }

    void paint(Graphics g, int width, int height) {
        if (!shown) {
            return;
        }
        int lineHeight = g.getFont().getHeight();
        int top = height - 2 * lineHeight - 6;
        g.setColor(0xFFFFFF);
        g.fillRect(0, top, width, height - top);
        g.setColor(0);
        g.drawRect(0, top, width - 1, height - top - 1);
        g.drawString(text, 3, top + 2, Graphics.TOP | Graphics.LEFT);
        int barWidth = width - 6;
        // The fill width is the bar width times done over total, with done capped at total,
        // computed in long; e.g. bar 100 with 50 of 200 done gives 25, and a zero total gives an
        // empty bar.
        int filled = total > 0 ? (int) (barWidth * Math.min(done, total) / total) : 0;
        g.drawRect(3, top + lineHeight + 2, barWidth - 1, lineHeight - 1);
        g.setColor(0x3060C0);
        g.fillRect(3, top + lineHeight + 2, filled, lineHeight);
    }
}
