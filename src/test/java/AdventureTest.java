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

    private void waitForPanel(final int panel) throws Exception {
        phone.waitFor("panel " + panel, new Phone.Check() {
            public boolean ok() throws Exception { return phone.getInt("MenuCanvas", "fadeTarget") == panel; }
        }, 20000);
    }

    private void waitForPlay() throws Exception {
        phone.waitFor("play", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.getInt("MenuCanvas", "fadeStep") == 0 && phone.getInt("MenuCanvas", "fadeTarget") == 0;
            }
        }, 20000);
    }

    private void startAdventure() throws Exception {
        phone = new Phone();
        phone.waitForScreen(1);
        phone.choose(phone.string(32));
        assertTrue(phone.getBoolean("TreasureTowers", "menuActive"));
        waitForPanel(1);
        phone.key(Phone.FIRE);
        waitForPlay();
    }

    @Test
    public void finishingATowerStartsTheNext() throws Exception {
        startAdventure();
        assertEquals(1, phone.getInt("PlatformerEngine", "levelIndex"));
        assertEquals(3, phone.getInt("TreasureTowers", "remainingTowers"));
        phone.climb();
        waitForPanel(4);
        waitForPanel(5);
        phone.key(Phone.FIRE);
        int[] stats = ((int[]) phone.get("PlatformerEngine", "levelStats")).clone();
        assertEquals(0, stats[0] + stats[1] + stats[2]);
        assertEquals(stats[5], stats[3]);
        phone.key(Phone.FIRE);
        waitForPanel(6);
        phone.key(Phone.FIRE);
        waitForPanel(1);
        assertEquals(2, phone.getInt("MenuCanvas", "nextLevelNumber"));
        phone.waitFor("tower 2", new Phone.Check() {
            public boolean ok() throws Exception { return phone.getInt("PlatformerEngine", "levelIndex") == 2; }
        }, 10000);
        phone.key(Phone.FIRE);
        waitForPlay();
        assertEquals(1, phone.getInt("TreasureTowers", "unlockedTowers"));
        assertEquals(stats[5], phone.getInt("TreasureTowers", "score"));
        assertEquals(stats[5], ((int[]) phone.get("TreasureTowers", "towerRecords"))[0]);
    }
}
