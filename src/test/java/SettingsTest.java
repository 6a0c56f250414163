/*
 * Goes through first start-up choosing the second language and the FIRE answer to the sound
 * question, sets a player name, toggles entry 52 and quits. It then decodes the saved "Cfg" bytes
 * field by field. Finally it overwrites the in-memory values and calls the private loadSettings by
 * reflection to show the record restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class SettingsTest
{
	// language, player name and tutorial flag are saved in "Cfg" and read back at the next start
	@Test
	public void languageNameAndTutorialAreSavedAndReadBack() throws IOException
	{
		Phone.start();
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		// DOWN moves from the first language to the second, so the stored language index is 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound question", () -> MainCanvas.activePage == 16);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> MainCanvas.activePage == 1);
		MainCanvas.playerName = "ZED";
		Phone.choose(52);
		Phone.choose(5);
		Phone.waitFor("the game to close", () -> !MainCanvas.thread.isAlive());

		// The reads must follow the record's layout exactly: byte, int, byte, an unchecked byte,
		// UTF name, boolean; reading in any other order shifts every later field.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Toolkit.loadRecord("Cfg")));
		assertEquals(1, in.readByte());
		assertEquals(1, in.readInt());
		assertEquals("the sound question's answer", 0, in.readByte());
		in.readByte();
		assertEquals("ZED", in.readUTF());
		assertFalse(in.readBoolean());

		// Setting different values first makes the assertions prove that loadSettings took them
		// from the record.
		MainCanvas.languageIndex = 0;
		MainCanvas.playerName = "BUB";
		Phone.set(BubbleGame.class, "tutorialOn", true);
		assertEquals((byte)1, Phone.call(MainCanvas.class, "loadSettings"));
		assertEquals(1, MainCanvas.languageIndex);
		assertEquals("ZED", MainCanvas.playerName);
		assertFalse((Boolean)Phone.get(BubbleGame.class, "tutorialOn"));
	}
}
