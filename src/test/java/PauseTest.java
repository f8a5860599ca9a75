/*
 * Pauses the MIDlet through the host and checks that ticks then move neither the scroll nor the
 * clock. Starting it again must bring back the same canvas, still in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest extends GameHarness
{
	@Test
	public void theHostsPauseHoldsTheGameAndItsStartResumesTheSameCanvas() throws Exception
	{
		startAtMenu();
		play(LEFT_SOFTKEY);
		set("MoveSpeed", 2);
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp();
		int scrolled = (Integer) get("bufferY");
		tick(12);
		assertEquals(scrolled, get("bufferY"));
		assertEquals((short) 99, get("Time"));

		host.startApp();
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		assertEquals(PLAY, screen());
		tick(1);
		// Once resumed, one tick at MoveSpeed 2 lowers bufferY by 2.
		assertEquals(scrolled - 2, get("bufferY"));
	}
}
