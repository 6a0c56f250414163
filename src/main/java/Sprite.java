/*
 * Holds one animated sprite cut from a sheet image. loadFrames records each frame's top-left
 * corner on the sheet. paint clips the graphics to the sprite's clip rectangle and draws the whole
 * sheet shifted so only the current frame lands inside it. move and setPosition reset the clip to
 * the full frame, and clipTo then narrows or widens it against another rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private short[] frameXs;
	private short[] frameYs;
	public Image image;
	private byte frameLimit;
	private byte[] frameIndexes;
	private byte[] frameOrder;
	public short currentFrame;
	private byte frameCount;
	public short frameWidth;
	public short frameHeight;
	public short posX;
	public short posY;
	public short clipX;
	public short clipY;
	public short clipWidth;
	public short clipHeight;
	public short prevX;
	public short prevY;
	public byte flags;
	public byte state;
	public short anchor;
	public byte columns;
	public byte rows;
	public short index;
	public short counter;

	/**
	 * loadFrames stores up to count frames into these arrays, so its count must not exceed size.
	 */
	public Sprite(byte size)
	{
		frameXs = new short[size];
		frameYs = new short[size];
		frameIndexes = new byte[size];
	}

	public final void loadFrames(Image sheet, int startX, int startY, short frameW, short frameH, byte count)
	{
		currentFrame = 0;
		image = sheet;
		frameWidth = frameW;
		frameHeight = frameH;
		computeGrid();
		frameLimit = count;
		frameOrder = frameIndexes;
		frameCount = frameLimit;
		int index = 0;
		// Frames are read row by row. Only the first row starts at startX, and a frame that would
		// pass the right edge moves to the next row at x 0. For example, a sheet 64 wide with
		// 16-wide frames, startX 32 and count 4 gives x positions 32, 48, 0, 16, with the last two
		// one row lower.
		for (int y = startY; y < sheet.getHeight() && index < count; y += frameH)
		{
			int x;
			if (y == startY)
				x = startX;
			else
				x = 0;
			for (; x + frameW <= sheet.getWidth() && index < count; x += frameW)
			{
				frameXs[index] = (short)x;
				frameYs[index] = (short)y;
				frameIndexes[index] = (byte)index++;
			}
		}
	}

	public final void computeGrid()
	{
		// Width 36 gives 3 columns and 40 gives 4; height 32 gives 4 rows and 33 gives 5.
		columns = (byte)(frameWidth / 18 + 1);
		if (frameWidth % 18 != 0)
			columns++;
		rows = (byte)(frameHeight / 16 + 2);
		if (frameHeight % 16 != 0)
			rows++;
	}

	public final void updateClip()
	{
		clipX = posX;
		clipY = posY;
		clipWidth = frameWidth;
		clipHeight = frameHeight;
	}

	public final void clipTo(short x, short y, short w, short h)
	{
		// With flag bit 1 set, an already narrowed clip is only widened to also cover the new
		// overlap, and a full-frame clip is left unchanged.
		if ((flags & 1) != 0)
		{
			if (clipWidth != frameWidth)
			{
				if (clipX <= x)
					clipWidth = (short)Math.max(clipWidth, Math.min(posX + frameWidth, x + w) - clipX);
				else
				{
					short oldEnd = (short)(clipX + clipWidth);
					clipX = (short)Math.max(posX, x);
					clipWidth = (short)(Math.max(Math.min(posX + frameWidth, x + w), oldEnd) - clipX);
				}
			}
			if (clipHeight != frameHeight)
			{
				if (clipY <= y)
					clipHeight = (short)Math.max(clipHeight, Math.min(posY + frameHeight, y + h) - clipY);
				else
				{
					short oldEnd = (short)(clipY + clipHeight);
					clipY = (short)Math.max(posY, y);
					clipHeight = (short)(Math.max(Math.min(posY + frameHeight, y + h), oldEnd) - clipY);
				}
			}
		}
		else
		{
			// Otherwise the clip becomes the overlap of frame and rectangle. For example, posX 10,
			// frameWidth 20, x 15 and w 30 give clipX 15 and clipWidth min(30, 15) = 15.
			if (posX > x)
			{
				clipX = posX;
				clipWidth = (short)Math.min(frameWidth, w - (posX - x));
			}
			else
			{
				clipX = x;
				clipWidth = (short)Math.min(w, frameWidth - (x - posX));
			}
			if (posY > y)
			{
				clipY = posY;
				clipHeight = (short)Math.min(frameHeight, h - (posY - y));
			}
			else
			{
				clipY = y;
				clipHeight = (short)Math.min(h, frameHeight - (y - posY));
			}
		}
	}

	public final void move(short dx, short dy)
	{
		prevX = posX;
		prevY = posY;
		posX += dx;
		posY += dy;
		updateClip();
	}

	public final void setPosition(short x, short y)
	{
		posX = x;
		posY = y;
		updateClip();
	}

	public final void nextFrame()
	{
		currentFrame++;

		if(currentFrame >= frameCount)
			currentFrame = 0;
	}

	public final void previousFrame()
	{
		currentFrame--;

		if(currentFrame < 0)
			currentFrame = (short)(frameCount-1);
	}

	public final boolean collidesWith(Sprite other)
	{
		// The other sprite touching this one's top or left edge counts as a hit; touching its
		// bottom or right edge does not.
		if (other.posY + other.frameHeight >= posY &&
			other.posY < posY + frameHeight &&
			other.posX + other.frameWidth >= posX &&
			other.posX < posX + frameWidth)
			return true;
		return false;
	}

	public final void paint(Graphics graphics)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Offsetting by the frame's corner on the sheet places that frame at posX, posY, and the
		// clip hides the rest of the sheet.
		graphics.drawImage(image, posX - frameXs[frameOrder[currentFrame]], posY - frameYs[frameOrder[currentFrame]], Graphics.LEFT | Graphics.TOP);
	}
}
