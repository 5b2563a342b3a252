package game;

import java.io.DataInputStream;
import java.io.InputStream;

// Provides access to localized string resources for the game
public final class StringTable
{
    // Total number of strings in the main table
    private static int stringCount;
    // Total number of offsets for the deferred string data
    private static int offsetCount;
    // Offset table for loading additional strings from binary data
    private static int[] offsets;
    // Main array of loaded strings used for immediate access
    private static String[] strings;
    // Cache for a single dynamically loaded string
    private static int cachedIndex;
    private static String cachedString;

    // Loads all string resources associated with the specified language ID
    public static final void loadLanguage(byte languageID)
    {
        // GameState.language keeps the raw id, even a negative one. Only the file choice falls
        // back to 0.
        try
        {
            // Update the global state with the current language ID
            GameState.language = languageID;
            
            // Ensure a valid language ID is used (0 is fallback)
            if (languageID < 0)
            {
                languageID = 0;
            }
            
            // Resource file for the immediate string table (e.g., /FLANG_0f)
            StringBuffer buffer = new StringBuffer();
            // The path is absolute, so the class used to resolve it does not matter.
            InputStream defaultStream = buffer.getClass().getResourceAsStream("/FLANG_" + languageID + "f");
            DataInputStream defaultInput = new DataInputStream(defaultStream);
            
            // Clear existing string and offset data before loading new language
            offsets = null;
            // The old table is dropped before the new one is read, so both are never held
            // together.
            strings = null;
            System.gc();
            
            // Read the first part of the localized strings (main array)
            // Format: [String Count (short)] [String Length (short)] [String Data (ISO-8859-1)]...
            stringCount = defaultInput.readUnsignedShort();
            strings = new String[stringCount];
            
            for (int i = 0; i < stringCount; i++)
            {
                int strLength = defaultInput.readUnsignedShort();
                byte[] strData = new byte[strLength];
                
                defaultInput.readFully(strData);
                // ISO-8859-1 maps each byte to one character.
                strings[i] = new String(strData, "ISO-8859-1");
            }
            defaultInput.close();
            
            // Resource file for the deferred string offset table (e.g., /FLANG_0s)
            buffer = new StringBuffer();
            InputStream deferredStream = buffer.getClass().getResourceAsStream("/FLANG_" + languageID + "s");
            DataInputStream deferredInput = new DataInputStream(deferredStream);
            
            // Read the second part: the offset table for deferred strings
            // Format: [Offset Count (short)] [Offset Value (short)]...
            offsetCount = deferredInput.readUnsignedShort();
            offsets = new int[offsetCount];
            
            for (int j = 0; j < offsetCount; j++)
            {
                // Offsets count from the start of the "s" file, including this table. Being
                // unsigned shorts, they reach at most 65535.
                offsets[j] = deferredInput.readUnsignedShort();
            }
            // After this, cachedIndex is -1, so a string cached for the previous language is never
            // returned.
            deferredInput.close();
            
            // Reset the cached index to indicate the cache is empty for the new language
            cachedIndex = -1;
        }
        catch (Exception e)
        {
            // Loading errors are ignored
        }
    }

    // Retrieves a string by its index, loading it dynamically if needed
    public static final String getString(int index)
    {
        // Check if the requested index is in the immediately loaded array
        if (index >= stringCount)
        {
            // Check cache first
            if(cachedIndex == index && cachedString != null)
            {
                // Only one deferred string is cached. Alternating between two indices reopens the
                // file each time.
                return cachedString;
            }
            
            // --- Dynamic Load Section ---
            
            try
            {
                // Resource file for dynamic strings (e.g., /FLANG_0s)
                StringBuffer buffer = new StringBuffer();
                // Index stringCount + n uses offsets[n], e.g. with 200 main strings, index 205
                // uses offsets[5]. An index beyond the offset table ends in the catch and returns
                // null.
                InputStream deferredStream = buffer.getClass().getResourceAsStream(
                    "/FLANG_" + (GameState.language < 0 ? 0 : GameState.language) + "s");
                DataInputStream deferredInput = new DataInputStream(deferredStream);
                
                // Skip to the correct position in the file based on the offset table
                // The index is adjusted by the main stringCount to map to the offset array index
                deferredInput.skipBytes(offsets[index - stringCount]);
                
                // Read the string length followed by the string data
                int strLength = deferredInput.readUnsignedShort();
                byte[] strData = new byte[strLength];
                
                deferredInput.readFully(strData);
                deferredInput.close();
                
                // Store the result in cache
                cachedIndex = index;
                cachedString = new String(strData, "ISO-8859-1");
                
                return cachedString;
            }
            catch (Exception e)
            {
                // Return null if loading fails
                return null;
            }
        }
        else
        {
            // Return the string from the immediate load array
            return strings[index];
        }
    }
}
