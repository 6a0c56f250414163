/*
 * Follows rounds mode (entry 53) through several stages: one round's intro, a cleared round, the
 * round list, the last round and the ending. The game's private fields are read through get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelModeTest
{
	private static int get(String name)
	{
		return Phone.getInt(BubbleGame.class, name);
	}

	// rounds with intro, bonus, round list and ending; the codes; no score after a code
	@Test
	public void roundsRunFromIntroToBonusToRoundListToTheEnding()
	{
		Phone.toMenu();
		Phone.choose(53);
		Phone.waitFor("the round intro", () -> MainCanvas.activePage == 2 && get("levelIntro") == 1);
		assertEquals(1, get("isLevelMode"));
		Phone.waitFor("the end of the intro", () -> get("levelIntro") == 0);
		Phone.skipHints();
		byte[] levels = (byte[])Phone.get(BubbleGame.class, "levelData");
		int cells = 0;
		// Bytes 1 to 60 of levelData describe the board, with -1 for an empty cell, and the round
		// starts with one ball per filled cell.
		for (int i = 1; i < 61; i++)
			if (levels[i] != -1)
				cells++;
		assertEquals(cells, get("ballCount"));

		// Typing this digit code marks the round cleared and starts a bonus that is then counted
		// into the score.
		Phone.type("23669");
		assertEquals(1, get("levelCleared"));
		assertTrue(get("levelBonus") > 0);
		Phone.waitFor("the bonus to be counted", () -> get("levelBonus") == 0 && get("score") > 0);
		Phone.press(Phone.FIRE);
		// Fire goes on to the next round, numbered 1.
		assertEquals(1, get("roundNumber"));
		Phone.waitFor("the next intro", () -> get("levelIntro") == 1);

		Phone.pause();
		Phone.choose(53);
		Phone.waitFor("the round list", () -> get("levelSelectActive") == 1);
		// After one cleared round the list reaches 2.
		assertEquals(2, get("listLast"));
		Phone.type("9372377837");
		Phone.press(Phone.FIRE);
		Phone.waitFor("a round", () -> get("levelSelectActive") == 0);
		Phone.type("9372377837");
		// The second code, typed during a round, raises highestLevel to 29.
		assertEquals(29, get("highestLevel"));

		Phone.pause();
		Phone.choose(53);
		Phone.waitFor("the round list", () -> get("levelSelectActive") == 1);
		// UP steps from 1 back round to the end of the list, entry 30, which starts round number
		// 29.
		Phone.press(Phone.UP);
		assertEquals(1, get("listCursor"));
		Phone.press(Phone.UP);
		assertEquals(30, get("listCursor"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the last round", () -> get("roundNumber") == 29 && get("levelIntro") == 0);
		Phone.skipHints();
		Phone.type("23669");
		Phone.waitFor("the bonus to be counted", () -> get("levelCleared") == 1 && get("levelBonus") == 0 && get("inputLocked") == 0);
		Phone.press(Phone.FIRE);
		// Clearing the last round leads to the ending. It scrolls up from the bottom and takes
		// keys only once inputLocked drops to 0.
		assertEquals(1, get("endScreen"));
		Phone.waitFor("the ending to scroll", () -> get("scrollY") < MainCanvas.screenHeight - 10);
		Phone.waitFor("the ending to take keys", () -> get("inputLocked") == 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.activePage == 1);
		// Every rank is expected still to hold a score of 1 after the game played with codes.
		for (int rank = 1; rank <= MainCanvas.scoreBoard.getSize(); rank++)
			assertEquals("a game with a code records no score", 1, MainCanvas.scoreBoard.getScore(rank));

		// after the ending no board is loaded: a tap on the round list still picks a round
		Phone.choose(53);
		Phone.waitFor("the round list", () -> get("levelSelectActive") == 1);
		// A tap near the bottom centre of the list picks round 29 again.
		Phone.tap(MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 40);
		Phone.waitFor("the picked round", () -> get("levelSelectActive") == 0 && get("roundNumber") == 29);
	}
}
