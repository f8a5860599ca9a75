import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the host does, and drives its canvas with
 * the device's key codes. The host holds one MIDlet per JVM, so each test class runs in its own.
 */
abstract class GameHarness
{
	/**
	 * Values of the canvas's screenType field.
	 */
	static final int MENU = 1, CREDITS = 4, SPLASH = 5, RULES = 8, OPTIONS = 9, WIN = 10, LOSE = 11,
			PLAY = 12, SELECT = 13, WIN_FACE = 14, LOSE_FACE = 15, COUNTDOWN = 19;
	/**
	 * Key codes the full-screen canvas gets for the left and right soft keys.
	 */
	static final int LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;
	/**
	 * The timerType of the task that runs a course; one SimpleTimerEndEvent with it is one tick.
	 */
	static final short TIMER_PLAY = 104;

	static Snowboarder midlet;
	static mainCanvas canvas;

	/** Starts the MIDlet and waits for its canvas, which opens on the splash screen. */
	static void start() throws Exception
	{
		// With the system class loader, the game's classes are the ones the tests cast to and
		// reflect on. Memory record stores start empty in each JVM.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Snowboarder" });
		attach();
	}

	/** Waits for the host's current MIDlet to be the game, showing its canvas. */
	static void attach() throws Exception
	{
		// The MIDlet becomes current before its canvas is shown, so the wait checks both.
		until(() -> MIDletBridge.getCurrentMIDlet() instanceof Snowboarder
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof mainCanvas);
		midlet = (Snowboarder) MIDletBridge.getCurrentMIDlet();
		canvas = (mainCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the MIDlet and leaves the splash with a key press. */
	static void startAtMenu() throws Exception
	{
		start();
		press(key(Canvas.FIRE));
		assertEquals(MENU, screen());
	}

	/** From the menu: Play, the rider on the given soft key, then the countdown to the course. */
	static void play(int riderKey) throws Exception
	{
		press(key(Canvas.FIRE));
		press(riderKey);
		awaitPlay();
	}

	/** Waits for the countdown to start a course, then stops its play task so the test ticks. */
	static void awaitPlay() throws Exception
	{
		// The screen turns to play before the play task replaces the countdown task, so the wait
		// checks both. Once that task is cancelled, only tick() advances the course.
		until(() -> screen() == PLAY && (Short) get(get("simpletimertask"), "timerType") == TIMER_PLAY);
		((TimerTask) get("simpletimertask")).cancel();
		set("coursetime", 0);
		paint();
	}

	/**
	 * Runs the play steps on the test thread, one per tick, with no timer.
	 */
	static void tick(int ticks)
	{
		for (int i = 0; i < ticks; i++)
			canvas.SimpleTimerEndEvent(TIMER_PLAY);
	}

	/**
	 * Key codes come from the canvas's own game-action map.
	 */
	static int key(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}

	/**
	 * A tap: tests that hold a key call keyPressed and keyReleased around tick() instead.
	 */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static int screen() throws Exception
	{
		return (Integer) get("screenType");
	}

	/** Paints the current screen into an image, so a screen that can't draw fails the test. */
	static void paint()
	{
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
	}

	/**
	 * Polls every 20 ms and fails after 20 seconds.
	 */
	static void until(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
	}

	static Object get(String name) throws Exception
	{
		return get(canvas, name);
	}

	static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner);
	}

	/** Sets a field of the canvas; an Integer is narrowed to a short field. */
	static void set(String name, Object value) throws Exception
	{
		Field field = field(canvas, name);
		// Field.set only widens, so an Integer is rejected for a short field without this.
		if (field.getType() == short.class)
			value = ((Number) value).shortValue();
		field.set(canvas, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		// Only fields declared on the owner's own class are found, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
