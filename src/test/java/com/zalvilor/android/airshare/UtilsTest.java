/*
 * Checks the app's version comparison, byte reading, zip extraction, drawable saving and vCard
 * parsing directly, with no screen involved. The version cases cover a newer last part, a newer
 * first part that outranks smaller later parts, an older version and an equal one. The other tests
 * feed hand-made inputs and compare exactly what comes back or is written to the cache directory.
 */
package com.zalvilor.android.airshare;

import com.zalvilor.android.airshare.utils.ContactWriter;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.ImageConverter;
import com.zalvilor.android.airshare.utils.VersionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the helpers that the update check, the contact import and received files rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Before
    public void setUp() throws Exception {
        // Runs the full shared setup, so the helpers see the prepared storage and freshly reset
        // singletons.
        TestSupport.startApp();
    }

    @Test
    public void aVersionIsNewerOnlyWhenItsFirstDifferingPartIsLarger() {
        assertTrue(VersionUtils.isVersionNewer("1.0.22", "1.0.23"));
        // 1.9.9 against 2.0.0: the first parts already differ (1 < 2), so the larger later parts
        // of 1.9.9 don't count.
        assertTrue(VersionUtils.isVersionNewer("1.9.9", "2.0.0"));
        assertFalse(VersionUtils.isVersionNewer("1.0.23", "1.0.22"));
        // Equal versions are not newer.
        assertFalse(VersionUtils.isVersionNewer("1.0.22", "1.0.22"));
    }

    @Test
    public void bytesAndArchivesAreReadAsTheyAre() throws Exception {
        // The bytes include 0x00, 0xff and a line feed, which any text-based reading would alter
        // or drop.
        byte[] image = {0x20, (byte) 0x89, 'P', 'N', 'G', 0x0a, 0x00, (byte) 0xff, 0x09};
        assertArrayEquals(image, ImageConverter.getInstance().readBytes(new ByteArrayInputStream(image)));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // Each entry's content is its own name, so the asserts show that every file landed at its
        // path, the nested photos folder included.
        for (String name : new String[] {"photos/beach.jpg", "notes.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzipped");
        FileUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), dest.getAbsolutePath());
        assertEquals("photos/beach.jpg", new String(Files.readAllBytes(new File(dest, "photos/beach.jpg").toPath()), "UTF-8"));
        assertEquals("notes.txt", new String(Files.readAllBytes(new File(dest, "notes.txt").toPath()), "UTF-8"));

        // A plain colour has no size of its own and is still saved.
        assertTrue(new File(FileUtils.saveDrawable(new android.graphics.drawable.ColorDrawable(0xff336699), "colour.png")).exists());
    }

    @Test
    public void aCardsNameIsKeptPastItsNoteAndPlainTextWithACharsetIsRead() throws Exception {
        File cards = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cards.vcf");
        FileWriter writer = new FileWriter(cards);
        // Ann's card has no FN line, only N with family and given parts, and a NOTE line sits
        // between N and TEL. Her name is expected to be the given part, Ann. Bob's card has only
        // FN with a CHARSET parameter.
        writer.write("BEGIN:VCARD\nVERSION:2.1\nN:Lee;Ann;;;\nNOTE:met at work\nTEL;CELL:555-0101\nEND:VCARD\n"
                + "BEGIN:VCARD\nVERSION:2.1\nFN;CHARSET=UTF-8:Bob Stone\nEND:VCARD\n");
        writer.close();
        List<ContactWriter.ContactInfo> contacts = FileUtils.readVCards(cards.getAbsolutePath());
        assertEquals("Ann", contacts.get(0).getName());
        assertEquals("555-0101", contacts.get(0).getTelephones().get(0));
        // Bob's single FN value is expected back through getFirstName.
        assertEquals("Bob Stone", contacts.get(1).getFirstName());
    }
}
