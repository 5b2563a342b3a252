package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Manages the initial game screens, including loading, menu navigation, and language initialization
public final class IntroMenuScreen implements GameScreen
{
    // Resource loading process step counter
    private static int stage;
    // The logo image to display (LOGO, LOGP, LOGC)
    private static Image logo;
    // The currently active mode (loading, menus, logos)
    private static int mode;
    // Time tracking for mode transitions
    private static long elapsed;
    // Array of string IDs for the current menu options
    private static int[] menuItems;
    // Index of the currently selected menu item
    private static int selected;
    
    // Sequentially loads the game assets, one step per call
    private static void advanceStage()
    {
        // STAGE 1: Load the saved game state
        if (stage == 1)
        {
            // stage starts at 0, so the first call only increments it. Stages 7-10, 13 and 15 do
            // nothing and just take a frame.
            GameState.loadGame();
        }
        // STAGE 2: Load the resource pack
        else if (stage == 2)
        {
            GfxUtil.loadResourcePack();                
        }
        // STAGE 3: Load main language strings
        else if (stage == 3)
        {
            // Needs stage 1 to have set GameState.language. The strings must be loaded before the
            // language menu can render them.
            StringTable.loadLanguage(GameState.language);
        }
        // STAGE 4: Initialize the bitmap font system
        else if (stage == 4)
        {
            BitmapFont.init();
        }
        // STAGE 5: Allocate sound players
        else if (stage == 5)
        {
            SoundManager.allocatePlayers(18);
        }
        // STAGE 6: Load font 1
        else if (stage == 6)
        {
            // BitmapFont.init in stage 4 runs first.
            BitmapFont.loadFont(1);
        }
        // STAGE 11: Load font 0
        else if (stage == 11)
        {
            // Stages 11 and up run only in the logo modes, one per frame, because loading mode
            // stops once stage reaches 10.
            BitmapFont.loadFont(0);
        } 
        // STAGE 12: Load font 2
        else if (stage == 12)
        {
            BitmapFont.loadFont(2);
        }
        // STAGE 14: Load image table
        else if (stage == 14)
        {
            GfxUtil.loadImageTable();
        } 
        // STAGE 16: Initialize the random number generator
        else if (stage == 16)
        {
            MathUtil.initRandom();
        }
        // STAGE 17: Load the soft-key icons
        else if (stage == 17)
        {
            // Also loaded when the language menu opens, because the menu shows before this stage
            // is reached.
            Cursor.load("CMND");
        }
        
        // Advance to the next loading step
        stage++;
    }
    
    // Starts the screen in loading mode
    public final void start()
    {
        // Mode 1 loads, 2 is the language menu, 3 the options menu, 5 the first logo and 4 the
        // game logo.
        setMode(1);
    }
    
    public final void pause()
    {
        // No specific action required on pause for this screen
    }
    
    public final void resume()
    {
        // No specific action required on resume for this screen
    }
    
    // Sets the current display mode of the screen, loading necessary UI elements
    private static void setMode(int newMode)
    {
        switch (newMode)
        {
        case 2:
            // Set up language menu items
            menuItems = new int[]{29, 30, 34};
            break;
        case 3:
            // Set up option menu items
            menuItems = new int[]{68, 67};
            break;
        case 4:
            // Load the Game Logo and start its track
            logo = GfxUtil.loadImage("LOGO", 0);
            // Track 0 plays until the game logo times out and update pauses it.
            SoundManager.queueTrack(0, false);
            break;
        case 5:
            // Load the logo matching the selected language
            if (GameState.language == 2)
            {
                logo = GfxUtil.loadImage("LOGP", 0);
            }
            else
            {
                logo = GfxUtil.loadImage("LOGC", 0);
            }
            break;
        }
        
        // Update the current mode and run garbage collection
        mode = newMode;
        // Replacing logo lets the previous image be collected here.
        System.gc();
    }
    
    // Called every frame to update logic and state (e.g., loading, menu input)
    // Returns: 1 to continue, 2 to exit the screen
    public final int update(int deltaTime)
    {
        // LOADING MODE
        if (mode == 1)
        {
            // Execute resource loading until the first stages are complete
            if (stage < 10)
            {
                // Runs stages 0 to 9 while in loading mode.
                advanceStage();
            }
            else
            {
                // Loading complete: If the language is not set yet, show Language Selection Mode
                if (GameState.firstRun && GameState.language < 0)
                {
                    // Stage 3 already fell back to language 0 files for a negative id; this makes
                    // GameState agree while the menu is shown.
                    GameState.language = 0;
                    // Load the soft-key icons
                    Cursor.load("CMND");
                    // Stage 17 has not run yet, so the soft-key icons are loaded here for the
                    // menu.
                    setMode(2);
                }
                else
                {
                    // Otherwise show the logos
                    setMode(5);
                }
            }
        }
        // MENU SELECTION MODES (Language, Options)
        else if (mode == 2 || mode == 3)
        {
            // Standard menu navigation logic: Up, Down, Select
            if (selected > 0 && GameCanvas.consumeKey(1))
            {
                // Move selection up
                selected--;
            }
            else if (selected < menuItems.length - 1 && GameCanvas.consumeKey(4))
            {
                // Move selection down
                selected++;
            }
            else if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(16))
            {
                // Confirm selection
                switch (menuItems[selected])
                {
                case 29:
                    StringTable.loadLanguage((byte)0);
                    // loadLanguage stores the chosen id in GameState.language, so persisting after
                    // it saves the choice.
                    GameState.persist();
                    setMode(3); // Transition to Options mode
                    break;
                case 30:
                    StringTable.loadLanguage((byte)1);
                    GameState.persist();
                    setMode(3); // Transition to Options mode
                    break;
                case 34:
                    StringTable.loadLanguage((byte)2);
                    GameState.persist();
                    setMode(3); // Transition to Options mode
                    break;
                case 68:
                case 67:
                    // Item 68 turns sound on and item 67 turns it off.
                    GameState.soundEnabled = (menuItems[selected] == 68);
                    GameState.persist();
                    // Mode 5 picks its logo from the language just chosen.
                    setMode(5); // Transition to Logo mode
                    break;
                }
                // Reset selection index after confirmation
                selected = 0;
            }
        }
        // LOGO DISPLAY MODES
        else
        {
            // Check for the 4.4 second timer to transition out of logo screens
            if (elapsed >= 4400)
            {
                // Mode 5 shows first, then mode 4; once mode 4 times out the screen exits.
                if (mode == 5)
                {
                    // Transition from the first logo to the game logo
                    setMode(4);
                    // Restarting the timer gives the game logo its own 4400 ms.
                    elapsed = 0;
                }
                else
                {
                    // Stop the logo track
                    SoundManager.pauseTrack(0);
                    // Exit the screen to the next part of the game flow
                    return 2;
                }
            }
            else
            {
                // Accumulate elapsed time
                elapsed += deltaTime;
                // Continue loading assets while logo is displayed, one step per frame
                advanceStage();
            }
        }
        
        // Continue execution
        return 1;
    }
    
    // Called to draw the current state to the screen
    public final void render(Graphics graphics)
    {
        // MENU SELECTION MODES
        if (mode == 2 || mode == 3)
        {
            // Clear the screen to black
            GfxUtil.clearScreen(0x000000);
            
            // Vertical positioning of the first menu item
            int currentY = ByteUtil.centerY - ((BitmapFont.currentHeight * menuItems.length) >> 1);
            
            // Draw all menu options
            for (int i = 0; i < menuItems.length; i++)
            {
                // Construct the string with selection indicators
                String itemText = new StringBuffer()
                    .append(i == selected ? "< " : "")
                    .append(StringTable.getString(menuItems[i]))
                    .append(i == selected ? " >" : "")
                    .toString();
                    
                // First row y = centerY - rows * height / 2, e.g. 3 rows of height 10 with centerY
                // 100 start at 85.
                BitmapFont.drawString(itemText, ByteUtil.centerX, currentY, 1);
                
                // Advance Y position for the next item
                currentY += BitmapFont.currentHeight;
            }
            
            // Draw the soft-key icon in the bottom-left corner
            Cursor.drawCursors(graphics, 5, -1);
        }
        // LOGO DISPLAY MODES 
        else if (mode != 1)
        {
            // Clear the screen with a background color depending on the logo mode
            GfxUtil.clearScreen(mode == 5 ? 0xCBDE34 : 0x000000);
            // Draw the loaded logo image centered on the screen
            graphics.drawImage(logo, ByteUtil.centerX - (logo.getWidth() >> 1), ByteUtil.centerY - (logo.getHeight() >> 1), 0);
        }
    }
    
    // Releases resources held by the screen
    public final void release()
    {
        // Nullify references to loaded resources to aid garbage collection
        menuItems = null;
        logo = null;
        
        // Keeps the language and options menus from showing on later runs that read this flag.
        GameState.firstRun = false;
    }
}
