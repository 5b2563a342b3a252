package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Manages audio resources using Java ME's MMAPI (Multimedia API)
public final class SoundPlayer
{
    // The actual Player instance from the MMAPI
    public Player player;
    
    // Loads and initializes an audio resource (AMR or MIDI format)
    // Returns true if the resource was found and successfully loaded
    public final boolean load(String name)
    {
        // AMR is preferred. MIDI is tried only when there is no .amr resource.
        String contentType = "audio/amr";
        InputStream is;
        
        // Try to load .amr file first
        if ((is = GameCanvas.getResourceStream("/" + name + ".amr")) == null)
        {
            // If .amr fails, try to load .mid file
            if ((is = GameCanvas.getResourceStream("/" + name + ".mid")) == null)
            {
                // Resource not found
                return false;
            }
            
            // Resource was loaded as MIDI
            contentType = "audio/midi";
        }
        
        try 
        {
            // Create a player for the loaded media type
            player = Manager.createPlayer(is, contentType);
            // Realize, prefetch, and close the stream
            player.realize();
            // MMAPI needs realize before prefetch. The stream is closed only after both return.
            player.prefetch();
            is.close();
            return true;
        } 
        catch (Exception e) 
        {
            // Handle player creation errors
            try
            {
                is.close();
            }
            catch (Exception closeError)
            {
            }
            return false;
        }
    }
    
    // Handles resource clean-up (MMAPI)
    public final void close()
    {
        // Stop errors are ignored, so close always goes on to release the player.
        stop();
        
        if (player != null)
        {
            player.close();
            // A second close finds null and does nothing.
            player = null;
        }
    }
    
    // Stop playback
    public final void stop()
    {
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception e)
            {
                // Stop errors are ignored
            }
        }
    }
}
