/* Stand-in for JSR-75's Contact (see PIM.java): one name and one telephone number. */
package javax.microedition.pim;

public class Contact
{
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    private final String name;
    private final String number;

    Contact(String name, String number)
    {
        this.name = name;
        this.number = number;
    }

    public String getString(int field, int index)
    {
        return field == FORMATTED_NAME ? name : field == TEL ? number : null;
    }

    public String[] getStringArray(int field, int index)
    {
        return null;
    }
}
