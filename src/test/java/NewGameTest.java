/*
 * Checks that Play opens the rider choice and that the right soft key picks rider 2. The four
 * countdown steps must paint before course 1 starts with Time 99, speed 0 and score 0. A second
 * game with the left soft key picks rider 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest extends GameHarness
{
	@Test
	public void playOpensTheRiderChoiceAndTheCountdownStartsCourseOne() throws Exception
	{
		startAtMenu();
		press(key(Canvas.FIRE));
		assertEquals(SELECT, screen());
		paint();
		press(RIGHT_SOFTKEY);
		assertEquals(COUNTDOWN, screen());
		assertEquals((short) 2, get("player_sex"));
		// screenCounter advances on the game's own timers, so each step is waited for; the course
		// stays 0 throughout.
		for (int step = 1; step <= 4; step++)
		{
			final int shown = step;
			until(() -> (Short) get("screenCounter") >= shown);
			assertEquals((short) 0, get("CurrentCourse"));
			paint();
		}
		awaitPlay();
		assertEquals((short) 5, get("screenCounter"));
		assertEquals((short) 1, get("CurrentCourse"));
		assertEquals((short) 99, get("Time"));
		assertEquals((short) 0, get("MoveSpeed"));
		assertEquals(0, get("Score"));

		press(RIGHT_SOFTKEY);
		press(key(Canvas.FIRE));
		assertEquals(MENU, screen());
		press(key(Canvas.FIRE));
		press(LEFT_SOFTKEY);
		assertEquals(COUNTDOWN, screen());
		assertEquals((short) 1, get("player_sex"));
	}
}
