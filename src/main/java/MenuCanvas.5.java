import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends GameCanvas {
	private Graphics3D canvasGraphics3D;
	private static AnimatedFigure playerFigure = null;
	private static AnimatedFigure secondFigure = null;
	private static AnimatedFigure thirdFigure = null;
	private static AnimatedFigure fourthFigure = null;
	private static int figureTimer;
	private static AnimatedFigure fifthFigure = null;
	private static int figureFrame;
	private static AnimatedFigure sixthFigure = null;
	private static AnimatedFigure seventhFigure = null;
	private static AnimatedFigure eighthFigure = null;
	private static int animationCounter;
	private static int animationOffset;
	private static int animationStep;
	private static AnimatedFigure ninthFigure;
	private static AnimatedFigure tenthFigure;
	private static AnimatedFigure eleventhFigure;
	public static int cameraOffset = 0;
	public static boolean pauseInProgress = false;
	private static Texture texture;
	public static int themeIndex;
	private static int fadeStep = 0;
	private static int fadeTarget = 0;
	private static int delayTimer = 5;
	private static int hudMargin;
	private static int hudPadding;
	public static Graphics bufferGraphics;
	public static Graphics3D graphics3D;
	public static Font boldFont = Font.getFont(0, 1, 8);
	private static boolean rotatingLeft = false;
	private static boolean rotatingRight = false;
	public static boolean starArmed = false;
	public static boolean poundArmed = false;
	private static TreasureTowers midlet = null;
	public static Image backBuffer;
	public static int clipWidth;
	public static int clipHeight;
	private static int clipX;
	private static int clipY;
	public static Font plainFont = Font.getFont(0, 0, 8);
	private static int fontHeight;
	public static int currentState;
	public static boolean screenChanged = true;
	private static int lineGap;
	private static int lineHeight;
	private static int halfLineHeight;
	private static int headerHeight;
	private static int screenBottom;
	private static int borderSize;
	private static int textMargin;
	private static int bottomInset;
	private static int textPadding;
	private static int maxTextWidth;
	private static int bottomY;
	private static int listAreaHeight;
	private static int centerX;
	private static int visibleRows;
	private static Vector headerLines;
	private static Vector helpLines;
	private static Vector storyLines;
	public static Image[] images;
	public static Image backImage;
	private static int cursorX;
	private static int cursorY;
	private static int cursorMargin;
	private static int rowStride;
	private static int digitHeight;
	private static int digitWidth;
	public static boolean largeScreen;
	private static int pendingScore = -1;

	private synchronized void handleInput() {
		boolean left = false, right = false, up = false, down = false, select = false, cancel = false;
		int keys = this.getKeyStates();
		if (TreasureTowers.isPortrait()) {
			if ((keys & GameCanvas.UP_PRESSED) != 0) {
				up = true;
			}
			if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
				down = true;
			}
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
				left = true;
				MenuCanvas.rotatingLeft = true;
				MenuCanvas.rotatingRight = false;
			}
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
				right = true;
				MenuCanvas.rotatingLeft = false;
				MenuCanvas.rotatingRight = true;
			}
		} else {
			// The screen is drawn rotated, so the keys turn with it
			if ((keys & GameCanvas.UP_PRESSED) != 0) {
				right = true;
				MenuCanvas.rotatingLeft = false;
				MenuCanvas.rotatingRight = true;
			}
			if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
				left = true;
				MenuCanvas.rotatingLeft = true;
				MenuCanvas.rotatingRight = false;
			}
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
				up = true;
			}
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
				down = true;
			}
		}

		if ((keys & GameCanvas.GAME_A_PRESSED) != 0) {
			// Star and pound act as up and down only while armed. Releasing either key disarms it.
			if (MenuCanvas.starArmed) {
				up = true;
			}
		} else {
			MenuCanvas.starArmed = false;
		}
		if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
			if (MenuCanvas.poundArmed) {
				down = true;
			}
		} else {
			MenuCanvas.poundArmed = false;
		}
		// While locked or in mode 2, the flags stay set, so an interrupted turn resumes
		// afterwards.
		if (!PlatformerEngine.isLocked() && PlatformerEngine.getMode() != 2) {
			final int oldDir = MenuCanvas.playerFigure.animYaw;
			// The turn flags outlive the key press, so the yaw keeps moving 256 per call until it
			// equals exactly 3072 or 1024. Only then are both flags cleared.
			if (MenuCanvas.rotatingLeft && oldDir != 3072) {
				MenuCanvas.playerFigure.setAnimYaw(oldDir - 256);
			} else if (MenuCanvas.rotatingRight && oldDir != 1024) {
				MenuCanvas.playerFigure.setAnimYaw(oldDir + 256);
			} else {
				MenuCanvas.rotatingLeft = false;
				MenuCanvas.rotatingRight = false;
			}
		}
		PlatformerEngine.handleKeys(left, right, up, down, select, cancel);
	}

	private static void loadImages() {
		try {
			images = new Image[19];
			backImage = Image.createImage("/back.png");
			final DataInputStream in = TreasureTowers.openResource("/images.bin");
			try {
				for (int i = 0; i < 19; i++) {
					// A zero short leaves that slot null. A read error ends the loop early and
					// leaves every later slot null.
					if (in.readUnsignedShort() != 0) {
						images[i] = readImage(in);
					}
				}
			} catch (Exception ex) {
			}
			in.close();
		} catch (Exception ex2) {
		}
	}

	private static Image readImage(final DataInputStream in) {
		Image image = null;
		try {
			// Each blob is prefixed by an unsigned 16-bit length, so it holds at most 65535 bytes.
			final byte[] colorData = new byte[in.readUnsignedShort()];
			in.read(colorData);
			final Image colorImage = Image.createImage(colorData, 0, colorData.length);
			final int alphaLength = in.readUnsignedShort();
			if (alphaLength == 0) {
				return colorImage;
			}
			final byte[] alphaData = new byte[alphaLength];
			in.read(alphaData);
			final Image alphaImage = Image.createImage(alphaData, 0, alphaData.length);
			final int w = colorImage.getWidth();
			final int h = colorImage.getHeight();
			final int[] pixels = new int[w * h];
			final int[] alphaPixels = new int[w * h];
			colorImage.getRGB(pixels, 0, w, 0, 0, w, h);
			alphaImage.getRGB(alphaPixels, 0, w, 0, 0, w, h);
			// The red channel of the second image becomes the alpha channel
			for (int i = 0; i < pixels.length; ++i) {
				// Shifting left by 8 moves the red byte into the alpha byte, and the mask drops
				// everything else. For example, a mask pixel 0xFF80xxxx becomes 0x80xxxx00, so
				// alpha is 0x80. Both images must have the same size, or getRGB throws and null is
				// returned.
				pixels[i] = ((pixels[i] & 0xFFFFFF) | (alphaPixels[i] << 8 & 0xFF000000));
			}
			image = Image.createRGBImage(pixels, w, h, true);
		} catch (Exception ex) {
		}
		return image;
	}

	public final void layoutScreen() {
		if (TreasureTowers.isPortrait()) {
			clipWidth = this.getWidth();
			clipHeight = this.getHeight();
		} else {
			// The width and height are swapped because renderFrame draws the back buffer rotated
			// by 270 degrees.
			clipWidth = this.getHeight();
			clipHeight = this.getWidth();
		}
		// Kept scaled by 32. For example, clipHeight 320 with an image 40 high gives (160 - 20 -
		// 5) << 5 = 4320.
		MenuCanvas.hudMargin = ((clipHeight >> 1) - (MenuCanvas.images[4].getHeight() >> 1) - 5) << 5;
		MenuCanvas.hudPadding = 320;
		MenuCanvas.backBuffer = Image.createImage(clipWidth, clipHeight);
		borderSize = MenuCanvas.images[11].getWidth();
		rowStride = MenuCanvas.images[8].getHeight();
		// The digit strip holds ten digits side by side
		digitWidth = MenuCanvas.images[16].getWidth() / 10;
		digitHeight = MenuCanvas.images[16].getHeight();
		clipX = 0;
		clipY = 0;
		// For example, clipWidth 240 gives 204. drawMenu uses this as the minimum frame width.
		MenuCanvas.bottomY = (int) (clipWidth * 0.85);
		int margin;
		if (MenuCanvas.largeScreen) {
			MenuCanvas.maxTextWidth = 212;
			margin = 9;
		} else if (TreasureTowers.compactLayout) {
			MenuCanvas.maxTextWidth = 160;
			margin = 8;
		} else {
			MenuCanvas.maxTextWidth = 156;
			margin = 9;
		}
		MenuCanvas.textMargin = margin;
		MenuCanvas.textPadding = 3;
		MenuCanvas.centerX = clipX + (clipWidth >> 1);
		MenuCanvas.screenBottom = clipY + clipHeight;
		MenuCanvas.fontHeight = MenuCanvas.plainFont.getHeight();
		MenuCanvas.lineGap = ((MenuCanvas.fontHeight <= 10) ? 2 : 1);
		MenuCanvas.lineHeight = MenuCanvas.fontHeight + MenuCanvas.lineGap;
		MenuCanvas.halfLineHeight = (MenuCanvas.lineHeight >> 1);
		MenuCanvas.headerHeight = MenuCanvas.fontHeight + 2 + (borderSize << 1);
		MenuCanvas.bottomInset = 0;
		MenuCanvas.listAreaHeight = MenuCanvas.screenBottom - MenuCanvas.clipY - MenuCanvas.bottomInset
				- MenuCanvas.headerHeight - borderSize - 20;
		// For example, a bottom of 320, a header of 30, a border of 5 and a lineHeight of 14 give
		// 265 / 14 = 18 rows.
		MenuCanvas.visibleRows = MenuCanvas.listAreaHeight / MenuCanvas.lineHeight;
		MenuCanvas.cursorY = MenuCanvas.fontHeight + 2;
		MenuCanvas.cursorX = 12;
		MenuCanvas.cursorMargin = 5;
	}

	private static Vector wrapText(final String input) {
		final char[] charArray = input.toCharArray();
		final Vector vector = new Vector();
		String k = " ";
		String l = "";
		String s = "";
		final int length = input.length();
		int width = MenuCanvas.clipWidth - 2 * MenuCanvas.textMargin;
		if (width > MenuCanvas.maxTextWidth) {
			width = MenuCanvas.maxTextWidth;
		}
		final int width2 = width - 2 * MenuCanvas.textPadding;
		if (TreasureTowers.chineseLocale) {
			int n;
			// Every character but the last is placed in this loop, so empty input fails at
			// charArray[n].
			for (n = 0; n < length - 1; ++n) {
				final char c = charArray[n];
				l += c;
				if (MenuCanvas.plainFont.stringWidth(l) > width2) {
					vector.addElement(k);
					// The character that overflowed starts the new line, so a line is never empty.
					k = "" + c;
					l = "" + c;
				} else {
					k += c;
				}
			}
			final char c = charArray[n];
			final String s2 = l + c;
			if (MenuCanvas.plainFont.stringWidth(s2) > width2) {
				vector.addElement(k);
				vector.addElement("" + c);
			} else {
				vector.addElement(k + c);
			}
		} else {
			for (int i = 0; i < length; ++i) {
				final char c = charArray[i];
				if (c == ' ') {
					// The width is measured on l, which omits the leading space that k carries.
					// Every line in k starts with a space and ends with one.
					l += s + " ";
					if (MenuCanvas.plainFont.stringWidth(l) > width2) {
						vector.addElement(k);
						k = " " + s + " ";
						l = s + " ";
					} else {
						k += s + " ";
					}
					s = "";
				} else {
					s += c;
				}
			}
			// The last word has no trailing space, so it is measured and placed after the loop.
			final String s2 = l + s;
			if (MenuCanvas.plainFont.stringWidth(s2) > width2) {
				vector.addElement(k);
				vector.addElement(" " + s);
			} else {
				vector.addElement(k + s + " ");
			}
		}
		return vector;
	}

	private static Vector wrapTextToWidth(final String input, final int width) {
		final char[] charArray = input.toCharArray();
		final Vector vector = new Vector();
		String k = "";
		String l = "";
		String s = "";
		final int length = input.length();
		if (TreasureTowers.chineseLocale) {
			int n;
			for (n = 0; n < length - 1; ++n) {
				final char c = charArray[n];
				l += c;
				if (MenuCanvas.boldFont.stringWidth(l) > width) {
					vector.addElement(k);
					k = "" + c;
					l = "" + c;
				} else {
					k += c;
				}
			}
			final char c = charArray[n];
			final String s2 = l + c;
			if (MenuCanvas.boldFont.stringWidth(s2) > width) {
				vector.addElement(k);
				vector.addElement("" + c);
			} else {
				vector.addElement(k + c);
			}
		} else {
			for (int i = 0; i < length; ++i) {
				final char c = charArray[i];
				if (c == ' ') {
					// Unlike wrapText, these lines carry no leading or trailing space, and a word
					// wider than width still gets a line of its own.
					l += ((k.length() > 0) ? (" " + s) : s);
					if (MenuCanvas.boldFont.stringWidth(l) > width) {
						vector.addElement(k);
						k = s;
						l = s;
					} else if (k.length() > 0) {
						k = k + " " + s;
					} else {
						k += s;
					}
					s = "";
				} else {
					s += c;
				}
			}
			final String s2 = l + s;
			if (MenuCanvas.boldFont.stringWidth(s2) > width) {
				if (k.length() != 0) {
					vector.addElement(k);
				}
				vector.addElement(s);
			} else {
				vector.addElement((k.length() > 0) ? (k + " " + s) : (k + s));
			}
		}
		return vector;
	}

	private static Vector wrapDialogText(final String input) {
		final int maxWidth = MenuCanvas.maxTextWidth;
		final char[] charArray = input.toCharArray();
		final Vector vector = new Vector();
		String l = "";
		final int length = charArray.length;
		int n = 0;
		String k = "";
		String s = "";
		int width = MenuCanvas.clipWidth - 2 * MenuCanvas.textMargin;
		if (width > maxWidth) {
			width = maxWidth;
		}
		final int width2 = width - 2 * MenuCanvas.textPadding;
		// This path breaks only at ':' and ','. It never wraps by width.
		if (TreasureTowers.chineseLocale) {
			for (; n < length; ++n) {
				if (charArray[n] == ':') {
					vector.addElement(k + charArray[n]);
					// Lines that follow a colon are indented.
					k = "  ";
				} else if (charArray[n] == ',') {
					vector.addElement(k);
					vector.addElement("");
					k = "";
				} else {
					k += charArray[n];
				}
			}
			vector.addElement(k);
		} else {
			while (n < length) {
				if (charArray[n] == ' ') {
					// Runs of spaces are skipped
					if (s.length() == 0) {
						n++;
						continue;
					}
					l = ((k.length() > 0) ? (l + " ") : l) + s;
					if (MenuCanvas.plainFont.stringWidth(l) > width2) {
						vector.addElement(k);
						// Continuation lines are indented by two spaces.
						k = "  " + s;
						l = "  " + s;
					} else if (k.length() > 0) {
						k = k + " " + s;
					} else {
						k += s;
					}
					s = "";
				} else if (charArray[n] == ':') {
					vector.addElement(((k.length() > 0) ? (k + " ") : k) + s + charArray[n]);
					k = " ";
					l = " ";
					s = "";
				} else if (charArray[n] == ',') {
					final String s2 = l + " " + s;
					if (MenuCanvas.plainFont.stringWidth(s2) > width2) {
						vector.addElement(k);
						vector.addElement("  " + s);
					} else {
						vector.addElement(k + " " + s);
					}
					vector.addElement("");
					k = "";
					l = "";
					s = "";
				} else {
					s += charArray[n];
				}
				n++;
			}
			final String s2 = l + " " + s;
			if (MenuCanvas.plainFont.stringWidth(s2) > width2) {
				if (k.length() != 0) {
					vector.addElement(k);
				}
				vector.addElement("  " + s);
			} else {
				vector.addElement(k + " " + s);
			}
		}
		return vector;
	}

	public static void loadHeaderText() {
		MenuCanvas.headerLines = null;
		MenuCanvas.headerLines = wrapText(TreasureTowers.getString(24));
	}

	public static void loadHelpText() {
		MenuCanvas.helpLines = null;
		MenuCanvas.helpLines = wrapDialogText(TreasureTowers.getString(12));
	}

	// Formats a count of 50 ms ticks as m:ss.t
	private static String formatTime(final int n) {
		// For example, 1234 ticks are 61700 ms, which is 61 s and 700 ms, so the result is
		// "1:01.7".
		final int n2 = n * 50;
		final int n3 = n2 / 1000;
		final int n4 = n2 % 1000;
		final int n5 = n3 / 60;
		final int n6 = n4 / 100;
		final int n7 = n3 % 60;
		return ((n7 < 10) ? (n5 + ":0" + n7) : (n5 + ":" + n7)) + "." + n6;
	}

	public final void hideNotify() {
		// In state 14, hiding the canvas ends the application.
		if (MenuCanvas.currentState == 14) {
			MenuCanvas.midlet.destroyApp(true);
		} else {
			TreasureTowers.stopThread();
			TreasureTowers.stopAllSound();
			if (TreasureTowers.menuActive) {
				MenuCanvas.cameraOffset = 0;
				MenuCanvas.fadeTarget = 0;
				MenuCanvas.fadeStep = 0;
				// This flag is set only for the length of the setPaused call.
				MenuCanvas.pauseInProgress = true;
				TreasureTowers.setPaused(false);
				MenuCanvas.pauseInProgress = false;
			} else if (MenuCanvas.currentState != 1 && MenuCanvas.currentState != 8) {
				setScreen(1);
			}
		}
	}

	public final void showNotify() {
		if (MenuCanvas.currentState == 14) {
			TreasureTowers.startThread();
		} else if (TreasureTowers.menuActive) {
			TreasureTowers.startThread();
			if (TreasureTowers.soundMode == 1 || TreasureTowers.soundMode == 2) {
				if (MenuCanvas.themeIndex == 1) {
					TreasureTowers.playSound(16);
				} else if (MenuCanvas.themeIndex == 2) {
					TreasureTowers.playSound(15);
				} else if (MenuCanvas.themeIndex == 3) {
					TreasureTowers.playSound(17);
				}
			}
		} else {
			TreasureTowers.startThread();
			if (TreasureTowers.soundMode == 1 || TreasureTowers.soundMode == 2) {
				TreasureTowers.playSound(18);
			}
		}
	}

	public final void renderFrame() {
		MenuCanvas.bufferGraphics.setClip(0, 0, MenuCanvas.clipWidth, MenuCanvas.clipHeight);
		drawScreen(MenuCanvas.bufferGraphics);
		// pendingScore is drawn at most once and then cleared to -1.
		drawScore(MenuCanvas.pendingScore);
		MenuCanvas.pendingScore = -1;
		if (TreasureTowers.isPortrait()) {
			this.getGraphics().drawImage(MenuCanvas.backBuffer, 0, 0, 0);
		} else {
			// The buffer is built in the swapped size from layoutScreen, and this rotation returns
			// it to the display's orientation.
			this.getGraphics().drawRegion(MenuCanvas.backBuffer, 0, 0, MenuCanvas.backBuffer.getWidth(),
					MenuCanvas.backBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, 0);
		}
		this.flushGraphics();
	}

	private static void drawScreen(final Graphics graphics) {
		if (MenuCanvas.currentState == 14) {
			if (MenuCanvas.screenChanged) {
				MenuCanvas.storyLines = wrapText(TreasureTowers.getString(105));
				// This is reset whenever state 14 is entered, then counts down once per frame to
				// zero.
				MenuCanvas.delayTimer = 5;
				MenuCanvas.screenChanged = false;
			}
			graphics.setColor(16777215);
			graphics.fillRect(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, MenuCanvas.clipHeight);
			graphics.setColor(0);
			final int size = MenuCanvas.storyLines.size();
			int topY;
			if (size % 2 == 0) {
				// For example, 4 lines with clipWidth 240 and fontHeight 12 start at 120 - 24 =
				// 96. An odd count moves the block up by one more line.
				topY = (MenuCanvas.clipWidth >> 1) - (size >> 1) * MenuCanvas.fontHeight;
			} else {
				topY = (MenuCanvas.clipWidth >> 1) - ((size >> 1) + 1) * MenuCanvas.fontHeight;
			}
			for (int i = 0; i < size; ++i) {
				// 33 is HCENTER | BOTTOM, so topY is the bottom edge of each line.
				graphics.drawString((String) MenuCanvas.storyLines.elementAt(i), MenuCanvas.clipWidth >> 1, topY, 33);
				topY += MenuCanvas.fontHeight + MenuCanvas.lineGap;
			}
			if (MenuCanvas.delayTimer > 0) {
				MenuCanvas.delayTimer--;
			}
		} else {
			graphics.drawImage(MenuCanvas.images[1], MenuCanvas.centerX, MenuCanvas.clipY, Graphics.TOP | Graphics.HCENTER);

			if (MenuCanvas.currentState == 1) {
				drawCornerIcon(graphics);
				MenuCanvas.drawMainMenu(graphics);
			} else if (MenuCanvas.currentState == 2) {
				drawCornerIcon(graphics);
				MenuCanvas.drawPairMenu(graphics);
			} else if (MenuCanvas.currentState == 3) {
				drawCornerIcon(graphics);
				MenuCanvas.drawRankingPanel(graphics);
			} else if (MenuCanvas.currentState == 4) {
				drawCornerIcon(graphics);
				MenuCanvas.drawConfirmMenu(graphics);
			} else if (MenuCanvas.currentState == 5) {
				drawCornerIcon(graphics);
				MenuCanvas.drawSettingsMenu(graphics);
			} else if (MenuCanvas.currentState == 6) {
				// In states 6 and 7 the icon is drawn after the list so it stays on top.
				MenuCanvas.drawRecordList(graphics);
				drawCornerIcon(graphics);
			} else if (MenuCanvas.currentState == 7) {
				MenuCanvas.drawScoreList(graphics);
				drawCornerIcon(graphics);
			} else if (MenuCanvas.currentState == 8) {
				MenuCanvas.drawLetterPicker(graphics);
			} else if (MenuCanvas.currentState == 10) {
				drawCornerIcon(graphics);
				MenuCanvas.drawYesNoMenu(graphics);
			} else if (MenuCanvas.currentState == 11) {
				drawCornerIcon(graphics);
				MenuCanvas.drawSelectionMenu(graphics);
			} else if (MenuCanvas.currentState == 9) {
				MenuCanvas.drawMessagePanel(graphics);
			} else if (MenuCanvas.currentState == 12) {
				drawCornerIcon(graphics);
				MenuCanvas.drawTwoItemMenu(graphics);
			} else if (MenuCanvas.currentState == 13) {
				drawCornerIcon(graphics);
				MenuCanvas.drawTowerList(graphics);
			}
		}
	}

	public static void setScreen(final int c) {
		MenuCanvas.currentState = c;
		// screenChanged makes the next drawScreen run the new screen's one-time setup, as state 14
		// does.
		MenuCanvas.screenChanged = true;
	}

	private static int measureMenuHeight(final String[] array, final int n) {
		final int length = array.length;
		// A null first entry is not counted as a row. A null anywhere else still adds a row of
		// height.
		final int n2 = (array[0] == null) ? (length - 1) : length;
		int n3 = n2 * MenuCanvas.lineHeight + 2;
		for (int i = 0; i < length; ++i) {
			if (array[i] != null) {
				final int index = array[i].indexOf(':');
				// This must use the same split test as drawMenu, or the rows will not fit the
				// frame.
				if (index > 0 && MenuCanvas.plainFont.stringWidth(array[i]) > n) {
					n3 += MenuCanvas.lineHeight + MenuCanvas.lineGap;
				}
			}
		}
		return n3;
	}

	private static void drawMenu(final Graphics graphics, final String[] array, final String s, final String s2) {
		final int length = array.length;
		final int bottom = MenuCanvas.screenBottom;
		int max = maxLabelWidth(array) + 10;
		if (max < MenuCanvas.bottomY) {
			max = MenuCanvas.bottomY;
		}
		final int textWidth = MenuCanvas.clipWidth - 2 * MenuCanvas.textMargin;
		final int measureMenuHeight = measureMenuHeight(array, textWidth);
		final int n4 = measureMenuHeight + 2;
		final int totalHeight = n4 + MenuCanvas.fontHeight;
		// This centers the header and the frame together between clipY and the screen bottom.
		final int n5 = MenuCanvas.clipY + ((bottom - MenuCanvas.clipY - totalHeight) >> 1);
		final int n6 = n5 + MenuCanvas.fontHeight + MenuCanvas.images[9].getHeight();
		int n10 = n6 + 2;
		final int n7 = MenuCanvas.centerX - (max >> 1);
		drawBorderFrame(graphics, n7, n6, max, n4);
		drawHeaderBar(graphics, n5, s2);
		// Rows that overflow are cut at the frame. The clip holds until renderFrame resets it for
		// the next frame.
		graphics.setClip(n7, n10, max, measureMenuHeight);

		graphics.setColor(0xAAAA00);
		final int n9 = MenuCanvas.centerX;
		for (int i = 0; i < length; ++i) {
			String line = array[i];
			if (line != null) {
				final boolean equals = line.equals(s);
				final int colonPos = line.indexOf(':') + 1;
				// A long "label:value" entry is split after the colon onto two rows
				if (colonPos > 1 && MenuCanvas.plainFont.stringWidth(line) > textWidth) {
					final String substring = line.substring(0, colonPos);
					if (equals) {
						drawOutlinedText(graphics, substring, n9, n10, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawString(substring, n9, n10, Graphics.HCENTER | Graphics.TOP);
					}
					line = line.substring(colonPos);
					n10 += MenuCanvas.lineHeight;
				}
				if (equals) {
					drawOutlinedText(graphics, line, n9, n10, Graphics.HCENTER | Graphics.TOP);
				} else {
					graphics.drawString(line, n9, n10, Graphics.HCENTER | Graphics.TOP);
				}
				// Any row containing a colon gets an extra lineGap below it.
				n10 += (colonPos > 0) ? (MenuCanvas.lineHeight + MenuCanvas.lineGap) : MenuCanvas.lineHeight;
			}
		}
	}
}
