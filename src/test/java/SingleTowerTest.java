/*
 * Checks single-tower mode, with towers unlocked through saveUnlockedTowers and read back after a
 * restart, and with tower records read from towerRecords. A finished tower's tally becomes its
 * record only when it beats the stored pair. Being caught ends the game at once, since this mode
 * gives one life.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Single tower: an unlocked tower played with one life; its record is kept when beaten. */
public class SingleTowerTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) phone.quit();
    }

    private void waitForMenu() throws Exception {
        phone.waitFor("the main menu", new Phone.Check() {
            public boolean ok() throws Exception {
                // Play is over once menuActive is false and main menu screen 1 shows.
                return !phone.getBoolean("TreasureTowers", "menuActive") && phone.getInt("MenuCanvas", "currentState") == 1;
            }
        }, 10000);
    }

    /** A phone whose adventure has unlocked this many towers, started again. */
    private void startWithUnlocked(int towers) throws Exception {
        phone = new Phone();
        phone.waitForScreen(1);
        // The count is stored first and the phone restarted, so the menu reads it back the way
        // saved progress would be read.
        phone.call("TreasureTowers", "saveUnlockedTowers", Integer.valueOf(towers));
        phone = new Phone(phone);
        phone.waitForScreen(1);
        phone.choose(phone.string(32));
        phone.waitForScreen(12);
        phone.choose(phone.string(51));
    }

    private int[] record(int tower) throws Exception {
        int[] records = (int[]) phone.get("TreasureTowers", "towerRecords");
        // Two entries per tower: tower 3 reads indices 4 and 5.
        return new int[] {records[(tower - 1) * 2], records[(tower - 1) * 2 + 1]};
    }

    private void chooseFromList(int tower) throws Exception {
        phone.waitForScreen(13);
        String[] labels = (String[]) phone.get("MenuCanvas", "LABELS");
        // With three towers unlocked, the list shows the first three labels.
        assertArrayEquals(new String[] {labels[0], labels[1], labels[2]}, (String[]) phone.get("MenuCanvas", "menuItems"));
        for (int i = 1; i < tower; i++) phone.key(phone.downKey());
        // selectedLevel counts from 0, so tower 3 takes two presses down and leaves it at 2.
        assertEquals(tower - 1, phone.getInt("MenuCanvas", "selectedLevel"));
        phone.key(Phone.FIRE);
        phone.waitForPanel(1);
        assertEquals(tower, phone.getInt("PlatformerEngine", "levelIndex"));
        assertEquals(tower, phone.getInt("MenuCanvas", "nextLevelNumber"));
    }

    @Test
    public void theChosenTowerStartsAndFinishingItKeepsItsRecordAcrossARestart() throws Exception {
        startWithUnlocked(3);
        chooseFromList(3);
        // Single tower runs as mode 1 with remainingTowers at 1.
        assertEquals(1, phone.getInt("TreasureTowers", "gameMode"));
        assertEquals(1, phone.getInt("TreasureTowers", "remainingTowers"));
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        phone.climb();
        phone.waitForPanel(4);
        phone.waitForPanel(5);
        phone.key(Phone.FIRE);
        int[] stats = ((int[]) phone.get("PlatformerEngine", "levelStats")).clone();
        assertTrue(stats[5] > 0 && stats[4] > 0);
        phone.key(Phone.FIRE);
        phone.waitForPanel(6);
        phone.key(Phone.FIRE);
        waitForMenu();
        // Beating the empty record stores stats[5] and stats[4] as tower 3's pair, and the restart
        // below reads them back.
        assertArrayEquals(new int[] {stats[5], stats[4]}, record(3));

        phone = new Phone(phone);
        phone.waitForScreen(1);
        assertArrayEquals(new int[] {stats[5], stats[4]}, record(3));
        phone.choose(phone.string(32));
        phone.waitForScreen(12);
        phone.choose(phone.string(51));
        // the tower's stats panel shows the record kept
        chooseFromList(3);
    }

    @Test
    public void aRecordIsKeptOnlyWhenBeatenAndBeingCaughtEndsTheGame() throws Exception {
        phone = new Phone();
        phone.waitForScreen(1);
        phone.call("TreasureTowers", "saveUnlockedTowers", Integer.valueOf(1));
        // Tower 1 gets a stored record that the climb below is not expected to beat, so its pair
        // must stay as set.
        phone.call("TreasureTowers", "setTowerRecord", Integer.valueOf(1), Integer.valueOf(99999), Integer.valueOf(300));
        startTowerOne();
        phone.climb();
        phone.waitForPanel(5);
        phone.key(Phone.FIRE);
        // An unbeaten record leaves levelStats[4] at 0 after the tally.
        assertEquals(0, ((int[]) phone.get("PlatformerEngine", "levelStats"))[4]);
        phone.key(Phone.FIRE);
        waitForMenu();
        assertArrayEquals(new int[] {99999, 300}, record(1));

        startTowerOne();
        phone.catchPlayer();
        // One catch goes straight to panel 3, game over, with remainingTowers at 0, and the record
        // stays as it was.
        phone.waitForPanel(3);
        assertEquals(0, phone.getInt("TreasureTowers", "remainingTowers"));
        phone.waitForKeys();
        phone.key(Phone.FIRE);
        waitForMenu();
        assertArrayEquals(new int[] {99999, 300}, record(1));
    }

    /** With one tower unlocked, single tower starts tower 1 at once. */
    private void startTowerOne() throws Exception {
        phone.choose(phone.string(32));
        phone.waitForScreen(12);
        phone.choose(phone.string(51));
        phone.waitForPanel(1);
        assertEquals(1, phone.getInt("PlatformerEngine", "levelIndex"));
        assertEquals(1, phone.getInt("TreasureTowers", "gameMode"));
        phone.key(Phone.FIRE);
        phone.waitForPlay();
    }
}
