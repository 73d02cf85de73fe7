/*
 * Finds shareable content through Android content providers: contacts from the contacts provider,
 * and documents, archives, e-books, pictures, audio, video and APKs from MediaStore. Category
 * queries pair getCategoryUri with getCategorySelection, and keyword searches pair getTypeUri with
 * buildSearchSelection; each returns a cursor that the caller must close. refreshCategoryStats
 * fills the shared categoryStats map with a count and total size per category, reusing the same
 * selections. Static helpers classify files by extension and MIME type, and ask the media scanner
 * to index paths so later queries see new files.
 */
package com.zalvilor.android.airshare.biz;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.zalvilor.android.airshare.bean.ContactsInfo;
import com.zalvilor.android.airshare.bean.FileListCategory;
import com.zalvilor.android.airshare.bean.FileType;
import com.zalvilor.android.airshare.bean.TimeRange;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.dialog.PermissionDialog;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FileScanHelper {

	public static final int INDEX_NONE = 0;
	public static final int INDEX_LOW = 1;
	public static final int INDEX_MID = 2;
	public static final int INDEX_HIGH = 3;
	public static final int INDEX_MAX = 4;

	public final static int SORT_NONE = 0;
	public final static int SORT_ASC = 1;
	public final static int SORT_DESC = 2;
	public final static int SORT_CUSTOM = 3;

	public static final String FIRST_START_KEY = "firstStart";

	/**
	 * Fallback returned by getMimeType when a path has no extension or MimeTypeMap does not know
	 * it.
	 */
	public static final String ANY_MIME_TYPE = "*/*";
	/**
	 * Permission label inserted into the settings dialog text in requestPermission; it is display
	 * text, unlike the full permission string passed to checkPermission.
	 */
	private static final String PERMISSION_READ_CONTACTS = "READ_CONTACTS";

	/**
	 * Values of the Data table's MIMETYPE column that loadContacts uses to decide which contact
	 * field a row fills.
	 */
	private static final String MIME_CONTACT_NAME = "vnd.android.cursor.item/name";
	private static final String MIME_CONTACT_PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String MIME_CONTACT_EMAIL = "vnd.android.cursor.item/email_v2";

	/**
	 * MIME types that count as text in keyword searches for FileType.TEXT; being a set, the
	 * repeated "text/html" is held once.
	 */
	private static HashSet<String> DOCUMENT_MIME_TYPES = new HashSet<String>() {
		{

			add("text/plain");
			add("text/html");
			add("application/pdf");
			add("application/msword");
			add("application/vnd.ms-works");
			add("application/octet-stream");

			add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			add("application/vnd.ms-excel");
			add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			add("text/html");
			add("text/x-vcard");
			add("application/x-javascript");
			add("application/vnd.ms-powerpoint");
			add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
			add("application/rtf");
		}
	};

	/**
	 * MIME types accepted for FileType.ARCHIVES searches; the ARCHIVES category count and list use
	 * only archiveMimeType.
	 */
	private static HashSet<String> ARCHIVE_MIME_TYPES = new HashSet<String>() {
		{
			add("application/x-gtar");
			add("application/x-gzip");
			add("application/zip");
			add("application/java-archive");
			add("application/x-tar");
			add("application/x-compressed");
			add("application/x-compress");
			add("application/x-zip-compressed");
		}
	};

	/**
	 * Per-category count and total size, filled by refreshCategoryStats; TimeRange serves here
	 * only as a holder for its count and size fields, and getCategoryStats hands out this same
	 * map.
	 */
	private HashMap<FileListCategory, TimeRange> categoryStats = new HashMap<FileListCategory, TimeRange>();

	/**
	 * Created on the UI thread when requestPermission sends the user to app settings; both button
	 * handlers reset it through initView.
	 */
	private PermissionDialog permissionDialog;

	/**
	 * Must be an Activity for requestPermission, which casts it; the other methods only need its
	 * ContentResolver and package name.
	 */
	private Context context;

	/**
	 * Categories zeroed by refreshCategoryStats, in this order, before counting; getCategories
	 * returns this same array.
	 */
	private FileListCategory[] categories = new FileListCategory[] {
			FileListCategory.DOCUMENT, FileListCategory.ARCHIVES,
			FileListCategory.EBOOKS, FileListCategory.CONTACTS };

	public FileScanHelper(Context context) {
		this.context = context;
	}

	/**
	 * Reads every row of the contacts Data table, sorted by the alternative sort key, and folds
	 * them into one ContactsInfo per contact id, in the order each id first appears. Name, phone
	 * and email rows fill the matching field; a later row of the same kind overwrites an earlier
	 * one, so a contact with two numbers keeps the last. Returns an empty list if the query
	 * returns null.
	 */
	public List<ContactsInfo> loadContacts() {
		List<ContactsInfo> contactsList = new ArrayList<>();
		String[] projection = { RawContacts._ID, CommonDataKinds.Phone.NUMBER,
				CommonDataKinds.Phone.MIMETYPE,
				CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.Data.LOOKUP_KEY,
				CommonDataKinds.Phone.DISPLAY_NAME };
		ContentResolver cr = context.getContentResolver();
		// Phone.NUMBER is the generic DATA1 column, so on name rows it holds the display name and
		// on email rows the address; that is why one column serves all three kinds below.
		Cursor phoneCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, null, null, ContactsContract.Data.SORT_KEY_ALTERNATIVE);
		if (phoneCursor != null) {
			// Created so the .vcf paths below point into an existing folder; this method writes no
			// file there.
			File contactsCacheDir = new File(StoragePaths.getContactsCacheDir());
			if (!contactsCacheDir.exists()) {
				contactsCacheDir.mkdirs();
			}
			// Maps a contact id to the entry already in contactsList, so later rows for that
			// contact update it instead of adding a duplicate.
			HashMap<Long, ContactsInfo> contactsMap = new HashMap<>();
			while (phoneCursor.moveToNext()) {
				Long contactId = phoneCursor
						.getLong(phoneCursor
								.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				String _id = phoneCursor
						.getString(phoneCursor.getColumnIndex(RawContacts._ID));
				String data = phoneCursor
						.getString(phoneCursor
								.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				String mimeType = phoneCursor
						.getString(phoneCursor
								.getColumnIndex(CommonDataKinds.Phone.MIMETYPE));
				String lookUpKey = phoneCursor
						.getString(phoneCursor
								.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				ContactsInfo contactsInfo;
				if (!contactsMap.containsKey(contactId)) {
					// The path is only recorded on the entry, e.g. contact 42 with lookup key ab
					// gives <cache dir>/contacts_42_ab.vcf.
					String vcfPath = contactsCacheDir.getAbsolutePath() + "/"
							+ "contacts_" + contactId + "_" + lookUpKey + ".vcf";
					contactsInfo = new ContactsInfo(vcfPath);
					contactsInfo.mContactId = contactId;
					contactsInfo.mLookUpKey = lookUpKey;
					contactsList.add(contactsInfo);
					contactsMap.put(contactId, contactsInfo);
				} else {
					contactsInfo = contactsMap.get(contactId);
				}
				if (MIME_CONTACT_NAME.equals(mimeType)) {
					contactsInfo.contactsName = data;
				} else if (MIME_CONTACT_PHONE.equals(mimeType)) {
					contactsInfo.contactsNum = data;
					// Keeps the Data row id of the phone row, which findContact can later match
					// against Phone._ID.
					contactsInfo.phoneId = _id;
				} else if (MIME_CONTACT_EMAIL.equals(mimeType)) {
					contactsInfo.contactsEmail = data;
				}
				// Positive ids get Contacts.CONTENT_URI with the id appended as the last segment;
				// rows with id 0 or less leave the head URI as it was.
				if (contactId > 0) {
					Uri uri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, contactId);
					if (uri != null) {
						contactsInfo.contactsHeadUri = uri.toString();
					} else {
						contactsInfo.contactsHeadUri = null;
					}
				}
			}
			// The returned entries stay reachable through contactsList after the map is cleared.
			phoneCursor.close();
			contactsMap.clear();
		}
		return contactsList;
	}

	/**
	 * Lists the raw contacts merged into one aggregate contact as (raw id, primary display name)
	 * pairs; returns an empty list if the query yields null.
	 */
	private List<RawContactInfo> queryRawContacts(long contactId) {
		ContentResolver cr = context.getContentResolver();
		List<RawContactInfo> rawContactList = new ArrayList<>();
		String sWhere = RawContacts.CONTACT_ID + " == " + contactId;
		Cursor cursor = cr.query(RawContacts.CONTENT_URI, new String[] {
				RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY }, sWhere,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is _ID because it comes first in the projection.
				long id = cursor.getLong(0);
				String name = cursor
						.getString(cursor
								.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
				rawContactList.add(new RawContactInfo(id, name));
			}
			cursor.close();
		}
		return rawContactList;
	}

	/**
	 * Looks up the phone row with this display name and Data row id and builds a ContactsInfo from
	 * the first match, or returns null when nothing matches or the query fails. Both values are
	 * quote-escaped before entering the SQL literal; displayName must not be null.
	 */
	public ContactsInfo findContact(String displayName, String phoneId) {
		ContentResolver cr = context.getContentResolver();
		ContactsInfo contactsInfo = null;
		String escapedDisplayName = escapeQuote(displayName);
		String escapedPhoneId = phoneId == null ? null : escapeQuote(phoneId);
		String sWhere = CommonDataKinds.Phone.DISPLAY_NAME + "='"
				+ escapedDisplayName + "' " + "AND " + CommonDataKinds.Phone._ID
				+ "='" + escapedPhoneId + "'";
		Cursor cursor = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,
				sWhere, null, null);
		if (cursor != null) {
			File contactsCacheDir = new File(StoragePaths.getContactsCacheDir());
			if (!contactsCacheDir.exists()) {
				contactsCacheDir.mkdirs();
			}
			if (cursor.moveToNext()) {
				String contactName = cursor
						.getString(cursor
								.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
				String _id = cursor.getString(cursor
						.getColumnIndex(RawContacts._ID));
				String lookUpKey = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				String contactNum = cursor.getString(cursor
						.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				Long contactId = cursor
						.getLong(cursor
								.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				// Unlike loadContacts, this path uses the phone row id and display name, e.g. row
				// 17 for Ann gives contacts_17_Ann.vcf.
				String path = contactsCacheDir.getAbsolutePath() + "/"
						+ "contacts_" + _id + "_" + contactName + ".vcf";
				contactsInfo = new ContactsInfo(contactName, contactNum, null,
						_id, path, lookUpKey, contactId);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contactsInfo;
	}

	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Neil becomes
	 * O''Neil; a null argument throws.
	 */
	public String escapeQuote(String origin) {
		return origin.replace("'", "''");
	}

	/**
	 * Escapes a value for a LIKE whose ESCAPE character is '/', as buildSearchSelection does; '/'
	 * is doubled first so the '/' prefixes added afterwards are not doubled again.
	 */
	public String escapeLikePattern(String origin) {
		// 字符串中的-/-、-'-、-[-、-]-、-%-、-&-、-_- 和-(-、-)-
		return origin.replace("/", "//").replace("'", "''")
				.replace("[", "/[").replace("]", "/]").replace("%", "/%")
				.replace("&", "/&").replace("_", "/_").replace("(", "/(")
				.replace(")", "/)");
	}

	/**
	 * Deletes the direct entries of the directory; a subdirectory that still has content stays
	 * because File.delete fails on it, and failures are ignored. Null, missing or non-directory
	 * arguments do nothing.
	 */
	public void clearDirectory(File contactsCacheDir) {
		if (contactsCacheDir != null && contactsCacheDir.exists() && contactsCacheDir.isDirectory()){
			File[] files = contactsCacheDir.listFiles();
			if (files != null && files.length > 0){
				for (File file: files){
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns null for a category with no URI or when the query fails. Otherwise the caller owns
	 * the cursor and must close it. Contacts use the phone table's own columns with an empty
	 * selection.
	 */
	public Cursor queryCategory(FileListCategory category) {
		Cursor cursor = null;
		Uri contentUri = getCategoryUri(category);
		String selection = getCategorySelection(category);
		if (contentUri != null) {
			String[] projection = new String[] { MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };
			// The phone table has no _data or _size columns, so the media projection is swapped
			// for phone columns.
			if (category == FileListCategory.CONTACTS) {
				projection = new String[] { CommonDataKinds.Phone.DISPLAY_NAME,
						CommonDataKinds.Phone.NUMBER,CommonDataKinds.Phone._ID,CommonDataKinds.Phone.CONTACT_ID };
			}
			ContentResolver mContentResolver;
			mContentResolver = context.getContentResolver();
			cursor = mContentResolver.query(contentUri, projection, selection,
					null, null);
		}
		return cursor;
	}

	/**
	 * DOCUMENT, ARCHIVES and EBOOKS share the MediaStore files table and differ only by selection;
	 * contacts use the phone table. Any other category leaves null, which queryCategory treats as
	 * nothing to query.
	 */
	private Uri getCategoryUri(FileListCategory category) {
		Uri contentUri = null;
		switch (category) {
			case DOCUMENT:
			case ARCHIVES:
			case EBOOKS:
				contentUri = MediaStore.Files.getContentUri("external");
				break;
			case CONTACTS:
				contentUri = CommonDataKinds.Phone.CONTENT_URI;
				break;
		}
		return contentUri;
	}


	/**
	 * Returns the live map, not a copy; refreshCategoryStats updates its entries in place.
	 */
	public HashMap<FileListCategory, TimeRange> getCategoryStats() {
		return categoryStats;
	}

	/**
	 * Zeroes every category first so a failed count leaves 0 instead of a stale value, then counts
	 * the three file categories on the MediaStore files table and contacts separately.
	 */
	public void refreshCategoryStats() {
		// initialize to zero object
		for (FileListCategory category : categories) {
			setCategoryStats(category, 0, 0);
		}
		// count
		Uri uri = MediaStore.Files.getContentUri("external");
		countCategory(FileListCategory.DOCUMENT, uri);
		countCategory(FileListCategory.ARCHIVES, uri);
		countCategory(FileListCategory.EBOOKS, uri);
		Uri phoneUri = getCategoryUri(FileListCategory.CONTACTS);
		// countCategory does not use this URI for contacts; it queries the Contacts table itself.
		countCategory(FileListCategory.CONTACTS, phoneUri);
	}

	/**
	 * Stores a count and size for one category and returns true only when a file-category
	 * aggregate row was read. Files use one COUNT(*)/SUM(_size) row. Contacts count rows of the
	 * aggregate Contacts table when READ_CONTACTS is granted and store that number as both count
	 * and size, or store -1 for both without the permission; contacts always return false.
	 */
	private boolean countCategory(FileListCategory category, Uri contentUri) {
		String[] projection = new String[] { "COUNT(*)", "SUM(_size)" };
		String selection = getCategorySelection(category);
		Cursor cursor = null;
		int contactsNum = 0;
		if (category == FileListCategory.CONTACTS) {
			if (ApkIconUtils.checkPermission(context, "android.permission.READ_CONTACTS")) {
				String[] contactsProjection = new String[] {RawContacts._ID};
				ContentResolver mContentResolver;
				mContentResolver = context.getContentResolver();
				cursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, contactsProjection, null, null, null);
				if (cursor != null) {
					contactsNum = cursor.getCount();
				}
			} else {
				contactsNum = -1; // 没有通讯录读写权限
			}
		} else {
			ContentResolver mContentResolver;
			mContentResolver = context.getContentResolver();
			cursor = mContentResolver.query(contentUri, projection, selection,
					null, null);
		}

		if (cursor != null) {
			if (category == FileListCategory.CONTACTS) {
				setCategoryStats(category, contactsNum, contactsNum);
			} else if (cursor.moveToNext()) {
				setCategoryStats(category, cursor.getLong(0), cursor.getLong(1));
				cursor.close();
				return true;
			}
			cursor.close();
		} else {
			setCategoryStats(category, contactsNum, contactsNum);
		}

		return false;
	}

	/**
	 * Returns true only if the permission is already granted. Otherwise it posts the description
	 * to the handler as a long toast and asks the system for the permission with request code 108;
	 * when no rationale should be shown and the first-start marker is already set, it also opens a
	 * dialog whose confirm button leads to this app's settings page. On the first such call it
	 * only stores the marker.
	 */
	private boolean requestPermission(String permissionName, String description) {
		List<String> permissionList = new ArrayList<>();
		String errInfo = "";
		boolean hasPermission = false;
		if (!ApkIconUtils.checkPermission(context, permissionName)) {
			permissionList.add(permissionName);
			// shouldShowRequestPermissionRationale also returns false before the first request, so
			// the marker in preferences tells the first request apart from later ones.
			boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(
					(Activity) context, permissionName);
			if (showRequest) {
				errInfo += description;
			} else {
				errInfo += description;
				String firstStart = (String) PrefsUtils.getValue(FIRST_START_KEY, "");
				if (!TextUtils.isEmpty(firstStart)) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							permissionDialog = new PermissionDialog(context);
							permissionDialog.setHeading(context.getString(R.string.permission_dialog_title));
							permissionDialog.setTitleText(String.format(context.getString(R.string.main_activity_permission_content), PERMISSION_READ_CONTACTS));
							permissionDialog.show(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent it = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
									it.setData(Uri.fromParts("package", context.getPackageName(), null));
									context.startActivity(it);
									permissionDialog.initView();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									permissionDialog.initView();
								}
							});
						}
					});
				} else {
					// The stored value only needs to be non-empty for the check above.
					PrefsUtils.putValue(FIRST_START_KEY, FIRST_START_KEY);
				}
			}
		} else {
			hasPermission = true;
		}
		// errInfo is set in both branches whenever the permission is missing, so a toast follows
		// every missing permission.
		if (errInfo.length() > 0) {
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = errInfo;
			handler.sendMessage(msg);
		}
		if (permissionList.size() > 0) {
			String[] permission = new String[permissionList.size()];
			int i = 0;
			for (String str: permissionList) {
				permission[i++] = str;
			}
			ActivityCompat.requestPermissions((Activity) context, permission, 108);
		}
		return hasPermission;
	}

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * FileScanHelper, which must have one; message 1 carries a string shown as a long toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					String reason = (String) msg.obj;
					ToastUtils.showLongToast(context, reason);
					break;
			}
		}
	};

	/**
	 * Only MIME type counted and listed for the ARCHIVES category.
	 */
	private String archiveMimeType = "application/zip";

	/**
	 * MIME types that make up the DOCUMENT category, a smaller set than DOCUMENT_MIME_TYPES used
	 * by text searches.
	 */
	private HashSet<String> officeMimeTypes = new HashSet<String>() {
		{
			add("application/msword");
			add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			add("application/vnd.ms-excel");
			add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			add("application/vnd.ms-powerpoint");
			add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
			add("application/vnd.ms-works");
		}
	};

	/**
	 * Selections for category queries and counts. EBOOKS matches by path suffix, and SQLite LIKE
	 * ignores ASCII case, so a.PDF also matches '%.pdf'.
	 */
	private String getCategorySelection(FileListCategory category) {
		String selection = null;
		switch (category) {
			case DOCUMENT:
				selection = buildMimeSelection(officeMimeTypes);
				break;
			case ARCHIVES:
				selection = "(mime_type == '" + archiveMimeType + "')";
				break;
			case EBOOKS:
				selection = "_data LIKE '%.umd' OR _data LIKE '%.pdf' OR _data LIKE '%.txt' OR _data LIKE '%.ebk' OR _data LIKE '%.chm'";
				break;
			case CONTACTS:
				selection = "";
				break;
		}
		return selection;
	}

	/**
	 * Joins one (mime_type=='x') term per entry with OR, then cuts after the last ')' to drop the
	 * trailing " OR ". Types a and b give (mime_type=='a') OR (mime_type=='b'); set order is
	 * unspecified but does not change the result. An empty set gives an empty string, since
	 * lastIndexOf returns -1.
	 */
	private String buildMimeSelection(HashSet<String> mimeTypeSet) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = mimeTypeSet.iterator();
		while (it.hasNext()) {
			String mimeType = it.next();
			sb.append("(mime_type" + "=='" + mimeType + "') OR ");
		}
		int index = sb.lastIndexOf(")");
		return sb.substring(0, index + 1);
	}

	/**
	 * An existing entry is updated in place, so holders of the map from getCategoryStats see the new
	 * values.
	 */
	private void setCategoryStats(FileListCategory category, long count,
	                              long size) {
		TimeRange stats = categoryStats.get(category);
		if (stats == null) {
			stats = new TimeRange();
			categoryStats.put(category, stats);
		}
		stats.count = count;
		stats.size = size;
	}

	public static String getMimeType(File file) {
		String mimeType = null;
		String path = file.getAbsolutePath();
		String subStr = null;
		int index = path.lastIndexOf('.');
		if (index > 0) {
			subStr = path.substring(index + 1);
		}
		if (subStr != null) {
			String extension = subStr.toLowerCase();
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
		}
		if (mimeType == null)
			mimeType = FileScanHelper.ANY_MIME_TYPE;
		return mimeType;
	}

	/**
	 * Takes the name from its last '.' on, dot included, lowercased, e.g. Song.MP3 gives .mp3; a
	 * name without a dot is UNKNOWN.
	 */
	public static FileType getFileType(File file) {
		FileType type = FileType.UNKNOWN;
		String name = file.getName();
		int index = name.lastIndexOf(".");
		if (index < 0) {
			return type;
		}
		return getFileTypeByExtension(name.substring(index, name.length())
				.toLowerCase());
	}

	/**
	 * Accepts an extension with or without a leading dot. MimeTypeMap is tried first, and only
	 * video, audio and text types decide there; anything else, image and archive types included,
	 * falls through to the table below.
	 */
	public static FileType getFileTypeByExtension(String extension) {
		String bareExtension = extension;
		if (extension.startsWith(".")) {
			bareExtension = extension.substring(1);
		}
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(bareExtension);
		if (mimeType != null) {
			if (mimeType.startsWith("video")) {
				return FileType.VIDEO;
			} else if (mimeType.startsWith("audio")) {
				return FileType.AUDIO;
			} else if (mimeType.startsWith("text")) {
				return FileType.TEXT;
			}
		}
		// the fallback table is keyed by the extension including its dot
		FileType type;
		// A bare extension such as mp3 therefore ends as UNKNOWN here unless MimeTypeMap already
		// classified it.
		switch (extension) {
			case ".m4a":
			case ".mp3":
			case ".ogg":
			case ".wav":
			case ".wma":
			case ".wmv":
			case ".m4p":
			case ".m4b":
			case ".m3u":
			case ".mp2":
			case ".mpc":
			case ".mpga":
			case ".rmvb":
				type = FileType.AUDIO;
				break;
			case ".3gp":
			case ".asf":
			case ".avi":
			case ".m4u":
			case ".m4v":
			case ".mov":
			case ".mp4":
			case ".mpe":
			case ".mpeg":
			case ".mpg":
			case ".mpg4":
			case ".mkv":
			case ".flv":
				type = FileType.VIDEO;
				break;
			case ".bmp":
			case ".gif":
			case ".jpeg":
			case ".jpg":
			case ".png":
				type = FileType.PICTURE;
				break;
			case ".apk":
				type = FileType.APK;
				break;
			case ".c":
			case ".class":
			case ".conf":
			case ".cpp":
			case ".doc":
			case ".docx":
			case ".xlsx":
			case ".h":
			case ".htm":
			case ".html":
			case ".java":
			case ".js":
			case ".log":
			case ".msg":
			case ".pdf":
			case ".pps":
			case ".ppt":
			case ".pptx":
			case ".prop":
			case ".rc":
			case ".rtf":
			case ".sh":
			case ".txt":
			case ".wps":
			case ".xml":
			case ".xls":
				type = FileType.TEXT;
				break;
			case ".zip":
			case ".bin":
			case ".jar":
			case ".z":
			case ".gz":
			case ".gtar":
			case ".tgz":
			case ".tar":
				type = FileType.ARCHIVES;
				break;
			default:
				type = FileType.UNKNOWN;
		}
		return type;
	}

	/**
	 * Runs a keyword search for one file type and returns the cursor, or null when the type has no
	 * URI; the caller must close it. Because buildSearchSelection wraps the keyword in '%', an
	 * empty keyword matches every row the type's other conditions allow.
	 */
	public Cursor queryFiles(FileType type, String keyword) {
		Cursor cursor = null;
		Uri contentUri = getTypeUri(type);
		String selection = buildSearchSelection(type, keyword);
		if (contentUri != null) {
			String[] projection = new String[] { MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE };
			// Contacts search the phone table, so the MediaStore columns are replaced by phone
			// columns as in queryCategory.
			if (type == FileType.CONTACTS) {
				projection = new String[] { CommonDataKinds.Phone.DISPLAY_NAME,
						CommonDataKinds.Phone.NUMBER,CommonDataKinds.Phone._ID,CommonDataKinds.Phone.CONTACT_ID };
			}
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(contentUri, projection, selection, null,
					null);
		}
		return cursor;
	}

	/**
	 * Pictures, audio and video use their own MediaStore tables; APK, archive and text searches
	 * share the files table and are told apart by selection. Types not listed give null.
	 */
	private Uri getTypeUri(FileType type) {
		Uri uri = null;
		switch (type) {
			case PICTURE:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case AUDIO:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case VIDEO:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			case APK:
			case ARCHIVES:
			case TEXT:
				uri = MediaStore.Files.getContentUri("external");
				break;
			case CONTACTS:
				uri = CommonDataKinds.Phone.CONTENT_URI;
				break;
		}
		return uri;
	}

	/**
	 * The keyword must not be null. This runs before the URI check, so it also applies to types
	 * with no URI. Quotes are doubled to keep the keyword inside the SQL literal; the other listed
	 * characters get a '/' prefix, e.g. "it's_50%" becomes "it''s/_50/%", and each LIKE names '/'
	 * as its escape character (so a path's leading '/' is written "//"). The MIME alternatives are
	 * grouped, so the path condition applies to all of them.
	 */
	private String buildSearchSelection(FileType fileType, String keyword) {
		// 字符串中的-/-、-'-、-[-、-]-、-%-、-&-、-_- 和-(-、-)-
		String pattern = keyword.replace("/", "//").replace("'", "''")
				.replace("[", "/[").replace("]", "/]").replace("%", "/%")
				.replace("&", "/&").replace("_", "/_").replace("(", "/(")
				.replace(")", "/)");
		String selection = null;
		String escape = " ESCAPE '/'";
		switch (fileType) {
			case PICTURE:
				selection = "_display_name" + " LIKE '%" + pattern + "%'" + escape;
				break;
			case AUDIO:
				selection = "_display_name" + " LIKE '%" + pattern + "%'" + escape;
				break;
			case VIDEO:
				selection = "_display_name" + " LIKE '%" + pattern + "%'" + escape;
				break;
			// Matches names by suffix in two casings, e.g. keyword cam matches Camera.apk and
			// CAM.APK.
			case APK:
				selection = "_display_name" + " LIKE '%" + pattern + "%.apk'" + escape + " OR "
						+ "_display_name" + " LIKE '%" + pattern + "%.APK'" + escape;
				break;
			case ARCHIVES:
				// Archive and text searches filter by MIME set, then require the keyword anywhere
				// in the full path, so a folder name can also match.
				String archiveMimeSelection = buildMimeSelection(ARCHIVE_MIME_TYPES);
				selection = "(" + archiveMimeSelection + ") AND _data LIKE '//%"
						+ pattern + "%'" + escape;
				break;
			case TEXT:
				String textMimeSelection = buildMimeSelection(DOCUMENT_MIME_TYPES);
				selection = "(" + textMimeSelection + ") AND _data LIKE '//%" + pattern
						+ "%'" + escape;
				break;
			case CONTACTS: {
				selection = CommonDataKinds.Phone.DISPLAY_NAME + " LIKE '%" + pattern + "%'" + escape;
			}
		}

		return selection;
	}

	/**
	 * Asks the media scanner to index the primary external storage root so MediaStore queries pick
	 * up new files there.
	 */
	public static void scanExternalStorage(Context context) {
		String externalStoragePath = Environment.getExternalStorageDirectory().toString();
		scanPath(context, externalStoragePath);
	}

	/**
	 * Does the same for the secondary storage path when one is reported; an empty or null path
	 * does nothing.
	 */
	public static void scanSavedDirectory(Context context) {
		String secondStoragePath = FileUtils.getSecondaryStoragePath();
		if (!TextUtils.isEmpty(secondStoragePath)) {
			scanPath(context, secondStoragePath);
		}
	}

	/**
	 * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI for the path; the scan runs
	 * asynchronously, so results may not be visible right after this returns.
	 */
	public static void scanPath(Context context, String path) {
		if (!TextUtils.isEmpty(path)) {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri scanUri = Uri.fromFile(new File(path));
			scanIntent.setData(scanUri);
			context.sendBroadcast(scanIntent);
		}
	}

	/**
	 * Returns the internal array itself, so changes made by a caller affect refreshCategoryStats.
	 */
	public FileListCategory[] getCategories() {
		return categories;
	}

	/**
	 * Holds one raw contact's id and primary display name, as built by queryRawContacts.
	 */
	class RawContactInfo {
		private long id;
		private String displayName;

		public RawContactInfo(long id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}
