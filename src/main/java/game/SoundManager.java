/*
 * Plays music through a single SoundPlayer slot. queueTrack only records a request; playPending,
 * called from the game loop each frame, passes it to playTrack. playTrack picks a
 * language-specific file where needed, reloads the player only when the track differs from
 * currentTrack, and starts it, looping if asked. pauseTrack and pauseAll stop the player, and
 * releasePlayer closes it and forgets the loaded track.
 */
package game;

import javax.microedition.media.Player;

public final class SoundManager
{
    private static SoundPlayer[] players;
    private static int pendingTrack = -1;
    private static int currentTrack = -1;
    private static boolean pendingLoop = false;
    
    public static void allocatePlayers(int max)
    {
        // Always one slot, whatever max is. This must run before any other method here, since they
        // all read players[0].
        players = new SoundPlayer[1];
    }
    
    public static void queueTrack(int trackId, boolean loop)
    {
        if (!GameState.soundEnabled)
        {
            return;
        }
        // A later request replaces one not yet played, and with sound off the request is dropped.
        pendingTrack = trackId;
        pendingLoop = loop;
    }
    
    private static boolean playTrack(int trackId, boolean isLoop)
    {
        boolean doPlay = true;
        int loaded = 0;
        
        if (trackId < 0)
        {
            return true;
        }
        
        if (!GameState.soundEnabled)
        {
            return true;
        }
        
        String fileName = GameState.trackNames[trackId];
        // Language 1 uses the es_ prefix and language 2 uses pt_; for example, track 0x0C in
        // language 1 plays es_ followed by its listed name.
        String langPrefix = (GameState.language == 1 ? "es_" : (GameState.language == 2 ? "pt_" : ""));
        
        // Localized tracks are only played in their languages
        switch (trackId)
        {
            case 0x0A:
            case 0x0B:
            case 0x0D:
                if (GameState.language == 1 || GameState.language == 2)
                {
                    fileName = langPrefix + fileName;
                }
                else
                {
                    // When a localized track is skipped nothing is loaded, and whatever the player
                    // was playing is left as it is.
                    doPlay = false;
                }
                break;
            case 0x0C:
            case 0x0E:
                if (GameState.language == 1)
                {
                    fileName = langPrefix + fileName;
                }
                else
                {
                    doPlay = false;
                }
                break;
            case 0x0F:
            case 0x10:
                if (GameState.language == 2)
                {
                    fileName = langPrefix + fileName;
                }
                else
                {
                    doPlay = false;
                }
                break;
            default:
                break;
        }
        if (doPlay)
        {
            // The same track is not reloaded; the loaded player is reused.
            if (currentTrack == trackId)
            {
                loaded = 1;
            }
            else
            {
                if (players[0] == null)
                    players[0] = new SoundPlayer();
                else
                    players[0].close();
                
                if (players[0].load(fileName))
                {
                    loaded = 1;
                    currentTrack = trackId;
                }
                else
                {
                    loaded = 0;
                    // After a failed load the old track is already closed and currentTrack is
                    // forgotten, so nothing plays.
                    currentTrack = -1;
                }
            }
        }
        
        if (loaded != 0 && players[0] != null)
        {
            SoundPlayer player = players[0];
            player.stop();
            Player p = player.player;
            
            if (p != null)
            {
                try
                {
                    if (isLoop)
                    {
                        // A loop count of -1 makes the media player repeat until stopped.
                        p.setLoopCount(-1);
                    }
                    p.start();
                }
                catch (Exception ex)
                {
                }
            }
        }
       
        return true;
    }
    
    public static void pauseTrack(int track)
    {
        if (track < 0 || players[0] == null)
        {
            return;
        }

            players[0].stop();
    
    }
    
    public static void pauseAll()
    {
        if (players[0] != null)
        {
            players[0].stop();
        }
    }
    
    public static void playPending()
    {
        if (pendingTrack >= 0)
        {
            playTrack(pendingTrack, pendingLoop);
            // Cleared after one attempt, so a failed load is not retried.
            pendingTrack = -1;
        }
    }
    
    public static int releasePlayer()
    {
       if (players[0] != null)
       {
            pauseTrack(0);
            players[0].close();
            players[0] = null;
            // Forgetting the track makes the next playTrack load its file again.
            currentTrack = -1;
       }
       return 0;
    }
}
