/*
 * Checks that choosing menu entry 5 ends the game thread, clears Init.game and writes a new "Cfg"
 * record.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest
{
	// Quit leaves the game and saves the settings
	@Test
	public void quitEndsTheMidletAndSavesTheSettings() throws Exception
	{
		Phone.toMenu();
		// Deleting "Cfg" first means the final check can only pass if quitting wrote the record
		// again.
		RecordStore.deleteRecordStore("Cfg");
		Phone.choose(5);
		Phone.waitFor("the game to close", () -> !MainCanvas.thread.isAlive());
		assertNull(Init.game);
		assertNotNull(Toolkit.loadRecord("Cfg"));
	}
}
