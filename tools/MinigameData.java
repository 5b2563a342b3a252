import java.io.IOException;

// Part of MakeData: see MakeData.java
public class MinigameData
{
    static void make() throws IOException
    {
    }
}
