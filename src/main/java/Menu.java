/*
 * Keeps a fixed-capacity high-score table sorted best first, loading it at construction from a
 * stored record and writing it back with save(). The record holds a count and then name/score
 * pairs; loading feeds each pair through addScore, so entries are re-ranked and any beyond
 * capacity are dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The high-score table, best first, kept in the record store it is named after.
public final class Menu
{
	private String storeName;
	private String[] names;
	private int[] scores;
	private int size;

	public Menu(String storeName, int capacity)
	{
		this.storeName = storeName;
		names = new String[capacity];
		scores = new int[capacity];
		byte[] data = Toolkit.loadRecord(storeName);
		// With no stored record the table starts empty.
		if (data == null)
			return;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				addScore(in.readUTF(), in.readInt());
			in.close();
		}
		catch (Exception e)
		{
		}
	}

	public int getSize()
	{
		return size;
	}

	// 1 for the best place, 0 when the score does not enter the table
	public int getRank(int score)
	{
		for (int i = 0; i < size; i++)
			if (score > scores[i])
				return i + 1;
		// Ranking uses a strict comparison, so a tie ranks below the existing entry. With scores
		// {50, 30} and capacity 3, a score of 20 gets rank 3; once the table is full it gets 0.
		return size < scores.length ? size + 1 : 0;
	}

	public void addScore(String name, int score)
	{
		int rank = getRank(score);
		if (rank == 0)
			return;
		// When the table is full, size stays put and the shift below overwrites the last entry,
		// which drops it.
		if (size < scores.length)
			size++;
		for (int i = size - 1; i >= rank; i--)
		{
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank - 1] = name;
		scores[rank - 1] = score;
	}

	public void save()
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		try
		{
			out.writeInt(size);
			for (int i = 0; i < size; i++)
			{
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			Toolkit.saveRecord(storeName, stream.toByteArray());
			out.close();
		}
		catch (Exception e)
		{
		}
	}

	public String format(int score)
	{
		return Integer.toString(score);
	}

	/**
	 * Rank is 1-based, so valid values run from 1 to getSize().
	 */
	public String getName(int rank)
	{
		return names[rank - 1];
	}

	public int getScore(int rank)
	{
		return scores[rank - 1];
	}
}
