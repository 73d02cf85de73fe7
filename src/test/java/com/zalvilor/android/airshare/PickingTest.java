/*
 * Tests the send picker's tabs, the search screen and the received-file history against the sample
 * files the assertions name (party.jpg, beach.jpg, clip.mp4, photos.zip, novel.pdf). Most tests
 * open SmartShareMainActivity on one pager tab, wait for its adapter to fill, tap an item, then
 * call send. send checks that the scan screen was requested and returns the selection held by the
 * SmartShare singleton. items filters an adapter by type, so header rows mixed into a list drop
 * out when items are counted. Lists can fill after the screen starts, so each check first waits
 * through waitFor on a condition over the adapter.
 */
package com.zalvilor.android.airshare;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.ReceivedHistoryActivity;
import com.zalvilor.android.airshare.activity.ScanHotPotActivity;
import com.zalvilor.android.airshare.activity.SearchFileActivity;
import com.zalvilor.android.airshare.activity.SmartShareMainActivity;
import com.zalvilor.android.airshare.bean.AudioInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileItem;
import com.zalvilor.android.airshare.bean.FileRecord;
import com.zalvilor.android.airshare.bean.ImageInfo;
import com.zalvilor.android.airshare.bean.VideoInfo;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.hishare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.zalvilor.android.airshare.TestSupport.click;
import static com.zalvilor.android.airshare.TestSupport.start;
import static com.zalvilor.android.airshare.TestSupport.text;
import static com.zalvilor.android.airshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking files to send from the sample content of the phone, searching it, and the history of
 * received files.
 */
@RunWith(RobolectricTestRunner.class)
public class PickingTest {

    /**
     * Set by openPicker; setUp runs before every test, so each test starts its own activity.
     */
    private SmartShareMainActivity picker;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApp();
    }

    private void openPicker(int tab) {
        picker = start(SmartShareMainActivity.class, new Intent());
        ((ViewPager) picker.findViewById(R.id.smart_share_pager)).setCurrentItem(tab);
        TestSupport.idle();
    }

    /** The adapter's items of the given type, in the order shown. */
    private static <T> List<T> items(ListAdapter adapter, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // An item that is not of the type, such as a header, is left out, so an index into the
            // result can differ from the adapter position of the same item.
            if (type.isInstance(adapter.getItem(i))) {
                found.add(type.cast(adapter.getItem(i)));
            }
        }
        return found;
    }

    /** Sends the selection and returns what reached the scan screen. */
    private List<FileInfo> send() {
        click(picker, R.id.smart_share_send);
        // getNextStartedActivity consumes the recorded intent, so a later read in the same test
        // sees only starts made after this one.
        assertEquals(ScanHotPotActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        return SmartShare.getInstance().getSelectedFiles();
    }

    @Test
    public void picturesAreGroupedByDayNewestFirst() throws Exception {
        openPicker(1);
        final GridView grid = (GridView) picker.findViewById(R.id.stickGridImage);
        // The adapter holds four entries but only two ImageInfo, one per day group (group ids 0
        // and 1), so the other two entries are of another type.
        waitFor(() -> grid.getAdapter() != null && items(grid.getAdapter(), ImageInfo.class).size() == 2);
        List<ImageInfo> pictures = items(grid.getAdapter(), ImageInfo.class);
        assertEquals("party.jpg", pictures.get(0).getFileName());
        assertEquals("beach.jpg", pictures.get(1).getFileName());
        // Group 0 holds the newest day, so party.jpg's day is listed before beach.jpg's.
        assertEquals(0, pictures.get(0).getGroupId());
        assertEquals(1, pictures.get(1).getGroupId());
        assertEquals(4, grid.getAdapter().getCount());

        // Position 3 is the last of the four entries, and the send below shows that it is
        // beach.jpg's cell.
        grid.performItemClick(null, 3, 3);
        assertEquals("beach.jpg", send().get(0).getFileName());
    }

    @Test
    public void musicIsSortedByNameUnderItsInitials() throws Exception {
        openPicker(3);
        final ListView list = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                picker.findViewById(R.id.stickListViewAudio)).getWrappedList();
        // Here every entry in the wrapped list's adapter is a song, so a count of 2 means both
        // AudioInfo items are loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        List<AudioInfo> songs = items(list.getAdapter(), AudioInfo.class);
        assertEquals("Apple Tune.mp3", songs.get(0).getDisplayName());
        assertEquals("Zebra Song.mp3", songs.get(1).getDisplayName());
        // getPinyin gives "A" for "Apple Tune.mp3", the initial that song is listed under.
        assertEquals("A", songs.get(0).getPinyin());
        // The count label is looked up under the list's parent, so the label read is the one in
        // the music tab's own layout.
        android.view.View tab = (android.view.View) picker.findViewById(R.id.stickListViewAudio).getParent();
        assertEquals(String.format(picker.getString(R.string.music_count), 2),
                ((TextView) tab.findViewById(R.id.file_count)).getText().toString());
        // The tab's view is recreated, as the pager does for a tab far away: the songs stay.
        android.support.v4.app.FragmentManager fragments = picker.getSupportFragmentManager();
        for (android.support.v4.app.Fragment f : fragments.getFragments()) {
            if (f instanceof com.zalvilor.android.airshare.fragment.AudioSelectFragment) {
                // commitNow runs each transaction at once: detach destroys the fragment's view and
                // attach builds it again, as a pager does for a distant tab.
                fragments.beginTransaction().detach(f).commitNow();
                fragments.beginTransaction().attach(f).commitNow();
            }
        }
        // The list is found again because attach made a new view; the old list reference would
        // still hold the old adapter.
        assertEquals(2, ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                picker.findViewById(R.id.stickListViewAudio)).getWrappedList().getAdapter().getCount());
    }

    @Test
    public void videosShowTheirLengthAndCanBePicked() throws Exception {
        openPicker(2);
        final ListView list = (ListView) picker.findViewById(R.id.video_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        VideoInfo clip = items(list.getAdapter(), VideoInfo.class).get(0);
        assertEquals("clip.mp4", clip.getFileName());
        // The duration is checked as 65000, which read as milliseconds is 1:05.
        assertEquals(65000, clip.getDuration());
        list.performItemClick(null, 0, 0);
        assertEquals("clip.mp4", send().get(0).getFileName());
    }

    private ListView showCategory(int id, Class<?> itemType) throws Exception {
        // A category row opens a list shared by all categories; waiting until the first item is of
        // itemType stops a list still holding another category's items from passing the wait.
        click(picker, id);
        final ListView list = (ListView) picker.findViewById(R.id.select_files_show_file_list);
        // With Object.class as itemType, as for archives, the wait needs only a non-empty adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && itemType.isInstance(list.getAdapter().getItem(0)));
        return list;
    }

    @Test
    public void documentsArchivesAndEbooksAreCountedAndListedByCategory() throws Exception {
        openPicker(4);
        // Each expected count is formatted from the same string resource with the expected number,
        // so only the number is checked and not the wording.
        assertEquals(String.format(picker.getString(R.string.select_files_documents_counts), 1), itemCount(R.id.file_document));
        assertEquals(String.format(picker.getString(R.string.select_files_archives_counts), 1), itemCount(R.id.file_archives));
        assertEquals(String.format(picker.getString(R.string.select_files_ebooks_counts), 1), itemCount(R.id.file_ebooks));
        ListView list = showCategory(R.id.file_archives, Object.class);
        assertTrue(list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("photos.zip", send().get(0).getFileName());
    }

    private String itemCount(int item) {
        // Every category row has its own itemCount view, so it is looked up under that row's id.
        return ((TextView) picker.findViewById(item).findViewById(R.id.itemCount)).getText().toString();
    }

    @Test
    public void aPickedContactIsSentAsAVCard() throws Exception {
        openPicker(4);
        ListView list = showCategory(R.id.file_contacts, com.zalvilor.android.airshare.bean.ContactsInfo.class);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // idle lets the tap's work finish before send reads the selection.
        TestSupport.idle();
        FileInfo card = send().get(0);
        InputStream in = card.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // Reads the card one byte at a time until end of stream, then decodes all the bytes as
        // UTF-8.
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        String vcard = out.toString("UTF-8");
        assertTrue(vcard, vcard.contains("FN:Ann Lee") && vcard.contains("TEL;CELL:555-0101"));
        // Only the tapped contact goes into the card; the second contact's name must be absent.
        assertFalse(vcard.contains("Bob Stone"));
    }

    @Test
    public void phoneStorageIsBrowsedAndAFilePicked() throws Exception {
        openPicker(4);
        // Phone storage rows are String names of folders and files; tapping "Books" opens that
        // folder, and the wait lasts until its listing contains novel.pdf.
        ListView list = showCategory(R.id.storage_phone, String.class);
        // The index into the String items is used as the adapter position, which holds only while
        // every entry in the adapter is a String.
        list.performItemClick(null, items(list.getAdapter(), String.class).indexOf("Books"), 0);
        waitFor(() -> items(list.getAdapter(), String.class).contains("novel.pdf"));
        list.performItemClick(null, items(list.getAdapter(), String.class).indexOf("novel.pdf"), 0);
        assertEquals("novel.pdf", send().get(0).getFileName());
    }

    private List<FileItem> search(SearchFileActivity activity, String text, final String expected) throws Exception {
        ((EditText) activity.findViewById(R.id.search_text_et)).setText(text);
        final TextView none = (TextView) activity.findViewById(R.id.search_no_result_text);
        final ListView results = (ListView) activity.findViewById(R.id.search_result_list);
        waitFor(() -> none.getText().toString().contains(expected) || results.getAdapter() != null
                && results.getVisibility() == android.view.View.VISIBLE && found(results).contains(expected));
        return items(results.getAdapter(), FileItem.class);
    }

    private static String found(ListView results) {
        String names = "";
        for (FileItem item : items(results.getAdapter(), FileItem.class)) {
            // Descriptions are joined with ";" so that contains can test for one name within the
            // string.
            names += item.getDescription() + ";";
        }
        return names;
    }

    @Test
    public void searchFindsFilesAndAppsByNameAndSaysWhenNothingMatches() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ((host.HostMediaStore) app.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider())
                .addFile(TestSupport.sample(android.os.Environment.getExternalStorageDirectory(), "Documents/q1_plan.txt", 100), 0, 0);
        SearchFileActivity activity = start(SearchFileActivity.class, new Intent());
        assertEquals(1, search(activity, "novel", "novel.pdf").size());
        assertEquals(1, search(activity, "q1_", "q1_plan.txt").size());
        // "Maps" is searched as an app name, as the test name says apps are found too.
        assertEquals(1, search(activity, "Maps", "Maps").size());
        // For "zzz" the wait ends on the no-result text, and the full message is then compared
        // with the formatted resource.
        search(activity, "zzz", "zzz");
        assertEquals(String.format(activity.getString(R.string.search_result_no_data_text), "zzz"),
                text(activity, R.id.search_no_result_text));
    }

    private static int indexOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are compared exactly; when no row matches the method returns -1.
            if (title.equals(((FileRecord) list.getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void receivedFilesAreListedDeletedAndSentAgain() throws Exception {
        File shareDir = new File(StoragePaths.getShareDir());
        // Empties the share directory so that only the two files created below are listed;
        // listFiles returns null for a missing directory, and the loop would then throw.
        for (File old : shareDir.listFiles()) {
            old.delete();
        }
        final File gift = TestSupport.sample(shareDir, "gift.txt", 100);
        TestSupport.sample(shareDir, "song.mp3", 300);
        ReceivedHistoryActivity history = start(ReceivedHistoryActivity.class, new Intent());
        final ListView list = (ListView) history.findViewById(R.id.received_history_files_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The edit button is clicked before each row tap, here and again before the send after the
        // delete.
        click(history, R.id.received_history_edit_img);
        list.performItemClick(null, indexOf(list, "gift.txt"), 0);
        click(history, R.id.received_history_delete_files_img);
        // The confirm view in the latest dialog runs the delete; the wait covers both the file
        // leaving the disk and the list dropping to one row.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_file_make_sure_tv).performClick();
        waitFor(() -> !gift.exists() && list.getAdapter().getCount() == 1);

        click(history, R.id.received_history_edit_img);
        list.performItemClick(null, indexOf(list, "song.mp3"), 0);
        click(history, R.id.received_history_send_btn);
        assertEquals(ScanHotPotActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        // The remaining song.mp3 is the selection handed to the scan screen.
        assertEquals("song.mp3", SmartShare.getInstance().getSelectedFiles().get(0).getFileName());
    }
}
