/*
 * Opens the rules from the second menu entry and checks two things. Each wrapped line must fit the
 * screen width less 9 pixels, and the lines joined must equal the rules with their separators
 * removed. UP and DOWN must scroll the text one line at a time between fixed ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest extends GameHarness
{
	@Test
	public void rulesAreWrappedToTheScreenAndScrollOneLineAtATime() throws Exception
	{
		startAtMenu();
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals(RULES, screen());
		paint();

		String rules = (String) get("ruleString");
		int[] breaks = (int[]) get("ruleBreaks");
		Font font = (Font) get("font");
		StringBuilder joined = new StringBuilder(), dropped = new StringBuilder(rules);
		// Walking the lines backward means each deletion from dropped leaves the lower offsets
		// still valid.
		for (int line = breaks.length - 2; line >= 0; line--)
		{
			// A line ends one character before the next break, and that character is the
			// separator.
			String text = rules.substring(breaks[line], breaks[line + 1] - 1);
			assertTrue(text, font.stringWidth(text) <= canvas.getWidth() - 9);
			joined.insert(0, text);
			// A last break past the text's end has no separator; every other one must be a space
			// or a tilde.
			if (breaks[line + 1] <= rules.length())
			{
				assertTrue(" ~".indexOf(rules.charAt(breaks[line + 1] - 1)) >= 0);
				dropped.deleteCharAt(breaks[line + 1] - 1);
			}
		}
		assertEquals(dropped.toString(), joined.toString());
		assertEquals(-1, joined.indexOf("~"));

		int lines = (Integer) get("menuLines"), length = (Integer) get("menuLength");
		assertEquals(breaks.length - 1, length);
		assertTrue(lines < length);
		press(key(Canvas.UP));
		assertEquals(1, get("menuItem"));
		// menuItem is the top visible line: DOWN moves it by one until it reaches length - lines +
		// 1, then stops.
		for (int top = 2; top <= length - lines + 1; top++)
		{
			press(key(Canvas.DOWN));
			assertEquals(top, get("menuItem"));
		}
		press(key(Canvas.DOWN));
		assertEquals(length - lines + 1, get("menuItem"));
		paint();
		press(key(Canvas.UP));
		assertEquals(length - lines, get("menuItem"));

		press(LEFT_SOFTKEY);
		assertEquals(MENU, screen());
	}
}
