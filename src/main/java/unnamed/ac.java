/*
 * Ties the held bp to a cancelled flag: show resets the flag and all counters, start sets a label
 * and a total, advance adds to the done count, and hide closes the bar, each of these calling
 * update after changing the fields.
 */
package unnamed;

/** The progress handle an operation gets: its bar and a cancelled flag. */
public class ac {
    public bp a;
    volatile boolean cancelled;

    public ac(bp bar) {
        a = bar;
    }

    public void show(boolean cancellable) {
        cancelled = false;
        a.text = "";
        a.done = 0;
        a.total = 0;
        a.cancellable = cancellable;
        a.shown = true;
        a.update();
    }

    void start(String text, long total) {
        a.text = text;
        a.done = 0;
        a.total = total;
        a.update();
    }

    void advance(long count) {
        a.done += count;
        a.update();
    }

    void hide() {
        a.shown = false;
        a.update();
    }
}
