/*
 * Maps raw key codes to game actions and keeps a bitmask of the keys currently held. Each
 * direction or fire test rejects code 0, then accepts a synthetic code in 1001–1005, the device
 * code stored by initKeys, or one keypad digit. Soft-key tests accept only 1006/1007 or the stored
 * soft-key code. setKeyBit and clearKeyBit run these tests and update the shared static keyState,
 * returning its new value. Before initKeys runs, the direction and fire codes are 0, so only
 * synthetic codes and digits match them.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMap
{
	private static int upKeyCode;
	private static int downKeyCode;
	private static int leftKeyCode;
	private static int rightKeyCode;
	private static int fireKeyCode;
	private static int softLeftKey = 1000;
	private static int softRightKey = 2000;

	/**
	 * Bit layout: 1 up, 2 down, 4 left, 8 right, 16 fire, bits 5–14 for digits 0–9, 32768 star,
	 * 65536 hash, 131072 left soft key, 262144 right soft key.
	 */
	public static int keyState;

	public static void initKeys(Canvas cv)
	{
		// The canvas is only checked for null; the codes assigned below are fixed values, not read
		// from it.
		if (cv == null)
			throw new IllegalArgumentException("n");

		softLeftKey = -6;
		softRightKey = -7;
		upKeyCode = -1;
		downKeyCode = -2;
		leftKeyCode = -3;
		rightKeyCode = -4;
		fireKeyCode = -5;
	}

	public static final boolean isUpKey(int key)
	{
		if (key == 0)
			return false;
		if (key == 1001)
			return true;
		if (key != upKeyCode)
		{
			// The keypad digit also counts, so '2' acts as up.
			return matchesDigit(2, key);	// 2/UP
		}
		return true;
	}

	public static final boolean isDownKey(int key)
	{
		if (key == 0)
			return false;
		if (key == 1002)
			return true;
		if (key != downKeyCode)
		{
			return matchesDigit(8, key);	// 8/DOWN
		}
		return true;
	}

	public static final boolean isLeftKey(int key)
	{
		if (key == 0)
			return false;
		if (key == 1003)
			return true;
		if (key != leftKeyCode)
		{
			return matchesDigit(4, key);	// 4/LEFT
		}
		return true;
	}

	public static final boolean isRightKey(int key)
	{
		if (key == 0)
			return false;
		if (key == 1004)
			return true;
		if (key != rightKeyCode)
		{
			return matchesDigit(6, key);	// 6/RIGHT
		}
		return true;
	}

	public static final boolean isFireKey(int key)
	{
		if (key == 0)
			return false;
		if (key == 1005)
			return true;
		if (key != fireKeyCode)
		{
			return matchesDigit(5, key);	// SELECT/5
		}
		return true;
	}

	public static final boolean isSoftLeftKey(int key)
	{
		if (key == 0)
			return false;

		if (key == 1006)
			return true;

		if (key == softLeftKey)
			return true;	// Device specific SoftKey code

		return false;
	}

	public static final boolean isSoftRightKey(int key)
	{
		if (key == 0)
			return false;

		if (key == 1007)
			return true;

		if (key == softRightKey)
			return true;	// Device specific SoftKey code

		return false;
	}

	private static boolean isStarKey(int key)
	{
		if (key == 0)
			return false;

		if (key == Canvas.KEY_STAR)
			return true;

		return false;
	}

	private static boolean isHashKey(int key)
	{
		if (key == 0)
			return false;

		if (key == Canvas.KEY_POUND)
			return true;

		return false;
	}

	/**
	 * Compares against the character code of the digit, which is what Canvas.KEY_NUM0 to KEY_NUM9
	 * equal; a digit outside 0–9 never matches.
	 */
	private static boolean matchesDigit(int digit, int key)
	{
		boolean result = false;
		switch (digit)
		{
			case 0:	// 0
				result = key == '0';
				break;
			case 1:	// 1
				result = key == '1';
				break;
			case 2:	// 2
				result = key == '2';
				break;
			case 3:	// 3
				result = key == '3';
				break;
			case 4:	// 4
				result = key == '4';
				break;
			case 5:	// 5
				result = key == '5';
				break;
			case 6:	// 6
				result = key == '6';
				break;
			case 7:	// 7
				result = key == '7';
				break;
			case 8:	// 8
				result = key == '8';
				break;
			case 9:	// 9
				result = key == '9';
				break;
			default:
				break;
		}

		return result;
	}

	public static final int getSoftLeftKey()
	{
		// When no device code is held, the synthetic code 1006 is returned, which isSoftLeftKey
		// also accepts.
		if (softLeftKey == 0)
			return 1006;
		else
			return softLeftKey;	// Device specific SoftKey code
	}

	public static final int getSoftRightKey()
	{
		if (softRightKey == 0)
			return 1007;
		else
			return softRightKey;	// Device specific SoftKey code
	}

	public static int setKeyBit(int key)
	{
		// The direction and fire tests are exclusive in this order, so one key sets at most one of
		// bits 1–16. A digit key also sets its own bit below: '5' sets 16 through isFireKey and
		// then 1024.
		if (isFireKey(key))
			keyState |= 16;
		else
		{
			if (isLeftKey(key))
				keyState |= 4;
			else
			{
				if (isRightKey(key))
					keyState |= 8;
				else
				{
					if (isUpKey(key))
						keyState |= 1;
					else
					{
						if (isDownKey(key))
							keyState |= 2;
					}
				}
			}
		}
		// Digit n sets bit n+5: '0' gives 32 and '9' gives 16384.
		if (key >= '0' && key <= '9')
			keyState |= 1 << (key - '0' + 5);
		else
		{
			if (isStarKey(key))
				keyState |= 32768;
			else
			{
				if (isHashKey(key))
					keyState |= 65536;
				else
				{
					if (isSoftLeftKey(key))
						keyState |= 131072;
					else
					{
						if (isSoftRightKey(key))
							keyState |= 262144;
					}
				}
			}
		}
		return keyState;
	}

	public static int clearKeyBit(int key)
	{
		// Mirrors setKeyBit with complement masks (-17 is ~16), so releasing a key clears exactly
		// the bits its press set.
		if (isFireKey(key))
			keyState &= -17;
		else
		{
			if (isLeftKey(key))
				keyState &= -5;
			else
			{
				if (isRightKey(key))
					keyState &= -9;
				else
				{
					if (isUpKey(key))
						keyState &= -2;
					else
					{
						if (isDownKey(key))
							keyState &= -3;
					}
				}
			}
		}
		if (key >= '0' && key <= '9')
			keyState &= ~(1 << (key - '0' + 5));
		else
		{
			if (isStarKey(key))
				keyState &= -32769;
			else
			{
				if (isHashKey(key))
					keyState &= -65537;
				else
				{
					if (isSoftLeftKey(key))
						keyState &= -131073;
					else
					{
						if (isSoftRightKey(key))
							keyState &= -262145;
					}
				}
			}
		}
		return keyState;
	}
}
