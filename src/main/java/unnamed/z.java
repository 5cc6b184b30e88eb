/*
 * Shows one directory listing in the two-panel view. a sets a new listing sorted with folders
 * first and then by name, clears the marks and resets the cursor. paint draws a path bar and the
 * visible rows, and records how many rows fit, which cursor scrolling then uses. Keys move the
 * cursor, toggle marks with #, go up with *, and on fire enter a folder or open a file through the
 * midlet. a_2 gives the entries a job should act on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnenor.ElneNor;

/** A file panel: a sorted listing with a cursor and marks. */
public class z {
    private final x controller;
    private final ElneNor midlet;
    private r[] entries = new r[0];
    private String path = "";
    private int cursor = 0;
    private int top = 0;
    private int rows = 1;

    public z(x controller, ElneNor midlet) {
        this.controller = controller;
        this.midlet = midlet;
    }

    // shows a listing: folders first, then files, each by name
    public void a(r[] list, String path) {
        // Insertion sort into a new array; comesBefore is strict, so equal entries keep their
        // order. Clearing the mark flag (4) here means marks never survive a new listing.
        r[] sorted = new r[list.length];
        for (int index = 0; index < list.length; index++) {
            r entry = list[index];
            entry.a((byte) 4, false);
            int position = index;
            while (position > 0 && comesBefore(entry, sorted[position - 1])) {
                sorted[position] = sorted[position - 1];
                position--;
            }
            sorted[position] = entry;
        }
        entries = sorted;
        this.path = path;
        cursor = 0;
        top = 0;
        controller.screen.repaint();
    }

    private static boolean comesBefore(r first, r second) {
        // Directories (flag 3) sort before files; names are then compared with String.compareTo,
        // which is case-sensitive, so "B" sorts before "a".
        if (first.a() != second.a()) {
            return first.a();
        }
        return first.d.compareTo(second.d) < 0;
    }

    // the entry under the cursor
    public r a() {
        return entries.length == 0 ? null : entries[cursor];
    }

    // the marked entries, or the one under the cursor when none is marked
    public r[] a_2() {
        int marked = 0;
        for (int index = 0; index < entries.length; index++) {
            if (entries[index].a((byte) 4)) {
                marked++;
            }
        }
        if (marked == 0) {
            // With nothing marked, the entry under the cursor is used alone; an empty listing
            // gives an empty array, never null.
            return entries.length == 0 ? new r[0] : new r[] {entries[cursor]};
        }
        r[] result = new r[marked];
        marked = 0;
        for (int index = 0; index < entries.length; index++) {
            if (entries[index].a((byte) 4)) {
                result[marked++] = entries[index];
            }
        }
        return result;
    }

    public void a(boolean mark) {
        for (int index = 0; index < entries.length; index++) {
            entries[index].a((byte) 4, mark);
        }
        controller.screen.repaint();
    }

    void keyPressed(int action, int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            if (entries.length != 0) {
                // # toggles the mark and steps down, so repeated presses mark a run of entries;
                // past the last entry the cursor wraps to the top.
                entries[cursor].a((byte) 4, !entries[cursor].a((byte) 4));
                moveCursor(1);
            }
        } else if (keyCode == Canvas.KEY_STAR) {
            midlet.cdParentDir(this);
        } else if (action == Canvas.UP) {
            moveCursor(-1);
        } else if (action == Canvas.DOWN) {
            moveCursor(1);
        } else if (action == Canvas.FIRE && entries.length != 0) {
            if (entries[cursor].a()) {
                midlet.changeDir(entries[cursor].d, this);
            } else {
                midlet.openFile();
            }
        }
        controller.screen.repaint();
    }

    private void moveCursor(int step) {
        if (entries.length == 0) {
            return;
        }
        // The cursor wraps at both ends, then top scrolls so the cursor stays within the rows last
        // painted; e.g. with rows 5, top 0 and cursor 5, top becomes 1.
        cursor = (cursor + step + entries.length) % entries.length;
        if (cursor < top) {
            top = cursor;
        } else if (cursor >= top + rows) {
            top = cursor - rows + 1;
        }
    }

    void paint(Graphics g, int y, int width, int height, boolean active) {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        g.setColor(active ? 0x3060C0 : 0xA0A0A0);
        g.fillRect(0, y, width, lineHeight);
        g.setColor(0xFFFFFF);
        g.drawString(path, 2, y, Graphics.TOP | Graphics.LEFT);
        // The path bar takes one line, and at least one row is kept even on a tiny panel.
        rows = Math.max(1, (height - lineHeight) / lineHeight);
        for (int row = 0; row < rows && top + row < entries.length; row++) {
            r entry = entries[top + row];
            int rowY = y + lineHeight * (row + 1);
            if (active && top + row == cursor) {
                g.setColor(0xC0D8FF);
                g.fillRect(0, rowY, width, lineHeight);
            }
            g.setColor(entry.a((byte) 4) ? 0xC00000 : 0);
            g.drawString(entry.a() ? "[" + entry.d + "]" : entry.d, 2, rowY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
