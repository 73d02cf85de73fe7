/*
 * File entry for a single contact, exported as a vCard on demand. getInputStream returns the
 * cached file at fullFileName when it exists. Otherwise it asks the contacts provider for the
 * vCard of mLookUpKey, writes it to that path and opens the result.
 */
package com.zalvilor.android.airshare.bean;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalvilor.android.airshare.SmartShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class ContactsInfo extends FileInfo implements Serializable {
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;
    public String contactsName;
    public String contactsNum;
    public String contactsEmail;
    public String contactsHeadUri;
    public String phoneId;
    public String mFilePath;
    public String mLookUpKey;
    public Long mContactId;

    /**
     * Uses the lookup key as the file name and leaves every other field, including mContactId,
     * null.
     */
    public ContactsInfo(String mLookUpKey) {
        super(mLookUpKey, -1);
    }

    /**
     * fullFileName is set to mFilePath, so getInputStream reads and writes the file at that path.
     */
    public ContactsInfo(String contactsname, String contactsNum, Uri headUri, String phoneId, String mFilePath, String mLookUpKey, Long contactId) {
        super(mFilePath, -1);
        this.contactsName = contactsname;
        this.contactsNum = contactsNum;
        // Keeps the head image as a string; a null URI gives null.
        if (headUri != null) {
            this.contactsHeadUri = headUri.toString();
        } else {
            this.contactsHeadUri = null;
        }
        this.phoneId = phoneId;
        this.mFilePath = mFilePath;
        this.mLookUpKey = mLookUpKey;
        this.mContactId = contactId;
    }

    /**
     * Equality depends only on mContactId, which is null for a contact made from a lookup key.
     */
    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (obj != null) {
            if (obj instanceof ContactsInfo) {
                ContactsInfo temp = (ContactsInfo) obj;
                res = mContactId == null ? temp.mContactId == null : mContactId.equals(temp.mContactId);
            }
        }
        return res;
    }

    /**
     * Follows equals, so it depends only on mContactId.
     */
    @Override
    public int hashCode() {
        return mContactId == null ? 0 : mContactId.hashCode();
    }


    @Override
    public InputStream getInputStream() throws FileNotFoundException {

        File file = new File(fullFileName);
        if (file.exists()) {
            // An existing file is returned as is, without exporting the contact again.
            return new FileInputStream(fullFileName);
        } else {
            // Export the contact as a vCard into the cache file first
            AssetFileDescriptor fd = null;
            Uri selectedUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, mLookUpKey);
            FileOutputStream output = null;
            try {
                fd = SmartShare.getInstance().getContentResolver().openAssetFileDescriptor(selectedUri, "r");
                FileInputStream inputStream = fd.createInputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                // false truncates any earlier content, and the copy runs in 1024-byte chunks.
                output = new FileOutputStream(fullFileName, false);
                while ((len = inputStream.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }
                output.flush();
            } catch (IOException e) {
                // A failed export is only logged; the open below then returns whatever was
                // written, or throws FileNotFoundException if no file was created.
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Opening the file again gives the caller a stream positioned at the start of the
            // freshly written vCard.
            return new FileInputStream(fullFileName);
        }
    }

    public Long getContactId() {
        return mContactId;
    }

    /**
     * Changes the id that equals and hashCode use, so an instance already stored in a hash set
     * should not be updated.
     */
    public void setContactId(Long contactId) {
        this.mContactId = contactId;
    }
}
