package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Harness {

    @Test
    public void startsWithTwoPanelsAndTheRoots() throws Exception {
        assertTrue(lists(0, "c") && lists(0, "e"));
        assertEquals(0, listing(1).length);
        paint();
    }
}
