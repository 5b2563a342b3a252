/*
 * Stand-in for the phone's JSR-75 address book (a device, which no registry serves).
 * Only the members that game.ContactLoader calls. The phone's contacts are read from a
 * plain text file named by the system property "pim.contacts": one contact a line,
 * "name;number"; blank lines and lines starting with '#' are passed over.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class PIM
{
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance()
    {
        return instance;
    }

    // The phone has one contact list, named after the file it is read from
    public String[] listPIMLists(int listType)
    {
        String file = System.getProperty("pim.contacts");
        return listType == CONTACT_LIST && file != null ? new String[] { file } : new String[0];
    }

    public PIMList openPIMList(int listType, int mode, String name) throws IOException
    {
        Vector contacts = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(name));
        try
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                int split = line.indexOf(';');
                if (line.trim().length() > 0 && !line.startsWith("#") && split >= 0)
                    contacts.addElement(new Contact(line.substring(0, split).trim(), line.substring(split + 1).trim()));
            }
        }
        finally
        {
            in.close();
        }
        return new ContactList(contacts);
    }
}
