import java.util.TimerTask;

/**
 * Fires once per schedule and hands its stored type back to the canvas, so one canvas handler can
 * tell several timers apart.
 */
class SimpleTimerTask extends java.util.TimerTask
{
	private mainCanvas canvas;
	private short timerType;

	public SimpleTimerTask(mainCanvas mainCanvas, short timerType)
	{
		this.canvas = mainCanvas;
		this.timerType = timerType;
	}

	public void run()
	{
		canvas.SimpleTimerEndEvent(this.timerType);
	}
}
