/* Stand-in for JSR-75's Contact (see PIM.java): one name and one telephone number, or none (an empty number). */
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

    public int countValues(int field)
    {
        return field == FORMATTED_NAME || field == TEL && number.length() > 0 ? 1 : 0;
    }

    // As on the phone, a field without a value has no index to read
    public String getString(int field, int index)
    {
        if (index >= countValues(field))
            throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
        return field == FORMATTED_NAME ? name : number;
    }

    /**
     * Always null here; JSR-75 returns the values or throws.
     */
    public String[] getStringArray(int field, int index)
    {
        return null;
    }
}
