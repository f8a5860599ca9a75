import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameHarness
{
	@Test
	public void splashRunsOnItsTimersThenAKeyOpensTheMenu() throws Exception
	{
		start();
		// The splash comes first.
		assertEquals(SPLASH, screen());
		paint();
		// The second splash step is scheduled from inside the first one's timer task.
		until(() -> (Short) get("screenCounter") >= 2);
		assertEquals(SPLASH, screen());
		paint();
		press(key(Canvas.FIRE));
		assertEquals(MENU, screen());
		// Memory record stores start empty in each JVM, so no high score is loaded.
		assertEquals(0, get("hiscore"));
		paint();
	}
}
