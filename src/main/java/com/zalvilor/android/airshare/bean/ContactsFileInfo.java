/*
 * Bundles the selected contacts into one vCard file entry whose content joins each contact's own
 * stream. Contacts are added or removed one at a time through updateContact, which also refreshes
 * the display name. The size is an estimate based on the count. getInputStream builds a
 * SequenceInputStream that walks the live list in order.
 */
package com.zalvilor.android.airshare.bean;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.hishare.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

public class ContactsFileInfo extends CompatibleFileInfo implements Serializable {
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;
    ArrayList<ContactsInfo> mContacts = new ArrayList<ContactsInfo>();
    /**
     * Static, so each new instance takes the next name across the process: contacts0.vcf,
     * contacts1.vcf and so on.
     */
    private static int contactCounter = 0;
    final String displayNameFmt = SmartShare.getInstance().getString(R.string.select_files_contacts_counts) + ".vcf";

    public ContactsFileInfo() {
        super("contacts" + (contactCounter++) + ".vcf", -1);
        setDisplayName(String.format(displayNameFmt, 0));
    }

    public int getContactSize() {
        return mContacts.size();
    }

    public long getFileSize() {
        // An estimate of 512 bytes per contact: three contacts report 1536.
        return getContactSize() * 512;
    }

    /**
     * Returns true only when the list changed; adding a contact already present, or removing one
     * that is absent, does nothing, with presence decided by ContactsInfo.equals.
     */
    public boolean updateContact(ContactsInfo aContact, boolean add) {
        boolean changed = false;
        if (add) {
            if (!mContacts.contains(aContact)) {
                changed = true;
                mContacts.add(aContact);
            }
        } else {
            if (mContacts.contains(aContact)) {
                changed = true;
                mContacts.remove(aContact);
            }
        }
        if (changed) {
            // One contact gives Ann.vcf, two give Ann&Bob.vcf, and zero or three or more use the
            // count format.
            if (mContacts.size() == 1)
                setDisplayName(mContacts.get(0).contactsName + ".vcf");
            else if (mContacts.size() == 2)
                setDisplayName(mContacts.get(0).contactsName + "&" + mContacts.get(1).contactsName + ".vcf");
            else
                setDisplayName(String.format(displayNameFmt, mContacts.size()));
        }
        return changed;
    }

    public boolean isEmpty() {
        return mContacts.isEmpty();
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return new SequenceInputStream(new ContactsInputEnumeration());
    }

    private class ContactsInputEnumeration implements Enumeration {
        int index = 0;

        @Override
        public Object nextElement() {
            return nextContactStream();
        }

        @Override
        public boolean hasMoreElements() {
            return index < mContacts.size();
        }

        public InputStream nextContactStream() {
            InputStream inputStream = null;
            try {
                // index advances even when opening fails, so the enumeration still moves on to the
                // next contact.
                inputStream = mContacts.get(index++).getInputStream();
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                // A stream that reports the missing vCard to the reader.
                inputStream = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        // The stored exception is thrown on the first read, so reading the
                        // combined stream fails at this contact.
                        throw e;
                    }
                };
            }
            return inputStream;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Any two ContactsFileInfo objects are equal and hashCode is the constant 1, so a hash set
        // keeps at most one of them.
        return obj instanceof ContactsFileInfo;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public FileInfo getFileInfo() {
        FileInfo info = super.getFileInfo();
        info.setDisplayName(getDisplayName());
        return info;
    }
}
