import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuCanvas extends GameCanvas
{
  private Graphics3D graphics3d;
  private static AnimatedFigure menuFigure = null;
  private static int menuX;
  private static int menuY;
  private static AnimatedFigure titleFigure = null;
  private static AnimatedFigure cursorFigure = null;
  private static AnimatedFigure selectorFigure = null;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuLineHeight;
  private static int movePointerY = -1;
  private static int movePointerX = -1;
  private static Stack screenHistory = new Stack();
  private static Stack selectionHistory = new Stack();
  private static AnimatedFigure backgroundFigure;
  private static AnimatedFigure foregroundFigure;
  private static AnimatedFigure leftFigure;
  private static AnimatedFigure rightFigure;
  private static AnimatedFigure topFigure;
  private static AnimatedFigure bottomFigure;
  public static int frameCount = 0;
  private static boolean key1Held;
  private static boolean key3Held;
  public static boolean menuRequested = false;

  private static boolean continueRequested = false;
  private static boolean dialogClosed = true;

  private static int dialogType = 0;
  private static int dialogState = 0;
  private static int inputDelay = 5;

  public static Graphics3D sharedGraphics3D;
  public static Font boldFont = Font.getFont(0, 1, 8);
  private static int nextLevelNumber;
  public static boolean leftExtraKeyHeld = false;

  public static boolean rightExtraKeyHeld = false;

  private static TreasureTowers midlet = null;
  public static Image backgroundImage;

  public static int screenWidth;

  public static int screenHeight;

  public static Font plainFont = Font.getFont(0, 0, 8);

  public static int currentScreen;
  private static int marginX;
  private static int maxTextWidth;
  private static int visibleRows;
  private static Vector itemList;
  private static Vector optionList;
  public static Image cornerIcon;
  public static String currentLocale;
  public static String loadedSceneName;
  private static String[] menuLabels;
  private static String selectedItem = "";

  private static int scrollOffset = 0;
  private static int introTimer = 40;
  public static int highScoreHighlight = 0;
  private static boolean scoreEntered = false;
  private static int soundModeSetting = 0;
  private static short settingsRow;
  private static String selectedLetter = "";
  public static String playerName = "";
  private static int selectedLevel;
  private static int firstVisibleLevel;
  private static int languageIndex;
  private static String[] languageNames;
  private static int pendingKey = -1;

  private static void drawCornerIcon(Graphics graphics)
  {
    int y;
    int x;
    if (TreasureTowers.isPortrait()) {
      // Example in portrait on a 128x160 screen: y = 160 - 11 = 149 and x = 128 - 12 = 116.
      // Screens of other widths sit 5% from the bottom.
      if (screenWidth == 128) y = screenHeight - screenHeight * 7 / 100;
      else y = screenHeight - screenHeight * 5 / 100;
      x = screenWidth - screenWidth * 10 / 100; } else {
      x = screenWidth - screenWidth * 97 / 100;
      y = screenHeight - screenHeight * 7 / 100;
    }
    // Anchor 17 is TOP | HCENTER, so x is the icon's centre.
    graphics.drawImage(cornerIcon, x, y, 17);
  }

  private void dispatchKey(int key)
  {
    if (currentScreen == 14) {
      // The final screen exits on any key, but only once inputDelay has reached zero.
      if ((inputDelay == 0) && (key != -1)) midlet.destroyApp(true);
    }
    else if (currentScreen == 1) {
      handleMainMenu(key);
    }
    else if (currentScreen == 2) {
      handleSubMenu(key);
    }
    else if (currentScreen == 3) {
      handleHelpMenu(key);
    }
    else if (currentScreen == 4) {
      handleConfirmMenu(key);
    }
    else if (currentScreen == 5) {
      handleSettings(key);
    }
    else if (currentScreen == 6) {
      handleItemList(key);
    }
    else if (currentScreen == 7) {
      handleOptionList(key);
    }
    else if (currentScreen == 8) {
      handleNameEntry(key);
    }
    else if (currentScreen == 9) {
      handleIntro(key);
    }
    else if (currentScreen == 10) {
      handleStageMenu(key);
    }
    else if (currentScreen == 11) {
      handleLevelSelect(key);
    }
    else if (currentScreen == 12) {
      handleNewGameMenu(key);
    }
    else if (currentScreen == 13) handleLevelList(key);
  }

  private static int findMenuLabelIndex()
  {
    int index = 0;
    if (menuLabels != null) {
      while ((index < menuLabels.length) && !selectedItem.equals(menuLabels[index])) index++;
    }
    return index;
  }

  /**
   * If selectedItem is not found, findMenuLabelIndex returns the array length. Here that becomes 1
   * after the modulo. A null at index 0 is a gap that is never selected.
   */
  private static void selectNextLabel()
  {
    int index = findMenuLabelIndex() + 1;
    if (menuLabels != null) {
      index %= menuLabels.length;
      if ((index == 0) && (menuLabels[0] == null)) index++;
      selectedItem = menuLabels[index];
    }
  }

  private static void selectPrevLabel()
  {
    int index = findMenuLabelIndex() - 1;
    if (menuLabels != null) {
      // Going back from the first entry, or onto a null first entry, wraps to the last label.
      if ((index < 0) || ((index == 0) && (menuLabels[0] == null))) index = menuLabels.length - 1;
      selectedItem = menuLabels[index];
    }
  }

  private static void handleMainMenu(int key)
  {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(45))) {
        TreasureTowers.startGame(true);
      }
      else if (selectedItem.equals(TreasureTowers.getString(32))) {
        if (TreasureTowers.unlockedLevels > 0) setScreen(12);
        else {
          setStartLevel(1);
          TreasureTowers.gameMode = 0;
          TreasureTowers.lives = 3;
          TreasureTowers.startGame(true);
        }
      }
      else if (selectedItem.equals(TreasureTowers.getString(21))) {
        setScreen(2);
      }
      else if (selectedItem.equals(TreasureTowers.getString(50))) {
        setScreen(5);
      }
      else if (selectedItem.equals(TreasureTowers.getString(19))) {
        setScreen(10);
      }
    }
    else if ((key == 1) || (key == 6))
      midlet.destroyApp(true);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleSubMenu(int key)
  {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(96)))
        setScreen(3);
      else if (selectedItem.equals(TreasureTowers.getString(8)))
        setScreen(4);
    }
    else if ((key == 1) || (key == 6))
      setScreen(1);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleHelpMenu(int key)
  {
    if ((key == 1) || (key == 6)) {
      // The mark on the new score lasts for one viewing of this screen.
      if (scoreEntered) {
        scoreEntered = false;
        highScoreHighlight = 0;
      }
      setScreen(2);
    }
  }

  private static void handleConfirmMenu(int key) {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(97)))
        TreasureTowers.resetProgress();
      setScreen(2);
    }
    else if ((key == 1) || (key == 6))
      setScreen(2);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleItemList(int key)
  {
    if ((key == 1) || (key == 6)) {
      setScreen(10);
    } else if (key == 2) {
      // scrollOffset stays between 0 and size - visibleRows, so the last page stays full.
      if (scrollOffset > 0) scrollOffset -= 1;
    } else if ((key == 3) &&
      (scrollOffset + visibleRows < itemList.size()))
      scrollOffset += 1;
  }

  private static void handleOptionList(int key)
  {
    if ((key == 1) || (key == 6)) {
      setScreen(10);
    } else if (key == 2) {
      if (scrollOffset > 0) scrollOffset -= 1;
    } else if ((key == 3) &&
      (scrollOffset + visibleRows < optionList.size()))
      scrollOffset += 1;
  }

  private static void handleNameEntry(int key)
  {
    if (key == 0) {
      // Names are capped at five characters. '_' is added as a space.
      if (playerName.length() < 5) {
        if (selectedLetter.equals("_")) playerName = playerName + " ";
        else playerName = playerName + selectedLetter;
      }
    }
    else if ((key == 1) || (key == 6)) {
      // Back saves the name with the current score and shows screen 3 with the new entry marked.
      TreasureTowers.addHighScore(playerName, TreasureTowers.score);
      scoreEntered = true;
      setScreen(3);
    } else if (key == 7) {
      // Deleting from an empty name does nothing.
      if (!playerName.equals("")) playerName = playerName.substring(0, playerName.length() - 1);
    }
    else {
      // letters sit in a grid of nine columns: A-I, J-R, S-Z and '_'
      char letter = selectedLetter.length() == 0 ? 'A' : selectedLetter.charAt(0);
      String next;
      switch (key) {
      case 2:
        // The top row has no row above, so up from A-I leaves the letter as it is. '_' sits under
        // 'R'.
        if ((letter >= 'J') && (letter <= 'Z')) next = "" + (char) (letter - 9);
        else if (letter == '_') next = "R";
        else return;
        break;
      case 3:
        // Down from 'R' lands on '_'. The bottom row S-Z and '_' has no row below.
        if ((letter >= 'A') && (letter <= 'Q')) next = "" + (char) (letter + 9);
        else if (letter == 'R') next = "_";
        else return;
        break;
      case 4:
        if ((letter == 'A') || (letter == 'J')) next = "" + (char) (letter + 8);
        else if (letter == 'S') next = "_";
        else if (letter == '_') next = "Z";
        else next = "" + (char) (letter - 1);
        break;
      case 5:
        if ((letter == 'I') || (letter == 'R')) next = "" + (char) (letter - 8);
        else if (letter == 'Z') next = "_";
        else if (letter == '_') next = "S";
        else next = "" + (char) (letter + 1);
        break;
      default:
        return;
      }
      selectedLetter = next;
    }
  }

  private static void handleSettings(int key) {
    if ((key == 1) || (key == 6)) {
      setScreen(1);
    }
    else if ((key == 5) || (key == 0)) {
      // Row 0 toggles orientation. Row 2 cycles the sound mode through 0 to 3. Any other row
      // cycles the language.
      if (settingsRow == 0) {
        TreasureTowers.applyOrientation(!TreasureTowers.isPortrait());
        TreasureTowers.savePortrait(TreasureTowers.isPortrait());
      } else if (settingsRow != 2) {
        languageIndex = (languageIndex + 1) % languageNames.length;
        currentLocale = TreasureTowers.languages[languageIndex];
      } else {
        soundModeSetting = (soundModeSetting + 1) % 4;
        TreasureTowers.soundMode = soundModeSetting;
        TreasureTowers.saveSoundMode(TreasureTowers.soundMode);
        // Modes 0 and 3 are silent. Modes 1 and 2 restart sound 18 unless the player is already
        // started (state 400).
        if ((TreasureTowers.soundMode == 0) || (TreasureTowers.soundMode == 3)) {
          TreasureTowers.stopSound();
        } else if ((TreasureTowers.soundMode == 1) || (TreasureTowers.soundMode == 2)) {
          if ((TreasureTowers.soundData == null) || (TreasureTowers.player.getState() != 400)) {
            TreasureTowers.stopSound();
            TreasureTowers.playSound(18);
          }
        }
      }
    }
    else if (key == 4) {
      if (settingsRow == 0) {
        TreasureTowers.applyOrientation(!TreasureTowers.isPortrait());
        TreasureTowers.savePortrait(TreasureTowers.isPortrait());
      } else if (settingsRow != 2) {
        // Wraps from index 0 to the last language.
        languageIndex = (languageIndex <= 0 ? languageNames.length : languageIndex) - 1;
        currentLocale = TreasureTowers.languages[languageIndex];
      } else {
        soundModeSetting = soundModeSetting > 0 ? soundModeSetting - 1 : 3;
        TreasureTowers.soundMode = soundModeSetting;
        TreasureTowers.saveSoundMode(TreasureTowers.soundMode);
        if ((TreasureTowers.soundMode == 0) || (TreasureTowers.soundMode == 3)) {
          TreasureTowers.stopSound();
        } else if ((TreasureTowers.soundMode == 1) || (TreasureTowers.soundMode == 2)) {
          if (TreasureTowers.player.getState() != 400) {
            TreasureTowers.stopSound();
            TreasureTowers.playSound(18);
          }
        }
      }
    }
    else if (key == 2) {
      if (settingsRow == 2) settingsRow = 1;
      else if (settingsRow != 0) settingsRow = TreasureTowers.singleLanguage ? (short) 0 : (short) 2;
      else settingsRow = 2;
    }
    else if (key == 3) {
      if (settingsRow == 2) settingsRow = TreasureTowers.singleLanguage ? (short) 0 : (short) 1;
      else if (settingsRow == 0) settingsRow = 1;
      else settingsRow = 2;
    }
  }

  private static void handleLevelSelect(int key)
  {
    // Each call while inputDelay is above zero only counts down the delay, whatever the key.
    if (inputDelay > 0) inputDelay -= 1;

    else if (key == 0) {
      // With no loadedSceneName, confirm goes to screen 9 and back exits. Otherwise back restores
      // currentLocale from loadedSceneName and returns to settings.
      if (loadedSceneName == null) setScreen(9); else
        setScreen(5);
    } else if ((key == 1) || (key == 6)) {
      if (loadedSceneName == null) midlet.destroyApp(true); else {
        currentLocale = loadedSceneName;
        setScreen(5);
      }
    } else if (key == 2) {
      int index = indexOfLanguage(currentLocale);
      // The locale wraps at both ends. The highlighted label follows the new locale's index.
      currentLocale = TreasureTowers.languages[(index == 0 ? TreasureTowers.languages.length : index) - 1];
      selectedItem = menuLabels[indexOfLanguage(currentLocale)];
    } else if (key == 3) {
      int index = indexOfLanguage(currentLocale);
      currentLocale = TreasureTowers.languages[(index == TreasureTowers.languages.length - 1) ? 0 : index + 1];
      selectedItem = menuLabels[indexOfLanguage(currentLocale)];
    }
  }

  private static void handleStageMenu(int key)
  {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(23))) setScreen(6);
      else if (selectedItem.equals(TreasureTowers.getString(11))) setScreen(7);
    }
    else if ((key == 1) || (key == 6))
      setScreen(1);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleIntro(int key)
  {
    if (inputDelay > 0) inputDelay -= 1;

    else if (key != -1) introTimer = 0;
  }

  private static void handleNewGameMenu(int key)
  {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(42))) {
        setStartLevel(1);
        TreasureTowers.gameMode = 0;
        TreasureTowers.lives = 3;
        TreasureTowers.score = 0;
        TreasureTowers.startGame(true);
      } else if (selectedItem.equals(TreasureTowers.getString(51))) {
        // The level list opens only when more than one level is unlocked. Otherwise the game
        // starts straight at level 1 in mode 1 with one life.
        if (TreasureTowers.unlockedLevels > 1) {
          setScreen(13);
        } else {
          setStartLevel(1);
          TreasureTowers.gameMode = 1;
          TreasureTowers.lives = 1;
          TreasureTowers.score = 0;
          TreasureTowers.startGame(true);
        }
      }
    } else if ((key == 1) || (key == 6))
      setScreen(1);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleLevelList(int key)
  {
    if (key == 0) {
      // selectedLevel counts from 0, and levels count from 1.
      setStartLevel(selectedLevel + 1);
      TreasureTowers.gameMode = 1;
      TreasureTowers.lives = 1;
      TreasureTowers.score = 0;
      TreasureTowers.startGame(true);
    } else if ((key == 1) || (key == 6)) {
      setScreen(12);
    } else if (key == 2) {
      if (selectedLevel > 0) {
        selectedLevel -= 1;
        // Keeps selectedLevel inside the visible window, firstVisibleLevel up to firstVisibleLevel
        // + visibleRows - 1. The window scrolls one row at a time.
        if (selectedLevel < firstVisibleLevel) firstVisibleLevel = selectedLevel;
      }
    }
    else if ((key == 3) &&
      (selectedLevel < TreasureTowers.unlockedLevels - 1)) {
      selectedLevel += 1;
      if (selectedLevel >= firstVisibleLevel + visibleRows) firstVisibleLevel += 1;
    }
  }

  /**
   * Maps a device key to a menu code: 0 select, 1 back, 2 up/previous, 3 down/next, 4 left, 5
   * right, 6, 7 delete. Returns -1 when nothing matches.
   */
  private static int mapKeyCode(int keyCode, int gameAction)
  {
    if (keyCode == -5) return 0;
    if (keyCode == -7) return 1;
    if (keyCode == -11) return 6;
    if (keyCode == -8) return 7;
    if (TreasureTowers.isPortrait()) {
      switch (gameAction) {
      // Number keys are checked only when the device gives them no game action. 50, 52, 53, 54 and
      // 56 are the characters '2', '4', '5', '6' and '8'.
      case 0:
        if (keyCode == 53) return 0;
        if (keyCode == 52) return 4;
        if (keyCode == 54) return 5;
        if (keyCode == 56) return 3;
        if (keyCode == 50) return 2;
        break;
      case 2:
        return 4;
      case 6:
        return 3;
      case 5:
        return 5;
      case 1:
        return 2;
      case 8:
        return 0;
      }
    }
    else {
      // In landscape the directions turn a quarter turn. Game action UP gives 5 (right), LEFT
      // gives 2 (up), and '8' gives 4 (left).
      switch (gameAction) {
      case 0:
        if (keyCode == 53) return 0;
        if (keyCode == 52) return 2;
        if (keyCode == 54) return 3;
        if (keyCode == 50) return 5;
        if (keyCode == 56) return 4;
        break;
      case 2:
        return 2;
      case 6:
        return 4;
      case 5:
        return 3;
      case 1:
        return 5;
      case 8:
        return 0;
      }
    }
    return -1;
  }

  public final void keyPressed(int keyCode)
  {
    if (TreasureTowers.inGame) {
      try {
        getGameAction(keyCode);
      } catch (Exception e) {}
      // a dialog is open during play: keys step through it instead of steering
      if ((dialogType != 0) || (dialogState != 0)) {
        boolean leave;
        switch (dialogState) {
        case 0:
          if ((dialogType != 4) && (dialogType != 5)) return;
          dialogClosed = true;
          dialogType = 0;
          dialogState = 0;
          return;
        case 1:
          if ((dialogType == 1) || (dialogType == 2)) nextLevel();
          dialogClosed = true;
          dialogType = 0;
          dialogState = 0;
          return;
        case 2:
          // While inputDelay is above zero, presses are ignored. This stops a held key from
          // skipping the prompt.
          if (inputDelay == 0) continueRequested = true;
          return;
        case 3:
          if (inputDelay == 0) {
            // Name entry opens only in mode 0 and only when the score beats highScores[4].
            // Otherwise play returns to the main menu.
            setScreen((TreasureTowers.gameMode == 0) && (TreasureTowers.score > TreasureTowers.highScores[4]) ? 8 : 1);
            leave = true;
            break;
          }
          return;
        case 4:
        case 5:
          // Tally slots 0 to 2 are still counting. The first press moves them all into slot 3 at
          // once. Only a later press, with those slots at zero, moves the dialog on.
          if ((GameState.tally[0] == 0) && (GameState.tally[1] == 0) && (GameState.tally[2] == 0)) {
            if (GameState.tally[4] == 0) {
              if (TreasureTowers.gameMode == 1) {
                leave = true;
                break;
              }
              // Levels stop at 30. Below that, the next level number is stored for the next-level
              // dialog (state 1). At level 30 or above, state 7 ends the run instead.
              if (GameState.getLevel() < 30) {
                int level;
                // Dialog type 3 has not advanced the level yet, so it advances now and reads the
                // new level. Other types add one to the current level.
                if (dialogType == 3) {
                  nextLevel();
                  level = GameState.getLevel();
                } else {
                  level = GameState.getLevel() + 1;
                }
                nextLevelNumber = level;
                dialogState = 1;
                return;
              }
              dialogState = 7;
              return;
            }
            dialogState = 6;
            return;
          }
          GameState.tally[3] += GameState.tally[0] + GameState.tally[1] + GameState.tally[2];
          GameState.tally[0] = 0;
          GameState.tally[1] = 0;
          GameState.tally[2] = 0;
          return;
        case 6:
          if (TreasureTowers.gameMode == 1) {
            leave = true;
            break;
          }
          if (GameState.getLevel() < 30) {
            int level;
            if (dialogType == 3) {
              nextLevel();
              level = GameState.getLevel();
            } else {
              level = GameState.getLevel() + 1;
            }
            nextLevelNumber = level;
            dialogState = 1;
            return;
          }
          dialogState = 7;
          return;
        case 7:
          if (TreasureTowers.score > TreasureTowers.highScores[4]) setScreen(8);
          leave = true;
          break;
        default:
          return;
        }
        menuRequested = leave;
        return;
      }
      // When play is paused or stopped, any key that reaches this point asks to continue.
      if (!GameState.isRunning()) {
        continueRequested = true;
        return;
      }
      if (keyCode == -6) return;
      if (keyCode == -7) {
        menuRequested = true;
        return;
      }
      if (keyCode == -13) {
        leftExtraKeyHeld = true;
        return;
      }
      if (keyCode == -14) {
        rightExtraKeyHeld = true;
        return;
      }
      if (keyCode == 49) {
        key1Held = true;
        return;
      }
      if (keyCode == 51) {
        key3Held = true;
        return;
      }
    } else {
      int gameAction;
      try {
        gameAction = getGameAction(keyCode);
      } catch (Exception e) {
        gameAction = 0;
      }
      pendingKey = mapKeyCode(keyCode, gameAction);
      // Outside play, a press of -11 is dropped here. keyReleased queues code 6 instead, so that
      // key acts once, on release.
      if (pendingKey == 6) pendingKey = -1;
    }
  }

  public final void keyRepeated(int keyCode)
  {
    int gameAction;
    try {
      gameAction = getGameAction(keyCode);
    } catch (Exception e) {
      gameAction = 0;
    }
    pendingKey = mapKeyCode(keyCode, gameAction);
    // Held keys repeat only movement. Select (0), back (1) and code 6 are dropped so a held key
    // cannot confirm or leave twice.
    if ((pendingKey == 0) || (pendingKey == 1) || (pendingKey == 6)) pendingKey = -1;
  }

  public final void keyReleased(int keyCode)
  {
    if (TreasureTowers.inGame) {
      try {
        getGameAction(keyCode);
      } catch (Exception e) {}
      // During play, -11 opens the menu on release, whether or not the game is running.
      if (keyCode == -11) {
        menuRequested = true;
        return;
      }
      if (GameState.isRunning()) {
        if (keyCode == -6) return;
        if (keyCode == -7) return;
        if (keyCode == -13) {
          leftExtraKeyHeld = false;
          return;
        }
        if (keyCode == -14) {
          rightExtraKeyHeld = false;
          return;
        }
        if (keyCode == 49) {
          key1Held = false;
          return;
        }
        if (keyCode == 51) {
          key3Held = false;
          return;
        }
      }
    } else if (keyCode == -11) {
      pendingKey = 6;
    }
  }

  /**
   * Returns maxTextWidth as soon as a label with ':' is wider than the screen minus both margins.
   * Otherwise returns the pixel width of the label with the most characters, which is not always
   * the widest one.
   */
  private static int maxLabelWidth(String[] labels)
  {
    int count = labels.length;
    int longestLength = 0;
    String longest = "";
    // Example: a 176-pixel screen with marginX 8 leaves 160 pixels.
    int available = screenWidth - (marginX << 1);
    for (int index = 0; index < count; index++) {
      if (labels[index] != null) {
        String label = labels[index];
        if ((plainFont.stringWidth(label) > available) && (label.indexOf(":") > -1)) {
          return maxTextWidth;
        }
        if (label.length() > longestLength) {
          longestLength = label.length();
          longest = label;
        }
      }
    }
    return plainFont.stringWidth(longest);
  }
}
