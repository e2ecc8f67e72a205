/*
 * Drives the main menu's screens with key presses through Phone and checks the game's static
 * fields after each step. Each test begins at the main menu through start, which skips the splash
 * the way a player would. Two tests restart on the same record stores to check that the high-score
 * table, orientation and sound mode are kept. The key helpers here and Phone's downKey choose the
 * key that means up or down for the current orientation, since in landscape the keys turn a
 * quarter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The main menu's high scores, settings and help screens. */
public class MenusTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) phone.quit();
    }

    private void start() throws Exception {
        start(null);
    }

    /** Starts the phone (again, after the one given) and skips the splash with a key, as a player would. */
    private void start(Phone before) throws Exception {
        // A given phone is quit first and its record stores reused; the splash is screen 9, and
        // its key only counts once the input delay has run out.
        phone = new Phone(before);
        phone.waitForScreen(9);
        phone.waitForKeys();
        phone.key(Phone.FIRE);
        phone.waitForScreen(1);
    }

    private int upKey() throws Exception {
        // Counterpart of Phone.downKey: up is UP in portrait and LEFT in landscape.
        return phone.getBoolean("TreasureTowers", "portrait") ? Phone.UP : Phone.LEFT;
    }

    private String[] items() throws Exception {
        return (String[]) phone.get("MenuCanvas", "menuItems");
    }

    private int menuMusicState() throws Exception {
        // The menu music's Player state: STARTED while it plays, PREFETCHED when it is loaded but
        // not playing.
        return ((Player) phone.get("TreasureTowers", "menuMusic")).getState();
    }

    @Test
    public void yesEmptiesTheHighScoreTableAndNoKeepsIt() throws Exception {
        start();
        // The end of a game with a score for the table opens the name entry.
        phone.set("TreasureTowers", "score", Integer.valueOf(700));
        // Opens the name entry straight away with score 700 set; fire adds the first letter, A,
        // and SOFT2 confirms the name.
        phone.call("MenuCanvas", "setScreen", 8);
        phone.waitForScreen(8);
        phone.key(Phone.FIRE);
        phone.key(Phone.SOFT2);
        // The table has nothing to set up, so it is never marked as set up.
        assertEquals(3, phone.getInt("MenuCanvas", "currentState"));
        assertEquals(700, ((int[]) phone.get("TreasureTowers", "highScores"))[0]);
        assertEquals("A", ((String[]) phone.get("TreasureTowers", "highScoreNames"))[0]);
        // 700 beats every row of the empty table, so it is rank 1; scoreEntered stays true until
        // the table is left.
        assertEquals(1, phone.getInt("MenuCanvas", "newScoreRank"));
        assertTrue(phone.getBoolean("MenuCanvas", "scoreEntered"));
        phone.key(Phone.SOFT2);
        phone.waitForScreen(2);
        assertFalse(phone.getBoolean("MenuCanvas", "scoreEntered"));

        // The item string 8 opens question screen 4 with string 34 preselected; firing on that
        // item keeps the 700.
        phone.choose(phone.string(8));
        phone.waitForScreen(4);
        assertEquals(phone.string(34), phone.selected());
        phone.key(Phone.FIRE);
        phone.waitForScreen(2);
        assertEquals(700, ((int[]) phone.get("TreasureTowers", "highScores"))[0]);

        phone.choose(phone.string(8));
        phone.waitForScreen(4);
        // Choosing string 97 instead empties every row, and the restart below shows that the empty
        // table was saved, with zeros and empty names.
        phone.choose(phone.string(97));
        phone.waitForScreen(2);
        assertArrayEquals(new int[5], (int[]) phone.get("TreasureTowers", "highScores"));

        start(phone);
        assertArrayEquals(new int[5], (int[]) phone.get("TreasureTowers", "highScores"));
        assertArrayEquals(new String[] {"", "", "", "", ""}, (String[]) phone.get("TreasureTowers", "highScoreNames"));
    }

    @Test
    public void orientationAndSoundSurviveARestart() throws Exception {
        start();
        phone.choose(phone.string(50));
        phone.waitForScreen(5);
        // The sound row comes first; in landscape the up key is "right".
        phone.key(Phone.UP);
        // Traced: UP on the first row takes soundMode from 1 to 2, and fire on the next row turns
        // the screen to portrait.
        assertEquals(2, phone.getInt("TreasureTowers", "soundMode"));
        phone.key(phone.downKey());
        phone.key(Phone.FIRE);
        assertTrue(phone.getBoolean("TreasureTowers", "portrait"));
        phone.key(Phone.SOFT2);
        phone.waitForScreen(1);

        start(phone);
        assertTrue(phone.getBoolean("TreasureTowers", "portrait"));
        assertEquals(2, phone.getInt("TreasureTowers", "soundMode"));
        phone.choose(phone.string(50));
        phone.waitForScreen(5);
        Thread.sleep(100);
        // Each row shows its label, a colon, and its current value in angle brackets.
        assertEquals(phone.string(52) + ": <" + phone.string(29) + ">", items()[0]);
        assertEquals(phone.string(95) + ": <" + phone.string(40) + ">", items()[1]);
    }

    @Test
    public void helpPagesScrollOnlyWithinTheirText() throws Exception {
        start();
        phone.choose(phone.string(19));
        phone.waitForScreen(10);
        phone.choose(phone.string(23));
        phone.waitForScreen(6);
        // The test needs more text lines than visible rows, or there would be nothing to scroll.
        int lines = ((Vector) phone.get("MenuCanvas", "howToPlayLines")).size();
        int rows = phone.getInt("MenuCanvas", "visibleRows");
        assertTrue(lines + " lines, " + rows + " rows", lines > rows);
        // Presses down one time more than lines minus rows; for example, 20 lines in 8 rows take
        // 13 presses, so the last press checks that the offset stops at 12.
        for (int i = rows; i <= lines; i++) phone.key(phone.downKey());
        assertEquals(lines - rows, phone.getInt("MenuCanvas", "scrollOffset"));
        assertEquals(((Vector) phone.get("MenuCanvas", "howToPlayLines")).lastElement(), items()[rows - 1]);
        phone.key(upKey());
        assertEquals(lines - rows - 1, phone.getInt("MenuCanvas", "scrollOffset"));
        phone.key(Phone.SOFT2);
        phone.waitForScreen(10);

        // The controls page starts at offset 0, up there stays at 0, and one press down puts its
        // second line in the first row.
        phone.choose(phone.string(11));
        phone.waitForScreen(7);
        assertEquals(0, phone.getInt("MenuCanvas", "scrollOffset"));
        phone.key(upKey());
        assertEquals(0, phone.getInt("MenuCanvas", "scrollOffset"));
        phone.key(phone.downKey());
        assertEquals(1, phone.getInt("MenuCanvas", "scrollOffset"));
        assertEquals(((Vector) phone.get("MenuCanvas", "controlsLines")).elementAt(1), items()[0]);
    }

    @Test
    public void soundModeDecidesWhatPlays() throws Exception {
        start();
        assertEquals(1, phone.getInt("TreasureTowers", "soundMode"));
        assertEquals(Player.STARTED, menuMusicState());
        phone.choose(phone.string(50));
        phone.waitForScreen(5);
        // Music only, effects only, off, music and effects: the menu music plays in the modes with music.
        int[] started = {Player.STARTED, Player.PREFETCHED, Player.PREFETCHED, Player.STARTED};
        for (int i = 0; i < 4; i++) {
            // Each press of UP on the sound row moves soundMode on by one and wraps 3 to 0,
            // visiting 2, 3, 0 and then 1.
            phone.key(Phone.UP);
            assertEquals((i + 2) % 4, phone.getInt("TreasureTowers", "soundMode"));
            assertEquals("mode " + (i + 2) % 4, started[i], menuMusicState());
        }

        // Stopping the game loop first leaves pendingPlayer to the calls below.
        phone.call("TreasureTowers", "stopThread");
        Thread.sleep(200);
        Object menu = phone.get("TreasureTowers", "menuMusic"), nordic = phone.get("TreasureTowers", "nordicMusic");
        // No WAV effect loads without a sound device, so the jump effect's slot gets a player here.
        Object jump = phone.get("TreasureTowers", "mayaMusic");
        ((Object[]) phone.get("TreasureTowers", "soundEffects"))[4] = jump;
        // Rows are sound modes and columns sound ids: id 18 queues the menu player and 17 the
        // nordic one in modes 1 and 2, id 4 queues the jump slot in modes 1 and 3, and mode 0
        // queues nothing.
        Object[][] played = {{null, null, null}, {menu, nordic, jump}, {menu, nordic, null}, {null, null, jump}};
        int[] ids = {18, 17, 4};
        for (int mode = 0; mode < 4; mode++) {
            phone.set("TreasureTowers", "soundMode", Integer.valueOf(mode));
            for (int i = 0; i < ids.length; i++) {
                // Clearing pendingPlayer first makes a skipped sound show as null rather than as
                // the last player queued.
                phone.set("TreasureTowers", "pendingPlayer", null);
                phone.call("TreasureTowers", "playSound", ids[i]);
                assertSame("mode " + mode + ", sound " + ids[i], played[mode][i], phone.get("TreasureTowers", "pendingPlayer"));
            }
        }
    }

    @Test
    public void settingsKeysTurnWithTheScreen() throws Exception {
        start();
        phone.choose(phone.string(50));
        phone.waitForScreen(5);
        // Landscape: right and left move between the rows, up and down change the value.
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.getInt("MenuCanvas", "settingsRow"));
        phone.key(Phone.LEFT);
        assertEquals(2, phone.getInt("MenuCanvas", "settingsRow"));
        phone.key(Phone.DOWN);
        assertEquals(0, phone.getInt("TreasureTowers", "soundMode"));
        phone.key(Phone.UP);
        assertEquals(1, phone.getInt("TreasureTowers", "soundMode"));
        // Down to the orientation row, and "right" turns the screen.
        phone.key(Phone.RIGHT);
        phone.key(Phone.UP);
        assertTrue(phone.getBoolean("TreasureTowers", "portrait"));
        // Portrait: the keys are the screen's own.
        phone.key(Phone.UP);
        assertEquals(2, phone.getInt("MenuCanvas", "settingsRow"));
        phone.key(Phone.LEFT);
        assertEquals(0, phone.getInt("TreasureTowers", "soundMode"));
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.getInt("TreasureTowers", "soundMode"));
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.getInt("MenuCanvas", "settingsRow"));
    }
}
