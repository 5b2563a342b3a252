package game;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public class ContactLoader {
    public final int loadContacts(String[] names, String[] values) {
        int count = -1;
        try {
            String[] contactLists = PIM.getInstance().listPIMLists(1);
            int i = 0;
            while (i < contactLists.length) {
                PIMList phNumberList = (ContactList) PIM.getInstance().openPIMList(1, 1, contactLists[i]);
                Enumeration items = phNumberList.items();
                while (items.hasMoreElements()) {
                    Contact enumItem = (Contact) items.nextElement();
                    // 115: telephone number, 105: formatted name, 106: name parts (family, given)
                    if (phNumberList.isSupportedField(115) && enumItem.countValues(115) > 0) {
                        String number = enumItem.getString(115, 0);
                        if (number != null && count < names.length && number.length() >= 7) {
                            if (count < 0) {
                                count = 0;
                            }
                            if (phNumberList.isSupportedField(105)) {
                                names[count] = enumItem.getString(105, 0);
                            } else if (phNumberList.isSupportedArrayElement(106, 0) || phNumberList.isSupportedArrayElement(106, 1)) {
                                String[] stringArray;
                                if ((stringArray = enumItem.getStringArray(106, 0)) == null || stringArray[1] == null && stringArray[0] == null) {
                                    names[count] = "Pablo";
                                } else if (stringArray[1] != null && stringArray[0] != null) {
                                    names[count] = new StringBuffer().append(stringArray[1]).append(" ").append(stringArray[0]).toString();
                                } else if (stringArray[1] != null) {
                                    names[count] = stringArray[1];
                                } else {
                                    names[count] = stringArray[0];
                                }
                            } else {
                                names[count] = "Pablo";
                            }
                            values[count] = number;
                            ++count;
                        }
                    }
                }
                phNumberList.close();
                ++i;
            }
            return count;
        } catch (Throwable throwable) {
            return -1;
        }
    }
}
