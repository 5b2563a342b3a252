package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Utility class for basic byte I/O, name handling, and global geometry values
public final class ByteUtil
{
    /**
     * Read by Particle, shifted left by 10 into its fixed-point range.
     */
    public static int screenWidth;
    public static int screenHeight;
    // Horizontal pixel coordinate of the screen center
    public static int centerX;
    // Vertical pixel coordinate of the screen center
    public static int centerY;
    public static int quarterWidth;
    public static int quarterHeight;
    public static int eighthWidth;
    public static int eighthHeight;
    
    // Reads an array of Integers
    // The first 4 bytes must contain the array length
    public static int[] readIntArray(InputStream is)
    {
        // Stays null only if the length header cannot be read; if the data read fails, the array
        // of zeros allocated below is returned.
        int[] result = null;
        
        try
        {
            // Read array length
            byte[] header = new byte[4];
            DataInputStream in = new DataInputStream(is);
            in.readFully(header);
            
            // Allocate buffer and array
            int count = readInt(header, 0);
            // Four bytes per value, e.g. a count of 3 needs 12 bytes. A negative count throws
            // NegativeArraySizeException, which the IOException handler does not catch.
            byte[] data = new byte[count << 2];
            result = new int[count];
            
            // Read data
            in.readFully(data);
            
            // Process data
            for (int i = 0; i < count; i++)
            {
                // Value i starts at byte i * 4, e.g. value 2 at byte 8.
                result[i] = readInt(data, i << 2);
            }
        }
        catch (IOException exception)
        {
            // I/O errors are ignored
        }
        
        return result;
    }
    
    // Reads a matrix of Integers
    // The first 4 bytes must contain the length of the matrix
    // Then come that many arrays, each as read by readIntArray
    public static int[][] readJaggedArray(InputStream is)
    {
        int[][] result = null;
        
        try
        {
            // Read matrix length
            byte[] header = new byte[4];
            // DataInputStream adds no buffering, so each readIntArray call below goes on from the
            // byte after this header.
            new DataInputStream(is).readFully(header);
            
            /* Allocate matrix */
            int count = readInt(header, 0);
            // readIntArray swallows its own errors, so a row it cannot read is left null and the
            // loop still continues.
            result = new int[count][];
            
            // Process and read individual integer arrays
            for (int i = 0; i < count; i++)
            {
                result[i] = readIntArray(is);
            }
        }
        catch (IOException exception)
        {
            // I/O errors are ignored
        }
        
        return result;
    }
    
    // Writes an Integer to a byte array at the specified position
    public static void writeInt(byte[] array, int position, int integer)
    {
        // Big-endian: 0x01020304 is stored as 01 02 03 04 from position on.
        array[position + 3] = (byte)integer;
        array[position + 2] = (byte)(integer >> 8);
        array[position + 1] = (byte)(integer >> 16);
        array[position] = (byte)(integer >>> 24);
    }

    // Writes a String to a byte array at the specified position
    // The String is cut or padded on the right with white spaces to 8 bytes
    public static void writeName(byte[] array, int position, String str, int maxLength)
    {
        // Convert string to byte array
        byte[] bytes = str.getBytes();

        // Write String in array
        for (int i = 0; i < 8; i++)
        {
            // Exactly 8 bytes from position are always written. Longer strings are cut, and a
            // multi-byte character in the default encoding can be split at byte 8.
            if (i < bytes.length)
            {                    
                array[i + position] = bytes[i];
            }
            else
            {
                // Fill with white space if string is shorter than 8 bytes
                array[i + position] = 0x20;
            }
        }
    }
    
    // Reads an Integer from a byte array at the specified position
    public static int readInt(byte[] array, int position)
    {
        int integer = 0;
        
        // From most significant byte to less significant
        for (int i = 0; i < 4 && i + position < array.length; i++)
        {
            // Big-endian. Bytes past the array end count as zero, e.g. only 0x12 0x34 left gives
            // 0x12340000.
            integer |= ((array[i + position] & 0xFF) << (8 * (3 - i)));
        }
        
        return integer;
    }

    // Reads a String from a byte array at the specified position
    public static String readName(byte[] array, int position, int num)
    {
        String str = new String();            
        
        // Reads at most 8 bytes and keeps any trailing spaces written by writeName.
        for (int i = position; i < position + 8 && i < array.length; i++)
        {
            str = new StringBuffer().append(str).append((char)array[i]).toString();
        }
        
        return str;
    }
    
    // Set all Object references inside an array to null (helps the garbage collector)
    public static final void clearArray(Object[] array)
    {
        if(array != null)
        {
            int i = array.length;
            // Walks from the last index down to 0.
            while (--i >= 0)
            {
                array[i] = null;
            }
        }
    }
}
