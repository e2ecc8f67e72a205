/*
 * Drives adventure mode end to end through Phone, which runs the packaged game in a windowless
 * emulator and reads its static fields by reflection. Each test makes its own phone, and the
 * @After method ends it. The high-score test restarts a phone on the same record stores to read
 * what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The adventure: from tower 1 with three lives, tower after tower. */
public class AdventureTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) phone.quit();
    }

    /**
     * Keys pressed while a panel's input delay runs are ignored, so this waits for the delay to
     * reach zero before pressing fire.
     */
    private void keyWhenReady() throws Exception {
        phone.waitForKeys();
        phone.key(Phone.FIRE);
    }

    @Test
    public void finishingATowerStartsTheNext() throws Exception {
        phone = Phone.startAdventure();
        assertEquals(1, phone.getInt("PlatformerEngine", "levelIndex"));
        assertEquals(3, phone.getInt("TreasureTowers", "remainingTowers"));
        phone.climb();
        phone.waitForPanel(4);
        phone.waitForPanel(5);
        // The tally moves the time bonus into the level score first, then the treasure bonus,
        // then the level score into the total, 50 a frame.
        int[] stats = ((int[]) phone.get("PlatformerEngine", "levelStats")).clone();
        int[] now = stats;
        while (now[0] + now[1] + now[2] > 0) {
            // While index 1 holds points, index 2 keeps its starting value; index 3, the total,
            // stays zero until both are empty.
            assertTrue(now[1] == 0 || now[2] == stats[2]);
            assertTrue(now[1] + now[2] == 0 || now[3] == 0);
            Thread.sleep(10);
            now = ((int[]) phone.get("PlatformerEngine", "levelStats")).clone();
        }
        assertEquals(stats[5], now[3]);
        phone.key(Phone.FIRE);
        phone.waitForPanel(6);
        phone.key(Phone.FIRE);
        phone.waitForPanel(1);
        assertEquals(2, phone.getInt("MenuCanvas", "nextLevelNumber"));
        phone.waitFor("tower 2", new Phone.Check() {
            public boolean ok() throws Exception { return phone.getInt("PlatformerEngine", "levelIndex") == 2; }
        }, 10000);
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        // Finishing tower 1 unlocks one tower and carries the tally into score and into
        // towerRecords[0], tower 1's record.
        assertEquals(1, phone.getInt("TreasureTowers", "unlockedTowers"));
        assertEquals(stats[5], phone.getInt("TreasureTowers", "score"));
        assertEquals(stats[5], ((int[]) phone.get("TreasureTowers", "towerRecords"))[0]);
    }

    @Test
    public void losingALifeRetriesTheSameTower() throws Exception {
        phone = Phone.startAdventure();
        // Raising the rising line to the player's head costs a life and shows panel 2, and
        // remainingTowers drops from 3 to 2.
        phone.catchPlayer();
        phone.waitForPanel(2);
        assertEquals(2, phone.getInt("TreasureTowers", "remainingTowers"));
        // A key while the panel's delay runs is ignored.
        phone.key(Phone.FIRE);
        assertEquals(2, phone.getInt("MenuCanvas", "panel"));
        keyWhenReady();
        phone.waitForPlay();
        // The retry runs the same tower 1, and remainingTowers is not lowered a second time.
        assertTrue(((Boolean) phone.call("PlatformerEngine", "isAlive")).booleanValue());
        assertEquals(1, phone.getInt("PlatformerEngine", "levelIndex"));
        assertEquals(2, phone.getInt("TreasureTowers", "remainingTowers"));
    }

    @Test
    public void gameOverEndsInAStoredHighScore() throws Exception {
        phone = Phone.startAdventure();
        // Finishing tower 1 first puts a tally into score; the catches below must leave it
        // unchanged, because the saved entry is compared with it.
        phone.nextTower();
        final int score = phone.getInt("TreasureTowers", "score");
        // Two catches each show panel 2; the third shows panel 3, game over, and then the name
        // entry.
        for (int lives = 2; lives > 0; lives--) {
            phone.catchPlayer();
            phone.waitForPanel(2);
            keyWhenReady();
            phone.waitForPlay();
        }
        phone.catchPlayer();
        phone.waitForPanel(3);
        keyWhenReady();
        phone.waitForScreen(8);
        // Fire adds the letter, right (the up key in landscape) picks the next one, and the
        // clear key removes the last.
        phone.key(Phone.FIRE);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // Traced: fire adds A, up moves to B, two fires give ABB, and key code -8 removes the last
        // B.
        phone.key(-8);
        assertEquals("AB", phone.get("MenuCanvas", "playerName"));
        phone.key(Phone.SOFT2);
        phone.waitForScreen(3);
        assertEquals(1, phone.getInt("MenuCanvas", "newScoreRank"));
        // The new phone reuses this one's record stores, so the table read below is what was saved
        // when the old phone quit.
        phone = new Phone(phone);
        assertEquals(score, ((int[]) phone.get("TreasureTowers", "highScores"))[0]);
        assertEquals("AB", ((String[]) phone.get("TreasureTowers", "highScoreNames"))[0]);
    }

    @Test
    public void theSoftKeyLeavesPlayAndContinueResumes() throws Exception {
        phone = Phone.startAdventure();
        // The soft key leaves play for the main menu, where fire on the preselected item resumes
        // play in tower 1.
        phone.key(Phone.SOFT2);
        phone.waitForScreen(1);
        assertEquals(phone.string(45), phone.selected());
        phone.key(Phone.FIRE);
        assertTrue(phone.getBoolean("TreasureTowers", "menuActive"));
        assertEquals(1, phone.getInt("PlatformerEngine", "levelIndex"));
    }

    @Test
    public void rules() throws Exception {
        phone = new Phone();
        phone.waitForScreen(1);
        // A new score takes the first row it beats and pushes the lower rows down.
        int[] scores = {300, 100, 200, 50};
        for (int i = 0; i < scores.length; i++) {
            phone.set("TreasureTowers", "score", Integer.valueOf(scores[i]));
            phone.call("TreasureTowers", "addHighScore", "P" + scores[i], Integer.valueOf(scores[i]));
        }
        assertArrayEquals(new int[] {300, 200, 100, 50, 0}, (int[]) phone.get("TreasureTowers", "highScores"));
        assertArrayEquals(new String[] {"P300", "P200", "P100", "P50", ""}, (String[]) phone.get("TreasureTowers", "highScoreNames"));
        assertEquals(4, phone.getInt("MenuCanvas", "newScoreRank"));
        // Each group of six towers has two of each theme.
        int[] themes = new int[12];
        for (int tower = 1; tower <= 12; tower++) {
            phone.call("MenuCanvas", "enterLevel", Integer.valueOf(tower), Boolean.FALSE);
            themes[tower - 1] = phone.getInt("MenuCanvas", "themeIndex");
        }
        assertArrayEquals(new int[] {1, 1, 2, 2, 3, 3, 1, 1, 2, 2, 3, 3}, themes);
    }
}
