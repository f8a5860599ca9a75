import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Snowboarder extends MIDlet 
{
	mainCanvas canvas;
	Display display;
	
	boolean isPaused;
	
	
	protected void startApp() throws MIDletStateChangeException
	{
	// startApp runs both on first launch and on resume after pauseApp; isPaused decides which.
	display = Display.getDisplay(this);
	
	//Check if game is started or unpaused, so a new mainCanvas object is not created when unpausing
	if (!isPaused)
		canvas = new mainCanvas(this);
		else
			canvas.pause_game = false;
	isPaused = false;
	
	canvas.repaint();
	display.setCurrent(canvas);
	}
	
	
	public void pauseApp()
	{
		canvas.pause_game = true;
		isPaused = true;
	}
	public void destroyApp(boolean unconditional)
	{
		// Dropping the canvas means a later resume would find isPaused false and build a fresh
		// one.
		canvas = null;
	}
	
	public void midletExit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
}
