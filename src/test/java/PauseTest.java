import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** The pause menu's branches, and the cheat code's. */
public class PauseTest
{
	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stopGame();
	}

	@Test
	public void quitAsksFirstAndKeepsTheBestScore() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		// -6 opens the pause menu; two DOWNs reach its third entry, quit.
		phone.press(-6, phone.action(Canvas.DOWN), phone.action(Canvas.DOWN));
		assertEquals(2, phone.num("selection2"));
		// no: back in the pause menu, still playing
		phone.press(phone.action(Canvas.FIRE), -7);
		assertEquals(Boolean.TRUE, phone.get("pausing"));
		assertEquals(2, phone.state());
		// yes: to the menu, the score stored as the best
		phone.set("score", 9);
		phone.press(phone.action(Canvas.FIRE), -6);
		assertEquals(0, phone.state());
		assertEquals(9, phone.record()[1]);
	}

	@Test
	public void hidingTheCanvasPausesAndStopsTheTune() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		// Called directly, as the platform does when the canvas is hidden.
		phone.call("hideNotify");
		// the next frame opens the pause menu
		Thread.sleep(300);
		phone.settle();
		assertEquals(Boolean.TRUE, phone.get("pausing"));
		assertEquals(1, ((int[]) Phone.get(phone.get("sound"), "playerStates"))[0]);
		// up from the top wraps to quit
		phone.press(phone.action(Canvas.UP));
		assertEquals(2, phone.num("selection2"));
	}

	@Test
	public void cheatCodeNeedsTheKeysInARowThenGivesLevels() throws Exception
	{
		Phone phone = Phone.menu();
		phone.play();
		// a wrong key starts the code again; a repeated one is ignored
		phone.press(35, 53, 50, 54, 42);
		// The 50 broke the first try, so bonusCount is still 1.
		assertEquals(1, phone.num("bonusCount"));
		phone.press(35, 35, 53, 54, 42);
		assertEquals(2, phone.num("bonusCount"));
		// A code at bonusCount 5 leaves it at 5, while the level ends at 11.
		phone.set("bonusCount", 5);
		phone.press(35, 53, 54, 42);
		assertEquals(5, phone.num("bonusCount"));
		assertEquals(11, phone.num("level"));
	}
}
