/*
 * Shows a text buffer wrapped to the screen width under a title bar drawn from a_2, with an
 * optional search match drawn inverted. layout builds lineStarts, the character offset where each
 * wrapped line begins; scrolling, painting, the on-screen offsets and search positioning all work
 * as line indexes into that table. Any change to the text or font therefore has to run layout
 * again, as a(StringBuffer) does. Running out of memory during layout and asking for a font the
 * device lacks both come back as bt.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnenor.ElneNor;

/** Text editor view: wraps a buffer to the screen width and scrolls through it. */
public class bd {
    public String a_2 = "";
    private final bw screen;
    private final ElneNor midlet;
    private StringBuffer text;
    private int[] lineStarts = new int[1];
    private int lineCount = 1;
    private int topLine = 0;
    private int background = 0xFFFFFF;
    private int foreground = 0;
    private Font font = Font.getDefaultFont();
    private int matchStart = -1;
    private int matchEnd = -1;

    public bd(bw screen, ElneNor midlet, String text, ay settings) {
        this.screen = screen;
        this.midlet = midlet;
        // No layout runs here, so until a(StringBuffer) or a font change is called, the whole text
        // counts as a single line.
        this.text = new StringBuffer(text);
    }

    // shows the buffer, keeping the top line where it was when possible
    public void a(StringBuffer buffer) throws bt {
        // The old top line's offset is taken before the line table changes and then mapped into
        // the new layout, limited to the new length.
        int topOffset = lineStarts[topLine];
        text = buffer;
        matchStart = -1;
        layout();
        topLine = lineOf(Math.min(topOffset, text.length()));
        screen.repaint();
    }

    private void layout() throws bt {
        try {
            // Four pixels are taken off because characters are drawn from x = 2.
            int width = screen.contentWidth() - 4;
            int[] starts = new int[64];
            int count = 1;
            int lineWidth = 0;
            int lastSpace = -1;
            int length = text.length();
            for (int index = 0; index < length; index++) {
                char c = text.charAt(index);
                int breakAt = -1;
                if (c == '\n') {
                    breakAt = index + 1;
                } else {
                    lineWidth += font.charWidth(c);
                    if (c == ' ') {
                        lastSpace = index;
                    }
                    // A line breaks once it is too wide, but never on its own first character, so
                    // a glyph wider than the screen still gets a line. With a width of 40 and
                    // 8-pixel glyphs, aaaa bbbbbb reaches 48 at the first b, and the break falls
                    // after the space at offset 4, giving breakAt 5.
                    if (lineWidth > width && index > starts[count - 1]) {
                        breakAt = lastSpace >= starts[count - 1] ? lastSpace + 1 : index;
                    }
                }
                if (breakAt != -1) {
                    if (count == starts.length) {
                        int[] grown = new int[count * 2];
                        System.arraycopy(starts, 0, grown, 0, count);
                        starts = grown;
                    }
                    starts[count++] = breakAt;
                    lineWidth = 0;
                    // The characters carried onto the new line are measured again, so a word moved
                    // down counts toward the next break; after a newline the loop does not run and
                    // the width starts at 0.
                    for (int position = breakAt; position <= index; position++) {
                        lineWidth += font.charWidth(text.charAt(position));
                    }
                    lastSpace = -1;
                }
            }
            // The table is replaced only after the whole pass, so an OutOfMemoryError leaves the
            // previous layout in place.
            lineStarts = starts;
            lineCount = count;
        } catch (OutOfMemoryError e) {
            throw new bt("Недостаточно памяти");
        }
    }

    private int lineOf(int offset) {
        int line = 0;
        // Linear scan for the last line that starts at or before the offset.
        while (line + 1 < lineCount && lineStarts[line + 1] <= offset) {
            line++;
        }
        return line;
    }

    private int visibleLines() {
        // One font height is kept for the title bar, and at least one row is always counted; a
        // content height of 200 with a 16-pixel font gives (200-16)/16 = 11 rows.
        return Math.max(1, (screen.contentHeight() - font.getHeight()) / font.getHeight());
    }

    // offset of the first character on screen
    public int a_2() {
        return lineStarts[topLine];
    }

    // offset past the last character on screen
    public int b_2() {
        int line = topLine + visibleLines();
        // When the page runs past the last line, the end is the text length.
        return line < lineCount ? lineStarts[line] : text.length();
    }

    public void c(int rgb) {
        background = rgb;
        screen.repaint();
    }

    public void d(int rgb) {
        foreground = rgb;
        screen.repaint();
    }

    // sets the font; -1 keeps that part
    public void a(int face, int style, int size) throws bt {
        try {
            // Each -1 is replaced by the current font's face, style or size.
            font = Font.getFont(face == -1 ? font.getFace() : face, style == -1 ? font.getStyle() : style,
                    size == -1 ? font.getSize() : size);
        } catch (IllegalArgumentException e) {
            throw new bt("Шрифт недоступен");
        }
        // Glyph widths change with the font, so the same buffer is laid out again.
        a(text);
    }

    // finds text from the last match (again) or from the top of the page
    public void a(String find, boolean again, boolean forward) {
        String content = text.toString();
        // Searching again starts one character past the last match going forward or one before it
        // going backward; otherwise it starts at the top of the page.
        int from = again && matchStart != -1 ? matchStart + (forward ? 1 : -1) : lineStarts[topLine];
        int found = -1;
        if (forward) {
            found = content.indexOf(find, Math.max(0, from));
        } else {
            // The backward scan starts no later than the last offset where the whole search string
            // still fits, and the comparison is case-sensitive; a start below 0 finds nothing.
            for (int index = Math.min(from, content.length() - find.length()); index >= 0; index--) {
                if (content.regionMatches(false, index, find, 0, find.length())) {
                    found = index;
                    break;
                }
            }
        }
        if (found == -1) {
            midlet.showError("Не найдено: " + find);
            return;
        }
        matchStart = found;
        matchEnd = found + find.length();
        // The line holding the match becomes the top line.
        topLine = lineOf(found);
        screen.repaint();
    }

    void keyPressed(int action) {
        if (action == Canvas.UP) {
            topLine = Math.max(0, topLine - 1);
        } else if (action == Canvas.DOWN) {
            // DOWN and RIGHT stop at the last line, so the page can scroll until only that line is
            // shown.
            topLine = Math.min(lineCount - 1, topLine + 1);
        } else if (action == Canvas.LEFT) {
            topLine = Math.max(0, topLine - visibleLines());
        } else if (action == Canvas.RIGHT) {
            topLine = Math.min(lineCount - 1, topLine + visibleLines());
        }
        screen.repaint();
    }

    void paint(Graphics g, int width, int height) {
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        int lineHeight = font.getHeight();
        // The title bar uses fixed colours, whatever colours were set.
        g.setColor(0x3060C0);
        g.fillRect(0, 0, width, lineHeight);
        g.setColor(0xFFFFFF);
        g.drawString(a_2, 2, 0, Graphics.TOP | Graphics.LEFT);
        int rows = visibleLines();
        for (int row = 0; row < rows && topLine + row < lineCount; row++) {
            int start = lineStarts[topLine + row];
            // A line ends where the next one begins, or at the text end for the last line.
            int end = topLine + row + 1 < lineCount ? lineStarts[topLine + row + 1] : text.length();
            int y = lineHeight * (row + 1);
            int x = 2;
            for (int index = start; index < end; index++) {
                char c = text.charAt(index);
                // Line breaks are skipped so no glyph is drawn for them.
                if (c == '\n' || c == '\r') {
                    continue;
                }
                int charWidth = font.charWidth(c);
                // Matched characters are drawn in the background colour on a block of the
                // foreground colour.
                if (index >= matchStart && index < matchEnd) {
                    g.setColor(foreground);
                    g.fillRect(x, y, charWidth, lineHeight);
                    g.setColor(background);
                } else {
                    g.setColor(foreground);
                }
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += charWidth;
            }
        }
    }
}
