/*
 * Runs the game's MIDlet shell. The constructor loads language, orientation, unlocked tower count,
 * sound mode, per-level records and high scores from RMS record stores, writing defaults where a
 * store is empty, then prepares the music players. A thread started by startApp drives the canvas
 * about every 50 ms, calling runFrame while menuActive is set and renderFrame otherwise, and
 * starts any sound queued by playSound. Persistence goes through openStore, which keeps one cached
 * RecordStore per logical name in static fields, and closeStores, which closes every open one.
 * setPaused and destroyApp use gameMode, survivalMode and engine state to decide whether to
 * advance a level, save the game or record a high score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TreasureTowers extends MIDlet implements Runnable
{
	/**
	 * Set by the constructor; startThread passes it to the game thread as the Runnable.
	 */
	private static TreasureTowers instance;
	public static MenuCanvas canvas;
	/**
	 * Handles are non-null only between an openStore call and the next closeStores, which closes
	 * and nulls all of them together.
	 */
	private static RecordStore viewStore = null, unlockedTowersStore = null,
								soundModeStore = null, highScoreStore = null,
								towerRecordsStore = null;
	public static RecordStore gameStore = null;
	private static RecordStore languageStore = null;
	/**
	 *  Flag for controlling the MIDlet state.
	 */
	private boolean started = false, paused = false;
	public static int gameMode;
	public static int remainingTowers;
	public static int score;
	/**
	 * menuActive chooses between canvas.runFrame and canvas.renderFrame in the run loop;
	 * setPaused(true) sets it and setPaused(false) clears it.
	 */
	public static boolean gameFinished = true, menuActive = false, survivalMode = false;
	public static int unlockedTowers;
	/**
	 * Volatile because stopThread writes it from another thread and the run loop rereads it on
	 * each iteration to decide whether to continue.
	 */
	private static volatile Thread gameThread = null;
	private static boolean portrait;
	public static boolean resizable = true;
    public static boolean chineseLocale = false;
    public static boolean anyChineseLocale;
	// sound preferences
	public static int soundMode = 0;
	private static Player[] soundEffects;
	public static Player menuMusic;
	private static Player mayaMusic, egyptMusic, nordicMusic;
	/**
	 * Set by playPending when a queued player starts; the stop helpers clear it.
	 */
	public static Player currentPlayer;
	/**
	 * Queued by playSound and started by the game thread on its next frame, so if several sounds
	 * are requested within one frame only the last is played.
	 */
	private static Player pendingPlayer;
	// high score table
	public static int[] highScores = {0,0,0,0,0};
	public static String[] highScoreNames = {"","","","",""};
	/**
	 * Interleaved per level: even index holds the score, the following odd index holds the time in
	 * frames.
	 */
	public static int[] towerRecords = new int[60]; // tower score and time per level
	/**
	 * Filled by loadLanguage with up to 106 entries, indexed by the keys passed to getString.
	 */
	public static String[] localizedStrings;
	public static String[] languages;
	/**
	 * Parallel to languages; an entry stays 0 when no LocaleTable code matches the language's
	 * first two letters.
	 */
	public static int[] languageIds;
	
	public TreasureTowers()
	{	
		System.gc();
		instance = this;
		// Besides languages, this reads the Viewmode property into portrait and resizable; on
		// first run loadView then stores that portrait value as the default.
		initLanguages();
		canvas = new MenuCanvas(this); // launch menu
		
		// Each loader below swallows its own read errors, so this fallback mostly runs when
		// opening or querying a store throws; it resets to landscape, zero unlocked towers and
		// sound mode 1.
		try
		{
			loadView();
			loadUnlockedTowers();
			loadSoundMode();
		}
		catch (Exception e)
		{
			portrait = false;
			savePortrait(portrait);
			saveUnlockedTowers(0);
			soundMode = 1;
		}
		// Needs the canvas built above, since it lays out the screen and repositions actors.
		applyOrientation(portrait);
		
		// Default for all 30 levels: a score of 0 and a time of 1800*40 = 72000 frames.
		if(!hasTowerRecords()) {
			for(int i=0; i<30; i++) {
				towerRecords[i*2] = 0;
				towerRecords[i*2+1] = 1800*40;
			}
			saveTowerRecords();
		}
		// Records are read back from the store even right after writing the defaults, so the array
		// always reflects what was persisted.
		loadTowerRecords();
		
		// On first run five empty names with score 0 are written before loading.
		if(!hasHighScores())
		{
			resetHighScores();
		}
		loadHighScores();
		loadMusic();
		// menuActive is still false here, so this takes the resume path and only sets the plain
		// font, flags the canvas for init and renders one frame.
		setPaused(false);
	}
	
	/**
	 * With true it switches to the bold font, reinitializes the renderer, draws one frame, disarms
	 * the star and pound keys and sets menuActive; with false it leaves an active menu and settles
	 * the game outcome before clearing menuActive.
	 */
	public static void setPaused(boolean pause)
	{
		if(pause)
		{
			canvas.setGameFont(canvas.boldFont);
			canvas.initRenderer();
			canvas.runFrame();
			canvas.starArmed = false;
			canvas.poundArmed = false;
			menuActive = pause;
			
			// Music swap happens only in modes that allow music; the menu track stops and the
			// theme track is queued.
			if(soundMode == 1 || soundMode == 2)
			{
				stopMenuMusic();
				
				// Theme index maps to playSound ids: 1 to 16 (Maya), 2 to 15 (Egypt), 3 to 17
				// (Nordic); any other index leaves music silent.
				if(canvas.themeIndex == 1) {
					playSound(16);
				} else if(canvas.themeIndex == 2) {
					playSound(15);
				} else if(canvas.themeIndex == 3) {
					playSound(17);
				}
			}
		}
		else
		{
			canvas.setGameFont(canvas.plainFont);
			canvas.needsInit = true;
			
			// The outcome checks run only when returning from an active menu; menuActive is read
			// here, so it is cleared only afterwards.
			if(menuActive)
			{
				canvas.setScreen(1);		
				
				// Survival in gameMode 0 advances while the level index is below 30; at level 30
				// the game ends, and screen 8 is shown only when the score beats the fifth high
				// score.
				if(survivalMode) {
					if(gameMode == 0) {
						if(PlatformerEngine.getLevelIndex() < 30) {
							MenuCanvas.nextLevel();
						}
						else {
							gameFinished = true;
							if(score > highScores[4]) canvas.setScreen(8);
						}
					}
					else
						gameFinished = true;
				}
				else {
					// Outside survival nothing happens while the player is alive; on death in
					// gameMode 0 the battle is left if towers remain, otherwise the game ends.
					if(!PlatformerEngine.isAlive()) {
						if(gameMode == 0) {					
							if(remainingTowers > 0) {
								MenuCanvas.exitBattle();
								
							}
							else {
								canvas.resetState();
								gameFinished = true;
								if(score > highScores[4]) canvas.setScreen(8);
							}
						}
						else {
							canvas.resetState();
							gameFinished = true;
						}
					}
				}
			}
			menuActive = pause;
			canvas.renderFrame();
		}
	}
	
	/**
	 * Stores the orientation, lays out the screen, then gives the engine its query box and screen
	 * size, fetches a fresh graphics context from backBuffer with the plain font and repositions
	 * actors.
	 */
	public static void applyOrientation(boolean vertical)
	{
		portrait = vertical;
		canvas.layoutScreen();
		int screenWidth, screenHeight;
		// Portrait uses a 8960 by 21760 query box and a 2048 by 5760 screen; landscape uses 10752
		// by 21760 and 4608 by 6912.
		if(portrait)
		{
			// portrait mode
			PlatformerEngine.setQueryBoxSize(8960, 21760);
			screenWidth = 2048;
			screenHeight = 5760;
		} else {
			// landscape mode
			PlatformerEngine.setQueryBoxSize(10752, 21760);
			screenWidth = 4608;
			screenHeight = 6912;
		}
		PlatformerEngine.setScreenSize(screenWidth, screenHeight);
		canvas.backBufferGraphics = canvas.backBuffer.getGraphics();
		canvas.backBufferGraphics.setFont(canvas.plainFont);
		canvas.positionActors();
	}

	public static boolean isPortrait()
	{
		return portrait;
	}
	
	public final void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
		
		// startApp can be called again after a pause; the started flag keeps it from launching a
		// second game thread.
		if(!started)
		{
			startThread();
			started = true;
		}
	}
		
	public final void pauseApp()
	{
		setPaused(false);
	}
	
	public final void destroyApp(boolean unconditional)
	{
		// In canvas state 8 with no menu open, the score is stored with an empty name without
		// checking it against the table.
		if(!menuActive && canvas.currentState == 8) {
			addHighScore("", score);
		}
		else {
			if(gameMode == 0) {												
				// In gameMode 0 a finished game, or survival at level 30, records a qualifying
				// score; otherwise survival advances the level, and normal play saves the game
				// unless the player is dead.
				if(gameFinished || (survivalMode && PlatformerEngine.getLevelIndex() == 30))
				{
					if(score > highScores[4]) addHighScore("", score);
				}
				else
				{
					if(survivalMode) {
						MenuCanvas.nextLevel();
					}
					else {
						if(!PlatformerEngine.isAlive()) {
							if(remainingTowers <= 0) {
								canvas.resetState();
								gameFinished = true;
							}
							else {
								MenuCanvas.exitBattle();
								PlatformerEngine.saveGame();
							}
						}
						else {
							PlatformerEngine.saveGame();
						}
					}
				}
			}
			else {
				// In other modes survival keeps a per-level best: when levelStats[5] beats the
				// stored tower score it is saved with the current frame count as the time.
				if(survivalMode) {
					if(PlatformerEngine.levelStats[5] > getTowerScore(PlatformerEngine.getLevelIndex())) {
						setTowerRecord(PlatformerEngine.getLevelIndex(), PlatformerEngine.levelStats[5], PlatformerEngine.getFrameCount());
					}
				}
				else {
					if(!PlatformerEngine.isAlive()) {
						canvas.resetState();
						gameFinished = true;
					}
					else {
						PlatformerEngine.saveGame();
					}
				}
			}
		}
		// Teardown runs after the outcome is settled: sounds stop, the run loop is told to end,
		// the canvas resets and the renderer releases the back buffer, with any exception from
		// that release ignored.
		stopAllSound();
		stopThread();
		canvas.initAll();
		
		try { canvas.renderer3D.release(canvas.backBufferGraphics); } catch(Exception ex) {}
		
		System.gc();
		notifyDestroyed();
	}
	
	/**
	 *  Main loop: updates the canvas and starts pending sounds once per frame
	 *  until the thread is stopped.
	 */
	public final void run()
	{
		// Captured once so the loop ends as soon as stopThread nulls gameThread or a new thread
		// replaces it.
		final Thread currentThread = Thread.currentThread();
		long frameElapsed = 0;
		while(currentThread == gameThread) {
			long frameStartTimestamp = System.currentTimeMillis();
			if(!paused)
			{
				// Open menus run runFrame; during play only renderFrame is called.
				if(menuActive ) {
					canvas.runFrame();
				}
				else {
					canvas.renderFrame();
				}
			}
			
			// sound
			playPending();
			
			// Elapsed time of this frame: at 30 ms the thread sleeps 20 ms to keep
			// a 50 ms frame, and at 50 ms or more it only yields.
			frameElapsed = System.currentTimeMillis() - frameStartTimestamp; // measure actual rendering time
			try {
				if (frameElapsed < 50) {
					/*
					 *	Sleep for an eventual remainder of the reference frame interval.
					 */
					Thread.sleep(50 - frameElapsed);
				} else {
					Thread.yield();
				}
			}
			catch (InterruptedException timerEx) {}
		}
	}

	/**
	 *  Helper methods to stop and start the thread.
	 */
	public static synchronized void stopThread()
	{
		// Does not interrupt; the thread finishes its current frame and sleep, then sees the
		// mismatch and exits.
		gameThread = null;
	}
	
	public static synchronized void startThread()
	{
		// Synchronized with stopThread, so at most one thread is created per null-to-non-null
		// transition.
		if(gameThread == null)
		{
			gameThread = new Thread(instance);
			gameThread.start();
		}
	}
	
	/**
	 * Copies the whole stream into a byte array in chunks of up to 512 bytes and closes it; a null
	 * stream gives null, and close errors are ignored.
	 */
	private static byte[] readAll(InputStream is) throws Exception
	{
		final byte[] buffer = new byte[512];
		int len;
		if(is == null) {
			return null;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataInputStream dis = new DataInputStream(is);
		while((len = dis.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, len);
		}
		byte[] data = baos.toByteArray();
		try {
			baos.close();
			dis.close();
		} catch (IOException ignored) {
		}
		return data;
	}
	
	private static byte[] readResource(String strSource) throws Exception
	{
		// The path is absolute, so it resolves from the archive root regardless of which class
		// loads it.
		return readAll(strSource.getClass().getResourceAsStream(strSource));
	}
			
	/**
	 * Any exception while reading gives null, so callers must handle a null stream.
	 */
	public static DataInputStream openResource(String resource)
	{
		try
		{
			return new DataInputStream(new ByteArrayInputStream(readResource(resource)));
		}
		catch(Exception e) 
		{
			return null;
		}
	}
	
	/**
	 * The resource holds ten entries, each an unsigned 16-bit length followed by that many bytes
	 * of WAV data; a length of 0 leaves that slot null.
	 */
	public static void loadSoundEffects()
	{
		try
		{
			soundEffects = new Player[10];
			Player player;
			DataInputStream dis = openResource("/sound.bin");
			for (int i = 0; i < 10; ++i)
			{
				int length;
				if ((length = dis.readUnsignedShort()) != 0)
				{
					final byte[] buffer = new byte[length];
					dis.read(buffer);
					// A media error skips only this slot; any other exception ends the loop and
					// leaves later slots null.
					try
					{
						player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/x-wav");
						player.setLoopCount(1);
						soundEffects[i] = player;
						soundEffects[i].realize();
						soundEffects[i].prefetch();
					}
					catch (MediaException e) {}
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Creates four looping MIDI players, each realized and prefetched up front; a failure leaves
	 * that player and every later one null.
	 */
	private static void loadMusic()
	{
		try
		{
			String res = "/tt_ingame_egypt_music.mid";
			egyptMusic = Manager.createPlayer(openResource(res), "audio/midi");
			// A loop count of -1 repeats the track until it is stopped.
			egyptMusic.setLoopCount(-1);
			egyptMusic.realize();
			egyptMusic.prefetch();
			
			res = "/tt_ingame_maya_music.mid";
			mayaMusic = Manager.createPlayer(openResource(res), "audio/midi");
			mayaMusic.setLoopCount(-1);
			mayaMusic.realize();
			mayaMusic.prefetch();
			
			res = "/tt_ingame_nordic_music.mid";
			nordicMusic = Manager.createPlayer(openResource(res), "audio/midi");
			nordicMusic.setLoopCount(-1);
			nordicMusic.realize();
			nordicMusic.prefetch();
			
			res = "/tt_menu_music.mid";
			menuMusic = Manager.createPlayer(openResource(res), "audio/midi");
			menuMusic.setLoopCount(-1);
			menuMusic.realize();
			menuMusic.prefetch();
		}
		catch (Exception e) {}
	}
	
	private static void playPending()
	{
		if(pendingPlayer != null) 
		{
			startPlayer(pendingPlayer);
			currentPlayer = pendingPlayer;
			pendingPlayer = null;
		}
	}

	/**
	 * Example: in mode 2 id 3 is dropped as an effect, while id 16 queues the Maya track.
	 */
	public static void playSound(int sound)
	{
		if(soundMode == 0) return;
		// ids 15 to 18 are music tracks, lower ids are sound effects
		final boolean isMusic = (sound == 15 || sound == 16
							|| sound == 17 || sound == 18);
		Player player = null;
		if(isMusic)
		{
			// Music ids are refused only in mode 3; effect ids only in mode 2.
			if(soundMode == 3) return;
			switch(sound) 
			{
				case 15: player = egyptMusic; break;
				case 16: player = mayaMusic; break;
				case 17: player = nordicMusic; break;
				case 18: player = menuMusic; break;
			}
		}
		else
		{
			if(soundMode == 2) return;
			player = soundEffects[sound];
		}
		if(player != null)
		{
			// Only queued here; the game thread starts it on its next frame via playPending, and
			// prefetch is done now so that start has less to do.
			pendingPlayer = player;
			try
			{
				pendingPlayer.prefetch();
			}
			catch (Exception e) {}
		}
	}
	
	private static void startPlayer(Player p)
	{
		try
		{
			p.start();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Clears currentPlayer only when it is the player being stopped, so stopping an effect leaves
	 * a running music track recorded.
	 */
	private static void stopPlayer(Player p)
	{
		try
		{
			p.stop();
		}
		catch (Exception e) {}
		if(currentPlayer == p)
		{
			currentPlayer = null;
		}
	}
	
	/**
	 * All three stops share one try, so an exception from an earlier stop skips the later ones;
	 * currentPlayer is cleared either way.
	 */
	public static void stopMusic()
	{
		try
		{
			mayaMusic.stop();
			egyptMusic.stop();
			nordicMusic.stop();
		}
		catch (Exception e) {}
		currentPlayer = null;
	}
	
	private static void stopMenuMusic()
	{
		try
		{
			menuMusic.stop();
		}
		catch (Exception e) {}
		currentPlayer = null;
	}
	
	public static void stopSoundEffects()
	{
		if(soundEffects == null) return;
		for(int i = 0; i < soundEffects.length; i++)
		{
			if(soundEffects[i] != null)
				stopPlayer(soundEffects[i]);
		}
	}
	
	/**
	 * Also drops any queued player, so the next frame does not restart a sound after everything
	 * was stopped.
	 */
	public static void stopAllSound()
	{
		stopMenuMusic();
		stopMusic();
		stopSoundEffects();
		pendingPlayer = null;
	}
	
	public static String getString(int key) 
	{
		// With no language loaded yet, English is loaded on first use; key must be below 106, the
		// size loadLanguage allocates.
		if(localizedStrings == null)
		{
			try
			{
				loadLanguage("en");
			}
			catch(Exception e) {}
		}
		return localizedStrings[key];
	}
	
	private void initLanguages()
	{
		// Example: "en,de,zh-CN" splits into three entries, at most 50 fit in values, and each
		// entry needs at least two characters for the LocaleTable match.
		String remaining = getAppProperty("MIDlet-Languages");
		String[] values = new String[50];
		int count = 0;
		String view = getAppProperty("Viewmode");
		if (view != null)
		{
			// A Viewmode starting with "portrait" selects portrait; one ending with "fixed" clears
			// resizable.
			if (view.startsWith("portrait"))
			{
				portrait = true;
			}
			resizable = !view.endsWith("fixed");
		}
		int comma;
		while((comma = remaining.indexOf(',')) != -1)
		{
			values[count++] = remaining.substring(0, comma);
			remaining = remaining.substring(comma + 1);
		}
		values[count++] = remaining;
		languages = new String[count];
		System.arraycopy(values, 0, languages, 0, count);
		for(int i = 0; i < count; i++)
		{
			// Stops at the first "zh-" entry so a later non-Chinese entry does not reset the flag.
			if(anyChineseLocale) break;
			anyChineseLocale = languages[i].startsWith("zh-");
		}
		languageIds = new int[count];
		int entry = 0;
					
		for(int i = 0; i < count; i++)
		{
			entry = 0;
			final String language = languages[i];

			while(entry < LocaleTable.ids.length)
			{
				// Matches on the first two letters only, so "zh-CN" and "zh-TW" get the same id.
				if(language.substring(0, 2).equals(LocaleTable.codes[entry]))
				{
					languageIds[i] = LocaleTable.ids[entry];
					break;
				}
				++entry;
			}
		}
		String language;
		try
		{
			// A stored language makes it return before the device locale is consulted; a store
			// error falls through to device matching.
			if(loadSavedLanguage() != null) return;		
		}
		catch(RecordStoreException ex)
		{
		}
		
		String deviceLocale = System.getProperty("microedition.locale");
		
		// Picks the first listed language that prefixes the device locale; for example "de-DE"
		// against "en,de" selects "de", which is then saved and loaded.
		for(int j = 0; j < languages.length; j++)
		{
			if(deviceLocale.startsWith(languages[j]))
			{
				language = languages[j];
				try 
				{
					saveLanguage(language);
					loadLanguage(language);					
				} 
				catch (Exception ex) 
				{
				}
				break;
			}
		}
	}
	
	/**
	 * Serializes the count as one int and writes it as the store's only record, adding it when the
	 * store is empty and overwriting it otherwise; unlockedTowers changes only after a successful
	 * write.
	 */
	public static void saveUnlockedTowers(int count) 
	{
		try
		{
			openStore("ttNumOfUnlockedTowers");
		
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			try
			{
				dos.writeInt(count);
			}
			catch(IOException e) {}
			
			byte[] bytes = out.toByteArray();
			if(unlockedTowersStore.getNumRecords() == 0)
			{
				unlockedTowersStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				// getNextRecordID() - 1 is the id of the most recently added record, the one these
				// helpers created.
				unlockedTowersStore.setRecord(unlockedTowersStore.getNextRecordID() - 1,
							   bytes, 0, bytes.length);
			}
			closeStores();
			
			unlockedTowers = count;
		}
		catch(Exception ex)
		{
		
		}
	}
	
	/**
	 * Same single-record pattern as saveUnlockedTowers, holding one boolean.
	 */
	public static void savePortrait(boolean value)
	{
		try
		{
			openStore("ttView");
		
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			try
			{
				dos.writeBoolean(value);
			}
			catch(IOException e) {}
			
			byte[] bytes = out.toByteArray();
			if(viewStore.getNumRecords() == 0)
			{
				viewStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				viewStore.setRecord(viewStore.getNextRecordID() - 1,
							   bytes, 0, bytes.length);
			}
			closeStores();
		}
		catch(Exception ex)
		{
			
		}
	}

	public static void saveLanguage(String language) 
	{
		try
		{
			openStore("ttLanguage");
		
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			
			try
			{
				// Written in the platform default encoding; loadSavedLanguage decodes it with new
				// String(bytes), which uses the same default.
				dos.write(language.getBytes());
			}
			catch(IOException e) {}
			
			byte[] bytes = out.toByteArray();
			if(languageStore.getNumRecords() == 0)
			{
				languageStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				languageStore.setRecord(languageStore.getNextRecordID() - 1,
							   bytes, 0, bytes.length);
			}
			closeStores();
		}
		catch(Exception e) {}
		
		// The canvas fields are updated even when the store write failed.
		canvas.savedLanguage = language;
		canvas.currentLocale = canvas.savedLanguage;
	}
	
	public static void saveSoundMode(int mode) 
	{
		try
		{
			openStore("ttSoundMode");
		
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			try
			{
				dos.writeInt(mode);
			}
			catch(IOException e) {}
			
			byte[] bytes = out.toByteArray();
			if(soundModeStore.getNumRecords() == 0)
			{
				soundModeStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				soundModeStore.setRecord(soundModeStore.getNextRecordID() - 1,
							   bytes, 0, bytes.length);
			}
			closeStores();
		}
		catch(Exception ex) {}
	}
	
	/**
	 * Removes the most recently added record from the "game" store, if there is one.
	 */
	public static void deleteGame()
	{
		try
		{
			openStore("ttGame");
			if(gameStore.getNumRecords() != 0)
			{
				gameStore.deleteRecord(gameStore.getNextRecordID() - 1);
			}
			closeStores();
		}
		catch(Exception ex) {}
	}
	
	/**
	 * Returns true only when the store opens and holds at least one record; any error yields
	 * false.
	 */
	public static boolean hasSavedGame()
	{
		try
		{
			openStore("ttGame");

			if(gameStore.getNumRecords() != 0)
			{
				closeStores();
				return true;
			}
			closeStores();
		}
		catch(Exception e) {}
		return false;
	}
	
	private static boolean hasHighScores()
	{
		try
		{
			openStore("ttHighScore");

			if(highScoreStore.getNumRecords() != 0)
			{
				closeStores();
				return true;
			}
			closeStores();
		}
		catch(Exception e) {}
		return false;
	}
	
	private static boolean hasTowerRecords()
	{
		try
		{
			openStore("ttTowerRecords");

			if(towerRecordsStore.getNumRecords() != 0)
			{
				closeStores();
				return true;
			}
			closeStores();
		}
		catch(Exception e) {}
		return false;
	}
	
	/**
	 * Clears all five entries in memory and writes the empty table to the store.
	 */
	public static void resetHighScores()
	{
		highScoreNames[0] = "";    highScores[0] = 0;
		highScoreNames[1] = ""; highScores[1] = 0;
		highScoreNames[2] = "";     highScores[2] = 0;
		highScoreNames[3] = ""; highScores[3] = 0;
		highScoreNames[4] = "";    highScores[4] = 0;

		saveHighScores();
	}
	
	/**
	 * Inserts into the five-slot table sorted high to low, walking up from the bottom; the
	 * position is chosen by the static score field, not the parameter. With {50,40,30,20,10} and
	 * 35 the table becomes {50,40,35,30,20} and newScoreRank is 3, the 1-based rank.
	 */
	public static void addHighScore(String name, int score)
	{
		// copy old values
		int[] oldScores = new int[5];
		String[] oldNames = new String[5];
		
		// Walks i from 5 down to 2, saving the entry at i - 1, and continues while the score beats
		// the entry above; at the first entry it does not beat, it inserts at i - 1 and shifts the
		// saved entries down one place.
		for(int i = 5; i > 1; i--)
		{
			oldScores[i - 1] = highScores[i - 1];
			oldNames[i - 1] = highScoreNames[i - 1];
			
			// the position is decided by the current game score
			if(TreasureTowers.score > highScores[i - 2])
			{
				// Beating every entry up to index 0 places the score first, rank 1; for example 60
				// against {50,40,30,20,10} gives {60,50,40,30,20}.
				if(i-1 == 1)
				{
					oldScores[i - 2] = highScores[i - 2];
					oldNames[i - 2] = highScoreNames[i - 2];
					
					highScores[i - 2] = score;
					highScoreNames[i - 2] = name;
					canvas.newScoreRank = i - 1;
					
					for(; i - 1 < 5; i++)
					{
						highScores[i - 1] = oldScores[i - 2];
						highScoreNames[i - 1] = oldNames[i - 2];
					}
					break;
				}
				else
					continue;
			}
			
			highScores[i - 1] = score;
			highScoreNames[i - 1] = name;
			canvas.newScoreRank = i;
			for(; i < 5; i++)
			{
				highScores[i] = oldScores[i - 1];
				highScoreNames[i] = oldNames[i - 1];
			}
			break;
		}	
		saveHighScores();
		// The game score is reset after it has been stored.
		TreasureTowers.score = 0;
	}
	
	/**
	 * Record layout: five pairs of an int score and a UTF name, written to record 1, the first id
	 * RMS assigns in a new store.
	 */
	private static void saveHighScores() 
	{
		ByteArrayOutputStream out;
		try
		{
			out = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			try
			{
				openStore("ttHighScore");
				
				for(int i=0; i < 5; i++)
				{
					dos.writeInt(highScores[i]);
					dos.writeUTF(highScoreNames[i]);
				}
			}
			catch(IOException e) {}

			byte[] bytes = out.toByteArray();
			if(highScoreStore.getNumRecords() == 0)
			{
				highScoreStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				highScoreStore.setRecord(1, bytes, 0, bytes.length);
			}
			closeStores();
		}
		catch(RecordStoreException ex) {}
	}
	/**
	 * Record layout: 30 pairs of ints, score then time, 240 bytes in all, stored as record 1.
	 */
	private static void saveTowerRecords() 
	{
		ByteArrayOutputStream out;
		try
		{
			out = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			try
			{
				openStore("ttTowerRecords");
				
				for(int i=0; i < 30; i++)
				{
					dos.writeInt(towerRecords[i*2]);
					dos.writeInt(towerRecords[i*2+1]);
				}
			}
			catch(IOException e) {}

			byte[] bytes = out.toByteArray();
			if(towerRecordsStore.getNumRecords() == 0)
			{
				towerRecordsStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				towerRecordsStore.setRecord(1, bytes, 0, bytes.length);
			}
			closeStores();
		}
		catch(RecordStoreException ex) {}
	}
	
	/**
	 * Maps logical names to RMS store names, creating the store when missing; any unrecognized
	 * name, such as "ttView", opens the "set" store.
	 */
	public static void openStore(String name) throws RecordStoreException
	{
		if(name.equals("ttHighScore"))
		{
			if(highScoreStore == null)
				highScoreStore = RecordStore.openRecordStore("highscore", true);
		}
		else 
		if(name.equals("ttTowerRecords"))
		{
			if(towerRecordsStore == null)
				towerRecordsStore = RecordStore.openRecordStore("towerRecords", true);
		}
		else 
		if(name.equals("ttLanguage"))
		{
			// Opened without a null check, unlike the cached stores, so each call opens it again.
			languageStore = RecordStore.openRecordStore("language", true);
		}
		else 
		if(name.equals("ttGame"))
		{
			gameStore = RecordStore.openRecordStore("game", true);
		}
		else 
		if(name.equals("ttSoundMode"))
		{
			if(soundModeStore == null)
				soundModeStore = RecordStore.openRecordStore("soundMode", true);
		}
		else 
		if(name.equals("ttNumOfUnlockedTowers"))
		{
			if(unlockedTowersStore == null)
				unlockedTowersStore = RecordStore.openRecordStore("unlockedTowers", true);
		}
		else if(viewStore == null)
		{
			viewStore = RecordStore.openRecordStore("set", true);
		}
	}
	
	/**
	 * Closes every open store and nulls its handle; an exception from one close skips the stores
	 * after it.
	 */
	public static void closeStores() throws RecordStoreException
	{
		if(viewStore != null)
		{
			viewStore.closeRecordStore();
			viewStore = null;
		}
		
		if(unlockedTowersStore != null)
		{
			unlockedTowersStore.closeRecordStore();
			unlockedTowersStore = null;
		}
		
		if(highScoreStore != null)
		{
			highScoreStore.closeRecordStore();
			highScoreStore = null;
		}
		
		if(towerRecordsStore != null)
		{
			towerRecordsStore.closeRecordStore();
			towerRecordsStore = null;
		}
		
		if(gameStore != null)
		{
			gameStore.closeRecordStore();
			gameStore = null;
		}
		
		if(languageStore != null)
		{
			languageStore.closeRecordStore();
			languageStore = null;
		}
		
		if(soundModeStore != null)
		{
			soundModeStore.closeRecordStore();
			soundModeStore = null;
		}
	}
	
	/**
	 * Reads five score and name pairs from record 1; running out of data keeps the entries read so
	 * far.
	 */
	private static void loadHighScores()
	{
		try
		{
			openStore("ttHighScore");

			try
			{
				//deserialization
				final ByteArrayInputStream bais = new ByteArrayInputStream(highScoreStore.getRecord(1));
				final DataInputStream dis = new DataInputStream(bais);
				for(int i = 0; i < 5; i++)
				{
					highScores[i] = dis.readInt();
					highScoreNames[i] = dis.readUTF();
				}
			}
			catch(EOFException e) {}
			closeStores();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Reads 30 score and time pairs from record 1; running out of data keeps the pairs read so
	 * far.
	 */
	private static void loadTowerRecords()
	{
		try
		{
			openStore("ttTowerRecords");

			try
			{
				//deserialization
				final ByteArrayInputStream bais = new ByteArrayInputStream(towerRecordsStore.getRecord(1));
				final DataInputStream dis = new DataInputStream(bais);
				for(int i = 0; i < 30; i++)
				{
					towerRecords[i*2] = dis.readInt();
					towerRecords[i*2+1] = dis.readInt();
				}
			}
			catch(EOFException e) {}
			closeStores();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Levels are 1-based, two slots each: level 3 uses index 4 for the score and 5 for time.
	 */
	public static int getTowerScore(int level) {
		return towerRecords[(level-1)*2];
	}
	
	public static int getTowerTime(int level) {
		return towerRecords[(level-1)*2+1];
	}
	
	/**
	 * Writes both slots of a 1-based level and saves the whole table immediately.
	 */
	public static void setTowerRecord(int level, int score, int frameCount) {
		towerRecords[(level-1)*2] = score;
		towerRecords[(level-1)*2+1] = frameCount;
		saveTowerRecords();
	}
	
	private static void loadUnlockedTowers() throws RecordStoreException
	{
		int count = 0;	
		openStore("ttNumOfUnlockedTowers");
		
		// An empty store gets a 0 written first; the store is reopened because saveUnlockedTowers
		// calls closeStores, which nulls the handle.
		if(unlockedTowersStore.getNumRecords() == 0)
		{
			saveUnlockedTowers(0);
			openStore("ttNumOfUnlockedTowers");
		}
		try
		{
			 // get the id of the last record
			final ByteArrayInputStream bais = new ByteArrayInputStream(unlockedTowersStore.getRecord(unlockedTowersStore.getNextRecordID() - 1));
			final DataInputStream dis = new DataInputStream(bais);
			try
			{
				// The count stays 0 if the record cannot be read.
				count = dis.readInt();
			}
			catch(EOFException e) {}
		}
		catch(RecordStoreException e) {}
		catch(IOException e) {}
		
		closeStores();
		
		unlockedTowers = count;
	}
	
	private static void loadView() throws RecordStoreException
	{
		boolean savedPortrait = false;	
		openStore("ttView");
		
		// On first run the current portrait value, possibly set from Viewmode, is stored and
		// becomes the default; reopening is needed because savePortrait closes the stores.
		if(viewStore.getNumRecords() == 0)
		{
			savePortrait(portrait);
			openStore("ttView");
		}
		try
		{
			 // get the id of the last record
			final ByteArrayInputStream bais = new ByteArrayInputStream(viewStore.getRecord(viewStore.getNextRecordID() - 1));
			final DataInputStream dis = new DataInputStream(bais);
			try
			{
				savedPortrait = dis.readBoolean();
			}
			catch(EOFException e) {}
		}
		catch(RecordStoreException e) {}
		catch(IOException e) {}
		
		closeStores();
		
		portrait = savedPortrait;
	}
	
	/**
	 * Returns the most recently written language record as a string, or null when the store is
	 * empty.
	 */
	public static String loadSavedLanguage() throws RecordStoreException
	{
		String saved = null;
		openStore("ttLanguage");

		if(languageStore.getNumRecords() != 0)
		{
			try
			{
				saved  = new String(languageStore.getRecord(languageStore.getNextRecordID() - 1));
			}
			catch(RecordStoreException ex) {}
			closeStores();
			return saved;
		}
		closeStores();
		return null;
	}
	
	private static void loadSoundMode() throws RecordStoreException
	{
		int mode = 1;	
		openStore("ttSoundMode");
		// A missing record is created with mode 1, the default, before reading; reopening follows
		// because saveSoundMode closes the stores.
		if(soundModeStore.getNumRecords() == 0)
		{
			saveSoundMode(1);
			openStore("ttSoundMode");
		}
		try
		{
			 // get the id of the last record
			final ByteArrayInputStream bais = new ByteArrayInputStream(soundModeStore.getRecord(soundModeStore.getNextRecordID() - 1));
			final DataInputStream dis = new DataInputStream(bais);
			try
			{
				mode = dis.readInt();
			}
			catch(EOFException e) {}
		}
		catch(RecordStoreException e) {}
		catch(IOException e) {}
		
		closeStores();
		soundMode = mode;
	}
	
	/**
	 * Reads "/<language>.properties" as UTF-8 and stores each non-empty line whole, without
	 * key=value parsing, so key n is the n-th non-empty line counting from 0; the canvas texts,
	 * column width and locale are then refreshed.
	 */
	public static void loadLanguage(String language) throws Exception
	{
		InputStream is = null;
		StringBuffer fileText = new StringBuffer(1024);
		is = fileText.getClass().getResourceAsStream("/" + language + ".properties");
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		int charsRead = 0, offset = 0;
		char []charBuff = new char[1024];
		// Each read fills charBuff from index 0 and appends only the characters actually read.
		while((charsRead = isr.read(charBuff, offset, charBuff.length))!=-1){
			fileText.append(charBuff, 0, charsRead);
		}
		isr.close();
		localizedStrings = new String[106];
		String text = new String(fileText);

		StringBuffer line = new StringBuffer();
		int stringCount = 0;
		
		// one string per non-empty line
		for(int i = 0; i < text.length(); i++)
		{
			char ch;
			// CR and LF both end a line, and empty lines are skipped, so "a\r\n\r\nb" yields {"a",
			// "b"}.
			if(((ch = text.charAt(i)) != '\r') && ch != '\n')
			{
				line.append(text.charAt(i));
			}
			else if(line.length() != 0) 
			{
				localizedStrings[stringCount++] = new String(line);
				line = new StringBuffer();
			}		
		}
		// The last line counts even without a line break after it.
		if(line.length() != 0)
		{
			localizedStrings[stringCount++] = new String(line);
		}
		
		// Only codes starting with "zh-" set chineseLocale; any other language clears it.
		chineseLocale = language.startsWith("zh-");
		canvas.loadHeaderText();
		canvas.loadHelpText();
		canvas.statColumnWidth = canvas.getStatColumnWidth();
		canvas.loadLabels();
		canvas.currentLocale = language;
	}
}
