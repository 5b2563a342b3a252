/*
 * Runs the game on a full-screen MIDP canvas. The constructor reads application properties, builds
 * the credits text and opens screen 1, and showNotify starts a thread in run that updates the
 * current screen about every 40 ms. Each update returns the id of the next screen; a different id
 * makes switchScreen release the old screen and create the new one, and a null screen shuts the
 * application down. The frameReady flag alternates the work: run sets it after an update and
 * requests a repaint, and paint renders the frame and clears it. Key and pointer events are kept
 * as bits in keyMask, which screens poll with isKeyDown and consumeKey.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Set only while paint runs and null otherwise, so drawing code such as BitmapFont must run
     * inside paint.
     */
    public static Graphics g;
    private static MainMIDlet midletInstance;
    private static GameScreen screen;
    private static int currentScreenId;
    private long lastFrameTime;
    /**
     * Milliseconds between the last two frames, passed to the screen's update.
     */
    public static int dt = 1;
    public static int uptime = 0;
    private static boolean paused;
    private static boolean stopped;
    /**
     * True from the moment run produces a frame until paint has drawn it. run computes no new
     * frame while it is set.
     */
    private boolean frameReady;
    private static GameCanvas instance;
    private Thread thread = null;
    /**
     * Bits of the keys currently held, built by mapKeyToMask and written under the GameCanvas
     * class lock.
     */
    private static int keyMask;
    
    /**
     * GameCanvas Constructor, sets up canvas mode, reads the application properties,
     * builds the credits text and switches to the first screen.
     */
    public GameCanvas(MainMIDlet midlet)
    {
        setFullScreenMode(true); // Declare this as full screen
        GameCanvas.midletInstance = midlet; // Set the MIDlet instance reference
        GameCanvas.screen = null; // No screen yet
        GameCanvas.instance = this; // Set the GameCanvas static instance reference
        
        GameState.init();   // Intializes the game state data
        try 
        {
            if (midletInstance.getAppProperty("MIDlet-Version") != null)
                GameState.version = midletInstance.getAppProperty("MIDlet-Version");
            
            // A malformed default-lang value makes parseInt throw, and the catch sets -1, as when
            // the property is absent.
            if (midletInstance.getAppProperty("default-lang") != null)
                GameState.defaultLanguage = (byte)Integer.parseInt(midletInstance.getAppProperty("default-lang"));
            else
                GameState.defaultLanguage = -1;
        }
        catch (Exception ignored)
        {
            GameState.defaultLanguage = -1;
        }
        
        // Credits text
        GameState.creditsText = new StringBuffer()
                .append("Foster's Home for imaginary friends").append("\n")
                .append("Cheese phone home").append("\n")
                .append("Version ").append(GameState.version).append("\n")
                .append("\n")
                .append("Foster's Home for imaginary friends and all related characters and elements are trademarks of and (c) 2009 Northwind Media.").append("\n")
                .append("A Contoso Group Company.").append("\n")
                .append("All Rights Reserved.").append("\n")
                .append("\n")
                .append("Developed by").append("\n")
                .append("Bright Studio").append("\n")
                .append("info@studio.example").append("\n")
                .append("www.studio.example").append("\n")
                .append("\n")
                .append("\n")
                .append("\n")
                .append("PRODUCER").append("\n")
                .append("Marco Delvante").append("\n")
                .append("\n")
                .append("LEAD DESIGNER").append("\n")
                .append("Tomas Reyler").append("\n")
                .append("\n")
                .append("LEAD PROGRAMMER").append("\n")
                .append("Ivo Castell").append("\n")
                .append("\n")
                .append("PROGRAMMING").append("\n")
                .append("Leo Varnet").append("\n")
                .append("Nico Pellar").append("\n")
                .append("Dario Welsk").append("\n")
                .append("\n")
                .append("ART DIRECTOR").append("\n")
                .append("Tomas Reyler").append("\n")
                .append("\n")
                .append("ART").append("\n")
                .append("Irene Lasko").append("\n")
                .append("Bruno Ferrat").append("\n")
                .append("Paula Denri").append("\n")
                .append("Teo Marval").append("\n")
                .append("\n")
                .append("QA ANALYST").append("\n")
                .append("Hugo Sarvel").append("\n")
                .append("Omar Tessil").append("\n")
                .append("\n")
                .append("PORTING").append("\n")
                .append("Enzo Pramet").append("\n")
                .append("\n")
                .append("COMPOSER").append("\n")
                .append("Luca Ornat").append("\n")
                .append("\n")
                .append("NORTHWIND MEDIA").append("\n")
                .append("\n")
                .append("DIGITAL MEDIA DIRECTOR").append("\n")
                .append("Simon Kerrat\n")
                .append("\n")
                .append("BUSINESS DEVELOPMENT DIRECTOR").append("\n")
                .append("Alex Dunmore").append("\n")
                .append("\n")
                .append("CREATIVE LEADER").append("\n")
                .append("Nora Vellis").append("\n")
                .append("\n")
                .append("MOBILE & GAMES PRODUCT MANAGER").append("\n")
                .append("Felix Harron").append("\n")
                .append("\n")
                .toString();
        
        // Called directly so the screen size is known before the first screen starts.
        sizeChanged(getWidth(), getHeight());       // Stores the screen dimensions in ByteUtil
        switchScreen(1);                   // Starts the game
    }
    
    /**
     * Static method to get a resource stream reference.
     * @param fn relative file path of an asset
     * @return requested stream
     */
    public static InputStream getResourceStream(String fn)
    {
        // Valid only while the canvas exists, because release sets instance to null.
        return instance.getClass().getResourceAsStream(fn);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
    }
    
    /**
     * Stores the screen size and its halves, quarters and eighths in ByteUtil
     * @param w screen width
     * @param h screen height
     */
    protected final void sizeChanged(int w, int h)
    {
        // For a 240 by 320 screen: centre 120,160, quarters 60,80, eighths 30,40.
        ByteUtil.screenWidth = w;
        ByteUtil.screenHeight = h;
        
        ByteUtil.centerX = ByteUtil.screenWidth >> 1;
        ByteUtil.centerY = ByteUtil.screenHeight >> 1;
        
        ByteUtil.quarterWidth = ByteUtil.screenWidth >> 2;
        ByteUtil.quarterHeight = ByteUtil.screenHeight >> 2;
        
        ByteUtil.eighthWidth = ByteUtil.screenWidth >> 3;
        ByteUtil.eighthHeight = ByteUtil.screenHeight >> 3;        
    }
    
    /**
     * Starts the main thread on first show, otherwise repaints; resets the frame timer.
     */
    protected final void showNotify()
    {
        // Ignored while paused. keyPressed clears paused on KEY_NUM5 and calls this method to
        // resume.
        if (!paused)
        {
            if (thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
            else
            {
                repaint();
            }
            
            // Restarting the timer keeps the time spent hidden out of the next dt.
            lastFrameTime = System.currentTimeMillis();
            
            if (screen != null)
                screen.resume();
            
            // Clearing the flag lets run produce a fresh frame at once.
            frameReady = false;
            System.gc();
        }
    }
    
    protected final void hideNotify()
    {
        // pause calls back into this method, but paused is then true, so the recursion stops after
        // one level. The repaint and serviceRepaints that follow draw the paused message.
        if (!paused)
        {
            pause();
            repaint();
            serviceRepaints();
        }
        
        // Clearing the mask means no key stays held across the pause.
        keyMask = 0;

    }
    
    public final void pause()
    {
        if (screen != null)
            screen.pause();
        
        paused = true;
        SoundManager.pauseAll();
        hideNotify();
    }
    
    public final void run()
    {
        try
        {
            // The loop ends when release sets stopped.
            while (!stopped)
            {
                if (!frameReady)
                {
                    long now = System.currentTimeMillis();
                    // dt counts from the previous frame, including its sleep. switchScreen and
                    // showNotify reset lastFrameTime so that loading time and hidden time are not
                    // counted.
                    dt = (int)(now - lastFrameTime);
                    lastFrameTime = now;
                    frameReady = true;
                    
                    if (!paused && screen != null)
                    {
                        try
                        {
                            uptime += dt;
                            int nextScreenId = screen.update(dt);
                            // Clears the soft-key bits 0x20 and 0x80 after each update, so each
                            // soft-key press is seen by one update only.
                            clearKey(0xA0);
                            
                            if(nextScreenId != currentScreenId)
                            {
                                switchScreen(nextScreenId);
                            }
                        }
                        catch (OutOfMemoryError err)
                        {
                        }
                        catch(Exception ee)
                        {
                        }
                    }

                    // Queued tracks are started here on the game thread, after the update that
                    // queued them.
                    SoundManager.playPending();
                    
                    repaint();
                    serviceRepaints();
                }
                
                java.lang.Thread.yield();
                
                try
                {
                    // Aim for about 40 ms per frame
                    if (dt < 37)
                    {
                        // Example: a dt of 25 sleeps 15 ms, while a frame of 37 ms or more sleeps
                        // only 3 ms.
                        java.lang.Thread.sleep(40 - dt);
                    }
                    else
                    {
                        java.lang.Thread.sleep(3);
                    }
                }
                catch (Exception ex)
                {
                }
            }
            
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Synchronized with the block in switchScreen, so a screen is never released while it is being
     * rendered. When paused it returns before clearing frameReady, so run stops requesting frames
     * until showNotify clears the flag.
     */
    public final synchronized void paint(Graphics g)
    {
        GameCanvas.g = g;
        
        try
        {
            if (paused)
            {
                // While paused, only string 59 is drawn, in font 1 on a cleared screen.
                BitmapFont.selectFont(1);
                GfxUtil.clearScreen(0);
                // 5: centered horizontally and vertically
                BitmapFont.drawStringById(59, (ByteUtil.screenWidth >> 1), (ByteUtil.screenHeight >> 1), 5);
                GameCanvas.g = null;
                return;
            }

            if (frameReady)
            {
                if (screen != null)
                {
                    try
                    {
                        SpriteSheet.setGraphics(g);
                        screen.render(g);
                    }
                    catch (RuntimeException e)
                    {
                    }
                }
                else
                {
                    // With no screen yet, string 37 is drawn at the screen centre in font 0.
                    BitmapFont.selectFont(0);
                    BitmapFont.drawStringById(37, ByteUtil.centerX, ByteUtil.centerY, 5);
                }
                
                frameReady = false;
            }
        }
        catch (Exception e)
        {
        }
        
        GameCanvas.g = null;
        
    }
    
    /**
     * Releases the old screen, asks GameState for the new one and starts it; a null screen shuts
     * the application down. Updating currentScreenId stops run from switching again on the next
     * frame.
     */
    private void switchScreen(int nextScreenId)
    {
        if (screen != null)
        {
            synchronized (this) // not while paint renders it
            {
                screen.release();
                screen = null;
            }
            // Collecting right after the release frees the old screen's memory before the new one
            // is created.
            System.gc();
        }
        screen = GameState.createScreen(nextScreenId);

        if (screen != null)
        {
            screen.start();  
        }
        else
        {
            release();
        }
        
        lastFrameTime = System.currentTimeMillis();
        currentScreenId = nextScreenId;
        frameReady = false;
    }

    /**
     * Shuts down: frees the screen and the sound player, saves the game state, stops the run loop
     * and destroys the MIDlet.
     */
    private void release()
    {
        if (screen != null)
        {
            screen.release();
        }
        SoundManager.releasePlayer();
        GameState.persist();
        instance = null;
        stopped = true;
        midletInstance.destroyApp(false);
    }
    
    public final void pointerPressed(int x, int y)
    {
        // The bottom eighth of the screen acts as the soft keys. On a 320-pixel screen, a touch
        // below y 280 left of centre presses soft key 1 (-6), and right of centre presses soft key
        // 2 (-7).
        if (y > ((getHeight() * 7) >> 3))
        {
            if (x < (getWidth() >> 1))
            {
                keyPressed(-6);
            }
            else
            {
                keyPressed(-7);
            }
        }
    }
    
    public final void pointerReleased(int x, int y)
    {
        if (y > ((getHeight() * 7) >> 3))
        {
            if (x < (getWidth() >> 1))
            {
                keyReleased(-6);
            }
            else
            {
                keyReleased(-7);
            }
        }
    }
    
    protected final void keyPressed(int k)
    {
        int key;
        
        // While paused, KEY_NUM5 is the only key handled, and it resumes the game.
        if (paused && k == KEY_NUM5)
        {
            paused = false;
            showNotify();
            return;
        }
        if (paused)
        {
            return;
        }
       
        // Soft keys (0xE0 bits) replace the mask, other keys are added to it
        key = mapKeyToMask(k, 0);
        // This is the same lock that the static synchronized clearKey and consumeKey take, so
        // updates to keyMask do not interleave.
        synchronized (GameCanvas.class)
        {
            if ((key & 0xE0) == 0)
            {
                keyMask |= key;
            }
            else
            {
                keyMask = key;
            }
        }
    }
    
    protected final void keyReleased(int k)
    {
        if (paused)
        {
            return;
        }
        clearKey(mapKeyToMask(k, 0));
    }
    
    /**
     * Returns a bit pattern for a key code. Keypad digits and game actions share bits: KEY_NUM2
     * and UP both give 1025, the up bit 1 plus 0x400, so a screen can test the direction bit
     * alone. The other direction bits are right 2, down 4, left 8 and fire 0x10, and the soft keys
     * use 0x20, 0x40 and 0x80. Unmapped keys give 0.
     */
    private int mapKeyToMask(int keyCode, int keyState)
    {
        int result = 0;
        
        switch(keyCode)
        {
            
        case KEY_NUM5:
            result = 8208;
            break;
        case KEY_NUM1:
            result = 512;
            break;
        case KEY_NUM2:
            result = 1025;
            break;
        case KEY_NUM3:
            result = 2048;
            break;
        case KEY_NUM4:
            result = 4104;
            break;
        case KEY_NUM8:
            result = 65540;
            break;
        case KEY_NUM6:
            result = 16386;
            break;
        case KEY_NUM7:
            result = 32768;
            break;
        case KEY_NUM9:
            result = 131072;
            break;
        case KEY_NUM0:
            result = 256;
            break;
        case KEY_POUND:
            result = 524288;
            break;
        case KEY_STAR:
            result = 262144;
            break;
        default:
            switch(keyCode)
            {
            case -6: // Soft button 1
                result = 32;
                break;
            case -7: // Soft button 2
                result = 128;
                break;
            case -20:
                result = 64;
                break;
            default:
                // Other keys go through the device's game-action mapping and get the same values
                // as the matching keypad digits above.
                switch(getGameAction(keyCode))
                {
                case LEFT:
                    result = 4104;
                    break;
                case RIGHT:
                    result = 16386;
                    break;
                case UP:
                    result = 1025;
                    break;
                case DOWN:
                    result = 65540;
                    break;
                case FIRE:
                    result = 8208;
                    break;
                }
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Vibrates the device for 500 ms when vibration is enabled.
     * @param ms ignored
     */
    public static final void vibrate(int ms)
    {
        if (!GameState.vibrationEnabled)
        {
            return;
        }
        try
        {
            Display.getDisplay(midletInstance).vibrate(500);
        }
        catch (Exception ex)
        {
        }
    }
    
    public static final boolean isKeyDown(int key)
    {
        // True if any bit of key is held; for example, isKeyDown(1) is true after either KEY_NUM2
        // or UP. The bit is not cleared.
        return (keyMask & key) != 0;
    }
    
    public static final synchronized void clearKey(int key)
    {
        // Example: a mask of 0x421 with clearKey(0x20) leaves 0x401.
        keyMask &= 0x7FFFF ^ key;
    }
    
    public static final synchronized boolean consumeKey(int key)
    {
        // Tests and clears under the class lock, so a press is reported by one call only.
        boolean result = (keyMask & key) != 0;
        keyMask &= 0x7FFFF ^ key;
        return result;
    }
}
