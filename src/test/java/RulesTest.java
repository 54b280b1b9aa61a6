import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, each case set up while the game waits in its pause menu and played out by the
 * running game when it leaves the menu.
 */
public class RulesTest
{
	/**
	 * One game serves the whole class, and tests may run in any order, so each lays out what it
	 * needs from the pause menu.
	 */
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.menu();
		phone.play();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stopGame();
	}

	/**
	 * Opens the pause menu and lays the board for a turn that starts with the blocks falling: score,
	 * meter and level at their start, the next spawn not a tenth piece.
	 */
	private static void pause(int[] board) throws Exception
	{
		phone.press(-6);
		phone.set("board", board);
		phone.set("score", 0);
		phone.set("bonusMeter", 0);
		phone.set("level", 1);
		phone.set("pieceCount", 1);
		phone.set("phase", 1);
	}

	/** Plays out one turn on the given board; returns the score it made. */
	private static int turn(int[] board) throws Exception
	{
		pause(board);
		phone.resumeTurn();
		return phone.num("score");
	}

	/** Fills columns 1 to 8 of the given rows with colours that make no run of three. */
	private static int[] noRuns(int[] board, int fromRow, int toRow)
	{
		for (int x = 1; x < 9; x++)
			for (int y = fromRow; y <= toRow; y++)
				board[y * 10 + x] = (x + 2 * y) % 5 + 1;
		return board;
	}

	@Test
	public void runsOfThreeClearAndScore() throws Exception
	{
		// a row, with a cell of another colour beside it that stays
		assertEquals(5, turn(Phone.board(1, 10, 2, 2, 10, 2, 3, 10, 2, 4, 10, 1)));
		assertArrayEquals(Phone.board(4, 10, 1), (int[]) phone.get("board"));
		// a column
		assertEquals(5, turn(Phone.board(8, 10, 3, 8, 9, 3, 8, 8, 3)));
		assertArrayEquals(Phone.board(), (int[]) phone.get("board"));
		// a diagonal, held up by cells of other colours
		assertEquals(5, turn(Phone.board(1, 10, 3, 2, 10, 1, 3, 10, 2, 2, 9, 3, 3, 9, 1, 3, 8, 3)));
		assertArrayEquals(Phone.board(2, 10, 1, 3, 10, 2, 3, 9, 1), (int[]) phone.get("board"));
		// and the other diagonal
		assertEquals(5, turn(Phone.board(8, 10, 4, 7, 10, 1, 6, 10, 2, 7, 9, 4, 6, 9, 1, 6, 8, 4)));
		assertEquals("500", String.valueOf(phone.num("score") * 100));
	}

	@Test
	public void chainScoresDouble() throws Exception
	{
		// the column in 4 clears (5), the 2 above it falls beside two more 2s and they clear (10)
		assertEquals(15, turn(Phone.board(4, 10, 1, 4, 9, 1, 4, 8, 1, 4, 7, 2, 2, 10, 2, 3, 10, 2)));
		assertArrayEquals(Phone.board(), (int[]) phone.get("board"));
	}

	@Test
	public void blocksFallIntoGaps() throws Exception
	{
		// Nothing clears, so score 0: the 1 over the 2 in column 5 falls as a stack, keeping its
		// order, and the 3 in column 6 drops to the floor.
		assertEquals(0, turn(Phone.board(5, 3, 1, 5, 4, 2, 6, 7, 3)));
		assertArrayEquals(Phone.board(5, 10, 2, 5, 9, 1, 6, 10, 3), (int[]) phone.get("board"));
	}

	@Test
	public void boardUnderAMessageKeepsItsCellPitch() throws Exception
	{
		pause(Phone.board(8, 5, 1));
		phone.set("phase", 0);
		phone.set("messageKind", 3);
		phone.set("messageTimer", 5);
		phone.press(-7);
		// column 8 is drawn at x 60 of the board; nothing of its colour may stand at x 76
		Image screen = (Image) phone.get("offscreen");
		int x = phone.num("boardX"), y = phone.num("boardY") + 48;
		boolean seen = false;
		int[] pixel = new int[1];
		// Up to 40 frames, 20 ms apart, while the message lasts: the colour must show at the first
		// spot at least once and never at the second.
		for (int i = 0; i < 40 && phone.num("messageTimer") >= 0; i++, Thread.sleep(20))
		{
			screen.getRGB(pixel, 0, 1, x + 64, y, 1, 1);
			seen |= (pixel[0] & 0xffffff) == 0xdc2828;
			screen.getRGB(pixel, 0, 1, x + 80, y, 1, 1);
			assertNotEquals(0xdc2828, pixel[0] & 0xffffff);
		}
		assertTrue(seen);
	}

	@Test
	public void frameDelayFollowsLevel() throws Exception
	{
		pause(Phone.board());
		// The delay drops 10 ms every 5 levels, from 200 at levels 1 to 4 to 150 at 25 to 30, then
		// every 30 levels: 140 at 31, 90 at 181.
		int[] levels = { 1, 4, 5, 9, 10, 15, 20, 24, 25, 30, 31, 61, 91, 121, 151, 181 };
		int[] delays = { 200, 200, 190, 190, 180, 170, 160, 160, 150, 150, 140, 130, 120, 110, 100, 90 };
		for (int i = 0; i < levels.length; i++)
		{
			phone.set("level", levels[i]);
			phone.call("updateSpeed");
			assertEquals("level " + levels[i], delays[i], ((Long) phone.get("frameDelay")).intValue());
		}
		// Back to level 1 and its 200 ms for the tests that follow.
		phone.set("level", 1);
		phone.call("updateSpeed");
		phone.resumeTurn();
	}

	@Test
	public void everyTenthPieceRaisesTheLevelAndPushesBombsUp() throws Exception
	{
		// columns 1 to 6 are taken up to row 2, so only 7 and 8 get a bomb, and 8 pushes its block up
		int[] board = noRuns(Phone.board(), 2, 10);
		for (int y = 2; y < 11; y++)
			board[y * 10 + 7] = board[y * 10 + 8] = 0;
		board[108] = 4;
		pause(board);
		// Nine pieces so far, so the next spawn is the tenth.
		phone.set("pieceCount", 9);
		phone.set("level", 4);
		phone.resumeTurn();
		assertEquals(5, phone.num("level"));
		// The bombs take the bottom cells of columns 7 and 8, and the 4 from (8, 10) moves up to
		// (8, 9).
		board[107] = board[108] = 128;
		board[98] = 4;
		assertArrayEquals(board, (int[]) phone.get("board"));
	}

	@Test
	public void fullMeterBringsTheBlastPiece() throws Exception
	{
		int[] board = noRuns(Phone.board(), 5, 10);
		pause(board);
		// A meter of 95 is already enough: updateSpeed queues piece type 1 and empties the meter.
		phone.set("bonusMeter", 95);
		phone.call("updateSpeed");
		assertEquals(1, phone.num("nextType"));
		assertEquals(0, phone.num("bonusMeter"));
		phone.land(1, 4, 3);
		assertEquals(100, phone.num("score"));
		// the blast takes columns 1 to 8 of rows 2 to 7
		assertArrayEquals(noRuns(Phone.board(), 8, 10), (int[]) phone.get("board"));
	}

	@Test
	public void everyThirtiethDetonationRaisesTheBonusStep() throws Exception
	{
		int[] board = Phone.board(2, 10, 2, 4, 10, 1, 7, 10, 3, 2, 9, 128, 7, 9, 128);
		pause(board);
		phone.set("bonusCount", 1);
		// The cross's own detonation makes the thirtieth.
		phone.set("dropCount", 29);
		phone.land(3, 4, 9);
		assertEquals(2, phone.num("bonusCount"));
		// With arms of one cell nothing else goes off; only the cross is gone.
		assertArrayEquals(board, (int[]) phone.get("board"));
		// the arms now reach two cells: the bomb in column 2 goes off, the one in 7 does not
		pause(board);
		phone.land(3, 4, 9);
		assertArrayEquals(Phone.board(2, 10, 2, 4, 10, 1, 7, 10, 3, 7, 9, 128), (int[]) phone.get("board"));
	}
}
