/*
 * Timer task that, when it fires, passes its stored timer type to the canvas's end-of-timer
 * handler.
 */
import java.util.TimerTask;

class SimpleTimerTask extends TimerTask
{
	private mainCanvas canvas;
	private short timerType;

	public SimpleTimerTask(mainCanvas canvas, short timerType)
	{
		this.canvas = canvas;
		this.timerType = timerType;
	}

	public void run()
	{
		// This runs on the Timer's own background thread, not the display thread.
		canvas.SimpleTimerEndEvent(this.timerType);
	}
}
