/*
 * Checks the path from an empty clock through both game-over screens to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoseTest extends GameHarness
{
	@Test
	public void runningOutOfTimeShowsGameOverThenTheMenu() throws Exception
	{
		startAtMenu();
		play(RIGHT_SOFTKEY);
		set("Time", 1);
		tick(10);
		assertEquals((short) 0, get("Time"));
		assertEquals(PLAY, screen());
		// Time reaching zero does not end the run; the tick after does.
		tick(1);
		assertEquals(LOSE_FACE, screen());
		paint();
		press(key(Canvas.FIRE));
		assertEquals(LOSE, screen());
		paint();
		press(LEFT_SOFTKEY);
		assertEquals(MENU, screen());
	}
}
