/*
 * Runs Toolkit.wrapText with the game's normal font and turns each packed entry back into its
 * substring, checking that no line exceeds the given width. The cases cover breaks at spaces, at
 * newlines and inside long words, a character wider than the limit, an array too small for the
 * text, and MenuForm's scroll limits.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Toolkit.wrapText: each entry packs start << 18 | length << 10 | width; and the scrolling text box. */
public class TextWrapTest
{
	/**
	 * Set once in startPhone, so every test measures text with the font the game loaded.
	 */
	private static Font font;

	@BeforeClass
	public static void startPhone()
	{
		Phone.start();
		Phone.waitFor("the fonts", () -> MainCanvas.normalFont != null);
		font = MainCanvas.normalFont;
	}

	private static String lines(String text, int width)
	{
		int[] lines = new int[16];
		int count = Toolkit.wrapText(text, width, lines, font);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			// 14 bits of start from bit 18 and 8 bits of length from bit 10 leave the low 10 bits
			// for width; starts reach 16383, lengths 255 and widths 1023.
			int start = lines[i] >> 18 & 0x3fff;
			out.append('[').append(text, start, start + (lines[i] >> 10 & 0xff)).append(']');
			if ((lines[i] & 0x3ff) > width)
				throw new AssertionError("line " + i + " is wider than " + width);
		}
		return out.toString();
	}

	@Test
	public void linesBreakAtTheLastSpaceThatFitsAtNewlinesAndInsideAWordTooLong()
	{
		// A width one pixel short of "aaa bbb c" pushes ccc onto the next line, breaking at the
		// last space that fits.
		assertEquals("[aaa bbb][ccc]", lines("aaa bbb ccc", font.stringWidth("aaa bbb c") - 1));
		assertEquals("[ab][cd]", lines("ab\ncd", 200));
		// With no space in the text, the break falls inside the word once abcd fills the width
		// exactly.
		assertEquals("[abcd][efgh]", lines("abcdefgh", font.stringWidth("abcd")));
		assertEquals("[one line]", lines("one line", 200));
	}

	@Test(timeout = 5000)
	public void aCharacterWiderThanTheLineStandsAloneAndTheLinesStayWithinTheArray()
	{
		int[] lines = new int[4];
		// Width 1 fits no character, yet each character still gets a line of its own, so "ab"
		// gives 2 lines; the timeout catches a loop that never advances.
		assertEquals(2, Toolkit.wrapText("ab", 1, lines, font));
		assertEquals("the first line holds a", 1, lines[0] >> 10 & 0xff);
		// Four lines into an array of 2 returns 2, the array's capacity.
		assertEquals(2, Toolkit.wrapText("a\nb\nc\nd", 200, new int[2], font));
	}

	@Test
	public void theTextBoxScrollsWithinItsLines()
	{
		MenuForm box = new MenuForm();
		box.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
		box.setTextBounds(0, 0, 100, Font.getFont(0, 0, 0).getHeight() * 3, 0);
		// Ten lines in a box three font heights tall leave 3 visible, so scroll keeps firstLine
		// between 0 and 7.
		assertEquals(10, box.lineCount);
		assertEquals(3, box.visibleLines);
		box.scroll(-1);
		assertEquals(0, box.firstLine);
		box.scroll(100);
		assertEquals(7, box.firstLine);
		box.rewind();
		assertEquals(0, box.firstLine);
	}
}
