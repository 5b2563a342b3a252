/* Stand-in for JSR-75's PIMList (see PIM.java): a list of the phone's contacts. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIMList
{
    private final Vector items;

    PIMList(Vector items)
    {
        this.items = items;
    }

    /**
     * Still works after close here; JSR-75 throws PIMException.
     */
    public Enumeration items()
    {
        return items.elements();
    }

    // The stand-in's contacts hold a formatted name and a telephone number
    public boolean isSupportedField(int field)
    {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public boolean isSupportedArrayElement(int field, int element)
    {
        return false;
    }

    // The list was read whole when it was opened: nothing is left to release
    public void close()
    {
    }
}
