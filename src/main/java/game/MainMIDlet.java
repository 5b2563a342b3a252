package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Represents a MIDlet that can be started, paused and destroyed
public final class MainMIDlet extends MIDlet
{
    // The main canvas for rendering and input handling
    private GameCanvas canvas = new GameCanvas(this);

    // Constructs a new MainMIDlet instance, signaling the start request
    public MainMIDlet()
    {
        // Requests the resumption of this MIDlet
        resumeRequest();
    }

    // Callback: Pause the application
    public final void pauseApp()
    {
        // Pause the main canvas
        canvas.pause();
        // Notify that the MIDlet has been paused
        notifyPaused();
    }

    // Callback: Start the application and set the current displayable
    public final void startApp()
    {
        // Retrieve the display and set the canvas as the current screen
        Display.getDisplay(this).setCurrent(canvas);
    }

    // Callback: Destroy the application and perform cleanup
    public final void destroyApp(boolean unconditional)
    {
        // Release the canvas
        canvas = null;
        // Notify that the MIDlet has been destroyed
        notifyDestroyed();
    }
}
