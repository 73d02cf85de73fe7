/*
 * Checks equals and hashCode of ContactsInfo and TclHotSpot, since the picker and the transfer
 * keep them in HashSets. It also checks that a contact card which can't be opened fails only when
 * read. Objects made with the one-argument constructor, or parsed from JSON with no SSID, must
 * still compare without throwing.
 */
package com.zalvilor.android.airshare;

import com.zalvilor.android.airshare.bean.ContactsFileInfo;
import com.zalvilor.android.airshare.bean.ContactsInfo;
import com.zalvilor.android.airshare.bean.TclHotSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of the beans that the transfer and the contact picker keep in lists and sets.
 */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startApp();
    }

    @Test
    public void contactsAndHotspotsCompareAndHashAlikeEvenWithoutAnIdOrSsid() {
        ContactsInfo ann = new ContactsInfo("Ann Lee", "555-0101", null, "7", "/cache/a.vcf", "ann", 1L);
        // Differs from ann only in the fourth and fifth arguments, yet must hash and compare
        // equal, so the set finds it.
        ContactsInfo sameAnn = new ContactsInfo("Ann Lee", "555-0101", null, "8", "/cache/b.vcf", "ann", 1L);
        Set<ContactsInfo> picked = new HashSet<ContactsInfo>();
        picked.add(ann);
        assertTrue(picked.contains(sameAnn));
        // Checked both ways, so equals stays symmetric when one side has only the one-argument
        // fields.
        assertFalse(ann.equals(new ContactsInfo("ann")));
        assertFalse(new ContactsInfo("ann").equals(ann));

        TclHotSpot peer = TclHotSpot.createFromJson("{\"USERNAME\":\"Bob\",\"USERID\":3,\"PEER_PORT\":15900}");
        Set<TclHotSpot> peers = new HashSet<TclHotSpot>();
        peers.add(peer);
        // Round trip: the toString output, fed back to createFromJson, must give an equal hotspot.
        assertTrue(peers.contains(TclHotSpot.createFromJson(peer.toString())));
        // Same name, id and port as the JSON, but built with an SSID and BSSID; it must not equal
        // the parsed one.
        assertFalse(peer.equals(new TclHotSpot("Hi Share_3Bob", "02:00:00:00:03:00", "Bob", 3, 15900, "")));
    }

    @Test
    public void aContactCardThatCannotBeOpenedIsReportedToTheReader() throws Exception {
        ContactsFileInfo cards = new ContactsFileInfo();
        cards.updateContact(new ContactsInfo("Nobody", "0", null, "9", "/no/such/dir/x.vcf", "nobody", 9L), true);
        // getInputStream is outside the try, so it must return a stream even for a missing file.
        // The FileNotFoundException has to come from the first read.
        InputStream in = cards.getInputStream();
        try {
            in.read(new byte[64]);
            fail("read a card that does not exist");
        } catch (FileNotFoundException expected) {
            // the missing card, not a null stream
        }
    }
}
