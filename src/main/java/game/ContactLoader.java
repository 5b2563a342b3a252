package game;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * Copies phone contacts into the caller's arrays as name and number pairs, so values must be at
 * least as long as names.
 */
public class ContactLoader {
    /**
     * Returns -1 when nothing was stored or on any error, otherwise the number of pairs stored, so
     * it never returns 0.
     */
    public final int loadContacts(String[] names, String[] values) {
        int count = -1;
        try {
            String[] contactLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            int i = 0;
            while (i < contactLists.length) {
                PIMList contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, contactLists[i]);
                Enumeration items = contactList.items();
                while (items.hasMoreElements()) {
                    Contact contact = (Contact) items.nextElement();
                    // Only the first telephone value of a contact is used.
                    if (contactList.isSupportedField(Contact.TEL) && contact.countValues(Contact.TEL) > 0) {
                        String number = contact.getString(Contact.TEL, 0);
                        // Numbers shorter than 7 characters are skipped. Once count reaches
                        // names.length, further contacts are ignored; -1 passes this check and
                        // becomes 0 just below.
                        if (number != null && count < names.length && number.length() >= 7) {
                            if (count < 0) {
                                count = 0;
                            }
                            if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                                names[count] = contact.getString(Contact.FORMATTED_NAME, 0);
                            } else if (contactList.isSupportedArrayElement(Contact.NAME, 0) || contactList.isSupportedArrayElement(Contact.NAME, 1)) {
                                // Name parts: 0 family, 1 given
                                String[] nameParts;
                                if ((nameParts = contact.getStringArray(Contact.NAME, 0)) == null || nameParts[1] == null && nameParts[0] == null) {
                                    names[count] = "Pablo";
                                } else if (nameParts[1] != null && nameParts[0] != null) {
                                    names[count] = new StringBuffer().append(nameParts[1]).append(" ").append(nameParts[0]).toString();
                                } else if (nameParts[1] != null) {
                                    names[count] = nameParts[1];
                                } else {
                                    names[count] = nameParts[0];
                                }
                            } else {
                                names[count] = "Pablo";
                            }
                            values[count] = number;
                            ++count;
                        }
                    }
                }
                contactList.close();
                ++i;
            }
            return count;
        } catch (Throwable throwable) {
            return -1;
        }
    }
}
