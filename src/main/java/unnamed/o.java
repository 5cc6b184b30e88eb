/*
 * Represents one level of a tree of popup menus on the bw canvas: each node holds item labels, an
 * optional child node per item, and a link back to its parent. Up and down move the selection with
 * wrap-around. Fire or right on an item with a child opens that child; fire on a leaf closes the
 * menu and reports the item index together with the node's id d. Left or key code -8 goes back to
 * the parent, which closes the menu at the root.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnenor.ElneNor;

/** A menu node, painted as a popup list by its screen. */
public class o {
    private static int nextId = 0;

    public int d;
    private final String[] items;
    private final o[] children;
    private o parent;
    private final bw screen;
    private final ElneNor midlet;
    int selected = 0;

    public o(String[] items, bw screen, ElneNor midlet) {
        this.items = items;
        this.children = new o[items.length];
        this.screen = screen;
        this.midlet = midlet;
        // Ids come from a static counter, so d gives the creation order across all nodes, starting
        // at 0.
        d = nextId++;
    }

    public void a(o child, int index) {
        children[index] = child;
        child.parent = this;
    }

    void keyPressed(int action, int keyCode) {
        if (action == Canvas.UP) {
            // Adding items.length - 1 before the modulo wraps from the first item to the last
            // without a negative remainder; e.g. with 3 items, 0 becomes 2.
            selected = (selected + items.length - 1) % items.length;
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % items.length;
        } else if ((action == Canvas.FIRE || action == Canvas.RIGHT) && children[selected] != null) {
            children[selected].selected = 0;
            screen.b(children[selected]);
            return;
        } else if (action == Canvas.FIRE) {
            screen.b(null);
            midlet.menuCommandAction(selected, d);
            return;
        } else if (action == Canvas.LEFT || keyCode == -8) {
            screen.b(parent);
            return;
        }
        screen.repaint();
    }

    void paint(Graphics g, int width, int height) {
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;
        int menuWidth = 0;
        for (int index = 0; index < items.length; index++) {
            menuWidth = Math.max(menuWidth, font.stringWidth(items[index].trim() + " >") + 8);
        }
        menuWidth = Math.min(menuWidth, width);
        int menuHeight = lineHeight * items.length + 2;
        // The popup is anchored at the bottom left; when it is taller than the area, top is
        // clamped to 0 and the lower items run off the bottom.
        int top = Math.max(0, height - menuHeight);
        g.setColor(0xF0F0E0);
        g.fillRect(0, top, menuWidth, menuHeight);
        g.setColor(0);
        g.drawRect(0, top, menuWidth - 1, menuHeight - 1);
        for (int index = 0; index < items.length; index++) {
            int y = top + 1 + index * lineHeight;
            if (index == selected) {
                g.setColor(0x3060C0);
                g.fillRect(1, y, menuWidth - 2, lineHeight);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.drawString(items[index].trim(), 4, y + 1, Graphics.TOP | Graphics.LEFT);
            if (children[index] != null) {
                g.drawString(">", menuWidth - 4, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
