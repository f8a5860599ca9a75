/*
 * Drives the rider with held keys while the test supplies the ticks. It checks the clock rate, the
 * steering and its limits, and the speed range.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RidingTest extends GameHarness
{
	@Test
	public void keysSetSpeedAndSteeringAndTheClockRunsDown() throws Exception
	{
		startAtMenu();
		play(LEFT_SOFTKEY);

		// Time drops by one every ten ticks: nine ticks leave 99, and the tenth makes 98.
		tick(9);
		assertEquals((short) 99, get("Time"));
		tick(1);
		assertEquals((short) 98, get("Time"));

		canvas.keyPressed(key(Canvas.DOWN));
		tick(1);
		canvas.keyReleased(key(Canvas.DOWN));
		assertEquals((short) 1, get("MoveSpeed"));
		canvas.keyPressed(key(Canvas.LEFT));
		tick(1);
		// One tick with LEFT held gives playerX 49 and direction 0; the release sets direction
		// back to 1, and the next tick leaves x alone.
		assertEquals(49, get("playerX"));
		assertEquals((short) 0, get("CurrentDirection"));
		canvas.keyReleased(key(Canvas.LEFT));
		assertEquals((short) 1, get("CurrentDirection"));
		tick(1);
		assertEquals(49, get("playerX"));

		set("playerX", 0);
		// playerX stays within 0 and 100: LEFT at 0 and RIGHT at 100 leave it in place.
		canvas.keyPressed(key(Canvas.LEFT));
		tick(1);
		assertEquals(0, get("playerX"));
		canvas.keyReleased(key(Canvas.LEFT));
		set("playerX", 100);
		canvas.keyPressed(key(Canvas.RIGHT));
		tick(1);
		assertEquals(100, get("playerX"));
		assertEquals((short) 2, get("CurrentDirection"));
		canvas.keyReleased(key(Canvas.RIGHT));
		assertEquals((short) 1, get("CurrentDirection"));
		set("playerX", 50);

		canvas.keyPressed(key(Canvas.DOWN));
		// Each tick with DOWN held raises MoveSpeed by one, up to 5. Each tick with UP held lowers
		// it, down to 0.
		for (int speed : new int[] { 2, 3, 4, 5, 5 })
		{
			tick(1);
			assertEquals((short) speed, get("MoveSpeed"));
		}
		canvas.keyReleased(key(Canvas.DOWN));
		canvas.keyPressed(key(Canvas.UP));
		for (int speed : new int[] { 4, 3, 2, 1, 0, 0 })
		{
			tick(1);
			assertEquals((short) speed, get("MoveSpeed"));
		}
		canvas.keyReleased(key(Canvas.UP));
		assertEquals(false, get("hold_game"));
		paint();
	}
}
