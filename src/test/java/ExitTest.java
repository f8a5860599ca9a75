/*
 * Picks the third menu entry and checks that the credits paint, that their left soft key clears
 * the MIDlet's canvas, and that the host then drops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness
{
	@Test
	public void exitGameShowsTheCreditsAndTheirSoftKeyEndsTheMidlet() throws Exception
	{
		startAtMenu();
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(CREDITS, screen());
		paint();
		press(LEFT_SOFTKEY);
		assertNull(midlet.canvas);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
