/*
 * Checks the three-entry menu: UP first leaves entry 1 selected, DOWN stops at entry 3, and every
 * step keeps the menu on screen and paints.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends GameHarness
{
	@Test
	public void upAndDownMoveTheSelectionAndStopAtBothEnds() throws Exception
	{
		startAtMenu();
		int[][] moves = { { Canvas.UP, 1 }, { Canvas.DOWN, 2 }, { Canvas.DOWN, 3 }, { Canvas.DOWN, 3 }, { Canvas.UP, 2 } };
		for (int[] move : moves)
		{
			press(key(move[0]));
			assertEquals(move[1], get("menuItem"));
			assertEquals(MENU, screen());
			paint();
		}
	}
}
