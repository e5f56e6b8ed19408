import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{

	private Player players[];
	private VolumeControl volumeControls[];
	private Player tempPlayer;
	public boolean deviceAvailable;
	public boolean playbackEnabled;
	private boolean realizeFailed;
	public int currentTrack;
	public String trackNames[] = {
		"Intro", "Background", "FallOnGround", "Hit", "MissionAccomplished"
	};
	public InputStream trackStream;
	public int trackCount;

	/**
	 * Builds one realized player per track and primes the first track so it can start quickly.
	 */
	private void loadPlayers()
	{
		players = new Player[trackCount];
		volumeControls = new VolumeControl[trackCount];
		try
		{
			// Uses a throwaway player on the last track to check that prefetch works after
			// deallocate; if not, deallocate is skipped later.
			trackStream = getClass().getResourceAsStream("/" + trackNames[trackCount - 1]);
			tempPlayer = Manager.createPlayer(trackStream, "audio/midi");
			tempPlayer.realize();
			tempPlayer.prefetch();
			tempPlayer.deallocate();
			tempPlayer.prefetch();
			realizeFailed = false;
		}
		catch(Exception e)
		{
			realizeFailed = true;
		}
		try
		{
			if(tempPlayer != null)
			{
				tempPlayer.close();
				tempPlayer = null;
			}
		}
		catch(Exception e)
		{
			System.out.println("Error tmp set null");
		}
		// A track that fails to load stays null; later calls on it end up in their catch blocks.
		for(int i = 0; i < trackCount; i++)
		{
			try
			{
				trackStream = getClass().getResourceAsStream("/" + trackNames[i]);
				players[i] = Manager.createPlayer(trackStream, "audio/midi");
				if(players[i] != null)
					players[i].realize();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(players[i] != null)
				players[i].addPlayerListener(this);
			try
			{
				volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			if(players[0] != null)
			{
				players[0].prefetch();
				players[0].setLoopCount(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setTrackVolume(int track, int volume)
	{
		try
		{
			volumeControls[track].setLevel(volume);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void stopTrack(int track)
	{
		if(players[track] != null)
		{
			try
			{
				players[track].stop();
				// deallocate is skipped when the probe in loadPlayers failed.
				if(!realizeFailed)
					players[track].deallocate();
			}
			catch(Exception e1)
			{
				try
				{
					players[track].stop();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// -1 makes the next playTrack stop all tracks before it starts.
			currentTrack = -1;
		}
	}

	private void stopAllTracks()
	{
		for(int i = 0; i < trackCount; i++)
		{
			try
			{
				players[i].stop();
				if(!realizeFailed)
					players[i].deallocate();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void playTrack(int track, int volume, int loops)
	{

		setTrackVolume(track, volume);
		try
		{
			// The loop count cannot be changed while a player is running.
			if(players[track].getState() != Player.STARTED)
				players[track].setLoopCount(loops);
			// The player is used before this null check, so a null player is only caught by the
			// outer handler.
			if(players[track] == null || !deviceAvailable || !playbackEnabled)
				return;
			try
			{
				// Switching tracks stops every player so only one plays at a time.
				if(track != currentTrack)
					stopAllTracks();
				currentTrack = track;
				players[track].prefetch();
				players[track].start();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try
				{
					players[track].prefetch();
					currentTrack = track;
					players[track].start();
				}
				catch(Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Compares references. This relies on the platform passing the PlayerListener constants.
		if(event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			deviceAvailable = false;
			playbackEnabled = false;
		} else
		if(event == PlayerListener.DEVICE_AVAILABLE)
		{
			deviceAvailable = true;
			playbackEnabled = true;
		}
	}

	public SoundManager()
	{
		deviceAvailable = false;
		currentTrack = 0;
		trackCount = trackNames.length;
		// deviceAvailable stays false while loading and is only set once the players are built.
		loadPlayers();
		deviceAvailable = true;
		playbackEnabled = true;
	}
}
