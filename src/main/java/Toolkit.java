/*
 * Static helpers for drawing text and images with optional centring and a shadow, loading images
 * and raw resource bytes, and keeping one byte record per record store. They also recolour PNG
 * palettes, decode URL-escaped text and wrap text into packed line descriptors. setCanvas has to
 * run before any centring or resource loading, because both call methods on the stored canvas.
 * openResource first tries a plain classpath resource, otherwise it looks up an offset and length
 * in resourceIndex inside the file at resourcePath. It leaves that length in resourceLength for
 * readResource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Toolkit
{
	private static Canvas canvas = null;
	/**
	 * Drawn one pixel up and left of the text when anchor bit 0x80 is set.
	 */
	private static int shadowColor = 0x606060;
	private static String resourcePath;
	private static Hashtable resourceIndex;
	/**
	 * Set to -1 on a direct classpath hit, so readResource reads to the end of the stream;
	 * otherwise it holds the length taken from the index.
	 */
	private static int resourceLength;

	public static void setCanvas(Canvas cv)
	{
		canvas = cv;
	}

	public static void setColor(Graphics g, int color)
	{
		g.setColor(color);
		g.getColor();
	}

	public static void setRgbColor(Graphics g, int r, int green, int b)
	{
		g.setColor(r & 0xFF, green & 0xFF, b & 0xFF);
		g.getColor();
	}

	public static Font createFont(int face, int style, int size)
	{
		return Font.getFont(face, style, size);
	}

	public static void setFont(Graphics g, Font font)
	{
		g.setFont(font);
		g.drawString(" ", 0, 0, 0);
	}

	public static Font getFont(Graphics g)
	{
		return g.getFont();
	}

	public static int getFontHeight(Font font)
	{
		return font.getHeight();
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		// Bit 1 centres horizontally and bit 2 vertically; if bit 4 is clear, the canvas centre
		// replaces the given coordinate first. For example, anchor 1 on a 176-wide canvas with a
		// 40-wide string draws at x 68, while anchor 5 centres the string on the x passed in.
		if (anchor != 0 && anchor != 128)
		{
			if ((anchor & 0x00000001) != 0)
			{
				if ((anchor & 0x00000005) == 0x00000001)
					x = canvas.getWidth() / 2;
				x -= g.getFont().stringWidth(text) / 2;
			}
			if ((anchor & 0x00000002) != 0)
			{
				if ((anchor & 0x00000006) == 0x00000002)
					y = canvas.getHeight() / 2;
				y -= g.getFont().getHeight() / 2;
			}
		}
		if ((anchor & 0x00000080) != 0)
		{
			int color = g.getColor();
			g.setColor(shadowColor);
			g.drawString(text, x - 1, y - 1, 0);
			g.setColor(color);
		}
		g.drawString(text, x, y, 0);
	}

	public static void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		// Only the shadow bit is used here; centring bits are ignored.
		if ((anchor & 0x00000080) != 0)
		{
			int color = g.getColor();
			g.setColor(shadowColor);
			g.drawChar(c, x - 1, y - 1, 0);
			g.setColor(color);
		}
		g.drawChar(c, x, y, 0);
	}

	public static int charWidth(Font font, char c)
	{
		return font.charWidth(c);
	}

	public static int stringWidth(Font font, String s)
	{
		return font.stringWidth(s);
	}

	public static boolean drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		if (image == null || g == null)
			return false;
		// Uses the same centring rules as drawText, with the image's width and height.
		if (anchor != 0 && anchor != 128)
		{
			if ((anchor & 0x00000001) != 0)
			{
				if ((anchor & 0x00000005) == 0x00000001)
					x = canvas.getWidth() / 2;
				x -= image.getWidth() / 2;
			}
			if ((anchor & 0x00000002) != 0)
			{
				if ((anchor & 0x00000006) == 0x00000002)
					y = canvas.getHeight() / 2;
				y -= image.getHeight() / 2;
			}
		}
		g.drawImage(image, x, y, 0);
		return true;
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h)
	{
		// Takes the outer size, since Graphics.drawRect covers w+1 by h+1 pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
	{
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * Counts consecutive names prefix+index+ext that exist as .png or .jpg and stops at the first
	 * gap. With files a1.png, a2.jpg and a4.png, prefix "a", empty ext and start 1, the result is
	 * 2.
	 */
	public static int countNumberedImages(String prefix, int start, String ext)
	{
		int index = start;
		String name;
		while (true)
		{
			name = new StringBuffer().append(prefix).append(index).append(ext).toString();
			if (!resourceExists(new StringBuffer().append(name).append(".png").toString()) &&
				!resourceExists(new StringBuffer().append(name).append(".jpg").toString()))
				break;
			index++;
		}
		return (index - start);
	}

	public static void saveRecord(String storeName, byte[] data)
	{
		if (storeName == null || data == null)
			return;
		RecordStore rms = null;
		try
		{
			// Deleting first leaves the new data as the only record of a fresh store, which is why
			// loadRecord reads record 1. Failure because the store does not exist yet is ignored.
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e)
		{
		}
		try
		{
			rms = RecordStore.openRecordStore(storeName, true);
			rms.addRecord(data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		try
		{
			if (rms != null)
				rms.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static byte[] loadRecord(String storeName)
	{
		byte[] data = null;
		RecordStore rms = null;
		try
		{
			// Opening with create set makes an empty store when none exists, and null is then
			// returned.
			rms = RecordStore.openRecordStore(storeName, true);
			if (rms.getNumRecords() != 0)
				data = rms.getRecord(1);
		}
		catch (Exception e)
		{
		}
		try
		{
			if (rms != null)
				rms.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		return data;
	}

	public static void drawFrame(MenuForm form, int w, int h)
	{
		if (h <= 100 || w <= 100)
			form.setTextBounds(0, 0, w - 8, h - 1, Font.SIZE_SMALL);
		else if (h <= 120 || w <= 120)
			form.setTextBounds(8, 8, w - 8, h - 8, Font.SIZE_SMALL);
		else if (h <= 230 || w <= 230)
			form.setTextBounds(8, 8, w - 8, h - 8, Font.SIZE_MEDIUM);
		else
			form.setTextBounds(8, 8, w - 8, h - 8, Font.SIZE_LARGE);
	}

	public static byte[] readResource(String name)
	{
		InputStream in = null;
		byte[] data = null;
		if ((in = openResource(name)) == null)
			return null;
		try
		{
			// A known length from the index limits the read, so bytes of neighbouring entries in
			// the packed file are not taken.
			if (resourceLength > 0)
			{
				data = new byte[resourceLength];
				for (int i = 0; i < resourceLength; ++i)
					data[i] = toSignedByte(in.read());
			}
			else
			{
				ByteArrayOutputStream stream = null;
				try
				{
					stream = new ByteArrayOutputStream();
					int c;
					while ((c = in.read()) >= 0)
						stream.write(c);
					data = stream.toByteArray();
				}
				catch (Exception e)
				{
				}
				try
				{
					if (stream != null)
						stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			data = null;
		}
		try
		{
			if (in != null)
				in.close();
		}
		catch (Exception e)
		{
		}
		System.gc();
		return data;
	}

	public static boolean resourceExists(String name)
	{
		InputStream in;
		if ((in = openResource(name)) != null)
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
			return true;
		}
		return false;
	}

	public static InputStream openResource(String name)
	{
		InputStream in = null;
		// Names are made absolute so Class.getResourceAsStream does not resolve them relative to
		// the canvas class's package.
		if (name.length() > 0 && name.charAt(0) != '/')
			name = new StringBuffer().append("/").append(name).toString();
		try
		{
			if ((in = canvas.getClass().getResourceAsStream(name)) != null)
			{
				resourceLength = -1;
				return in;
			}
		}
		catch (Exception e)
		{
		}
		if (resourcePath == null)
			return null;
		String entry;
		// Index entries are "offset,length" strings keyed by the absolute name.
		if ((entry = (String)resourceIndex.get(name)) == null)
			return null;
		int pos;
		if ((pos = entry.indexOf(',')) < 0)
			return null;
		int offset = Integer.parseInt(entry.substring(0, pos));
		resourceLength = Integer.parseInt(entry.substring(pos + 1));
		try
		{
			if ((in = canvas.getClass().getResourceAsStream(resourcePath)) != null)
				in.skip(offset);
		}
		catch (Exception e)
		{
		}
		return in;
	}

	public static Image loadImage(String name)
	{
		Image image = null;
		try
		{
			// Tries the name as given, then with .png and then .jpg appended. If none decodes, the
			// same names go through readResource, which can also reach the packed file; the bare
			// name is only tried there if it already ends in .png or .jpg.
			image = Image.createImage(name);
		}
		catch (Exception e)
		{
		}
		try
		{
			if (image == null)
				image = Image.createImage(new StringBuffer().append(name).append(".png").toString());
		}
		catch (Exception e)
		{
		}
		try
		{
			if (image == null)
				image = Image.createImage(new StringBuffer().append(name).append(".jpg").toString());
		}
		catch (Exception e)
		{
		}
		byte[] data;
		try
		{
			if (image == null && ((name.endsWith(".png") || name.endsWith(".jpg")) && (data = readResource(name)) != null ||
				(data = readResource(new StringBuffer().append(name).append(".png").toString())) != null ||
				(data = readResource(new StringBuffer().append(name).append(".jpg").toString())) != null))
			{
				image = Image.createImage(data, 0, data.length);
				System.gc();
			}
		}
		catch (Exception e)
		{
		}
		return image;
	}

	private static byte toSignedByte(int b)
	{
		// Maps 0–255 to the byte with the same bit pattern, so 200 gives -56.
		if (b < 128)
			return (byte)b;
		return (byte)-(256 - b);
	}

	private static byte toSignedByteLong(long b)
	{
		if (b < 128)
			return (byte)b;
		return (byte)-(256 - b);
	}

	public static Image recolorImage(String name, short[] table)
	{
		return recolorResource(name, table);
	}

	private static Image recolorResource(String name, short[] table)
	{
		// Without a table the image loads unchanged.
		if (table == null)
			return loadImage(name);
		byte[] data;
		if ((data = readResource(name)) == null)
			return null;
		return patchPngPalette(data, table);
	}

	private static Image patchPngPalette(byte[] data, short[] table)
	{
		int pos;
		// Finds the PLTE chunk type. Only the two bytes before it, the low half of the big-endian
		// chunk length, are read as the palette size.
		for (pos = 0; pos < data.length - 4; pos++)
			if (data[pos] == 'P' && data[pos + 1] == 'L' && data[pos + 2] == 'T' && data[pos + 3] == 'E')
				break;
		pos = pos - 2;
		int size = (data[pos++] & 0xFF) * 256 + (data[pos++] & 0xFF);
		if (pos != data.length)
		{
			int start = pos;
			pos += 4;
			int end = pos;
			while (end < pos + size && end < data.length - 3)
			{
				// table holds groups of six values, a source r,g,b followed by a target r,g,b, and
				// only whole groups are used. For example, {255,0,0, 0,0,255} turns every pure red
				// palette entry blue.
				for (int i = 0; i / 6 < table.length / 6; i += 6)
					if (data[end] == toSignedByte(table[i]) && data[end + 1] == toSignedByte(table[i + 1]) && data[end + 2] == toSignedByte(table[i + 2]))
					{
						data[end] = toSignedByte(table[i + 3]);
						data[end + 1] = toSignedByte(table[i + 4]);
						data[end + 2] = toSignedByte(table[i + 5]);
					}
				end += 3;
			}
			// A PNG chunk CRC covers the four type bytes plus the data, hence size + 4 from the
			// tag. It is written big-endian right after the palette so the decoder accepts the
			// edited chunk.
			long crc = crc32(data, start, size + 4);
			data[end] = toSignedByteLong(crc >> 24 & 0xFF);
			data[end + 1] = toSignedByteLong(crc >> 16 & 0xFF);
			data[end + 2] = toSignedByteLong(crc >> 8 & 0xFF);
			data[end + 3] = toSignedByteLong(crc & 0xFF);
		}
		return Image.createImage(data, 0, data.length);
	}

	private static final long crc32(byte[] data, int offset, int size)
	{
		// Reflected CRC-32 with polynomial 0xEDB88320, the variant PNG uses.
		long crc = 0xFFFFFFFFL;
		for (int n = 0; n < size; ++n)
		{
			crc ^= data[n + offset] & 0xff;
			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? 0xEDB88320L ^ (crc >> 1) : crc >> 1;
		}
		return crc ^ 0xFFFFFFFFL;
	}

	private static byte hexDigit(char c)
	{
		char x;
		if ((x = Character.toLowerCase(c)) >= '0' && x <= '9')
			return (byte)(x - '0');
		if (x >= 'a' && x <= 'f')
			return (byte)(x - 'a' + 10);
		return 0;
	}

	public static String urlDecode(String str)
	{
		if (str == null)
			return null;
		int pos = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// readUtfBytes overwrites these three bytes, two with the length and the third with a
		// space, so the decoded string begins with that space.
		out.write(0);
		out.write(0);
		out.write(0);
		for (; pos < str.length(); pos++)
			if (str.charAt(pos) == '+')
				out.write(' ');
			else if (str.charAt(pos) == '%')
			{
				pos++;
				int c = hexDigit(str.charAt(pos)) << 4;
				pos++;
				c += hexDigit(str.charAt(pos));
				// Escapes above 127 are re-encoded as two-byte UTF-8 of that code point; %E9
				// becomes C3 A9.
				if (c > 127)
				{
					out.write((byte)((c & 0xC0) >> 6 | 0xC0));
					out.write((byte)((c & 0x3F) | 0x80));
				}
				else
					out.write((byte)c);
			}
			else
				out.write((byte)str.charAt(pos));
		return readUtfBytes(out.toByteArray());
	}

	public static String readUtfBytes(byte[] bytes)
	{
		if (bytes == null)
			return null;
		// DataInputStream.readUTF expects a big-endian two-byte length that counts every byte
		// after those two.
		bytes[0] = (byte)(((bytes.length - 2) >> 8) & 0xFF);
		bytes[1] = (byte)((bytes.length - 2) & 0xFF);
		bytes[2] = (byte)' ';
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
		DataInputStream in = new DataInputStream(byteIn);
		String str = null;
		try
		{
			str = in.readUTF();
			in.close();
			byteIn.close();
		}
		catch (Exception e)
		{
		}
		return str;
	}

	/**
	 * Each entry packs the start index in bits 18–31, the character count in bits 10–17 and the
	 * pixel width in bits 0–9, each masked to its field. For example, start 12, 5 characters and
	 * width 30 give (12<<18)|(5<<10)|30. The array must hold at least one entry, since the final
	 * line is written unconditionally.
	 */
	public static int wrapText(String text, int maxWidth, int[] lines, Font font)
	{
		int count = 0;

		int currentX = 0;
		int currentLineStart = 0;
		int nextBreak = -1;
		int partialBreak = -1;
		int partialX = 0;
		int spaceWidth = charWidth(font, ' ');

		for (int n = 0; n < lines.length; ++n)
			lines[n] = 0;

		int i = 0;
		while (i < text.length())
		{
			char c;
			if ((c = text.charAt(i)) == '\n')
			{
				nextBreak = i++;
			}
			else if (c == ' ')
			{
				// Spaces at the start of a line are skipped by moving the line start past them.
				if (currentX == 0)
					currentLineStart = ++i;
				else
				{
					partialX = currentX;
					currentX += spaceWidth;
					partialBreak = i++;
				}
			}
			else
			{
				int charWidth = charWidth(font, c);
				// On overflow, the line ends at the last space seen; if there was none, it breaks
				// before the character that did not fit.
				if (currentX > 0 && currentX + charWidth > maxWidth)
				{
					if (partialBreak > 0)
					{
						i = partialBreak;
						currentX = partialX;
						nextBreak = i;
					}
					else
						nextBreak = i;
				}
				else
				{
					currentX += charWidth;
					i++;
				}
			}

			if (nextBreak > 0)
			{
				lines[count] |= (currentLineStart & 0x00003FFF) << 18;
				lines[count] |= ((nextBreak - currentLineStart) & 0x000000FF) << 10;
				lines[count++] |= currentX & 0x000003FF;

				// the caller's array holds as many lines as it can take
				if (count >= lines.length)
					return count;

				partialBreak = -1;
				nextBreak = -1;
				currentX = 0;
				// The new line starts at i: just past a newline, at the breaking space (skipped on
				// the next pass), or at the character that did not fit.
				currentLineStart = i;
			}
		}

		// Whatever text remains becomes the last line, even when it is empty.
		lines[count] |= (currentLineStart & 0x00003FFF) << 18;
		lines[count] |= ((text.length() - currentLineStart) & 0x000000FF) << 10;
		lines[count] |= currentX & 0x000003FF;
		count++;

		return count;
	}
}
