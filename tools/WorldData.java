import java.io.IOException;

// Part of MakeData: see MakeData.java
public class WorldData
{
    static void make() throws IOException
    {
    }
}
