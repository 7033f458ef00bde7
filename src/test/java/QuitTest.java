import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting ends the MIDlet, so it runs in a JVM of its own. */
public class QuitTest extends GameHarness {

    @Test
    public void rightSoftKeyQuits() {
        // After key code -7, the bridge must report a MIDlet other than the game's.
        tap(-7);
        assertNotSame(GameUtil.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
