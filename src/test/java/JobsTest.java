/*
 * Drives the packed game through Phone, one test per job. Each test starts a fresh game (job12
 * restarts one), sends key codes, and checks the canvas fields Phone reads by reflection, chiefly
 * screenState, and the saved record. Key -7 is the right soft key; -6 opens the pause menu in play
 * and confirms choices elsewhere.
 */
import static org.junit.Assert.*;

import java.util.Locale;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/JOBS.md, through the game jar as MicroEmulator runs it. */
public class JobsTest
{
	/**
	 * Stops the game threads the last test left, so a later test class does not find this game
	 * running.
	 */
	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stopGame();
	}

	@Test
	public void job01_splashLoadsEverything() throws Exception
	{
		Phone phone = Phone.start();
		assertEquals(6, phone.state());
		assertNotNull(((Object[]) phone.get("uiImages"))[14]);
		assertNotNull(phone.get("background"));
		assertNotNull(phone.get("charMap"));
		assertNotNull(Phone.get(phone.get("sound"), "soundData"));
		assertArrayEquals(new String[] { "English", "Deutsch" }, (String[]) phone.get("languageNames"));
		phone.press(phone.action(Canvas.FIRE));
		assertEquals(0, phone.state());
		assertEquals("Play", ((String[]) phone.get("menuTexts"))[0]);
	}

	@Test
	public void job02_firstStartLanguageChoice() throws Exception
	{
		// The game reads the default locale only at its first start, so German is set just around
		// start and restored in finally even when start fails.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMAN);
		Phone phone;
		try
		{
			phone = Phone.start();
		} finally
		{
			Locale.setDefault(locale);
		}
		assertEquals(6, phone.state());
		assertEquals(1, phone.num("selection2"));
		phone.press(phone.action(Canvas.RIGHT));
		assertEquals(0, phone.num("selection2"));
		// LEFT wraps back to Deutsch and -6 takes it. The record stores the language counted from
		// 1, so Deutsch is 2.
		phone.press(phone.action(Canvas.LEFT), -6);
		assertEquals(0, phone.state());
		assertEquals("Spielen", ((String[]) phone.get("menuTexts"))[0]);
		assertEquals(2, phone.record()[0]);
	}

	@Test
	public void job03_mainMenu() throws Exception
	{
		Phone phone = Phone.menu();
		// LEFT from entry 0 wraps to 4, so the menu has five entries; three RIGHTs then reach
		// entry 2.
		phone.press(phone.action(Canvas.LEFT));
		assertEquals(4, phone.num("selection2"));
		phone.press(phone.action(Canvas.RIGHT), phone.action(Canvas.RIGHT), phone.action(Canvas.RIGHT), -6);
		assertEquals(9, phone.state());
		phone.press(-7);
		assertEquals(0, phone.state());
		phone.press(-7);
		assertEquals(11, phone.state());
	}

	@Test
	public void job04_playing() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		int[] piece = ((int[]) phone.get("currentPiece")).clone();
		phone.press(phone.action(Canvas.UP));
		assertArrayEquals(new int[] { piece[1], piece[3], piece[0], piece[2] }, (int[]) phone.get("currentPiece"));
		phone.press(phone.action(Canvas.FIRE));
		assertArrayEquals(piece, (int[]) phone.get("currentPiece"));
		phone.press(phone.action(Canvas.DOWN), phone.action(Canvas.DOWN), phone.action(Canvas.DOWN));
		phone.press(phone.action(Canvas.LEFT));
		assertTrue(phone.num("pieceX") < 4);
		// The key is held without release, so the piece keeps dropping until it lands and the
		// second piece spawns.
		phone.call("keyPressed", phone.action(Canvas.DOWN));
		assertTrue(phone.await("pieceCount", 2));
		phone.call("keyReleased", phone.action(Canvas.DOWN));
		assertEquals(2, phone.state());
	}

	@Test
	public void job05_crossBlockDetonatesBombsInChain() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		phone.press(-6);
		// Bombs (128) sit at x 4, 5 and 7 of row 10, with a block at (4, 8). The bombs at 4 and 5
		// go off, the one at 7 stays, and the block falls to row 10.
		phone.set("board", Phone.board(4, 10, 128, 5, 10, 128, 7, 10, 128, 4, 8, 1));
		phone.set("pieceCount", 2);
		phone.land(3, 4, 9);
		assertArrayEquals(Phone.board(7, 10, 128, 4, 10, 1), (int[]) phone.get("board"));
		assertEquals(3, phone.num("dropCount"));
		assertEquals(30, phone.num("score"));
		assertEquals(2, phone.num("nextType"));
	}

	@Test
	public void job06_pause() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		phone.press(-6);
		assertEquals(Boolean.TRUE, phone.get("pausing"));
		phone.press(phone.action(Canvas.FIRE));
		assertEquals(Boolean.FALSE, phone.get("pausing"));
		assertEquals(2, phone.state());
	}

	@Test
	public void job07_gameOver() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		phone.press(-6);
		// Column 3 is full from row 1 to 10 in alternating colours, which make no run of three;
		// resuming with -7 then ends in state 5.
		phone.set("board", Phone.board(3, 1, 2, 3, 2, 1, 3, 3, 2, 3, 4, 1, 3, 5, 2, 3, 6, 1, 3, 7, 2, 3, 8, 1, 3, 9, 2, 3, 10, 1));
		phone.set("phase", 1);
		phone.set("score", 7);
		phone.press(-7);
		assertTrue(phone.await("screenState", 5));
		phone.press(phone.action(Canvas.FIRE));
		assertEquals(0, phone.state());
		// FIRE on state 5 returns to the menu and stores the score 7 as the best score in the
		// record.
		assertEquals(7, phone.record()[1]);
	}

	@Test
	public void job08_scoreScreen() throws Exception
	{
		Phone phone = Phone.menu();
		phone.set("bestScore", 12);
		phone.press(phone.action(Canvas.RIGHT), phone.action(Canvas.FIRE));
		assertEquals(12, phone.state());
		phone.press(-7);
		assertEquals(0, phone.state());
	}

	@Test
	public void job09_options() throws Exception
	{
		Phone phone = Phone.menu();
		phone.press(phone.action(Canvas.RIGHT), phone.action(Canvas.RIGHT), phone.action(Canvas.FIRE));
		assertEquals(9, phone.state());
		// FIRE on the first option sets soundOn to 1. DOWN then RIGHT moves the language to index
		// 2, whose texts are German.
		phone.press(phone.action(Canvas.FIRE));
		assertEquals(1, phone.num("soundOn"));
		phone.press(phone.action(Canvas.DOWN), phone.action(Canvas.RIGHT));
		assertEquals(2, phone.num("languageIndex"));
		assertEquals("Ton aus", ((String[]) phone.get("optionTexts"))[1]);
		phone.press(phone.action(Canvas.LEFT));
		assertEquals("Sound off", ((String[]) phone.get("optionTexts"))[1]);
		phone.press(-7);
		assertEquals(0, phone.state());
		assertArrayEquals(new int[] { 1, 0, 1 }, phone.record());
	}

	@Test
	public void job10_help() throws Exception
	{
		Phone phone = Phone.menu();
		phone.press(phone.action(Canvas.LEFT), phone.action(Canvas.LEFT), phone.action(Canvas.FIRE));
		assertEquals(7, phone.state());
		String[] lines = (String[]) phone.get("helpTexts");
		// The last help line must end with the jar manifest's MIDlet-Version, and every line must
		// measure under 100 by the game's own textWidth.
		String version = new JarFile(System.getProperty("game.jar")).getManifest().getMainAttributes().getValue("MIDlet-Version");
		assertTrue(lines[lines.length - 1].endsWith(" " + version));
		for (String line : lines)
			assertTrue(line, (Integer) phone.call("textWidth", line) < 100);
		phone.press(phone.action(Canvas.RIGHT));
		assertEquals(6, phone.num("selection2"));
		phone.press(phone.action(Canvas.UP));
		assertTrue(phone.num("selection2") < 6);
		phone.press(-7);
		assertEquals(0, phone.state());
	}

	@Test
	public void job11_exitScreen() throws Exception
	{
		Phone phone = Phone.menu();
		phone.press(-7);
		assertEquals(11, phone.state());
		// The exit screen drops the menu images, loads its own and switches the sound to source 1;
		// FIRE then ends the MIDlet.
		assertNull(phone.get("uiImages"));
		assertNotNull(((Object[]) phone.get("exitImages"))[3]);
		assertEquals(1, Phone.get(phone.get("sound"), "currentSource"));
		phone.press(phone.action(Canvas.FIRE));
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void job12_settingsKeptBetweenRuns() throws Exception
	{
		Phone phone = Phone.menu();
		phone.set("bestScore", 42);
		phone.press(phone.action(Canvas.RIGHT), phone.action(Canvas.RIGHT), phone.action(Canvas.FIRE), phone.action(Canvas.FIRE), -7);
		phone = phone.restart();
		assertEquals(0, phone.state());
		assertEquals(1, phone.num("languageIndex"));
		assertEquals(42, phone.num("bestScore"));
		assertEquals(1, phone.num("soundOn"));
	}

	@Test
	public void job13_sound() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		Object sound = phone.get("sound");
		// In play, the sound holds source 2 and player 0 is in state 2. Pausing moves the player
		// to 1, and it stays there after the pause menu's second entry and -7.
		assertEquals(2, Phone.get(sound, "currentSource"));
		assertEquals(2, ((int[]) Phone.get(sound, "playerStates"))[0]);
		phone.press(-6);
		assertEquals(1, ((int[]) Phone.get(sound, "playerStates"))[0]);
		phone.press(phone.action(Canvas.DOWN), phone.action(Canvas.FIRE), -7);
		assertEquals(1, phone.num("soundOn"));
		assertEquals(1, ((int[]) Phone.get(sound, "playerStates"))[0]);
	}

	@Test
	public void job14_cheatCode() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		// 35, 53, 54 and 42 are Canvas.KEY_POUND, KEY_NUM5, KEY_NUM6 and KEY_STAR; typed in a row
		// in play, they raise bonusCount to 2.
		phone.press(35, 53, 54, 42);
		assertEquals(2, phone.num("bonusCount"));
	}
}
