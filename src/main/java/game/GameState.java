/*
 * Holds the game's global state: settings, a five-slot name and score table, an optional phone
 * contact list, and the shared menu and scrolling-message widgets. init allocates the arrays and
 * probes for the PIM API, reset installs defaults, and loadGame and saveGame move settings and
 * slots between these fields and SaveStore.data, with persist writing and then syncing. drawMenu
 * repaints a striped background only when needsRedraw is set, then draws a framed, centred item
 * list. A message runs by calling startMessage once, then updateMessage and drawMessage each frame
 * until updateMessage returns true.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GameState
{
           public static byte defaultLanguage = -1;
     public static String version;
      public static int minigameMode = 0;
 public static String creditsText;
         public static boolean soundEnabled;
               public static boolean vibrationEnabled;
             public static int progressFlags;
               public static int photoCount;
            public static boolean firstRun = true;
           public static byte language ;
        /**
         * Default table that reset installs; names pair with scores by index, and the save loops
         * use only the first five entries of each.
         */
        private static String[] characterNames = {"Checho", "Chilco", "Chulio", "Chacho", "Chompi"};
        private static int[] characterScores = {760, 1305, 2400, 3200, 3400, 20};
        /**
         * Five slots that loadGame fills and saveGame writes; after reset they refer to the
         * default arrays themselves, so a later loadGame writes into those.
         */
        private static String[] activeNames;
          private static int[] activeScores;
            private static boolean[] unlocked;
             /**
              * Sets the length of unlocked in init.
              */
             private static int maxSlots;
 public static String[] trackNames;
 public static String[] contactNames;
 public static String[] contactValues;
      /**
       * -1 means contacts were not loaded; otherwise it holds what ContactLoader.loadContacts
       * returned.
       */
      public static int contactCount ;
           public static int worldEntry;
        /**
         * When true, drawMenu repaints the striped background and clears it; updateMessage sets it
         * on each pause toggle.
         */
        public static boolean needsRedraw;
           public static int[] menuItems;
        public static int menuSelection;
         public static SpriteSheet menuSprite;
            /**
             * scrollPos and scrollLimit are in 1/1024-pixel units, so shifting right by 10 gives
             * pixels.
             */
            private static int scrollPos;
          private static int scrollLimit;
        private static int messageY;
      public static int messageHeight;
 public static String messageText;
private static boolean scrollPaused;

    static
    {
        maxSlots = 5;
    }

public static final void init()
    {
        activeNames = new String[5];
        activeScores = new int[5];
        firstRun = true;
        trackNames = (new String[] {
            "LOGO", "INTRO", "CHQUEST", "DANCE", "DECEP", "DOOR", "FLUSH", "HAIRDRYER", "VICTORY",
            "WIII", "CHOCOMILK", "LIKECEREAL", "LIKEPLAY", "SUCK", "WANTCANDY", "BLADY", "PHONE", "SNORE"
        });
        // Stays -1 if the PIM probe or the loader throws.
        contactCount = -1;
        try
        {
            // Class.forName throws when the PIM API is absent, which lands in the outer catch, so
            // ContactLoader is only touched when the API and its version property both exist.
            if(Class.forName("javax.microedition.pim.PIM") != null && System.getProperty("microedition.pim.version") != null)
            {
                try
                {
                    contactNames = new String[32 * 4];
                    contactValues = new String[32 * 4];
                    Class contactLoaderClass = Class.forName("game.ContactLoader");
                    ContactLoader contactLoader = (ContactLoader)contactLoaderClass.newInstance();
                    // A throw here is swallowed by the inner catch and leaves contactCount at -1.
                    contactCount = contactLoader.loadContacts(contactNames, contactValues );

                }
                catch(Throwable e1) { }
            }
        }
        catch(Throwable e) { contactCount = -1; }
        unlocked = new boolean[maxSlots];
        for(int i = 0; i < maxSlots; i++)
        {
            unlocked[i] = false;
        }

    }

    public static GameScreen createScreen(int screenType)
    {
        GameScreen screen = null;
        // Types 1, 2, 3 and 5 map to screens; any other value returns null.
        switch(screenType)
        {
        default:
            break;

        case 1:
            screen = new IntroMenuScreen();

            break;

        case 2:
            screen = new GalleryScreen();
            break;

        case 3:
            screen = new WorldScreen();
            break;

        case 5:
            screen = new Stage();
            break;
        }
        return screen;
    }

   public static final void reset()
    {
        language = defaultLanguage;
        soundEnabled = true;
        vibrationEnabled = true;
        progressFlags = 0;
        photoCount = 0;
        activeNames = characterNames;
        activeScores = characterScores;
    }


  public static final void loadGame()
    {
        // Save layout: byte 1 language, 2 sound, 3 progress flags, 4 photo count, 7 vibration,
        // with booleans stored as 0 or 1.
        SaveStore.syncSave(true);
        language = SaveStore.data[1];
        soundEnabled = SaveStore.data[2] != 0;
        vibrationEnabled = SaveStore.data[7] != 0;
        progressFlags = SaveStore.data[3];
        photoCount = SaveStore.data[4];
        // Slot records start at bytes 9, 18, 27, 36 and 45: an 8-byte name, then the score read at
        // offset + 8.
        int offset = 9;
        for(int slot = 0; slot < 5; slot++)
        {
            activeNames[slot] = ByteUtil.readName(SaveStore.data, offset, 8);
            activeScores[slot] = ByteUtil.readInt(SaveStore.data, offset + 8);
            offset += 9;
        }

    }

   public static final void saveGame()
    {
        SaveStore.data[1] = language;
        SaveStore.data[2] = (byte)(soundEnabled ? 1 : 0);
        SaveStore.data[7] = (byte)(vibrationEnabled ? 1 : 0);
        // The cast keeps the low 8 bits and loading sign-extends, so only values in -128..127 come
        // back unchanged; 200 returns as -56.
        SaveStore.data[3] = (byte)progressFlags;
        SaveStore.data[4] = (byte)photoCount;
        int offset = 9;
        for(int slot = 0; slot < 5; slot++)
        {
            ByteUtil.writeName(SaveStore.data, offset, activeNames[slot], 8);
            ByteUtil.writeInt(SaveStore.data, offset + 8, activeScores[slot]);
            offset += 9;
        }
    }

  public static final void persist()
    {
        saveGame();
        // Fields are copied into SaveStore.data before the sync call so it sees current values.
        SaveStore.syncSave(false);
    }


    public static void drawMenu(Graphics g, int contentWidth, int contentHeight)
    {
        if(needsRedraw)
        {
            int oddStripe = 0;
            g.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
            int stripeWidth = 0;
            // Stripes of width from MathUtil.randomRange(9, 22) alternate between two oranges
            // until x passes screenWidth.
            for(int x = 0; x < ByteUtil.screenWidth; )
            {
                stripeWidth = MathUtil.randomRange(9, 22);
                g.setColor(oddStripe != 0 ? 0xf18e43 : 0xef7d3e);
                g.fillRect(x, 0, stripeWidth, ByteUtil.screenHeight);
                x += stripeWidth;
                oddStripe = (oddStripe == 0) ? 1 : 0;
            }

            needsRedraw = false;
        }

        // Frame size is content plus one and a half corner pieces plus 10; content 100 with an
        // 8-pixel piece gives 100 + 8 + 4 + 10 = 122.
        int menuWidth = contentWidth + menuSprite.pieceWidth[1] + (menuSprite.pieceWidth[1] >> 1) + 10;
        int menuHeight = contentHeight + menuSprite.pieceHeight[1] + (menuSprite.pieceHeight[1] >> 1) + 10;
        g.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
        GfxUtil.drawFrame(ByteUtil.centerX - (menuWidth >> 1), ByteUtil.centerY - (menuHeight >> 1), menuWidth, menuHeight, menuSprite, 1, 0xfd85b8);
        if(menuItems == null) { return; }
        BitmapFont.selectFont(1);
        // Centres the list vertically: four items of 12-pixel height start 24 pixels above
        // centerY.
        int menuStartY = ByteUtil.centerY - ((BitmapFont.currentHeight * menuItems.length) >> 1);
        for(int i = 0; i < menuItems.length; i++)
        {
            boolean selected = menuSelection == i;
            if(selected)
            {
                GameCanvas.g.setColor(0xfbf781);
                GameCanvas.g.setClip(0, 0,  ByteUtil.screenWidth, ByteUtil.screenHeight);
                // The highlight bar is the content width plus eighthWidth, centred, one font line
                // tall.
                GameCanvas.g.fillRect(ByteUtil.centerX - ((contentWidth + ByteUtil.eighthWidth) >> 1), menuStartY + (i * BitmapFont.currentHeight), contentWidth + ByteUtil.eighthWidth, BitmapFont.currentHeight);
            }
            BitmapFont.drawString(StringTable.getString(menuItems[i]), ByteUtil.centerX, menuStartY + (i * BitmapFont.currentHeight), 1);
        }

    }

    public static void startMessage(String text, int startY, int visibleHeight)
    {
        messageText = text;
        scrollPaused = false;
        // Starts one window height below the top, so the text scrolls up from the bottom of the
        // window.
        scrollPos = -(visibleHeight << 10);
        messageY = startY;
        messageHeight = visibleHeight;
        int lineCount = BitmapFont.wrapText(messageText, ByteUtil.screenWidth - ByteUtil.quarterWidth);
        // Finishes once the last line has scrolled past the window top: with a 60-pixel window and
        // 10 lines of 12 pixels, scrollPos travels from -61440 to just beyond 122880.
        scrollLimit = (lineCount * BitmapFont.currentHeight) << 10;
    }

    public static boolean updateMessage()
    {
        if(GameCanvas.consumeKey(128)) { return true; }
        // Holding this key adds dt << 6, four times the automatic dt << 4 rate; dt 50 adds 3200
        // units, about 3 pixels.
        if(GameCanvas.isKeyDown(20))
        {
            scrollPos += GameCanvas.dt << 6;
        }
        // Toggles pause on each update in which the key reads as down, not once per press.
        if(GameCanvas.isKeyDown(32))
        {
            scrollPaused = !scrollPaused;
            needsRedraw = true;
        }
        if(!scrollPaused)
        {
            scrollPos += GameCanvas.dt << 4;
        }
        // Clears every key in the low 19 bits so the keys do not carry into the next screen.
        if(scrollPos > scrollLimit)
        {// scrolling complete
            GameCanvas.clearKey(524287);
            return true;
        }
        return false;
    }

     public static void drawMessage(Graphics g, int arrowAnimFrame)
    {
        BitmapFont.selectFont(1);
        g.setClip(ByteUtil.eighthWidth, messageY, ByteUtil.screenWidth - ByteUtil.quarterWidth, messageHeight);
        // scrollPos >> 10 is the pixel offset into the wrapped text.
        BitmapFont.drawWrappedTextClipped(messageText, ByteUtil.eighthWidth - 3, messageY, ByteUtil.screenWidth - (ByteUtil.quarterWidth - 6), messageHeight, scrollPos >> 10, 17);
        Cursor.drawCursors(g, scrollPaused ? 0 : 3, arrowAnimFrame);
    }

}
