/*
 * Checks what the rider meets, using single objects placed in row B while the test supplies the
 * ticks. One run, started once, serves every test. clearRows empties both rows and resets the
 * scroll offset, speed, hold and shield before each test, so the tests don't depend on their
 * order.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the rider meets, placed in the two tracked rows under the rider, who stands at x 50, 14 pixels into row A. */
public class RulesTest extends GameHarness
{
	static final int TREE = 0, GATE = 2, CLOCK = 4;

	@BeforeClass
	public static void ride() throws Exception
	{
		startAtMenu();
		play(LEFT_SOFTKEY);
	}

	@Before
	public void clearRows() throws Exception
	{
		for (String row : new String[] { "A", "B" })
		{
			Arrays.fill((byte[]) get("objectType" + row), (byte) -1);
			Arrays.fill((short[]) get("objectStatus" + row), (short) 0);
		}
		set("topDelta", 14);
		set("coursetime", 0);
		set("MoveSpeed", 0);
		set("hold_game", false);
		set("invulnerable_count", 0);
	}

	/**
	 * Sets a row B column's type and gives it status 1; a taken clock's status drops to 0.
	 */
	static void place(int column, int type) throws Exception
	{
		((byte[]) get("objectTypeB"))[column] = (byte) type;
		((short[]) get("objectStatusB"))[column] = 1;
	}

	@Test
	public void anObstacleCrashesThenHoldsAndThenShieldsTheRider() throws Exception
	{
		set("MoveSpeed", 3);
		// A tree in column 3 with topDelta 11 is hit on the next tick, which sets hold_game and
		// stops the rider.
		place(3, TREE);
		set("topDelta", 11);
		tick(1);
		assertEquals(true, get("hold_game"));
		assertEquals((short) 0, get("MoveSpeed"));
		paint();
		// hold_game stays set for 20 more ticks and clears on the 21st. It is still clear 19 ticks
		// later, and the next tick sets it again.
		tick(20);
		assertEquals(true, get("hold_game"));
		tick(1);
		assertEquals(false, get("hold_game"));
		tick(19);
		assertEquals(false, get("hold_game"));
		tick(1);
		assertEquals(true, get("hold_game"));

		// UP held into the crash and let go during the hold leaves the rider standing.
		set("hold_game", false);
		set("invulnerable_count", 0);
		set("MoveSpeed", 3);
		canvas.keyPressed(key(Canvas.UP));
		place(3, TREE);
		set("topDelta", 11);
		tick(1);
		assertEquals(true, get("hold_game"));
		canvas.keyReleased(key(Canvas.UP));
		tick(23);
		assertEquals(false, get("hold_game"));
		assertEquals((short) 0, get("MoveSpeed"));
	}

	@Test
	public void eachGateInARunScoresOneHundredMoreThanTheLast() throws Exception
	{
		set("Score", 0);
		set("GateMultiplier", 0);
		// The gain grows by 100 per gate, 100, 200 then 300, so the totals are 100, 300 and 600.
		// Each gate leaves row B once scored.
		for (int score : new int[] { 100, 300, 600 })
		{
			place(2, GATE);
			tick(1);
			assertEquals(score, get("Score"));
			assertEquals(-1, ((byte[]) get("objectTypeB"))[2]);
		}
	}

	@Test
	public void aMissedGateCostsThreeSecondsAndEndsTheRun() throws Exception
	{
		set("GateMultiplier", 4);
		set("Time", 50);
		place(0, GATE);
		set("gateMissedB", true);
		set("MoveSpeed", 1);
		// Time and the multiplier hold through the first tick. The second tick, after topDelta is
		// set to 19 again, takes 3 seconds and resets the multiplier to 0.
		for (int shift = 1; shift <= 2; shift++)
		{
			assertEquals((short) 50, get("Time"));
			assertEquals((short) 4, get("GateMultiplier"));
			set("topDelta", 19);
			tick(1);
		}
		assertEquals((short) 47, get("Time"));
		assertEquals((short) 0, get("GateMultiplier"));
	}

	@Test
	public void aClockAddsThreeSecondsUpTo99AndIsTakenAway() throws Exception
	{
		// The second case shows the cap: 98 plus 3 stays at 99.
		for (int[] time : new int[][] { { 50, 53 }, { 98, 99 } })
		{
			set("Time", time[0]);
			place(3, CLOCK);
			tick(1);
			assertEquals((short) time[1], get("Time"));
			assertEquals(0, ((short[]) get("objectStatusB"))[3]);
		}
	}
}
