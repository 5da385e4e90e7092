/*
 * Starts program F once for the class and waits for its probe to report it started. It then
 * checks, through FProbe, text lookup, placeholder filling, money formatting and font width
 * measurement, and stops the MIDlet after all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Program F's built texts and font, read back through the game's own text and font code. */
public class FDataTest {
    private static Emulator f;

    @BeforeClass
    public static void start() throws Exception {
        f = Emulator.start("unnamed.FGApp", false);
        f.await(true, 10000, "FProbe", "started");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stays null when Emulator.start threw in the class setup, and stopping is then skipped.
        if (f != null) {
            f.stop();
        }
    }

    @Test
    public void textsFillTheirPlaceholders() throws Exception {
        assertEquals("New Game", f.probe("FProbe", "text", 6));
        assertEquals("Max wins!", f.probe("FProbe", "format", 159, "Max"));
        assertEquals("$1,250,000", f.probe("FProbe", "money", 1250000));
    }

    @Test
    public void fontMeasuresItsGlyphs() throws Exception {
        // Only the relation is asserted, not the pixel widths: the narrow string must have some
        // width and four wide glyphs must measure more than four narrow ones.
        int narrow = (Integer) f.probe("FProbe", "width", "iiii");
        int wide = (Integer) f.probe("FProbe", "width", "MMMM");
        assertTrue(narrow > 0);
        assertTrue(wide > narrow);
    }
}
