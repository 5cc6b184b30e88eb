package unnamed;

/** The progress handle an operation gets: its bar and a cancelled flag. */
public class ac {
    public bp a;
    volatile boolean cancelled;

    public ac(bp bar) {
        a = bar;
    }

    // shows the bar; flag: the operation can be cancelled
    public void a(boolean flag) {
        cancelled = false;
        a.text = "";
        a.done = 0;
        a.total = 0;
        a.cancellable = flag;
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
