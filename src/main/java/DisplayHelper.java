import javax.microedition.lcdui.Display;

// Holds the display the game is shown on.
public final class DisplayHelper
{
	private Display display;

	public DisplayHelper(Display display)
	{
		this.display = display;
	}
}
