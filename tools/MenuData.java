import java.io.IOException;

// Part of MakeData: see MakeData.java
public class MenuData
{
    static void make() throws IOException
    {
    }
}
