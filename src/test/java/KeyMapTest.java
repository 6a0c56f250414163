/*
 * Checks that KeyMap treats a device key, its keypad digit and its touch-button code as the same
 * action. It also checks that setKeyBit and clearKeyBit return keyState after changing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** KeyMap: the phone's key codes, the digits and the touch buttons' codes (1001-1007). */
public class KeyMapTest
{
	@Test
	public void deviceKeysDigitsAndTouchCodesMapToTheSameActions()
	{
		Phone.start();
		Phone.waitFor("the language list", () -> MainCanvas.activePage == 12);
		assertTrue(KeyMap.isFireKey(Phone.FIRE) && KeyMap.isFireKey('5') && KeyMap.isFireKey(1005));
		assertTrue(KeyMap.isUpKey(Phone.UP) && KeyMap.isUpKey('2') && KeyMap.isDownKey('8') && KeyMap.isLeftKey('4') && KeyMap.isRightKey('6'));
		assertFalse(KeyMap.isFireKey('6') || KeyMap.isFireKey(0) || KeyMap.isUpKey(Phone.DOWN));
		assertTrue(KeyMap.isSoftLeftKey(Phone.SOFT_LEFT) && KeyMap.isSoftLeftKey(1006) && KeyMap.isSoftRightKey(Phone.SOFT_RIGHT));
		assertFalse(KeyMap.isSoftLeftKey(Phone.SOFT_RIGHT) || KeyMap.isSoftRightKey(1006));

		KeyMap.keyState = 0;
		// '4' sets the left bit 4 and also bit 9. RIGHT then adds 8, and clearing '4' removes both
		// of its bits, leaving 8.
		assertEquals(4 | 1 << 9, KeyMap.setKeyBit('4'));
		assertEquals(4 | 1 << 9 | 8, KeyMap.setKeyBit(Phone.RIGHT));
		assertEquals(8, KeyMap.clearKeyBit('4'));
		// The soft-left bit is 131072, which is 1 << 17.
		assertEquals(8 | 131072, KeyMap.setKeyBit(Phone.SOFT_LEFT));
		assertEquals(131072, KeyMap.clearKeyBit(Phone.RIGHT));
		// Clears the state so no key stays down for later tests.
		KeyMap.keyState = 0;
	}
}
