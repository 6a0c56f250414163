/*
 * Parses one UTF-8 resource into parallel vectors of language names and key-to-text tables. Static
 * lookups read from the selected table or, before any selection, from the table at defaultIndex.
 * Because this state is static, each construction appends further languages. Lines before the
 * first "@" are ignored.
 */
import java.util.Hashtable;
import java.util.Vector;

// The texts of every language, read from one resource: a line "@Name" starts a language,
// each "key=text" line under it is one text ("\n" in a text stands for a line break).
public final class Strings
{
	public static int defaultIndex = 0;
	private static Vector languages = new Vector();
	private static Vector tables = new Vector();
	private static Hashtable current;
	private static String currentName;

	public Strings(String path)
	{
		String data;
		try
		{
			data = new String(Toolkit.readResource(path), "UTF-8");
		}
		catch (Exception e)
		{
			// If reading or decoding throws, no table is added, and getString then returns its
			// keys unchanged.
			return;
		}
		Hashtable table = null;
		int start = 0;
		while (start < data.length())
		{
			int end = data.indexOf('\n', start);
			if (end < 0)
				end = data.length();
			String line = data.substring(start, end).trim();
			start = end + 1;
			if (line.startsWith("@"))
			{
				table = new Hashtable();
				languages.addElement(line.substring(1));
				tables.addElement(table);
			}
			else if (table != null && line.indexOf('=') > 0)
			{
				int pos = line.indexOf('=');
				StringBuffer text = new StringBuffer(line.substring(pos + 1));
				// The scan runs backwards so that deleting a character never shifts characters
				// still to be checked. For example, a backslash followed by n becomes one newline.
				for (int i = text.length() - 2; i >= 0; i--)
					if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n')
					{
						text.deleteCharAt(i + 1);
						text.setCharAt(i, '\n');
					}
				// A repeated key in the same language replaces the earlier text.
				table.put(line.substring(0, pos), text.toString());
			}
		}
	}

	public static String getString(String key)
	{
		Hashtable table = current;
		if (table == null && defaultIndex < tables.size())
			table = (Hashtable)tables.elementAt(defaultIndex);
		String text = table == null ? null : (String)table.get(key);
		// A missing key falls back to the key itself.
		return text == null ? key : text;
	}

	public static int getStringCount()
	{
		return languages.size();
	}

	public static Vector getStringList()
	{
		return languages;
	}

	public static void selectString(String name)
	{
		int index = languages.indexOf(name);
		// An unknown name leaves the current selection unchanged.
		if (index < 0)
			return;
		current = (Hashtable)tables.elementAt(index);
		currentName = name;
	}

	public static String getCurrentLanguage()
	{
		return currentName;
	}
}
