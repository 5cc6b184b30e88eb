/*
 * Hosts one canvas that shows either the two-panel view or the text editor, with an optional popup
 * menu and the progress box painted over it. Setting a panel view clears the editor and the other
 * way round, so at most one of them is painted. In landscape the content is painted into an
 * off-screen image with width and height swapped, then drawn rotated, and game actions are
 * remapped to match. A key press goes first to the progress cancel, then to the open menu, then to
 * the panels or the editor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnenor.ElneNor;

/** The Canvas of the main screen and of the editor screen. */
public class bw extends Canvas implements CommandListener {
    public o a_4;
    public bp a_5;
    private final ElneNor midlet;
    private o openMenu;
    private x panels;
    private bd editor;
    private boolean landscape;
    private boolean fullScreen;

    public bw(ElneNor midlet, boolean landscape) {
        this.midlet = midlet;
        this.landscape = landscape;
        a_5 = new bp(this);
        addCommand(new Command("Меню", Command.SCREEN, 1));
        setCommandListener(this);
    }

    /**
     * The command opens the root menu a_4 at its first item, so a_4 must be set before any command
     * arrives.
     */
    public void commandAction(Command c, Displayable d) {
        a_4.selected = 0;
        b(a_4);
    }

    // the open menu node, null closes the menu
    public void b(o node) {
        openMenu = node;
        repaint();
    }

    public void a(x content) {
        panels = content;
        editor = null;
        repaint();
    }

    public void a(bd content) {
        editor = content;
        panels = null;
        repaint();
    }

    public void a(boolean landscape) {
        this.landscape = landscape;
        repaint();
    }

    public void a_5() {
        fullScreen = !fullScreen;
        setFullScreenMode(fullScreen);
        repaint();
    }

    public boolean b_2() {
        return fullScreen;
    }

    // size of the content as it is drawn, turned in landscape
    int contentWidth() {
        return landscape ? getHeight() : getWidth();
    }

    int contentHeight() {
        return landscape ? getWidth() : getHeight();
    }

    protected void paint(Graphics g) {
        if (!landscape) {
            paintContent(g, getWidth(), getHeight());
            return;
        }
        // The image is sized height by width so the content is laid out as if the screen were
        // turned; TRANS_ROT90 turns it back onto the real canvas. A new image is made on each
        // paint.
        Image image = Image.createImage(getHeight(), getWidth());
        paintContent(image.getGraphics(), getHeight(), getWidth());
        g.drawRegion(image, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    private void paintContent(Graphics g, int width, int height) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (panels != null) {
            panels.paint(g, width, height);
        } else if (editor != null) {
            editor.paint(g, width, height);
        }
        if (openMenu != null) {
            openMenu.paint(g, width, height);
        }
        a_5.paint(g, width, height);
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        // While a cancellable progress box is shown, key codes -7 and -8 cancel the job and are
        // not passed on.
        if (a_5.shown && a_5.cancellable && (keyCode == -7 || keyCode == -8)) {
            midlet.progressBarCancel();
            return;
        }
        int action = 0;
        // getGameAction throws on key codes it does not accept; action then stays 0, and the
        // handlers see only the raw key code.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (landscape) {
            // the picture is turned clockwise, so the keys turn with it
            if (action == UP) {
                action = LEFT;
            } else if (action == DOWN) {
                action = RIGHT;
            } else if (action == LEFT) {
                action = DOWN;
            } else if (action == RIGHT) {
                action = UP;
            }
        }
        if (openMenu != null) {
            openMenu.keyPressed(action, keyCode);
        } else if (panels != null) {
            panels.keyPressed(action, keyCode);
        } else if (editor != null) {
            editor.keyPressed(action);
        }
    }
}
