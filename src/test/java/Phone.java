import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Test helper: runs the suite's MIDlet Init in headless MicroEmulator and drives it like a player. */
public final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	/** Starts the MIDlet once per test JVM (a fresh in-memory record store) and waits for its first screen. */
	static void start()
	{
		if (started)
			return;
		started = true;
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
				"--device", "org/microemu/device/large/device.xml", "Init" });
		waitFor("the canvas", () -> MainCanvas.instance != null);
	}

	/** Starts the MIDlet and answers the language list (English) and the sound question (sound off). */
	static void toMenu()
	{
		start();
		waitFor("the language list", () -> MainCanvas.activePage == 12);
		press(FIRE);
		waitFor("the sound question", () -> MainCanvas.activePage == 16);
		press(FIRE);
		waitFor("the main menu", () -> MainCanvas.activePage == 1);
	}

	/** Starts the endless game from the main menu and taps through the hint cards. */
	static void startGame()
	{
		choose(2);
		waitFor("the game", () -> MainCanvas.activePage == 2);
		skipHints();
	}

	static void skipHints()
	{
		waitFor("a hint card", () -> getInt(BubbleGame.class, "hintIndex") == 0 || !(Boolean)get(BubbleGame.class, "tutorialOn"));
		for (int i = 0; i < 10 && getInt(BubbleGame.class, "hintIndex") > -1; i++)
			tap(120, 160);
		waitFor("the end of the hints", () -> getInt(BubbleGame.class, "hintIndex") == -1);
	}

	/** Taps the top quarter of the board: the game pauses and the menu opens. */
	static void pause()
	{
		tap(120, 40);
		waitFor("the menu", () -> MainCanvas.activePage == 1);
	}

	/** Moves the main menu to the entry showing item and fires it. */
	static void choose(int item)
	{
		for (int i = 0; i < 20 && MainCanvas.menu[MainCanvas.menuIndex] != item; i++)
			press(RIGHT);
		if (MainCanvas.menu[MainCanvas.menuIndex] != item)
			throw new AssertionError("no menu entry " + item);
		press(FIRE);
	}

	static void press(int key)
	{
		MainCanvas.instance.keyPressed(key);
		frames(3);
		MainCanvas.instance.keyReleased(key);
		frames(1);
	}

	static void tap(int x, int y)
	{
		MainCanvas.instance.pointerPressed(x, y);
		frames(3);
		MainCanvas.instance.pointerReleased(x, y);
		frames(3);
	}

	static void type(String digits)
	{
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	static void frames(int n)
	{
		int end = MainCanvas.frameCount + n;
		long deadline = System.currentTimeMillis() + 2000;
		while (MainCanvas.frameCount < end && System.currentTimeMillis() < deadline)
			sleep(10);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what + " (page " + MainCanvas.activePage + ")");
			sleep(10);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A private static field of the game, read. */
	static Object get(Class<?> type, String name)
	{
		return get(type, null, name);
	}

	/** A private field of one of the game's objects (or a static one, without an object), read. */
	static Object get(Class<?> type, Object target, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static int getInt(Class<?> type, String name)
	{
		return ((Number)get(type, name)).intValue();
	}

	/** A private static field of the game, written (numbers converted to the field's type). */
	static void set(Class<?> type, String name, Object value)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			Class<?> t = field.getType();
			if (value instanceof Number)
			{
				Number n = (Number)value;
				value = t == byte.class ? (Object)n.byteValue() : t == short.class ? (Object)n.shortValue() : t == int.class ? (Object)n.intValue() : value;
			}
			field.set(null, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A private static method of the game, called. */
	static Object call(Class<?> type, String name, Object... args)
	{
		for (Method method : type.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				try
				{
					method.setAccessible(true);
					return method.invoke(null, args);
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
				}
			}
		throw new IllegalArgumentException(name);
	}
}
