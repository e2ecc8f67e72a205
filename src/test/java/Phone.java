import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the packaged MIDlet (target/TreasureTowers.jad) in MicroEmulator without a window, the
 * way a phone would, presses its keys and reads the game's static state. Its resources load only
 * through the emulator's MIDlet class loader, so the game's classes are reached by reflection.
 * A phone made with the record stores of an earlier one is that phone started again.
 */
public final class Phone {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

    private final MIDlet midlet;
    private final RecordStoreManager records;

    public Phone() throws Exception {
        this(null);
    }

    public Phone(Phone before) throws Exception {
        if (before != null) before.quit();
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "target/TreasureTowers.jad"}));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (before != null) emulator.setRecordStoreManager(before.records);
        records = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas shows", new Check() {
            public boolean ok() throws Exception { return display().getCurrent() != null; }
        }, 10000);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(20);
        }
    }

    public void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Check() {
            public boolean ok() throws Exception { return getInt("MenuCanvas", "currentState") == screen; }
        }, 10000);
        // The screen builds its items on its first frame.
        Thread.sleep(150);
    }

    /** Waits for the panel drawn over play (MenuCanvas.panel: 1 the tower's stats, 2 lives left, 3 game over ...). */
    public void waitForPanel(final int panel) throws Exception {
        waitFor("panel " + panel, new Check() {
            public boolean ok() throws Exception { return getInt("MenuCanvas", "panel") == panel; }
        }, 20000);
    }

    /** Waits until the player has control: no panel and no scene runs. */
    public void waitForPlay() throws Exception {
        waitFor("play", new Check() {
            public boolean ok() throws Exception {
                return getInt("MenuCanvas", "phase") == 0 && getInt("MenuCanvas", "panel") == 0;
            }
        }, 20000);
    }

    /** Waits until the screen or panel takes keys again: its input delay has run out. */
    public void waitForKeys() throws Exception {
        waitFor("the input delay to run out", new Check() {
            public boolean ok() throws Exception { return getInt("MenuCanvas", "delayTimer") == 0; }
        }, 10000);
    }

    /** Brings the rising line up to the player's head, as waiting a minute would. */
    public void catchPlayer() throws Exception {
        set("PlatformerEngine", "risingLineY", Integer.valueOf(getInt("PlatformerEngine", "playerY")
                - getInt("PlatformerEngine", "playerHeight")));
    }

    private DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Presses and releases a key by its code, then lets a few frames pass. */
    public void key(int code) throws Exception {
        down(code);
        Thread.sleep(60);
        up(code);
        Thread.sleep(200);
    }

    public void down(int code) {
        if (display() != null) display().keyPressed(code);
    }

    /** A key held when the MIDlet ends is released with it. */
    public void up(int code) {
        if (display() != null) display().keyReleased(code);
    }

    private Field field(String className, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    public boolean getBoolean(String className, String name) throws Exception {
        return ((Boolean) get(className, name)).booleanValue();
    }

    public void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** Calls a static method of the game, found by its name and number of arguments. */
    public Object call(String className, String name, Object... args) throws Exception {
        Method[] methods = midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public String string(int index) throws Exception {
        return ((String[]) get("TreasureTowers", "localizedStrings"))[index];
    }

    /** The menu item under the cursor. */
    public String selected() throws Exception {
        return (String) get("MenuCanvas", "selectedItem");
    }

    /** The key that moves the menu cursor down: in landscape the keys turn a quarter. */
    public int downKey() throws Exception {
        return getBoolean("TreasureTowers", "portrait") ? DOWN : RIGHT;
    }

    /** Moves the menu cursor down to the item, then chooses it. */
    public void choose(String item) throws Exception {
        for (int i = 0; i < 8 && !item.equals(selected()); i++) key(downKey());
        if (!item.equals(selected())) throw new AssertionError("no menu item " + item + ", at " + selected());
        key(FIRE);
    }

    /**
     * Plays the running tower as a player would: walks onto each block in turn and, from the top
     * one, holds up for the big jump to the exit. Returns once the tower is finished.
     */
    public void climb() throws Exception {
        boolean portrait = getBoolean("TreasureTowers", "portrait");
        int right = portrait ? RIGHT : UP, left = portrait ? LEFT : DOWN, jump = portrait ? UP : LEFT;
        int[][] blocks = (int[][]) get("PlatformerEngine", "objects");
        int target = 0, heldWay = 0;
        boolean onTop = false;
        long end = System.currentTimeMillis() + 60000;
        while (!getBoolean("PlatformerEngine", "levelComplete")) {
            if (System.currentTimeMillis() > end || getInt("PlatformerEngine", "state") == 11) {
                throw new AssertionError("the tower was not climbed");
            }
            int x = getInt("PlatformerEngine", "playerX");
            int[] block = blocks[target];
            if (getInt("PlatformerEngine", "playerY") == block[2] - 1 && x >= block[1] && x <= block[1] + block[3]) {
                if (target < blocks.length - 1) target++;
                else if (!onTop) down(jump);
                onTop |= target == blocks.length - 1 && block == blocks[target];
            }
            int middle = blocks[target][1] + blocks[target][3] / 2;
            int way = x < middle - 600 ? right : x > middle + 600 ? left : 0;
            if (way != heldWay) {
                if (heldWay != 0) up(heldWay);
                if (way != 0) down(way);
                heldWay = way;
            }
            Thread.sleep(10);
        }
        if (heldWay != 0) up(heldWay);
        if (onTop) up(jump);
    }

    /** Starts the program and, from the main menu, a new adventure, up to play in tower 1. */
    public static Phone startAdventure() throws Exception {
        Phone phone = new Phone();
        phone.waitForScreen(1);
        phone.choose(phone.string(32));
        phone.waitForPanel(1);
        phone.key(FIRE);
        phone.waitForPlay();
        return phone;
    }

    /** Climbs the running tower, then goes on through its panels to play in the next tower. */
    public void nextTower() throws Exception {
        climb();
        waitForPanel(5);
        key(FIRE);
        key(FIRE);
        waitForPanel(6);
        key(FIRE);
        waitForPanel(1);
        key(FIRE);
        waitForPlay();
    }

    /** Ends the MIDlet as the phone would (destroyApp). */
    public void quit() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null) access.destroyApp(true);
    }
}
