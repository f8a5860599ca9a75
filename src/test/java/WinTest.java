import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WinTest extends GameHarness
{
	/** Rides the last rows of the course at full speed, Time set low, until the finish line. */
	static void rideToFinish(int score) throws Exception
	{
		set("Score", score);
		set("Time", 5);
		set("topByteCount", (((int[]) get("map")).length * 8 / 6 - 3) * 6);
		// topByteCount is put three rows of 6 before the map's end, so full speed finishes within
		// the 100 ticks.
		canvas.keyPressed(key(Canvas.DOWN));
		// Bounded, so a course that never ends fails the assert below.
		for (int ticks = 0; ticks < 100 && screen() == PLAY; ticks++)
			tick(1);
		canvas.keyReleased(key(Canvas.DOWN));
		assertEquals(WIN_FACE, screen());
		paint();
		press(key(Canvas.FIRE));
		assertEquals(WIN, screen());
	}

	@Test
	public void theFinishScoresTheTimeLeftAndLeadsToTheNextCourseUntilTheLast() throws Exception
	{
		startAtMenu();
		play(LEFT_SOFTKEY);
		rideToFinish(1000);
		short left = (Short) get("Time");
		// Score already holds 100 per second left (3 left gives 1300), while displayScore starts
		// at the old score.
		assertEquals(1000, get("displayScore"));
		assertEquals(1000 + 100 * left, get("Score"));
		paint();
		// The game's timer counts time_bonus into displayScore until it reaches 0.
		until(() -> (Integer) get("time_bonus") == 0);
		assertEquals(1000 + 100 * left, get("displayScore"));
		paint();
		press(LEFT_SOFTKEY);
		assertEquals(COUNTDOWN, screen());
		awaitPlay();
		assertEquals((short) 2, get("CurrentCourse"));

		// After course 3 only a score of 50000 or more goes on; course 4 ends the game.
		set("CurrentCourse", 3);
		rideToFinish(40000);
		press(LEFT_SOFTKEY);
		assertEquals(MENU, screen());

		play(LEFT_SOFTKEY);
		set("CurrentCourse", 3);
		rideToFinish(50000);
		press(LEFT_SOFTKEY);
		assertEquals(COUNTDOWN, screen());
		awaitPlay();
		assertEquals((short) 4, get("CurrentCourse"));
		// After course 4, the left soft key leads to the menu whatever the score.
		rideToFinish(0);
		paint();
		press(LEFT_SOFTKEY);
		assertEquals(MENU, screen());
	}
}
