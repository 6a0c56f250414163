/*
 * Checks the text tables loaded at start-up: two languages in file order, and lookups that still
 * answer before any language is selected. An unknown key comes back as itself, and selecting an
 * unknown language name keeps the current one. The loop then requires every table in the private
 * tables vector to hold each key the game uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Reading the texts file /t: languages, escapes, the default language and a missing key. */
public class StringsTest
{
	@Test
	public void textsOfEveryLanguageAreReadAndTheDefaultAnswersBeforeASelection()
	{
		Phone.start();
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		assertEquals("[English, Deutsch]", Strings.getStringList().toString());
		// No language is current yet, but getString still answers, here in English.
		assertNull(Strings.getCurrentLanguage());
		assertEquals("Help", Strings.getString("mhe"));
		// The expected text holds real line breaks, so the table must store decoded newlines
		// rather than a backslash and n.
		assertEquals("Switch the sound off?\n\nOK: sound off\nCancel: sound on", Strings.getString("qso"));
		assertEquals("nokey", Strings.getString("nokey"));

		Strings.selectString("Deutsch");
		assertEquals("Hilfe", Strings.getString("mhe"));
		Strings.selectString("Klingon");
		assertEquals("Deutsch", Strings.getCurrentLanguage());
		assertEquals("Hilfe", Strings.getString("mhe"));
		// A key missing from any one table fails the test, even when other languages have it.
		for (String key : new String[] { "m", "mok", "mca", "yes", "no", "qso", "gmt", "gma", "mre", "mst", "mlv", "mhe", "mso", "off", "on", "msc",
				"mla", "gmg", "mqu", "sch", "sti", "sgr", "hc0", "hc1", "hc2", "hc3", "hc4", "hc5", "gselr", "end", "ground", "gre", "h", "mab", "tut" })
			for (Object table : (Vector<?>)Phone.get(Strings.class, "tables"))
				if (!((Hashtable<?, ?>)table).containsKey(key))
					throw new AssertionError("a language lacks " + key);
	}
}
