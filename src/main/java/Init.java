/*
 * MIDlet lifecycle entry point. The first start creates the MainCanvas. Later starts unlock input,
 * ask for a repaint and show the stored canvas again, while pausing locks input.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Init extends MIDlet
{
	private Display display;
	public static MainCanvas game;

	public void startApp() throws MIDletStateChangeException
	{
		// Both fields stay set across pauseApp, so resuming reuses the existing canvas instead of
		// building a new one.
		if (display != null && game != null)
		{
			MainCanvas.inputLocked = false;
			MainCanvas.repaintScreen = true;
			Display.getDisplay(this).setCurrent(game);
		}
		else
		{
			display = Display.getDisplay(this);
			game = new MainCanvas(this, display);
		}
	}

	public void pauseApp()
	{
		if (game != null)
			MainCanvas.inputLocked = true;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		game = null;
		display = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
