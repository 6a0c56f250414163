import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest
{
	// About shows the title and the suite's MIDlet-Version; fire or a tap goes back
	@Test
	public void aboutShowsTheSuiteVersionAndGoesBackOnFireOrTap()
	{
		Phone.toMenu();
		Phone.choose(51);
		Phone.waitFor("About", () -> MainCanvas.activePage == 51);
		String text = (String)Phone.get(BubbleGame.class, "aboutText");
		assertTrue(text, text.endsWith("v.1.0.0"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
		Phone.choose(51);
		Phone.waitFor("About", () -> MainCanvas.activePage == 51);
		Phone.tap(MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 24);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
	}
}
