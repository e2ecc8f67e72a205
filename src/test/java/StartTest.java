/*
 * Drives the game through a Phone harness to check startup. One test follows the splash into the
 * main menu, checks its items and moves the selection, then leaves with the second soft key. The
 * other presses fire during the splash's input delay and expects that press to have no effect,
 * while a later press reaches the menu. Each test creates its own Phone, and end() quits it
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Starting the game: the splash, then the main menu; back on the main menu ends it. */
public class StartTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        // Phone stays null if its constructor throws, so the check avoids a second error here.
        if (phone != null) phone.quit();
    }

    @Test
    public void startsThroughTheSplashToTheMainMenu() throws Exception {
        phone = new Phone();
        phone.waitForScreen(9);
        phone.waitForScreen(1);
        // The first menu item is expected to be null.
        assertArrayEquals(new String[] {null, phone.string(32), phone.string(21), phone.string(50), phone.string(19)},
                (String[]) phone.get("MenuCanvas", "menuItems"));
        assertEquals("Play", phone.selected());
        phone.key(phone.downKey());
        assertEquals("High scores", phone.selected());
        // Soft key 2 on the main menu ends the game, so the game thread field must be cleared.
        phone.key(Phone.SOFT2);
        assertNull(phone.get("TreasureTowers", "gameThread"));
    }

    @Test
    public void aKeyDuringTheSplashDelayIsIgnored() throws Exception {
        phone = new Phone();
        phone.waitFor("the splash's input delay", new Phone.Check() {
            public boolean ok() throws Exception {
                // Holds until the splash shows and delayTimer is still above 1, so the next press
                // lands inside the delay.
                return phone.getInt("MenuCanvas", "currentState") == 9 && phone.getInt("MenuCanvas", "delayTimer") > 1;
            }
        }, 10000);
        phone.key(Phone.FIRE);
        assertEquals(9, phone.getInt("MenuCanvas", "currentState"));
        // introDelay staying above 20 here and after waitForKeys shows the press did not cut the
        // splash short.
        assertTrue(phone.getInt("MenuCanvas", "introDelay") > 20);
        phone.waitForKeys();
        assertTrue(phone.getInt("MenuCanvas", "introDelay") > 20);
        phone.key(Phone.FIRE);
        // A press after waitForKeys leaves the splash for the main menu, state 1.
        assertEquals(1, phone.getInt("MenuCanvas", "currentState"));
    }
}
