/*
 * Checks that an adventure left mid-tower is resumed from the main menu after a restart, and that
 * a phone with no game played offers nothing extra. It also checks that hiding the canvas stops
 * the game loop and brings it back at the main menu. Restarts go through new Phone(phone), which
 * quits the old MIDlet and reuses its record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** An unfinished game is kept when the program ends and offered as Continue on the next start. */
public class SaveGameTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) phone.quit();
    }

    @Test
    public void aGameEndedMidTowerResumesThereWithContinue() throws Exception {
        phone = Phone.startAdventure();
        phone.nextTower();
        // The move-right key depends on orientation, as in Phone.climb; holding it walks the
        // player along tower 2, and the pause lets the player settle.
        int right = phone.getBoolean("TreasureTowers", "portrait") ? Phone.RIGHT : Phone.UP;
        phone.down(right);
        Thread.sleep(400);
        phone.up(right);
        Thread.sleep(600);
        int score = phone.getInt("TreasureTowers", "score");
        int x = phone.getInt("PlatformerEngine", "playerX");
        assertTrue(score > 0);
        assertTrue(x > 4096);
        // Quitting ends the MIDlet mid-tower; after the restart, fire on the preselected string 45
        // resumes the game with tower, score, remainingTowers, mode 0 and position as they were.
        phone = new Phone(phone);
        phone.waitForScreen(1);
        assertEquals(Boolean.FALSE, phone.call("TreasureTowers", "hasSavedGame"));
        assertEquals(phone.string(45), phone.selected());
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        assertEquals(2, phone.getInt("PlatformerEngine", "levelIndex"));
        assertEquals(score, phone.getInt("TreasureTowers", "score"));
        assertEquals(3, phone.getInt("TreasureTowers", "remainingTowers"));
        assertEquals(0, phone.getInt("TreasureTowers", "gameMode"));
        assertEquals(x, phone.getInt("PlatformerEngine", "playerX"));
    }

    @Test
    public void withNoSaveTheNextStartOffersNoContinue() throws Exception {
        phone = new Phone();
        phone.waitForScreen(1);
        phone = new Phone(phone);
        phone.waitForScreen(1);
        // With nothing saved, the first menu row is null and the cursor starts on string 32.
        assertNull(((String[]) phone.get("MenuCanvas", "menuItems"))[0]);
        assertEquals(phone.string(32), phone.selected());
    }

    @Test
    public void hidingTheCanvasStopsTheLoopAndSendsPlayToTheMenu() throws Exception {
        phone = Phone.startAdventure();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        // Showing a form in place of the canvas takes the canvas off screen; the loop then ends,
        // play gives way to menu screen 1, and no player is current.
        display.setCurrent(new Form(""));
        phone.waitFor("the loop to stop", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.get("TreasureTowers", "gameThread") == null && !phone.getBoolean("TreasureTowers", "menuActive");
            }
        }, 5000);
        assertEquals(1, phone.getInt("MenuCanvas", "currentState"));
        assertNull(phone.get("TreasureTowers", "currentPlayer"));
        // Putting the canvas back starts a new loop, with string 45 preselected and the menu music
        // as the current player.
        display.setCurrent(canvas);
        phone.waitFor("the loop to run", new Phone.Check() {
            public boolean ok() throws Exception { return phone.get("TreasureTowers", "gameThread") != null; }
        }, 5000);
        phone.waitForScreen(1);
        assertEquals(phone.string(45), phone.selected());
        phone.waitFor("the menu music", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.get("TreasureTowers", "currentPlayer") == phone.get("TreasureTowers", "menuMusic");
            }
        }, 5000);
    }
}
