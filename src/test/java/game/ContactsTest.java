/*
 * Writes a temporary contacts file of name;number lines and points the address book at it through
 * system properties. It then starts the game and checks GameState's contact arrays, where only
 * entries whose number is long enough are expected.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The phone's contacts become the game's names (the address book is the PIM stand-in in stubs/). */
public class ContactsTest
{
    @Test
    public void contactsWithLongEnoughNumbersAreRead() throws Exception
    {
        File contacts = File.createTempFile("contacts", ".txt");
        Files.write(contacts.toPath(), Arrays.asList("Madame Foster;5550123456", "Eduardo;555", "Coco;", "Wilt;5550133344"));
        // Both properties must be set before start(), which launches the MIDlet only when no
        // canvas exists yet in this JVM.
        System.setProperty("pim.contacts", contacts.getPath());
        System.setProperty("microedition.pim.version", "1.0");
        start();

        assertEquals(2, get("GameState", "contactCount"));
        String[] names = (String[]) get("GameState", "contactNames");
        String[] values = (String[]) get("GameState", "contactValues");
        // Eduardo's three-digit number and Coco's empty one are dropped, so the kept two stay in
        // file order and slot 2 is still null.
        assertEquals(Arrays.asList("Madame Foster", "Wilt", null), Arrays.asList(names).subList(0, 3));
        assertEquals(Arrays.asList("5550123456", "5550133344", null), Arrays.asList(values).subList(0, 3));
    }
}
