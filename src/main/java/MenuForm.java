import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A text box: the text is wrapped into its bounds and shown from firstLine on, in the caller's colour.
// "%b" in the text switches bold on and off.
public final class MenuForm
{
	public int offsetX;
	public int offsetY;
	public int lineHeight;
	public int firstLine;
	public int lineCount;
	public int visibleLines;
	private String text;
	private int[] lines;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private Font font;
	private Font boldFont;
	private boolean bold;

	public void clearForm()
	{
		text = null;
		lines = null;
		lineCount = 0;
		firstLine = 0;
	}

	public void setText(String s)
	{
		text = s;
	}

	// size is a Font size: 0 medium, 8 small, 16 large
	public void setTextBounds(int x1, int y1, int x2, int y2, int size)
	{
		left = x1;
		top = y1;
		right = x2;
		bottom = y2;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
		lineHeight = font.getHeight();
		visibleLines = (y2 - y1) / lineHeight;
		firstLine = 0;
		lineCount = 0;
		if (text == null)
			return;
		lines = new int[text.length() + 2];
		lineCount = Toolkit.wrapText(text, x2 - x1, lines, boldFont);
	}

	public void scroll(int n)
	{
		firstLine = Math.max(0, Math.min(firstLine + n, lineCount - visibleLines));
	}

	public void rewind()
	{
		firstLine = 0;
	}

	// centered: each line in the middle of the bounds, else at the left; clip: nothing outside the bounds
	public void paint(Graphics g, boolean centered, boolean clip)
	{
		if (lineCount == 0)
			return;
		if (clip)
			g.setClip(left, top, right - left, bottom - top);
		bold = false;
		drawLine(null, text.substring(0, lines[firstLine] >> 18 & 0x3fff), 0, 0);
		for (int i = firstLine; i < lineCount && i < firstLine + visibleLines; i++)
		{
			int start = lines[i] >> 18 & 0x3fff;
			String line = text.substring(start, start + (lines[i] >> 10 & 0xff));
			int x = left + offsetX;
			if (centered)
			{
				boolean lineBold = bold;
				x += (right - left - drawLine(null, line, 0, 0)) / 2;
				bold = lineBold;
			}
			drawLine(g, line, x, top + offsetY + (i - firstLine) * lineHeight);
		}
	}

	// draws (or only measures, without g) one line, switching bold at each "%b"; returns its width
	private int drawLine(Graphics g, String line, int x, int y)
	{
		int width = 0;
		int start = 0;
		while (start <= line.length())
		{
			int end = line.indexOf("%b", start);
			if (end < 0)
				end = line.length();
			Font current = bold ? boldFont : font;
			String part = line.substring(start, end);
			if (g != null)
			{
				g.setFont(current);
				g.drawString(part, x + width, y, Graphics.TOP | Graphics.LEFT);
			}
			width += current.stringWidth(part);
			if (end < line.length())
				bold = !bold;
			start = end + 2;
		}
		return width;
	}
}
