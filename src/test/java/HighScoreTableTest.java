/*
 * Drives Menu as a bare score table. getRank gives the 1-based place a score would take, or 0 when
 * it would not enter. save writes the table to the record store named in the constructor, and a
 * new Menu with that name reads it back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high-score table's ranking and its record store. */
public class HighScoreTableTest
{
	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
	}

	@Test
	public void scoresAreRankedBestFirstAndAFullTableTakesOnlyBetterOnes()
	{
		Menu table = new Menu("ranks", 3);
		assertEquals(1, table.getRank(0));
		table.addScore("AAA", 10);
		table.addScore("BBB", 30);
		table.addScore("CCC", 20);
		assertEquals("BBB", table.getName(1));
		assertEquals("CCC", table.getName(2));
		assertEquals(10, table.getScore(3));
		assertEquals(2, table.getRank(25));
		assertEquals("a tie does not pass the one already there", 0, table.getRank(10));
		assertEquals(0, table.getRank(5));
		// 5 is below the lowest score, so the order stays BBB, CCC, AAA. Then 15 pushes AAA out
		// and the size stays 3.
		table.addScore("DDD", 5);
		assertEquals("AAA", table.getName(3));
		table.addScore("EEE", 15);
		assertEquals(3, table.getSize());
		assertEquals("EEE", table.getName(3));
	}

	@Test
	public void theTableIsKeptInItsRecordStore()
	{
		Menu table = new Menu("kept", 5);
		table.addScore("AAA", 7);
		table.addScore("BBB", 9);
		table.save();
		Menu again = new Menu("kept", 5);
		assertEquals(2, again.getSize());
		assertEquals("BBB", again.getName(1));
		assertEquals(7, again.getScore(2));
		assertEquals(0, new Menu("other", 5).getSize());
	}
}
