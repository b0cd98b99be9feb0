/*
 * Keeps encoded sound clips as byte arrays indexed by sound id and plays them through MMAPI
 * players built fresh from those bytes for each play. initSlots must run first: it sizes the
 * per-sound tables and creates the lock that playSound, unloadSound and stopSlot synchronize on.
 * Playback runs playSound, startPlayer, createPlayerSlot, createPlayer; stopping runs stop or
 * pause, stopSlot, stopPlayer, which closes the player and may mark its slot pending so
 * resumeSounds can restart it. playerUpdate, registered on each started player, replays a sound at
 * end of media while its stored loop count lasts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class SoundManager extends FlaggedObject implements PlayerListener
{
    /**
     * Null until initSlots; pauseSounds and resumeSounds do nothing while it is null.
     */
    private Object lock = null;

    /**
     * Slot arrays playerIds, pending and priorities have this array's length and share its
     * indexes.
     */
    private Player[] players;

    /**
     * Sound id last put in each slot, -1 before any; it survives the player being closed so a
     * paused slot can be replayed.
     */
    private int[] playerIds;

    private boolean[] pending;

    private int[] priorities;

    /**
     * Indexed by sound id, like mimeTypes and loopCounts, and sized by initSlots.
     */
    private byte[][] soundData;

    private String[] mimeTypes;

    private int[] loopCounts;

    public final void initSlots(int size)
    {
        // Only one slot exists whatever the size, so a new sound plays only by taking over that
        // slot; size bounds the sound ids instead.
        players = new Player[1];
        playerIds = new int[players.length];
        soundData = new byte[size][];
        mimeTypes = new String[size];

        for (int i = 0; i < playerIds.length; i++)
        {
            playerIds[i] = -1;
        }

        loopCounts = new int[size];
        for (int i = 0; i < loopCounts.length; i++)
        {
            loopCounts[i] = 1;
        }

        priorities = new int[players.length];
        pending = new boolean[players.length];

        lock = new Object();
    }

    public final boolean hasData(int soundId)
    {
        return (soundData[soundId] != null);
    }

    public final boolean loadStream(InputStream in, String mimeType, int soundId)
    {
        boolean success = false;

        // isValidIndex rejects only negative ids; an id at or above the initSlots size throws
        // inside the try and yields false.
        if (isValidIndex(soundId) && in != null)
        {
            try
            {
                soundData[soundId] = ResourceFallback.readAll(in);
                success = (soundData[soundId] != null);
                // The mime type is recorded even when readAll gave null, in which case success
                // stays false.
                this.mimeTypes[soundId] = mimeType;
            }
            catch (Exception e)
            {
            }
        }

        return success;
    }

    public final boolean loadBytes(byte[] data, String mimeType, int index)
    {
        return loadStream(new ByteArrayInputStream(data), mimeType, index);
    }

    public final boolean loadUrl(String url, String mimeType, int soundId)
    {
        try
        {
            InputStream in = ResourceFallback.openStream(url);
            return loadStream(in, mimeType, soundId);
        }
        catch (Exception e)
        {
        }
        return false;
    }

    private final Player createPlayer(InputStream in, String mimeType)
    {
        Player p = null;
        try
        {
            p = Manager.createPlayer(in, mimeType);
            // A failure in prefetch is swallowed by applyStates and the player is still returned;
            // only a failure in Manager.createPlayer gives null.
            applyStates(p, 1);
        }
        catch (Exception e)
        {
        }
        return p;
    }

    // Flags: 1 prefetch, 2 realize, 16 stop, 4 deallocate, 8 close
    private static void applyStates(Player p, int flags)
    {
        try
        {
            // Steps run in this fixed order whatever the bits; the first exception silently skips
            // the rest. For example 28 = 16 + 8 + 4 stops, deallocates and closes, and 12
            // deallocates and closes.
            if ((flags & 1) > 0)
            {
                p.prefetch();
            }

            if ((flags & 2) > 0)
            {
                p.realize();
            }

            if ((flags & 16) > 0)
            {
                p.stop();
            }

            if ((flags & 4) > 0)
            {
                p.deallocate();
            }

            if ((flags & 8) > 0)
            {
                p.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    private final void applyPause(boolean p)
    {
        if (p)
        {
            if (players != null)
            {
                for (int i = 0; i < players.length; i++)
                {
                    if (playerIds[i] != -1)
                    {
                        // pause marks only a started player pending; an idle one is closed and not
                        // resumed.
                        pause(playerIds[i]);
                    }
                }
            }
        }
        else
        {
            if (players != null)
            {
                for (int i = 0; i < players.length; i++)
                {
                    if (pending[i])
                    {
                        // The player was closed on pause, so the sound restarts from its beginning
                        // at the priority stored for the slot.
                        playSound(playerIds[i], priorities[i]);
                        pending[i] = false;
                    }
                }
            }
        }
    }

    public final void pauseSounds()
    {
        if (lock != null)
        {
            synchronized (lock)
            {
                applyPause(true);
            }
        }
    }

    public final void resumeSounds()
    {
        if (lock != null)
        {
            synchronized (lock)
            {
                applyPause(false);
            }
        }
    }

    public final void stopAllPlayers()
    {
        if (players != null)
        {
            for (int i = 0; i < players.length; i++)
            {
                // Clearing pending means a following resumeSounds will not restart these sounds.
                pending[i] = false;

                if (playerIds[i] != -1)
                {
                    stopSlot(playerIds[i], true);
                }
            }
        }
    }

    public final void unloadSound(int soundId)
    {
        synchronized (lock)
        {
            if (isValidIndex(soundId))
            {
                stop(soundId);

                if (hasData(soundId))
                {
                    // A later playSound for this id finds no data and plays nothing until it is
                    // loaded again.
                    soundData[soundId] = null;
                }
            }
        }
    }

    public final void playSound(int soundId, int priority)
    {
        // When flag 1 is clear the request is dropped, not queued.
        if (hasFlag(1))
        {
            synchronized (lock)
            {
                startPlayer(soundId, priority);
            }
        }
    }

    // A slot is free unless it plays a sound of equal or higher priority
    private final Player createPlayerSlot(int soundId, int priority)
    {
        int playerSlot = -1;
        // Takes the first slot that is empty, not started, or playing a lower priority. With the
        // slot playing at priority 5, a request at 3 or 5 gets no slot and is dropped, while one
        // at 7 replaces it.
        for (int j = 0; j < players.length && playerSlot == -1; j++)
        {
            if (players[j] == null || (players[j].getState() != Player.STARTED || priorities[j] < priority))
            {
                playerSlot = j;
            }
        }

        if (playerSlot == -1 || soundData[soundId] == null)
        {
            return null;
        }
        else
        {
            if (players[playerSlot] != null)
            {
                // The previous sound is stopped and closed before the slot is reused; stop is
                // true, so it is not left pending.
                stopPlayer(playerIds[playerSlot], true);
            }

            priorities[playerSlot] = priority;
            playerIds[playerSlot] = soundId;
            // A new player is built from the stored bytes each time, so the sound always starts
            // from the top.
            players[playerSlot] = createPlayer(new ByteArrayInputStream(soundData[soundId]), mimeTypes[soundId]);
            return players[playerSlot];
        }
    }

    private final void startPlayer(int soundId, int priority)
    {
        Player player = null;

        if (isValidIndex(soundId) && (player = createPlayerSlot(soundId, priority)) != null)
        {
            try
            {
                // The listener lets playerUpdate see end of media and apply the loop count; any
                // exception in these steps leaves the sound silent and unreported.
                player.addPlayerListener(this);
                applyStates(player, 2);
                player.setLoopCount(loopCounts[soundId]);
                player.start();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            // Both lookups must come before stopPlayer, which empties the slot so the player can
            // no longer be found; slot is valid whenever soundId is.
            int soundId = indexOfPlayer(player, true);
            int slot = indexOfPlayer(player, false);

            stopPlayer(soundId, true);

            if (soundId >= 0)
            {
                // A count of 3 becomes 2, is stored and the sound replays; 1 becomes 0 and
                // playback ends, leaving the stored count at 1. A negative count is never
                // decremented, so the sound repeats until stopped.
                int loops = (int) soundControl(7, soundId, 0);
                if (loops > 0)
                {
                    loops--;
                }

                if (loops != 0)
                {
                    soundControl(8, soundId, loops);
                    playSound(soundId, priorities[slot]);
                }
            }
        }
    }

    private static boolean isValidIndex(int soundId)
    {
        if (soundId < 0)
        {
            return false;
        }
        return true;
    }

    private Player findPlayer(int soundId)
    {
        Player result = null;
        // Returns the player of the first slot with that id, or null if that slot's player was
        // already closed.
        for (int i = 0; i < players.length && result == null; i++)
        {
            if (playerIds[i] == soundId)
            {
                result = players[i];
            }
        }
        return result;
    }

    public final void stop(int id)
    {
        stopSlot(id, true);
    }

    private void stopSlot(int soundId, boolean stop)
    {
        if (isValidIndex(soundId))
        {
            synchronized (lock)
            {
                stopPlayer(soundId, stop);
            }
        }
    }

    private int indexOfPlayer(Player p, boolean wantSoundId)
    {
        int idx = -1;
        for (int i = 0; i < players.length && idx == -1; i++)
        {
            if (players[i] != null && players[i].equals(p))
            {
                idx = wantSoundId ? playerIds[i] : i;
            }
        }
        return idx;
    }

    private void stopPlayer(int soundId, boolean stop)
    {
        Player p = findPlayer(soundId);
        if (p != null)
        {
            int index = indexOfPlayer(p, false);

            if (p.getState() == Player.STARTED)
            {
                // pending records whether this was a pause (stop false) rather than a stop.
                applyStates(p, 28);
                players[index] = null;

                if (!stop)
                {
                    pending[index] = true;
                }
                else
                {
                    pending[index] = false;
                }
            }
            else
            {
                // A player that was not playing is only released and can never be resumed.
                applyStates(p, 12);
                players[index] = null;
                pending[index] = false;
            }
        }
    }

    public final void pause(int id)
    {
        stopSlot(id, false);
    }

    // op 7 reads the loop count, 8 sets it, 101 tells whether the sound is playing
    public final long soundControl(int op, int soundId, long value)
    {
        long result = -1;

        if (isValidIndex(soundId))
        {
            try
            {
                switch (op)
                {
                    case 7:
                    {
                        result = loopCounts[soundId];
                        break;
                    }

                    case 8:
                    {
                        // 0 is stored as 1, so op 7 never reads back 0; an unknown op, a negative
                        // id or an out-of-range id leaves the result at -1.
                        loopCounts[soundId] = (int) ((value == 0) ? 1 : value);
                        result = 1;
                        break;
                    }

                    case 101:
                    {
                        result = (getActivePlayer(soundId) != null) ? 1 : 0;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        return result;
    }

    private final Player getActivePlayer(int id)
    {
        Player p;
        // Only a started player counts, so op 101 gives 0 for a prefetched or stopped one.
        if ((p = findPlayer(id)) != null && p.getState() != Player.STARTED)
        {
            p = null;
        }
        return p;
    }

    public static void vibrate(int millis)
    {
        Display.getDisplay(AppMidlet.getInstance()).vibrate(millis);
    }

    public final void stopVibration()
    {
        // A duration of 0 stops any vibration in progress.
        Display.getDisplay(AppMidlet.getInstance()).vibrate(0);
    }
}
