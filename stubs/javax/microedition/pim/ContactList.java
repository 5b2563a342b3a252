/* Stand-in for JSR-75's ContactList (see PIM.java). */
package javax.microedition.pim;

import java.util.Vector;

public class ContactList extends PIMList
{
    ContactList(Vector contacts)
    {
        super(contacts);
    }
}
