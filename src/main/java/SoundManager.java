import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the sounds of the game (MIDI files from the jar) through MMAPI, one at a time,
// while the sound is switched on (MainCanvas.soundEnabled).
public final class SoundManager
{
	private byte[][] sounds;
	private int count;
	private Player player;

	public SoundManager(int capacity)
	{
		sounds = new byte[capacity][];
	}

	// returns the id of the sound, -1 when it cannot be read
	public int load(String path)
	{
		byte[] data = Toolkit.readResource(path);
		if (data == null || count == sounds.length)
			return -1;
		sounds[count] = data;
		return count++;
	}

	// loops 0 plays the sound until stop()
	public void play(int id, int loops)
	{
		stop();
		if (MainCanvas.soundEnabled == 0 || id < 0 || id >= count)
			return;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			player.realize();
			player.setLoopCount(loops > 0 ? loops : -1);
			player.start();
		}
		catch (Exception e)
		{
			stop();
		}
	}

	public void stop()
	{
		if (player == null)
			return;
		try
		{
			player.close();
		}
		catch (Exception e)
		{
		}
		player = null;
	}

	public void setForeground(boolean on)
	{
		if (!on)
			stop();
	}
}
