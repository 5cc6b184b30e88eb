package unnamed;

/** An error with a message for the user. */
public class bt extends Exception {

    /**
     * Carries only a message, with no cause attached.
     */
    public bt(String message) {
        super(message);
    }
}
