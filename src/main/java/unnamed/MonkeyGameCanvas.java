/*
 * Runs the game as a single canvas: it keeps saved progress and settings, turns key events into a
 * shared bitmask, drives whichever screen is active and draws shared text, footer, paging and fade
 * overlays. initialize must run before getInstance returns anything but null. loadSavedData loads
 * map data, restores the "gamedata" and "gamesett" record stores, sets up language and font,
 * preloads stage-1 tiles and opens the menu. Key callbacks only queue masks; tick drains the
 * queue, updates the fade and passes keys to the screen, while paint renders it. destroyGame
 * writes both stores back using the same field order that loadSavedData reads.
 */
package unnamed;

import com.ea.kungfupanda.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MonkeyGameCanvas extends Canvas
{
	public final ResourceLoader getResourceLoader()
	{
		return resourceLoader;
	}

	public final MapData getTileSet()
	{
		return tileSet;
	}

	public final SoundPlayer getSoundManager()
	{
		return soundManager;
	}

        /**
         * The shift halves the width with integer division, so an odd width of 241 gives 120.
         */
        public final int getHalfWidth() {
            return getWidth() >> 1;
        }
        public final int getHalfHeight() {
            return getHeight() >> 1;
        }

        public final int getSelectedIndex() {
            return selectedIndex;
        }
        /**
         * Only the upper bound is clamped: an index at or past GameScreen.getLevelCount() selects
         * the last level, while a negative index is stored as given.
         */
        public final void setSelectedIndex(int index)
	{
		if (index >= GameScreen.getLevelCount())
			selectedIndex = GameScreen.getLevelCount() - 1;
		else
			selectedIndex = index;
	}

	public final void resetRetries()
	{
		retries = 3;
	}

	public final int getRetries()
	{
		return retries;
	}

	/**
	 * Retries stop at zero and never go negative.
	 */
	public final void decrementRetries()
	{
		if (retries < 1)
			retries = 0;
		else
			retries--;
	}

	public final PackedString getRatioText()
	{
		return ratioText;
	}

	public final PackedString getBestText()
	{
		return bestText;
	}

	public final PackedString getTimeText()
	{
		return timeText;
	}

	public final PackedString getProgressText()
	{
		return progressText;
	}

	public final PackedString getTotalText()
	{
		return totalText;
	}

	/**
	 * Keeps the higher of the old and new found counts as the best score, but always overwrites
	 * bestMoves with max. It then rebuilds the cached texts that result screens read through the
	 * getters.
	 */
	public final void recordLevelResult(GameScreen gameScreen, int found, int max)
	{
		MonkeyGameCanvas gc = this;
		if (found > bestScores[selectedIndex])
			bestScores[selectedIndex] = (short)found;
		bestMoves[selectedIndex] = (short)max;
		long elapsed = gameScreen.getElapsedTime();
		// Converts to whole seconds so the hour check below can compare against 3600-second
		// blocks.
		elapsed /= 1000L;
		int hours = (int) (elapsed / 3600L);
		// With 1000 hours or more, text 69 replaces the time; otherwise formatTime is given the
		// raw milliseconds again.
		if (hours >= 1000)
			timeText = TextRenderer.getString(69, null);
		else
                    timeText = formatTime(gameScreen.getElapsedTime());
		updateProgressText(selectedIndex);
		int total = 0;
		int levelCount = GameScreen.getLevelCount();
		// The total is the sum of best scores over every level, whether or not the level was
		// played.
		for (int idx = 0; idx < levelCount; idx++)
                {
                    total += gc.bestScores[idx];
		}
		totalText = PackedString.fromString(String.valueOf(total), 0);
		// Combo texts are rebuilt only for special levels, so after a normal level ratioText and
		// bestText keep their previous values.
		if (GameScreen.isSpecialKind(selectedIndex))
		{
                    ratioText = PackedString.fromString(
                        (new StringBuffer())
			.append(comboCount).append("/").append(comboLimit).toString(), 0);
                    bestText = PackedString.fromString(String.valueOf(bestCombo), 0);
		}
		// Column 3 of the level's row in GameScreen.levelTable gives the map id that getMapId
		// later returns.
		mapId = GameScreen.levelTable[selectedIndex][3];
		lastLevel = selectedIndex == GameScreen.getLevelCount() - 1;
	}

	/**
	 * A negative bestMoves entry marks a level never recorded and gives null; otherwise the text
	 * is "score/moves", so a best of 7 with 10 moves reads "7/10". The result is also cached in
	 * progressText.
	 */
	public final PackedString updateProgressText(int idx)
	{
		short stat;
		if ((stat = bestMoves[idx]) >= 0)
		{
                    progressText = PackedString.fromString(
                        (
                            (new StringBuffer())
				.append(bestScores[idx])
				.append("/")
                            )
                                .append(stat)
                                .toString(), 0);
		} else
		{
                    progressText = null;
		}
		return progressText;
	}

	/**
	 * Returns true just once, on the first call that finds every level solved; completed is then
	 * set and saved, so later calls return false.
	 */
	public final boolean checkCompletion()
	{
		if (completed)
			return false;
		if (isAllSolved())
		{
			completed = true;
			saveProgress();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * A level counts as solved when its best score equals its bestMoves value. Unplayed levels
	 * hold score 0 and moves -1, so they never match.
	 */
	public final boolean isAllSolved()
	{
		int idx = 0;
		int levelCount = GameScreen.getLevelCount();
		if (levelsUnlocked < levelCount)
			return false;

                while (idx < levelCount) {
                    if (bestScores[idx] != bestMoves[idx]) {
			return false;
                    }
                    idx++;
		}
		return true;
	}

	/**
	 * Replaces any earlier instance, so callers holding the old one keep a different object.
	 */
	public static void initialize(MonkeyApp midlet)
	{
            instance = new MonkeyGameCanvas(midlet);
	}

	public static MonkeyGameCanvas getInstance()
	{
		return instance;
	}

	/**
	 * Private so instances are made only through initialize. Sound starts disabled here, and
	 * loadSavedData later loads the actual sound and language data.
	 */
	private MonkeyGameCanvas(MonkeyApp midlet)
	{
		app = midlet;
		screenActive = false;
		keyQueue = new int[8];
		keyQueueSize = 0;
		resourceLoader = new ResourceLoader();
		tileSet = new MapData();
		soundManager = new SoundPlayer(resourceLoader);
		soundManager.setEnabled(false);
		random = new Random();
	}

        /**
         * Loads one sound for each entry in FixedTables.soundResourceIds, using the entry's index
         * as its slot.
         */
        private void loadSounds() {
            int len = FixedTables.soundResourceIds.length;
            for (int idx = 0; idx < len; idx++)
                this.soundManager.loadSound(idx, 100);
        }

	/**
	 * Order matters: map tile, layout and palette data load first, then progress defaults, then
	 * both record stores. Language, font and sounds follow, and the menu opens last. Each store
	 * has its own try block, so a failure in one does not stop the other from loading.
	 */
	public final synchronized void loadSavedData()
	{
		MonkeyGameCanvas gc = this;
		tileSet.loadTileInfo(resourceLoader);
		tileSet.loadLayouts(resourceLoader);
		tileSet.loadPalette(resourceLoader);
		// Sets defaults first so a missing store or a short record still leaves valid arrays sized
		// to the level count.
		resetProgress();
		RecordStore rs1 = null;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		try
		{
			rs1 = RecordStore.openRecordStore("gamedata", false);
			byte data[] = rs1.getRecord(1);
			bin = new ByteArrayInputStream(data);
			din = new DataInputStream(bin);
			// The record starts with an int version; only 9 is read, and any other value resets
			// progress and rewrites the store in the current layout.
			int version = din.readInt();
			if (version == 9)
			{
				gc.levelsUnlocked = din.readByte();
				gc.bestCombo = din.readShort();
				gc.completed = din.readBoolean();
				// Reads one score and one moves short per level, in the same order saveProgress
				// writes them. A change to the level count or the field order needs a new version.
				for (int restoreIdx = 0; restoreIdx < GameScreen.getLevelCount(); restoreIdx++)
                                {
					gc.bestScores[restoreIdx] = din.readShort();
					gc.bestMoves[restoreIdx] = din.readShort();
				}
                                // Runs after the arrays are filled so a save where all levels are
                                // solved sets completed if it was still false.
                                gc.checkCompletion();
			} else
                        {
                            gc.resetProgress();
                            gc.saveProgress();
			}
		}
		catch (RecordStoreNotFoundException _ex)
		{
                    // A missing store keeps the defaults and writes nothing; the store is first
                    // created when a save happens.
                    gc.resetProgress();
		}
		catch (Exception _ex) { }
		// Each close has its own try so a null stream or a failed close does not skip the closes
		// after it.
		try
		{
			din.close();
		}
		catch (Exception _ex) { }
		try
		{
			bin.close();
		}
		catch (Exception _ex) { }
		if (rs1 != null)
			try
			{
				rs1.closeRecordStore();
			}
			catch (Exception _ex) { }
		RecordStore rs2 = null;
		bin = null;
		din = null;
		try
		{
			// The settings record uses the same version-9 header as the progress record, followed
			// by three booleans and a language byte, matching saveSettings.
			rs2 = RecordStore.openRecordStore("gamesett", false);
			byte data[] = rs2.getRecord(1);
			bin = new ByteArrayInputStream(data);
			din = new DataInputStream(bin);
			int version = din.readInt();
			if (version == 9)
			{
				gc.vibrationEnabled = din.readBoolean();
				gc.soundEnabled = din.readBoolean();
				gc.bonusMode = din.readBoolean();
				languageIndex = din.readByte();
			} else
                        {
                            gc.resetSettings();
                            gc.saveSettings();
			}
		}
		catch (RecordStoreNotFoundException _ex)
		{
                    // Settings are reset only when the store is missing or the version differs;
                    // any other exception leaves whatever fields were already read.
                    gc.resetSettings();
		}
		catch (Exception _ex) { }
		try
		{
			din.close();
		}
		catch (Exception _ex) { }
		try
		{
			bin.close();
		}
		catch (Exception _ex) { }
		if (rs2 != null)
			try
			{
				rs2.closeRecordStore();
			}
			catch (Exception _ex) { }
		// Opens the level list on the highest unlocked index, which setSelectedIndex clamps to the
		// last level.
		setSelectedIndex(levelsUnlocked);
		// Caps carried-over retries at 4.
		maxRetries = 4;
		if (retries > maxRetries)
			retries = maxRetries;
		// readResource copies through this 5000-byte buffer, so it is allocated just for the
		// header and font reads below and released afterwards.
		readBuffer = new byte[5000];
		byte header[] = readResource("/hdr");
		languageCount = TextRenderer.loadLanguages(header);
		byte language;
		// A negative result means the stored index is not usable; language 0 is then loaded, and
		// -1 is kept so the menu starts on the language page.
		if ((language = (byte)TextRenderer.resolveLanguage(languageIndex)) >= 0)
			languageIndex = language;
		else
                {
			language = 0;
			languageIndex = -1;
		}
		loadLanguage(language);
		// Font files are looked up in a folder chosen per language, built as "/" plus
		// TextRenderer.getFontDir.
		String fontDir = (
                    (new StringBuffer())
                    .append("/")
                    .append(TextRenderer.getFontDir(language))
                    .toString()
                );
		try
		{
			smallWhiteImage = Image.createImage(
                            (
                                (
                                    (new StringBuffer())
			            .append(fontDir)
			            .append("small_white.png")
                                        )
				.toString()
                                    )
                                );
		}
		catch (IOException _ex) { }
		byte rawData[] = readResource(
			(
                            (
				(new StringBuffer())
				.append(fontDir)
				.append("small_white.rff")
                                )
				.toString()
                            )
                        );
		// If the PNG failed to load, smallWhiteImage stays null and is still passed on, together
		// with the .rff data from the same folder.
		font = TextRenderer.createFont(smallWhiteImage, rawData);
		TextRenderer.setFont(font);
		readBuffer = null;
		collectAndWait();
		loadSounds();
		// Loads every tile image whose tileEntries mask has bit 1 before the first screen is
		// built.
		preloadTiles(1);
		// without a stored language the menu opens on the selection page
		if (languageIndex == -1)
			showScreen(1, 4);
		else
			showScreen(1, -1);
		resumeRequested = false;
		// height left for list text inside the panel frame
		int listHeight = getHeight() - 16 - 17 - 11 - 17 - 15;
		// List text is 38 pixels narrower than the canvas to fit inside the panel borders.
		listWidth = getWidth() - 26 - 12;
		// On a 320-pixel-high canvas listHeight is 244, so with a 13-pixel line height this gives
		// (244 - 10) / 13 = 18 lines per page.
		linesPerPage = (listHeight - 10) / TextRenderer.getLineHeight();
		prevArrow = new AnimationPlayer(tileSet);
		nextArrow = new AnimationPlayer(tileSet);
	}

	/**
	 * Marks the screen inactive first so paint stops drawing it, then ends the screen and saves
	 * both stores before sound resources are released.
	 */
	public final void destroyGame()
	{
		screenActive = false;
		if (currentScreen != null)
		{
			// The loop leaves when the screen reports finished or when the wait throws.
			for (boolean wait = !currentScreen.isFinished(); wait;)
				try
				{
					wait(20L);
					wait = !currentScreen.isFinished();
				}
				catch (Exception _ex)
				{
					wait = false;
				}

			currentScreen.onEnd();
		}
		saveSettings();
		saveProgress();
		collectAndWait();
		soundManager.stopAll();
		soundManager.unloadAll();
	}

	public final void setLanguageIndex(byte idx)
	{
		languageIndex = idx;
	}

	public final byte getLanguageIndex()
	{
		return languageIndex;
	}

	/**
	 * Also raises bestCombo whenever a new count beats it, so the best survives later lower
	 * counts.
	 */
	public final void setComboCount(short count)
	{
		comboCount = count;
                if (count > bestCombo)
                    bestCombo = count;
	}

	public final void setComboLimit(short count)
	{
                comboLimit = count;
	}

	public final byte getLevelsUnlocked()
	{
		return levelsUnlocked;
	}

	/**
	 * Marks the data dirty so other code can notice the change; clearDirty resets the flag.
	 */
	public final void setLevelsUnlocked(int count)
	{
		levelsUnlocked = (byte)count;
		dirty = true;
	}

	public final boolean isDirty()
	{
		return dirty;
	}

	public final int getMapId()
	{
		return mapId;
	}

	public final void clearDirty()
	{
                dirty = false;
	}

	public final boolean isLastLevel()
	{
		return lastLevel;
	}

	public final boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}

	public final boolean isSoundEnabled()
	{
                return soundEnabled;
	}

	public final boolean isBonusMode()
	{
		return bonusMode;
	}

	public final boolean isCompleted()
	{
		return completed;
	}

	public final void setVibrationEnabled(boolean enabled)
	{
		vibrationEnabled = enabled;
	}

	public final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	public final void setBonusMode(boolean enabled)
	{
		bonusMode = enabled;
	}

	/**
	 * Also clears completed, and -1 for the language means none was chosen.
	 */
	private void resetSettings()
	{
		vibrationEnabled = true;
		soundEnabled = true;
		bonusMode = false;
		completed = false;
		languageIndex = -1;
	}

	/**
	 * Leaves sound, vibration and language untouched; only progress, bonusMode and the selection
	 * are reset.
	 */
	public final void resetProgress()
	{
		bonusMode = false;
		completed = false;
		levelsUnlocked = 0;
		setSelectedIndex(0);
		int levelCount = GameScreen.getLevelCount();
		bestScores = new short[levelCount];
		bestMoves = new short[levelCount];
		for (int idx = 0; idx < levelCount; idx++)
		{
			bestScores[idx] = 0;
			// -1 is the never-played marker that updateProgressText and isAllSolved test for.
			bestMoves[idx] = -1;
		}
		comboCount = 0;
		bestCombo = 0;
	}

	/**
	 * Returns false if serialising, opening, writing or any close throws; later steps still run
	 * after a failure.
	 */
	private boolean saveSettings()
	{
		boolean success = true;
		RecordStore rs = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			// The field order here must match the reader in loadSavedData.
			dout.writeInt(9);
			dout.writeBoolean(vibrationEnabled);
			dout.writeBoolean(soundEnabled);
			dout.writeBoolean(bonusMode);
			dout.writeByte(languageIndex);
			byte data[] = bout.toByteArray();
			rs = RecordStore.openRecordStore("gamesett", true);
			// A new store gets its record through addRecord, which makes it record 1 in RMS
			// numbering; later saves overwrite record 1.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		catch (Exception _ex)
		{
			success = false;
		}
		try
		{
			dout.close();
		}
		catch (Exception _ex)
		{
			success = false;
		}
		try
		{
			bout.close();
		}
		catch (Exception _ex)
		{
			success = false;
		}
		if (rs != null)
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception _ex)
			{
				success = false;
			}
		return success;
	}

	/**
	 * Writes the progress record in the layout loadSavedData expects: version 9, unlocked count,
	 * best combo, completed flag, then a score and moves pair per level.
	 */
	public final boolean saveProgress()
	{
		boolean success = true;
		RecordStore rs = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			dout.writeInt(9);
			dout.writeByte(levelsUnlocked);
			dout.writeShort(bestCombo);
			dout.writeBoolean(completed);
			for (int idx = 0; idx < GameScreen.getLevelCount(); idx++)
			{
				dout.writeShort(bestScores[idx]);
				dout.writeShort(bestMoves[idx]);
			}

			byte data[] = bout.toByteArray();
			rs = RecordStore.openRecordStore("gamedata", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		catch (Exception _ex)
		{
			success = false;
		}
		try
		{
			dout.close();
		}
		catch (Exception _ex)
		{
			success = false;
		}
		try
		{
			bout.close();
		}
		catch (Exception _ex)
		{
			success = false;
		}
		if (rs != null)
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception _ex)
			{
				success = false;
			}
		return success;
	}

	/**
	 * A quit flagged by MenuScreen ends the MIDlet here. A pending resume, set by pauseGame during
	 * hideNotify, clears input and restarts the timer.
	 */
	public final void showNotify()
	{
		if (MenuScreen.quitRequested)
		{
			destroyGame();
			app.notifyDestroyed();
		}
		if (resumeRequested)
		{
			resumeGame();
			startTimer();
		}
	}

	// the confirmed quit: save, stop the sound and end the MIDlet
	public final void exitApp()
	{
		destroyGame();
		app.notifyDestroyed();
	}

	/**
	 * The system calls this when the canvas leaves the display, so sounds stop and the screen is
	 * paused.
	 */
	public final void hideNotify()
	{
		pauseGame();
	}

	/**
	 * Marks the screen active so paint renders it again, cancels any previous timer so only one
	 * schedule runs, then schedules a GameTickTask for this canvas every 15 ms from now.
	 */
	public final void startTimer()
	{
		screenActive = true;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
			collectAndWait();
		}
		timer = new Timer();
		timer.schedule(new GameTickTask(this), 0L, 15L);
	}

	/**
	 * Synchronized with keyPressed and keyReleased so the queue cannot change while it is drained.
	 * Releases are applied before presses, so a key pressed and released within one tick still
	 * reaches the screen as pressed.
	 */
	public final synchronized void tick(int elapsed)
	{
		MonkeyGameCanvas gc = this;
		// Negative queue entries are releases holding the negated mask bit.
		for (int i = keyQueueSize - 1; i >= 0; i--)
			if (gc.keyQueue[i] < 0)
			{
				pressedKeys &= ~-gc.keyQueue[i];
				// Releasing any of the three soft-key bits clears the soft-key action.
				if (-gc.keyQueue[i] == 131072 || -gc.keyQueue[i] == 262144 || -gc.keyQueue[i] == 524288)
					softKeyAction = 0;
			}

		for (int i = gc.keyQueueSize - 1; i >= 0; i--)
			if (gc.keyQueue[i] > 0)
			{
				pressedKeys |= gc.keyQueue[i];
				// Bit 524288 always gives action 3, while bits 262144 and 131072 give the current
				// leftKeyCode and rightKeyCode set by setSoftKeys.
				if (gc.keyQueue[i] == 524288)
					softKeyAction = 3;
				else
				if (gc.keyQueue[i] == 262144)
					softKeyAction = gc.leftKeyCode;
				else
				if (gc.keyQueue[i] == 131072)
					softKeyAction = gc.rightKeyCode;
			}

		// keys released during this frame are cleared after the screen has seen them
		int releasedKeys = 0;
		for (int bit = 1; bit <= 18; bit++)
		{
			for (int i = 0; i < gc.keyQueueSize; i++)
			{
				if (gc.keyQueue[i] < 0)
					releasedKeys |= -gc.keyQueue[i];
				else
				if (releasedKeys == 1 << bit && gc.keyQueue[i] > 0)
					releasedKeys &= ~gc.keyQueue[i];
				gc.keyQueue[i] = 0;
			}

		}

		// Every queued entry has been consumed, so new key events start at slot 0.
		gc.keyQueueSize = 0;

		int dt = elapsed;
		// Capping dt at 100 ms keeps a long stall from moving the fade or the screen a large step
		// at once.
		if (dt > 100)
			dt = 100;
		if (gc.currentScreen != null)
		{
			if (gc.fading)
			{
				// The step scales with dt in 8 ms units; with dt 100 and speed 2 the level moves
				// by 2 * 12 = 24 per tick, and with speed 0 it stays put. It is then clamped to
				// 0..0xffffff.
				gc.fadeLevel += gc.fadeStep * gc.fadeSpeed * (dt >> 3);
				if (gc.fadeStep > 0 && gc.fadeLevel >= 0xffffff)
					gc.fadeLevel = 0xffffff;
				else
				if (gc.fadeStep < 0 && gc.fadeLevel <= 0)
					gc.fadeLevel = 0;
			}
			if (gc.currentScreen != null)
			{
				// The screen gets the key mask and soft-key action before update, so one frame's
				// input is handled within that frame's update.
				gc.currentScreen.onInput(pressedKeys, softKeyAction);
				gc.currentScreen.update(dt);
			}
		}
		// Runs after the screen's update, so released bits are seen for exactly one tick.
		clearKeyFlags(releasedKeys);
	}

        /**
         * On success sound stops and the screen is marked inactive so paint stops drawing it; any
         * exception from platformRequest returns false.
         */
        public final boolean requestPlatform(String url) {
		try
		{
                    app.platformRequest(url);
                    soundManager.stopAll();
                    screenActive = false;
                    return true;
		}
		catch (Exception _ex)
		{
			return false;
		}
	}

	/**
	 * Clears input so no key counts as held when play resumes, and sets resumeRequested so the
	 * next showNotify restarts the timer.
	 */
	public final void pauseGame()
	{
		clearActionState();
		pressedKeys = 0;
		soundManager.stopAll();
		if (currentScreen != null)
			currentScreen.onPause();
		resumeRequested = true;
	}

	/**
	 * Also empties the key queue so events queued while hidden are dropped.
	 */
	public final void resumeGame()
	{
		clearActionState();
		pressedKeys = 0;
		keyQueueSize = 0;
		resumeRequested = false;
	}

	public final boolean isResumeRequested()
	{
		return resumeRequested;
	}

	/**
	 * Masking the sign bit keeps the remainder non-negative; for min 1 and max 6 the remainder is
	 * 0..5, giving 1..6. max must not be below min.
	 */
	public final int randomInt(int min, int max) {
            return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/**
	 * Does nothing when vibration is turned off, and ignores any exception from the display.
	 */
	public final void vibrate(int duration)
	{
		if (!vibrationEnabled)
			return;
		try
		{
			Display.getDisplay(app).vibrate(duration);
		}
		catch (Exception _ex) { }
	}

	/**
	 * Synchronized with tick, so the screen is never drawn halfway through an update.
	 */
	public final synchronized void paint(Graphics g)
	{
		TextRenderer.setGraphics(g);
		// The screen is drawn only while active, but the fade bars are drawn either way.
		if (currentScreen != null && screenActive)
			currentScreen.render(g);
		if (fading)
		{
			// Only the low byte of fadeLevel sets the bars: on a 320-pixel screen a low byte of 0
			// gives two 160-pixel bars covering everything, and 255 gives 160 - (255 * 320 >> 9) =
			// 1 pixel.
			int width = getWidth();
			int height = getHeight();
			// black bars from top and bottom, shrinking as the fade level grows
			int barHeight = (height >> 1) - ((fadeLevel & 0xff) * height >> 9);
			g.setColor(0);
			g.fillRect(0, 0, width, barHeight);
			g.fillRect(0, height - barHeight, width, barHeight);
			// Fading ends here, after the final bars are drawn.
			if (isFadeComplete())
				fading = false;
		}
		repaintPending = false;
	}

	// Maps a key code to its bit in the pressed-key mask.
	private int keyToMask(int code)
	{
		// Digits, '*' and '#' are matched by key code before game actions, so a key that is both
		// keeps its own bit. Codes -8, -7 and -6 map to the three soft-key bits that tick checks.
		switch (code)
		{
		case -8:
			return 524288;

		case -7:
			return 262144;

		case -6:
			return 131072;

		case 35: // '#'
			return 1024;

		case 42: // '*'
			return 2048;

		case 48: // '0'
			return 1;

		case 49: // '1'
			return 2;

		case 50: // '2'
			return 4;

		case 51: // '3'
			return 8;

		case 52: // '4'
			return 16;

		case 53: // '5'
			return 32;

		case 54: // '6'
			return 64;

		case 55: // '7'
			return 128;

		case 56: // '8'
			return 256;

		case 57: // '9'
			return 512;
		}
		// Values 1, 2, 5, 6 and 8 are Canvas.UP, LEFT, RIGHT, DOWN and FIRE; any other key yields
		// 0 and is ignored by the key handlers.
		switch (getGameAction(code))
		{
		case 1: // '\001'
			return 8192;

		case 2: // '\002'
			return 32768;

		case 5: // '\005'
			return 65536;

		case 6: // '\006'
			return 16384;

		case 8: // '\b'
			return 4096;
		}
		return 0;
	}

        /**
         * The queue holds up to 8 events per tick; further presses, and keys whose mask is 0, are
         * dropped.
         */
        public final synchronized void keyPressed(int keyCode) {
		int keyMask;
		if ((keyMask = keyToMask(keyCode)) != 0 && keyQueueSize < keyQueue.length)
			keyQueue[keyQueueSize++] = keyMask;
        }

	public final void keyRepeated(int keyCode)
	{
	}

        /**
         * Releases are queued as negated masks so tick can tell them from presses.
         */
        public final synchronized void keyReleased(int keyCode) {
		int keyMask;
		if ((keyMask = keyToMask(keyCode)) != 0 && keyQueueSize < keyQueue.length)
			keyQueue[keyQueueSize++] = -keyMask;
        }

        /**
         * pressedKeys is static, so this clears bits for the one canvas instance from any caller.
         */
        public static void clearKeyFlags(int mask) {
            pressedKeys &= ~mask;
	}

        public static void resetKeyFlags() {
		pressedKeys = 0;
	}

        /**
         * Clears the soft-key action and bit 524288 so a held soft key does not repeat its action
         * on the next screen.
         */
        public static void clearActionState() {
		softKeyAction = 0;
		clearKeyFlags(524288);
	}

	/**
	 * Turns a soft-key action into the text id of its label: 1..10 give ids 8..17, and 0 or any
	 * other value gives -1, meaning no label.
	 */
	public static int softKeyCode(int index)
	{
		switch (index)
		{
		case 0: // '\0'
			return -1;

		case 1: // '\001'
			return 8;

		case 2: // '\002'
			return 9;

		case 3: // '\003'
			return 10;

		case 4: // '\004'
			return 11;

		case 5: // '\005'
			return 12;

		case 6: // '\006'
			return 13;

		case 7: // '\007'
			return 14;

		case 8: // '\b'
			return 15;

		case 9: // '\t'
			return 16;

		case 10: // '\n'
			return 17;
		}
		return -1;
	}

	/**
	 * Copies string id into the shared scratchText before drawing, so the text is overwritten by
	 * the next call; negative ids draw nothing.
	 */
	public static void drawTextAt(int id, int x, int y, int align)
	{
		if (id >= 0)
		{
			TextRenderer.getString(id, scratchText);
			drawTextAligned(scratchText, x, y, align);
		}
	}

	/**
	 * Bit 2, the value of Graphics.VCENTER, moves y up by half the font height; the align value is
	 * still passed on unchanged.
	 */
	public static void drawTextAligned(PackedString text, int x, int y, int align)
	{
		if (text != null)
		{
			if ((align & 2) != 0)
				y -= TextRenderer.getFontHeight() >> 1;
			TextRenderer.drawString(text, x, y, align);
		}
	}

	/**
	 * Text banks 2 and 1 are loaded in that order after the language is selected.
	 */
	public static void loadLanguage(int idx)
	{
		TextRenderer.selectLanguage(idx);
		TextRenderer.loadTextBank(2);
		TextRenderer.loadTextBank(1);
	}

	/**
	 * Only works while readBuffer is allocated, which loadSavedData arranges. Returns null when
	 * the resource is missing or a read fails, and otherwise an array of exactly the bytes read.
	 */
	private static byte[] readResource(String path)
	{
		byte buffer[] = null;
		InputStream in = null;
		try
		{
			if ((in = "".getClass().getResourceAsStream(path)) != null)
			{
				int totalRead = 0;
				int avail = 5000;
				// Each read fills in after the bytes already read, until read returns 0 or -1.
				for (int bytesRead = in.read(readBuffer); bytesRead > 0; bytesRead = in.read(readBuffer, totalRead, avail))
				{
					totalRead += bytesRead;
					avail -= bytesRead;
				}

				// Copying to an exact-size array lets readBuffer be reused and later released.
				buffer = new byte[totalRead];
				java.lang.System.arraycopy(readBuffer, 0, buffer, 0, totalRead);
			}
		}
		catch (IOException _ex) { }
		finally
		{
			try { if (in != null) in.close(); } catch (IOException _ex) { }
		}
		return buffer;
	}

	/**
	 * Negative times clamp to 0 and minutes are not wrapped into hours; 125000 ms gives 125 s,
	 * then 2 minutes and 5 seconds, shown as "2:05".
	 */
	public static PackedString formatTime(long millis)
	{
		int secs = Math.max(0, (int)(millis / 1000L));
		int mins = secs / 60;
		secs %= 60;
		return PackedString.fromString(
                    (new StringBuffer())
                        .append(mins).append(":")
			.append(secs >= 10 ? "" : "0").append(secs)
                        .toString(),
                    0
                );
	}

	/**
	 * Measures string id in the current font.
	 */
	public static int getTextWidth(int id)
	{
		return TextRenderer.getStringWidth(TextRenderer.getString(id, null));
	}

	public final int getLineCount()
	{
		return lineCount;
	}

	/**
	 * Loads string id into textBuffer and wraps it to maxWidth, storing line breaks in
	 * resultBuffer. Ids of 0 or less give 0 lines and leave textBuffer unchanged.
	 */
	public final int loadTextBlock(int id, int maxWidth)
	{
                lineCount = 0;
                if (id > 0) {
                    textBuffer = TextRenderer.getString(id, null);
                    // Text 57 is followed by the MIDlet-Version attribute from the application
                    // descriptor.
                    if (id == 57) {
                        textBuffer = textBuffer.appendText(app.getAppProperty("MIDlet-Version"));
                    }
                    TextRenderer.wrapText(
                        textBuffer,
                        resultBuffer,
                        maxWidth,
                        124
                    );
                    // wrapText leaves the line count in slot 0, and line entries start at slot 1.
                    lineCount = resultBuffer[0];
                    return lineCount;
                } else
                    return 0;
	}

	/**
	 * Appends string 112 to the current block and re-wraps the whole block, so lineCount includes
	 * the added text.
	 */
	public final int appendLocalizedText(int id, int maxWidth)
	{
		PackedString sep = TextRenderer.getString(112, null);
		textBuffer = textBuffer.concat(sep);
		TextRenderer.wrapText(textBuffer, resultBuffer, maxWidth, 124);
                lineCount = resultBuffer[0];
                return lineCount;
	}

	/**
	 * Builds the new piece with textBuffer's flags so both parts share one encoding before they
	 * are joined and re-wrapped.
	 */
	public final int appendRawText(String text, int maxWidth)
	{
		PackedString piece = PackedString.fromString(text, textBuffer.getFlags());
		textBuffer = textBuffer.concat(piece);
		TextRenderer.wrapText(textBuffer, resultBuffer, maxWidth, 124);
                lineCount = resultBuffer[0];
                return lineCount;
	}

	public final void drawTextBlock(int x, int y, int align)
	{
		TextRenderer.drawLines(
                    textBuffer,
                    resultBuffer,
                    1,
                    lineCount,
                    x,
                    y,
                    align
                );
	}

	/**
	 * With bit 2 set, y moves up by half the block's height and the bit is cleared so drawLines
	 * does not center again. For example, 18 lines of 13 pixels with 2 pixels spacing moves y up
	 * by 135.
	 */
	public final void drawTextBlockLimited(int x, int y, int align, int base, int count)
	{
		if ((align & 2) != 0)
		{
			y -= (TextRenderer.getLineHeight() + TextRenderer.getLineSpacing()) * count >> 1;
			align ^= 2;
		}
		// Near the end fewer than count lines may remain, so the smaller number is drawn; lines
		// base + 1 onward are shown.
		int limit = lineCount - base;
                TextRenderer.drawLines(
                    textBuffer,
                    resultBuffer,
                    base + 1,
                    Math.min(limit, count),
                    x,
                    y,
                    align
                );
	}

	/**
	 * Starts at the top of the range and counts down, so the fade finishes when tick brings the
	 * level to 0.
	 */
	public final void startFadeToBlack()
	{
		fadeLevel = 0xffffff;
		fadeStep = -1;
		fading = true;
	}

	/**
	 * Counts up from 0, finishing when the level reaches 0xffffff.
	 */
	public final void startFadeFromBlack()
	{
		fadeLevel = 0;
		fadeStep = 1;
		fading = true;
	}

	/**
	 * Done means the level has reached the end that matches the direction of the step.
	 */
	public final boolean isFadeComplete()
	{
		return fadeStep > 0 && fadeLevel >= 0xffffff || fadeStep < 0 && fadeLevel <= 0;
	}

	public final boolean isFading()
	{
		return fading;
	}

        /**
         * True only while a fade is running and it counts down.
         */
        public final boolean isFadingToBlack() {
            if (fading) {
                return this.fadeStep == -1;
            }
            return false;
        }

	public final void setFadeSpeed(int speed)
	{
		fadeSpeed = speed;
	}

	/**
	 * Blacks out every other pixel row, leaving the bottom 16 pixels, the footer height,
	 * untouched.
	 */
	final void drawScanlines(Graphics g)
	{
		g.setColor(0);
		int vLimit = getHeight() - 16;
		int hLimit = getWidth();
		for (int y = 0; y < vLimit; y += 2)
			g.fillRect(0, y, hLimit, 1);

	}

	/**
	 * A 100-pixel bar centered across the canvas, 20 pixels above the 16-pixel footer, with its
	 * outline drawn 2 pixels outside the bar.
	 */
	public final void drawProgressBar(Graphics g, int progress)
	{
		tileSet.setPaletteColor(g, 6);
		int x = (getWidth() - 100) >> 1;
		int y = (getHeight() - 16) - 20;
		// 100 * 41 / 4096 is about 1, so progress maps nearly one to one onto pixels: 50 gives
		// 205000 >> 12 = 50 and 100 gives 100.
		int width = (100 * 41 * progress) >> 12;
		g.drawRect(x - 2, y - 2, 100 + 3, 6);
		g.fillRect(x, y, width, 3);
	}

	/**
	 * Asks for a collection and briefly gives up the CPU so the runtime can free memory before
	 * large allocations.
	 */
	public static final void collectAndWait()
	{
            System.gc();
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException _ex) { }
	}

        public final void showScreenDefault(int idx) {
            showScreen(idx, -1);
	}

	/**
	 * Ends the old screen and drops the reference before collecting, so its memory can be
	 * reclaimed before the next screen is built.
	 */
	public final void showScreen(int id, int param)
	{
		if (currentScreen != null)
			currentScreen.onEnd();
		currentScreen = null;
		MonkeyGameCanvas gc = this;
		// Leaves the fade stopped at the top of its range so a new fade starts from a known state.
		fadeLevel = 0xffffff;
		gc.fadeStep = -1;
		gc.fading = false;
		collectAndWait();
		// Id 1 builds a MenuScreen and id 2 a GameScreen, each given param.
		switch (id)
		{
		case 1: // '\001'
			currentScreen = new MenuScreen(this, param);
			break;

		case 2: // '\002'
			currentScreen = new GameScreen(this, param);
			break;
		}
		currentScreen.start();
		// Keys held during the switch are cleared so they do not act on the new screen.
		pressedKeys = 0;
		clearActionState();
		repaint();
	}

        /**
         * Stores the soft-key actions that tick reports when the matching soft-key bits are
         * pressed.
         */
        public final void setSoftKeys(int leftKey, int rightKey) {
            int leftValue = leftKey;
            int rightValue = rightKey;
            if (leftValue != leftKeyCode) {
                this.leftKeyCode = leftValue;
            }
            if (rightValue != rightKeyCode) {
                this.rightKeyCode = rightValue;
            }
	}

	public final int getLeftKeyCode()
	{
		return leftKeyCode;
	}

	public final int getRightKeyCode()
	{
		return rightKeyCode;
	}

	/**
	 * Tiles the footer across the full width in steps of the layout's width, drawing three rows
	 * inside the 16-pixel bar.
	 */
	public final void drawFooter(Graphics g)
	{
		byte rowDown = 41;
		byte sideLeft = 40;
		byte baseTile = 0;
		MapData ms = tileSet;
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();
		int barHeight = 16;
		int effC = ms.getExtentWidth(rowDown, baseTile);
		int tileHeight = ms.getExtentHeight(rowDown, baseTile);
		for (int x = 0; x < canvasWidth; x += effC)
		{
			ms.drawLayout(g, sideLeft, baseTile, x, (canvasHeight - barHeight) + tileHeight);
			ms.drawLayout(g, rowDown, baseTile, x, canvasHeight - barHeight);
			ms.drawLayout(g, rowDown, baseTile, x, canvasHeight - tileHeight);
		}
		int w = getWidth();
		int i = getHeight();
		// The label drawn on the left comes from rightKeyCode and the one on the right from
		// leftKeyCode; align 20 is TOP|LEFT and 24 is TOP|RIGHT.
		int leftKey = softKeyCode(rightKeyCode);
		int rightKey = softKeyCode(leftKeyCode);
		if (leftKey != -1)
			drawTextAt(leftKey, 9, i - 16 + 4, 20);
		if (rightKey != -1)
			drawTextAt(rightKey, w - 9, i - 16 + 4, 24);
	}

        /**
         * Draws the same tiled footer, then table string 1 on the left and string textId on the
         * right unless textId is -1.
         */
        public final void drawFooterLabels(Graphics g, int textId, int actionA) {
            int textId2 = textId;
            byte rowDown = 41;
            byte sideLeft = 40;
            byte baseTile = 0;
            MapData ms = tileSet;
            int canvasWidth = getWidth();
            int canvasHeight = getHeight();
            int barHeight = 16;
            int effC = ms.getExtentWidth(rowDown, baseTile);
            int tileHeight = ms.getExtentHeight(rowDown, baseTile);
            for (int x = 0; x < canvasWidth; x += effC)
            {
                    ms.drawLayout(g, sideLeft, baseTile, x, (canvasHeight - barHeight) + tileHeight);
                    ms.drawLayout(g, rowDown, baseTile, x, canvasHeight - barHeight);
                    ms.drawLayout(g, rowDown, baseTile, x, canvasHeight - tileHeight);
            }
            TextRenderer.getTableString(TextRenderer.getTextTable(), 1, scratchText);
            TextRenderer.drawString(scratchText, 9, canvasHeight - barHeight + 5, 20);
            if (textId2 != -1)
            {
                    TextRenderer.getTableString(TextRenderer.getTextTable(), textId2, scratchText);
                    TextRenderer.drawString(scratchText, canvasWidth - 9, canvasHeight - barHeight + 5, 24);
            }
        }

	/**
	 * tileEntries holds pairs of image id and stage mask. With stage 1 only the pairs whose mask
	 * has bit 1, ids 20, 21 and 25, are loaded.
	 */
	final void preloadTiles(int stage)
	{
		ResourceLoader loader = resourceLoader;
		MapData ms = tileSet;
		for (int i = 0; i < tileEntryCount; i++)
                {
                    if ((tileEntries[(i << 1) + 1] & stage) != 0) {
                        // A failed acquire is retried after each collection, so the call returns
                        // only once the image has loaded.
                        while (!ms.acquireImage(loader, tileEntries[i << 1]))
                            collectAndWait();
                    }
		}
                collectAndWait();
	}

        /**
         * Releases every image whose stage mask shares a bit with mask, then collects.
         */
        final void unloadTiles(int mask) {
		MapData ms = tileSet;
		for (int i = 0; i < tileEntryCount; i++)
			if ((tileEntries[(i << 1) + 1] & mask) != 0)
				ms.releaseImage(tileEntries[i << 1]);

		collectAndWait();
	}

	/**
	 * Loads and wraps text 56 to the list width, then starts on the first page.
	 */
	public final void openHelpPages()
	{
		loadTextBlock(56, listWidth);
		recalculatePageCount();
		currentPage = 1;
	}

	public final void openAboutPages()
	{
		loadTextBlock(57, listWidth);
		recalculatePageCount();
		currentPage = 1;
	}

	/**
	 * Rounds up: 25 lines at 10 per page give 3 pages and 20 lines give 2. Zero lines give 0
	 * pages.
	 */
	private void recalculatePageCount() {
            pageCount = 1 + lineCount / linesPerPage;
            if (lineCount % linesPerPage == 0) {
                pageCount--;
            }
	}

        /**
         * The back arrow shows only when an earlier page exists and the forward arrow only when a
         * later one does, unless an arrow animation is still playing.
         */
        public final void drawPagedList(Graphics g, int titleId) {
		MapData ms = tileSet;
		int checkedY = 17;
		byte tranX = 13;
		byte currentY = 17;
		byte horzGap = 13;
		boolean vertSep = true;
		MenuScreen.layoutPanel(g, titleId, checkedY, tranX, currentY, horzGap, vertSep);
		int arrowRow = MenuScreen.listHeight + MenuScreen.listY + 1;
		int arrowWidth = ms.getExtentWidth(256, 0);
                int leftCellX = MenuScreen.panelX + arrowWidth;
		int rightCellX = (MenuScreen.panelX + MenuScreen.panelWidth) - arrowWidth;
		if (prevArrow.playing)
			prevArrow.draw(g, leftCellX, arrowRow);
		else
		if (currentPage > 1)
			ms.drawLayout(g, 256, 0, leftCellX, arrowRow);
		if (nextArrow.playing)
			nextArrow.draw(g, rightCellX, arrowRow);
		else
		if (currentPage < pageCount)
			ms.drawLayout(g, 258, 0, rightCellX, arrowRow);
		int base = (currentPage - 1) * linesPerPage;
		int barY = MenuScreen.listY + 5;
                drawTextBlockLimited(MenuScreen.panelX + 3, barY, 20, base, linesPerPage);
	}

        /**
         * 0x8010 combines the LEFT bit with key '4' and 0x10040 the RIGHT bit with key '6'. Their
         * bits are cleared at once, so holding a key turns only one page.
         */
        public final void handlePageKey(int mask) {
            if ((mask & 0x8010) != 0) {
		clearKeyFlags(32784);
                if (currentPage > 1) {
                    currentPage--;
                    prevArrow.play(257, true, false);
                }
            } else if ((mask & 0x10040) != 0) {
		clearKeyFlags(65600);
                if (currentPage < pageCount) {
                    currentPage++;
                    nextArrow.play(259, true, false);
                }
            }
        }

        /**
         * Advances both arrow animations so their playing state ends on time.
         */
        public final void updatePagedText(int dt) {
            prevArrow.advance(dt);
            nextArrow.advance(dt);
	}

	public final String readAppProperty(String key)
	{
            return app.getAppProperty(key);
	}

        /**
         * Static accessors expose private state to other classes in the package.
         */
        static boolean isScreenActive(MonkeyGameCanvas gc) {
            return gc.screenActive;
        }

        static MonkeyApp getApp(MonkeyGameCanvas gc) {
            return gc.app;
        }

        static boolean isResumeRequestedFor(MonkeyGameCanvas gc) {
            return gc.resumeRequested;
        }

        static boolean isRepaintPending(MonkeyGameCanvas gc) {
            return gc.repaintPending;
        }

        /**
         * Always returns true; paint clears the flag after drawing.
         */
        static boolean markRepaintPending(MonkeyGameCanvas gc) {
            gc.repaintPending = true;
            return gc.repaintPending;
        }

        // Fields

	// Flags & State
	private MonkeyApp app;
	/**
	 * While false, paint skips the screen's render.
	 */
	private boolean screenActive;
	private boolean resumeRequested;
	/**
	 * Set through markRepaintPending and cleared at the end of paint.
	 */
	private boolean repaintPending = false;
	private boolean fading;
	private boolean completed;
	private boolean lastLevel = false;
	private boolean vibrationEnabled;
	private boolean soundEnabled;
	private boolean bonusMode;
	/**
	 * Set by setLevelsUnlocked and cleared only by clearDirty.
	 */
	private boolean dirty;
        public boolean introPending = true;

	// Core Components
	private Object font;
	private Image smallWhiteImage;
	private Timer timer = null;
	/**
	 * Null between screens and before the first showScreen; tick and paint skip it while null.
	 */
	private Scene currentScreen;
	private ResourceLoader resourceLoader = null;
	private MapData tileSet = null;
	private SoundPlayer soundManager;
	private Random random;

	// Key State
	private static int pressedKeys = 0;
	/**
	 * Static like pressedKeys; holds the action of the soft key currently held, or 0.
	 */
	private static int softKeyAction = 0;
	/**
	 * Pending key events in arrival order: a positive mask for a press and a negated mask for a
	 * release.
	 */
	private int keyQueue[];
	private int keyQueueSize;
	private int leftKeyCode;
	private int rightKeyCode;

	// Level Data
	private int selectedIndex;
	private int retries;
	private int maxRetries;
	private int mapId;
	/**
	 * Best found count per level, kept in step with bestMoves by index.
	 */
	private short bestScores[];
	/**
	 * Moves value recorded for each level, or -1 when the level has never been recorded.
	 */
	private short bestMoves[];
	private short bestCombo;
	private short comboCount;
	private short comboLimit;
        private byte levelsUnlocked;
	/**
	 * -1 means no language is stored and the menu should ask for one.
	 */
	public byte languageIndex;

	// UI Text Caching (PackedString objects)
	private PackedString ratioText = null;
	private PackedString bestText = null;
	private PackedString timeText = null;
	private PackedString progressText = null;
	private PackedString totalText = null;
	/**
	 * Shared buffer for drawing single strings; every user overwrites it.
	 */
	public static PackedString scratchText = new PackedString();

	// Text Layout Helpers
	private int lineCount = 0;
	private static PackedString textBuffer;
	/**
	 * Filled by wrapText: slot 0 is the line count and later slots describe the lines.
	 */
	private static short resultBuffer[] = new short[255];

	// Fade Settings
	private int fadeLevel;
	/**
	 * +1 counts up toward 0xffffff and -1 counts down toward 0.
	 */
	private int fadeStep;
	private int fadeSpeed;
        public int languageCount;

	// Static Instance
	private static MonkeyGameCanvas instance = null;

	// Tile Entries Configuration
	public static final byte tileEntryCount;
	/**
	 * Read in pairs: even slots are image ids passed to MapData, odd slots are stage masks tested
	 * against preloadTiles and unloadTiles arguments.
	 */
	public static final int tileEntries[];

	// Pagination / Grid Config
	private int linesPerPage;
	private int listWidth;
	private int pageCount;
	private int currentPage;

	// Paging Sequences
	private AnimationPlayer prevArrow = null;
	private AnimationPlayer nextArrow = null;

	// Shared temporary byte buffer for readResource
	private static byte readBuffer[];

	static
	{
		tileEntries = (new int[] {
			1, 0x10000, 56, 4, 94, 2, 83, 64, 15, 0x11000, 
			28, 2, 42, 2, 61, 128, 46, 0x10200, 66, 32, 
			44, 2048, 65, 128, 12, 0x10000, 57, 4, 79, 8, 
			53, 1280, 7, 64, 76, 8, 80, 8, 71, 8, 
			45, 1280, 81, 8, 58, 0x4000, 63, 128, 64, 128, 
			75, 8, 85, 64, 60, 0x40000, 47, 1280, 4, 4, 
			55, 4, 5, 36912, 6, 8, 51, 256, 48, 1280, 
			2, 0x10000, 90, 128, 3, 8704, 70, 8, 18, 4096, 
			84, 64, 68, 48, 62, 128, 17, 0x4000, 20, 1, 
			31, 0x8000, 72, 8, 73, 8, 86, 64, 92, 128, 
			49, 1280, 87, 64, 67, 16, 54, 1280, 50, 512, 
			77, 8, 93, 128, 91, 128, 59, 68, 13, 0x10000, 
			74, 8, 52, 1792, 82, 48, 22, 0x20000, 89, 128, 
			27, 0x4000, 78, 8, 69, 4096, 16, 1024, 24, 0x80000, 
			21, 1, 14, 0x11000, 95, 2, 25, 1, 23, 0x40000, 
			0, 0
		});
		// One entry per pair, so the 152 values give 76 entries; the final pair has mask 0 and
		// never matches.
		tileEntryCount = (byte)(tileEntries.length >> 1);
	}
}
