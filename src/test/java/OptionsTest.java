/*
 * Checks that the options screen freezes scrolling and the clock and that its left soft key
 * resumes play. Quitting to the menu must clear the score, and the second entry must open the
 * credits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends GameHarness
{
	@Test
	public void optionsPauseTheGameAndLeadToTheMenuOrTheCredits() throws Exception
	{
		startAtMenu();
		play(LEFT_SOFTKEY);
		set("MoveSpeed", 3);
		set("Score", 200);
		press(RIGHT_SOFTKEY);
		assertEquals(OPTIONS, screen());
		paint();
		int scrolled = (Integer) get("bufferY");
		tick(12);
		assertEquals(scrolled, get("bufferY"));
		assertEquals((short) 99, get("Time"));
		press(LEFT_SOFTKEY);
		assertEquals(PLAY, screen());
		tick(1);
		// One tick at MoveSpeed 3 lowers bufferY by 3.
		assertEquals(scrolled - 3, get("bufferY"));

		press(RIGHT_SOFTKEY);
		press(key(Canvas.FIRE));
		assertEquals(MENU, screen());
		assertEquals(0, get("Score"));

		play(LEFT_SOFTKEY);
		press(RIGHT_SOFTKEY);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(CREDITS, screen());
		paint();
	}
}
