/*
 * Writes one contact into the system contacts provider and defines the value type that carries it.
 * insertContact first creates an empty raw contact to get its id. It then adds a name data row and
 * one mobile-number data row per telephone, each linked to that id. Any exception ends the insert
 * and returns false, and rows already written stay in place.
 */
package com.zalvilor.android.airshare.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

public class ContactWriter {

    /**
     * Returns true only when every insert completes without an exception; there is no rollback, so
     * a failure can leave a raw contact with only some of its rows.
     */
    public static boolean insertContact(ContentResolver cr, ContactInfo contact) {
        boolean result = true;
        try {
            Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
            ContentValues values = new ContentValues();

            //首先向RawContacts.CONTENT_URI执行一个空值插入ID
            Uri rawContactUri = cr.insert(uri,values);
            // The id parsed from the returned row URI links every following data row to this raw
            // contact.
            long rawContactId = ContentUris.parseId(rawContactUri);

            //往data表中添加数据
            uri = Uri.parse("content://com.android.contacts/data");
            //name
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE,CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(CommonDataKinds.StructuredName.GIVEN_NAME,contact.getFirstName());
            cr.insert(uri, values);

            for (String tel : contact.getTelephones()) {
                //number
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Phone.TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE));
                values.put(CommonDataKinds.Phone.NUMBER, tel);
                cr.insert(uri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;

    }

    /**
     * Holds the fields read for one contact; equality and hash use name, first name and
     * telephones, and ordering compares names ignoring case.
     */
    public static class ContactInfo implements Comparable{
        private String version;
        private String name;
        private String firstName;
        private List<String> telephones = new ArrayList<String>();

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public List<String> getTelephones() {
            return telephones;
        }

        @Override
        public String toString() {
            String tostr = "version=" + version +
                    ", name=" + name +
                    ", fName=" + firstName +
                    ", tel=" + joinTelephones();
            return tostr;
        }

        /**
         * Joins the numbers with commas and cuts the trailing one: ["1","2"] builds "1,2," and
         * returns "1,2"; an empty list gives "".
         */
        private String joinTelephones() {
            if (telephones.size() == 0) {
                return "";
            } else {
                String str = "";
                for (String tel : telephones) {
                    str += tel + ",";
                }

                return str.substring(0, str.length() - 1);
            }
        }

        @Override
        public boolean equals(Object o) {
            boolean isequals = false;
            if (o instanceof ContactInfo) {
                ContactInfo info = (ContactInfo)o;
                if (name.equals(info.name) && firstName.equals(info.firstName)
                        && telephones.equals(info.telephones)) {
                    isequals = true;
                }
            }

            return isequals;
        }

        @Override
        public int hashCode() {
            return name.hashCode() + firstName.hashCode() + telephones.hashCode();
        }

        @Override
        public int compareTo(@android.support.annotation.NonNull Object another) {
            return name.compareToIgnoreCase(((ContactInfo) another).name);
        }
    }
}
