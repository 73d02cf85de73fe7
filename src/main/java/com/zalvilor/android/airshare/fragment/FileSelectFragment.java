/*
 * A fragment for picking files to share. The user can pick from the DOCUMENT, ARCHIVES and EBOOKS
 * categories, from contacts, or by browsing phone storage and SD card directories. A home page
 * shows category tiles and storage bars, and a list page shows rows under a breadcrumb path bar.
 * Selections are kept in per-source lists (documentPaths, archivePaths, ebookPaths,
 * selectedContacts, selectedFilePaths), so they survive page switches. Each toggle is reported
 * through dispatchFileCheck or mainActivity.updateSelectedFiles. Queries and scans run on new
 * threads and hand view work back through postToUi or UiHandler. onCreateView registers a media
 * receiver that onDestroy unregisters.
 */
package com.zalvilor.android.airshare.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.ContactsSelectAdapter;
import com.zalvilor.android.airshare.adapter.FileSelectAdapter;
import com.zalvilor.android.airshare.adapter.SelectFilesAdapter;
import com.zalvilor.android.airshare.bean.ContactsFileInfo;
import com.zalvilor.android.airshare.bean.ContactsInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileListCategory;
import com.zalvilor.android.airshare.bean.FileManagerSelectInfo;
import com.zalvilor.android.airshare.bean.FileRecord;
import com.zalvilor.android.airshare.bean.FileSelectViewPage;
import com.zalvilor.android.airshare.bean.LabeledValue;
import com.zalvilor.android.airshare.bean.SelectFileLocation;
import com.zalvilor.android.airshare.bean.TimeRange;
import com.zalvilor.android.airshare.bean.TransferProgress;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.dialog.PermissionDialog;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.StorageVolumes;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.view.CustomFileItem;
import com.zalvilor.android.airshare.view.CustomFileStorage;
import com.zalvilor.android.airshare.view.HorizontalListView4Rtl;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSelectFragment extends BaseSelectFragment {
	/**
	 * The only message UiHandler acts on. loadCategoryCounts sends it after posting every count,
	 * and it hides the loading views.
	 */
	private static final int MSG_LOAD_DONE = 1;
	/**
	 * Preference key that checkPermission writes the first time contacts permission is missing and
	 * no rationale is due. On later calls its non-empty value makes checkPermission show
	 * PermissionDialog instead of requesting the permission directly.
	 */
	private static final String FIRST_START_KEY = "firstStart";
	public static final int REQUEST_CODE_SETTINGS = 108;
	private static final int REQUEST_CODE_CONTACTS = 0x05;
	private static final String READ_CONTACTS_PERMISSION = "READ_CONTACTS";
	/**
	 * Passed to requestPermissions. handlePermissionResult loads contacts only when a result
	 * arrives with this code.
	 */
	public static final int REQUEST_CODE_READ_CONTACTS = 109;
	/**
	 * This and the next three keys hold the last known item count per category.
	 * updateCategoryCount writes them, and findCategoryViews reads them so the tiles show numbers
	 * before a fresh scan finishes.
	 */
	private static final String KEY_DOCUMENT_COUNT = "FILEMANAGER_DOCUMENT";
	private static final String KEY_ARCHIVES_COUNT = "FILEMANAGER_ARCHIVES";
	private static final String KEY_EBOOKS_COUNT = "FILEMANAGER_EBOOKS";
	private static final String KEY_CONTACTS_COUNT = "FILEMANAGER_CONTACTS";
	/**
	 * Chooses which selection list a toggle goes into. For DEVICE it also makes buildPath and
	 * splitPathSegments use devicePath; every other value makes them use sdcardPath. returnToHome
	 * sets NULL.
	 */
	private FileListCategory currentCategory = FileListCategory.ALL;
	/**
	 * One flag per row of the category or contact list, matched by index to fileInfos or
	 * contactsList. It is replaced each time such a list is shown.
	 */
	private List<Boolean> selectedItems = new ArrayList<>();
	private FileSelectAdapter categoryAdapter;
	private SelectFilesAdapter fileAdapter;
	private ContactsSelectAdapter contactsAdapter;
	private CustomFileItem contactsItem;
	private CustomFileStorage phoneStorage, sdcardStorage;
	CheckBox selectAllBox;
	private ListView fileListView;
	private LinearLayout fileListLayout, noFilesLayout;
	private ScrollView categoryScrollView;
	private HorizontalListView4Rtl pathListView;
	private HorizontalScrollView pathScrollView;
	/**
	 * Counts non-directory entries in the shown directory; selectedCount counts the checked ones.
	 * When the two are equal, the select-all box is checked.
	 */
	private int selectableCount = 0;
	private int selectedCount = 0;
	/**
	 * currentPath is the directory on screen. devicePath and sdcardPath are the storage roots that
	 * splitPathSegments strips and buildPath prepends.
	 */
	private String currentPath, sdcardPath, devicePath;
	/**
	 * fileNames holds the entry names of the shown directory in listFiles order, matched by index
	 * to fileSelected. The other three lists keep selected paths per category across visits, so
	 * computeSelection can restore the checks.
	 */
	private List<String> fileNames, documentPaths = new ArrayList<>(),
			archivePaths = new ArrayList<>(), ebookPaths = new ArrayList<>();
	private List<FileRecord> fileInfos;
	private List<ContactsInfo> selectedContacts = new ArrayList<ContactsInfo>();
	private FileScanHelper fileManager;
	ContactsFileInfo contactsFileInfo = new ContactsFileInfo();
	private UiHandler uiHandler;
	/**
	 * Absolute paths of files picked while browsing storage. The list outlives directory changes,
	 * so showDirectory can re-check them on return.
	 */
	private List<String> selectedFilePaths = new ArrayList<String>();
	private List<Boolean> fileSelected;
	private List<ContactsInfo> contactsList = new ArrayList<ContactsInfo>();
	private FileSelectViewPage viewPage;
	private boolean permissionDialogShown, permissionRationaleShown;
	private LoadContactsTask loadContactsTask;
	private CustomFileItem documentItem, archivesItem, ebooksItem;
	private PermissionDialog permissionDialog;
	/**
	 * ROOT while at a storage root, LIST after openFileItem enters a subfolder. The back key and
	 * breadcrumb index 1 use it to decide between going up a level and leaving the list.
	 */
	private SelectFileLocation fileLocation = SelectFileLocation.ROOT;

	/**
	 * Holds the fragment only weakly, so a queued message does not keep it reachable. On
	 * MSG_LOAD_DONE it hides the loading views and shows the category tiles only if the page is
	 * still HOME.
	 */
	private static class UiHandler extends Handler {
		private WeakReference<FileSelectFragment> activityRef;

		public UiHandler(FileSelectFragment activity) {
			activityRef = new WeakReference<FileSelectFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FileSelectFragment activity = activityRef.get();
			switch (msg.what) {
			case MSG_LOAD_DONE:
				if (activity != null) {
					activity.loadingView.setVisibility(View.GONE);
					activity.loadingLayout.setVisibility(View.GONE);
					if (activity.viewPage == FileSelectViewPage.HOME)
						activity.categoryScrollView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Breadcrumb labels. Index 0 is the fixed top label, index 1 is the storage or category label,
	 * and from index 2 on come directory names below the storage root.
	 */
	private List<String> pathSegments = new ArrayList<String>();

	public static FileSelectFragment newInstance() {
		return new FileSelectFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_file_select, container,
				false);
		// initFields must run first: it creates fileManager, which loadInitialData needs, and
		// starts the storage scans.
		initFields();
		findCategoryViews();
		registerMediaReceiver();
		// Listeners attach to views looked up in findCategoryViews, so this order is required.
		initListeners();
		loadInitialData();
		return rootView;
	}

	/**
	 * Counts are refreshed only with storage permission; otherwise the tiles keep the stored
	 * counts set in findCategoryViews. The contacts cache directory is cleared either way.
	 */
	private void loadInitialData() {
		if (hasStoragePermission())
			loadCategoryCounts();

		fileManager.clearDirectory(new File(StoragePaths.getContactsCacheDir()));
	}

	/**
	 * Returns true only when the permission is already granted. If a rationale is due, it returns
	 * false and requests the permission. On the first denial without a rationale, it stores
	 * FIRST_START_KEY and requests. On later ones, it shows PermissionDialog and sets
	 * permissionDialogShown, which skips the system request. Nothing here sets that flag back to
	 * false once it is true.
	 */
	private boolean checkPermission(String permission, String permissionName) {
		boolean isGranted = true;
		List<String> requestList = new ArrayList<String>();
		String permissionTxt = "";
		if (!ApkIconUtils.hasPermission(activity, permission)) {
			requestList.add(permission);
			permissionRationaleShown = true;

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					permission)) {
				permissionTxt += permissionName;
				isGranted = false;
				permissionRationaleShown = true;
			} else {
				permissionTxt += permissionName;
				String permissionHasInit = (String) PrefsUtils.getValue(
						FIRST_START_KEY, "");
				if (!TextUtils.isEmpty(permissionHasInit)) {
					permissionDialogShown = true;
					permissionDialog = new PermissionDialog(activity);
					permissionDialog.setPermissions(requestList);
					// Returning true consumes every key on the dialog, so back does not close it.
					// Instead the dialog resets its view and a toast repeats the contacts
					// permission text.
					permissionDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									permissionDialog.initView();
									ToastUtils.showShortToastRes(activity,
											R.string.permission_read_contact);
									return true;
								}
							});
					// The first listener opens this app's details screen in system settings. The
					// second only resets the dialog and shows the toast.
					permissionDialog.show(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package",
											activity.getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
									permissionDialog.initView();
								}
							},
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									permissionDialog.initView();
									ToastUtils.showShortToastRes(activity,
											R.string.permission_read_contact);
								}
							});
					isGranted = false;
				} else {
					isGranted = false;
					permissionRationaleShown = true;
					PrefsUtils.putValue(FIRST_START_KEY, FIRST_START_KEY);
				}
			}
		}

		// requestList holds at most the one permission checked above. Here it is copied into the
		// array form requestPermissions takes.
		if (requestList.size() > 0) {
			String[] permissionArray = new String[requestList.size()];
			int i = 0;

			for (String pmStr : requestList) {
				permissionArray[i++] = pmStr;
			}
			if (!permissionDialogShown) {
				ActivityCompat.requestPermissions(activity, permissionArray,
						REQUEST_CODE_READ_CONTACTS);
				permissionDialogShown = false;
			}
		}
		return isGranted;
	}

	/**
	 * With removedFile true, all three adapters are refreshed and select-all is unchecked. With
	 * false, every local selection list is emptied and the row flags are set to false in place, so
	 * flag lists keep the same length as the rows they mirror.
	 */
	@Override
	public void onFileChecked(boolean removedFile, FileInfo fileInfo) {
		if (removedFile == true) {
			if (contactsAdapter != null)
				contactsAdapter.notifyDataSetChanged();
			if (categoryAdapter != null)
				categoryAdapter.notifyDataSetChanged();
			if (fileAdapter != null)
				fileAdapter.notifyDataSetChanged();

			selectAllBox.setChecked(false);
		} else {
			if (documentPaths != null)
				documentPaths.clear();
			if (archivePaths != null)
				archivePaths.clear();
			if (ebookPaths != null)
				ebookPaths.clear();
			if (selectedContacts != null)
				selectedContacts.clear();
			if (selectedFilePaths != null)
				selectedFilePaths.clear();
			selectedItems = resetSelection(selectedItems);
			fileSelected = resetSelection(fileSelected);
		}
	}

	private void initFileCache() {
		FileScanHelper.scanExternalStorage(activity);
		FileScanHelper.scanSavedDirectory(activity);
	}

	/**
	 * Sets each flag to false without changing the list's size or instance, so adapters built on
	 * the same list still line up. A null list is returned as null.
	 */
	private List<Boolean> resetSelection(List<Boolean> checks) {
		if (checks == null) {
			checks = null;
		} else {
			for (int i = 0; i < checks.size(); i++) {
				checks.set(i, false);
			}
		}
		return checks;
	}

	private void initFields() {
		uiHandler = new UiHandler(this);
		viewPage = FileSelectViewPage.HOME;
		selectedItems = new ArrayList<Boolean>();
		loadContactsTask = new LoadContactsTask();
		this.fileManager = new FileScanHelper(mainActivity);
		initFileCache();
	}

	private void findCategoryViews() {
		documentItem = (CustomFileItem) rootView
				.findViewById(R.id.file_document);
		archivesItem = (CustomFileItem) rootView
				.findViewById(R.id.file_archives);
		ebooksItem = (CustomFileItem) rootView.findViewById(R.id.file_ebooks);
		contactsItem = (CustomFileItem) rootView
				.findViewById(R.id.file_contacts);
		phoneStorage = (CustomFileStorage) rootView
				.findViewById(R.id.storage_phone);
		sdcardStorage = (CustomFileStorage) rootView
				.findViewById(R.id.storage_sdcard);
		fileListLayout = (LinearLayout) rootView
				.findViewById(R.id.select_files_show_file_layout);
		fileListView = (ListView) rootView
				.findViewById(R.id.select_files_show_file_list);
		selectAllBox = (CheckBox) rootView
				.findViewById(R.id.select_files_select_all_cb);
		categoryScrollView = (ScrollView) rootView
				.findViewById(R.id.select_files_show_count_scrollview);
		noFilesLayout = (LinearLayout) rootView
				.findViewById(R.id.select_files_no_files_layout);

		pathListView = (HorizontalListView4Rtl) rootView
				.findViewById(R.id.select_files_show_file_path_scroll_view);
		pathScrollView = (HorizontalScrollView) rootView
				.findViewById(R.id.select_files_show_file_path_horizontal_scroll_view);

		// Counts come from preferences and default to 0 for a key never stored.
		documentItem.setItemCountText(String.format(
				getString(R.string.select_files_documents_counts),
				getCategoryCount(KEY_DOCUMENT_COUNT)));
		archivesItem.setItemCountText(String.format(
				getString(R.string.select_files_archives_counts),
				getCategoryCount(KEY_ARCHIVES_COUNT)));
		ebooksItem.setItemCountText(String.format(
				getString(R.string.select_files_ebooks_counts),
				getCategoryCount(KEY_EBOOKS_COUNT)));

		final long contactCount = getCategoryCount(KEY_CONTACTS_COUNT);
		// A stored contact count of 0 shows the generic contacts text instead of a formatted zero.
		if (contactCount == 0) {
			contactsItem.setItemCountText(R.string.search_result_contacts_text);
		} else {
			contactsItem.setItemCountText(String.format(
					getString(R.string.select_files_contacts_counts),
					(Long) contactCount));
		}

		initViews();

		loadingView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);

		permissionDialog = new PermissionDialog(activity);

		updateStorageProgress();
	}

	/**
	 * The default is a long, so the value can be cast to Long.
	 */
	private Long getCategoryCount(String countKey) {
		return (Long) PrefsUtils.getValue(countKey, (long) 0);
	}

	private void initListeners() {
		documentItem.setOnClickListener(this);
		archivesItem.setOnClickListener(this);
		ebooksItem.setOnClickListener(this);
		contactsItem.setOnClickListener(this);
		phoneStorage.setOnClickListener(this);
		sdcardStorage.setOnClickListener(this);
		// Taps are ignored while loading. On CATEGORY a tap toggles a row; on FILE_LIST it opens a
		// folder or toggles a file.
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				if (loadingView.getVisibility() == View.VISIBLE) {
					return;
				}
				if (viewPage == FileSelectViewPage.CATEGORY) {
					onCategoryItemClick(index);
				} else if (viewPage == FileSelectViewPage.FILE_LIST) {
					openFileItem(index);
				}
			}
		});
		// On CATEGORY, all rows already checked means SelectAllTask clears them; otherwise it
		// checks the rest. On FILE_LIST the same choice is made by comparing selectedCount with
		// selectableCount.
		selectAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadingView.getVisibility() == View.VISIBLE) {
					return;
				}
				if (viewPage == FileSelectViewPage.CATEGORY) {
					applyCategorySelection(allSelected(selectedItems));
				} else if (viewPage == FileSelectViewPage.FILE_LIST) {
					loadFileListSelections(selectedCount == selectableCount);
				}
			}
		});
		pathListView
				.setOnItemClickListener(new HorizontalListView4Rtl.OnItemClickListener() {
					@Override
					public void onItemClick(View adapterView, View v, int index) {
						if (loadingView.getVisibility() == View.VISIBLE) {
							return;
						}
						File file;

						// Index 0 always leaves the list for the home page. Index 1 jumps back to
						// the storage root, but only from a subfolder. Any other index rebuilds a
						// path from the segments after the root label.
						if (index == 0) {
							if (viewPage == FileSelectViewPage.CATEGORY) {
								returnToHome();
							} else {
								fileLocation = SelectFileLocation.ROOT;
								viewPage = FileSelectViewPage.HOME;
								showPage(viewPage);
								pathListView.removeAllViews();
							}
						} else if (index == 1) {
							if (viewPage != FileSelectViewPage.CATEGORY
									&& fileLocation != SelectFileLocation.ROOT) {
								if (currentCategory == FileListCategory.DEVICE)
									file = new File(devicePath);
								else
									file = new File(sdcardPath);
								navigateTo(file);
								fileLocation = SelectFileLocation.ROOT;
								pathListView
										.truncateTo(index);
							}
						} else if (index != pathSegments.size()) {
							// For example, segments [top, phone, DCIM, Camera, Old] and index 3
							// give subList(2, 4) = [DCIM, Camera]. buildPath turns this into
							// devicePath + "/DCIM/Camera", and the bar is cut back to index 3.
							List<String> data = pathSegments.subList(2,
									index + 1);
							String externalPath = buildPath(data);
							file = new File(externalPath);
							navigateTo(file);
							pathListView.truncateTo(index);
						}
					}
				});
	}

	/**
	 * Media intents carry a file: URI as data, and an IntentFilter without a data scheme does not
	 * match intents that carry data. The addDataScheme call is therefore needed for any of these
	 * actions to arrive.
	 */
	private void registerMediaReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		iFilter.addDataScheme("file");
		iFilter.setPriority(Integer.MAX_VALUE);
		activity.registerReceiver(mediaReceiver, iFilter);
	}

	/**
	 * A mount refreshes the storage bars. Any other listed action leaves SD card browsing for the
	 * home page and hides the SD card tile.
	 */
	final private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				updateStorageProgress();
			} else {
				if (currentCategory == FileListCategory.SDCARD) {
					currentCategory = FileListCategory.ALL;
					viewPage = FileSelectViewPage.HOME;
					showPage(viewPage);
					pathListView.removeAllViews();
				}
				sdcardStorage.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onClick(View v) {
		loadingLayout.setBackgroundResource(R.color.white);
		switch (v.getId()) {
		case R.id.file_document:
			showDocuments();
			break;
		case R.id.file_archives:
			showArchives();
			break;
		case R.id.file_ebooks:
			showEbooks();
			break;
		case R.id.file_contacts:
			showContacts();
			break;
		case R.id.storage_phone:
			showDeviceStorage();
			break;
		case R.id.storage_sdcard:
			showSdcardStorage();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the loading views, then queries on a new thread. currentCategory and viewPage are set
	 * from that thread before the cursor reaches the UI runnable. There, showCursorResults reads
	 * and closes the cursor.
	 */
	private void showDocuments() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				currentCategory = FileListCategory.DOCUMENT;
				viewPage = FileSelectViewPage.CATEGORY;
				final Cursor cursor = fileManager
						.queryCategory(FileListCategory.DOCUMENT);
				postToUi(new AddedRunnable() {
					@Override
					public void doWork() {
						pathListView.removeAllViews();
						// The resource is split on '>' into breadcrumb segments.
						setPathSegments(getString(
								R.string.select_files_document_path).split(">"));
						showCursorResults(cursor);
						loadingView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Same flow as showDocuments, but it returns at once while a load is running.
	 */
	private void showArchives() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				currentCategory = FileListCategory.ARCHIVES;
				viewPage = FileSelectViewPage.CATEGORY;
				final Cursor cursor = fileManager
						.queryCategory(FileListCategory.ARCHIVES);
				postToUi(new AddedRunnable() {
					@Override
					public void doWork() {
						pathListView.removeAllViews();
						showCursorResults(cursor);
						setPathSegments(getString(
								R.string.select_files_archives_path).split(">"));
						loadingView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Same flow as showArchives, for EBOOKS.
	 */
	private void showEbooks() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				currentCategory = FileListCategory.EBOOKS;
				viewPage = FileSelectViewPage.CATEGORY;
				final Cursor cursor = fileManager
						.queryCategory(FileListCategory.EBOOKS);
				postToUi(new AddedRunnable() {
					@Override
					public void doWork() {
						pathListView.removeAllViews();
						setPathSegments(getString(R.string.select_files_ebook_path)
								.split(">"));
						showCursorResults(cursor);
						loadingView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Contacts load here only when permission is already held. Otherwise handlePermissionResult
	 * loads them once the request is granted.
	 */
	private void showContacts() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		String reference = activity
				.getString(R.string.permission_read_contact);
		if (checkPermission("android.permission.READ_CONTACTS", reference)) {
			loadContacts();
		}
	}

	/**
	 * devicePath must be set before splitPathSegments, because that method measures how many
	 * leading segments to strip from it. viewPage becomes FILE_LIST, but CATEGORY is passed to
	 * showPage, because that case shows the list layout.
	 */
	private void showDeviceStorage() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		pathListView.removeAllViews();
		currentCategory = FileListCategory.DEVICE;
		viewPage = FileSelectViewPage.FILE_LIST;
		currentPath = FileUtils.getExternalStoragePath();
		devicePath = currentPath;
		String[] paths = splitPathSegments(currentPath);
		setPathSegments(paths);
		showPage(FileSelectViewPage.CATEGORY);
		showDirectory(currentPath);
	}

	/**
	 * Uses the title of the first mounted volume whose isActive() is false as the SD card root. If
	 * no volume qualifies, currentPath keeps its earlier value, and the directory is shown only
	 * when that value is non-empty.
	 */
	private void showSdcardStorage() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		pathListView.removeAllViews();
		currentCategory = FileListCategory.SDCARD;
		viewPage = FileSelectViewPage.FILE_LIST;
		List<LabeledValue> sdCardList = StorageVolumes
				.getMountedVolumes(activity);
		if (sdCardList != null && sdCardList.size() > 0) {
			for (LabeledValue lb : sdCardList) {
				if (!lb.isActive()) {
					currentPath = lb.getTitle();
					sdcardPath = currentPath;
					break;
				}
			}

			if (!TextUtils.isEmpty(currentPath)) {
				String[] paths = splitPathSegments(currentPath);
				setPathSegments(paths);
				showPage(FileSelectViewPage.CATEGORY);
				showDirectory(currentPath);
			}
		}

		pathListView.setData(pathSegments);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 6: {
			if (loadingView.getVisibility() == View.VISIBLE) {
				return;
			}
			String reference = activity
					.getString(R.string.permission_read_contact);
			checkPermission("android.permission.READ_CONTACTS", reference);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the single LoadContactsTask created in initFields on a new thread, after showing the
	 * loading views.
	 */
	public void loadContacts() {
		currentCategory = FileListCategory.CONTACTS;
		viewPage = FileSelectViewPage.CATEGORY;
		selectAllBox.setChecked(false);
		loadingView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(loadContactsTask).start();
	}

	/**
	 * Joins the storage root with the segments. For example, devicePath "/storage/emulated/0" with
	 * [DCIM, Camera] gives "/storage/emulated/0/DCIM/Camera". An empty list gives the root plus
	 * "/".
	 */
	private String buildPath(List<String> paths) {
		String path;
		if (currentCategory == FileListCategory.DEVICE)
			path = devicePath + "/";
		else
			path = sdcardPath + "/";

		for (int i = 0; i < paths.size(); i++) {
			path += paths.get(i);
			if (i != paths.size() - 1)
				path += "/";
		}
		return path;
	}

	private void navigateTo(File file) {
		currentPath = file.getAbsolutePath();
		String[] paths = splitPathSegments(currentPath);
		setPathSegments(paths);
		showDirectory(currentPath);
	}

	/**
	 * A null array just empties the segments. The same pathSegments instance is handed to the path
	 * view each time.
	 */
	private void setPathSegments(String[] paths) {
		pathSegments.clear();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				pathSegments.add(paths[i]);
			}
		}
		pathListView.setData(pathSegments);
	}

	/**
	 * An index past fileNames is ignored. A readable folder is entered and marks fileLocation as
	 * LIST. A file flips its flag, its entry in selectedFilePaths and selectedCount, reports the
	 * change, and re-syncs the select-all box.
	 */
	private void openFileItem(int index) {
		if (index <= fileNames.size() - 1) {
			String fileName = fileNames.get(index);
			File file = new File(currentPath, fileName);
			if (file.isDirectory()) {
				if (!file.canRead()) {
					Toast.makeText(mainActivity,
							R.string.select_files_file_cannot_read,
							Toast.LENGTH_SHORT).show();
				} else {
					fileLocation = SelectFileLocation.LIST;
					currentPath = file.getAbsolutePath();
					String[] paths = splitPathSegments(currentPath);
					setPathSegments(paths);
					showDirectory(currentPath);

					// Posted so the scroll runs after the path view has taken the new segments. In
					// RTL layouts the newest segment sits at the left end.
					pathListView.post(new Runnable() {
						@Override
						public void run() {
							if (ApkIconUtils.isRtl(activity))
								pathScrollView.fullScroll(View.FOCUS_LEFT);
							else
								pathScrollView.fullScroll(View.FOCUS_RIGHT);
						}
					});

				}
			} else {
				boolean isSelected = fileSelected.get(index);
				// The same string is added and removed, so toggling twice leaves selectedFilePaths
				// as it was.
				String path = currentPath + "/" + fileNames.get(index);
				File f = new File(path);
				FileInfo fileInfo = new FileManagerSelectInfo(path, f.length());
				if (isSelected) {
					fileSelected.set(index, false);
					selectedFilePaths.remove(path);
					selectedCount--;
					dispatchFileCheck(true, fileInfo);
				} else {
					fileSelected.set(index, true);
					selectedFilePaths.add(path);
					selectedCount++;
					dispatchFileCheck(false, fileInfo);
				}
				if (selectedCount == selectableCount) {
					selectAllBox.setChecked(true);
				} else {
					selectAllBox.setChecked(false);
				}
				if (fileAdapter != null) {
					fileAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Drops the root's own segments from the path and puts the two fixed labels in front. For
	 * example, devicePath "/storage/emulated/0" splits into 4 parts. Then
	 * "/storage/emulated/0/DCIM/Camera" keeps parts 4 to 5, giving [top, device label, DCIM,
	 * Camera]. The path must start with the root in use.
	 */
	private String[] splitPathSegments(String path) {
		String[] sArray1 = path.split("/");
		String[] sArray2;
		String rootText;
		if (currentCategory == FileListCategory.DEVICE) {
			int start = devicePath.split("/").length;
			sArray2 = Arrays.copyOfRange(sArray1, start, sArray1.length);
			rootText = getString(R.string.select_files_show_path_device_text);
		} else {
			int start = sdcardPath.split("/").length;
			sArray2 = Arrays.copyOfRange(sArray1, start, sArray1.length);
			rootText = getString(R.string.select_files_show_path_sdcard_text);
		}
		String[] paths = new String[sArray2.length + 2];
		paths[0] = getString(R.string.select_files_show_path_file_text);
		paths[1] = rootText;

		for (int i = 0; i < sArray2.length; i++) {
			paths[i + 2] = sArray2[i];
		}
		return paths;
	}

	/**
	 * Rebuilds fileNames and fileSelected in listFiles order. Files are re-checked from
	 * selectedFilePaths and counted; folders stay unchecked and uncounted. A null or empty listing
	 * shows the no-files layout. The new adapter sends row checks back to openFileItem.
	 */
	private void showDirectory(String pathName) {
		if (pathName == null) {
			return;
		}
		if (fileNames == null) {
			fileNames = new ArrayList<String>();
		}
		if (fileSelected == null) {
			fileSelected = new ArrayList<Boolean>();
		}
		selectAllBox.setChecked(false);
		selectAllBox.setVisibility(View.VISIBLE);
		selectableCount = 0;
		selectedCount = 0;
		fileNames.clear();
		fileSelected.clear();
		File dir = new File(pathName);
		File[] list = dir.listFiles();
		noFilesLayout.setVisibility(View.GONE);
		fileListView.setVisibility(View.VISIBLE);
		if (list != null && list.length > 0) {
			boolean hasFolders = false;
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				String fileName = f.getName();
				fileNames.add(fileName);
				String filePath = f.getAbsolutePath();
				boolean isSelected = false;
				// A false flag goes in first to keep the index matched to fileNames; only selected
				// files flip it to true below.
				fileSelected.add(isSelected);
				if (!f.isDirectory()) {
					isSelected = selectedFilePaths.contains(filePath);
					if (isSelected) {
						selectedCount++;
					}
					selectableCount++;
					if (isSelected) {
						fileSelected.set(i, isSelected);
						if (selectedCount == selectableCount) {
							selectAllBox.setChecked(true);
						} else {
							selectAllBox.setChecked(false);
						}
					}
				} else {
					hasFolders = true;
				}
			}
			// Any folder in the listing hides select-all for this directory.
			if (hasFolders) {
				selectAllBox.setVisibility(View.INVISIBLE);
			}
			fileAdapter = new SelectFilesAdapter(mainActivity, fileNames,
					fileSelected, pathName) {
				@Override
				public void onItemChecked(int index) {
					openFileItem(index);
				}
			};
			fileListView.setAdapter(fileAdapter);
		} else {
			selectAllBox.setVisibility(View.INVISIBLE);
			noFilesLayout.setVisibility(View.VISIBLE);
			fileListView.setVisibility(View.GONE);
			if (fileAdapter != null) {
				fileAdapter.notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * The flag is true when every selectable file is already checked; in that case SelectFilesTask
	 * clears them.
	 */
	private void loadFileListSelections(boolean empty) {
		loadingView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new SelectFilesTask(empty)).start();
	}

	private void applyCategorySelection(boolean selectAll) {
		if (selectedItems == null) {
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new SelectAllTask(selectAll)).start();
	}

	/**
	 * Contacts rows use fullFileName as their key. Other rows use the record path and are ignored
	 * when isFolder is false. After the toggle, select-all is re-synced and whichever adapter
	 * shows this category is refreshed.
	 */
	private void onCategoryItemClick(int index) {
		if (index <= selectedItems.size() - 1) {
			boolean isChecked = selectedItems.get(index);
			String filePath = null;
			ContactsInfo contactsInfo = null;
			if (currentCategory == FileListCategory.CONTACTS) {
				contactsInfo = contactsList.get(index);
				filePath = contactsInfo.fullFileName;
			} else {
				FileRecord fileInfo = fileInfos.get(index);
				if (!fileInfo.isFolder) {
					return;
				}
				filePath = fileInfo.path;
			}
			if (isChecked) {
				selectedItems.set(index, false);
				deselectItem(currentCategory, filePath, index, contactsInfo);
			} else {
				selectedItems.set(index, true);
				selectItem(currentCategory, filePath, index);
			}
			boolean selectAll = allSelected(selectedItems);
			selectAllBox.setChecked(selectAll);

			if (currentCategory != FileListCategory.CONTACTS) {
				if (categoryAdapter != null) {
					categoryAdapter.notifyDataSetChanged();
				}
			} else {
				if (contactsAdapter != null) {
					contactsAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns false at the first unchecked flag, and for an empty list. For example, [true, true]
	 * gives true, while [] and [true, false] give false.
	 */
	private boolean allSelected(List<Boolean> items) {
		boolean allSelected = false;
		for (Boolean item : items) {
			if (!item) {
				return allSelected;
			}
		}
		allSelected = items.size() > 0;
		return allSelected;
	}

	/**
	 * Reads column 0 as sort key, 1 as path, 2 as size and 3 as last-modified. Rows with a null
	 * path are skipped. Only paths that exist on disk are kept; the rest go to
	 * FileScanHelper.scanPath. A null cursor gives null. The cursor is not closed here.
	 */
	private List<FileRecord> readFileInfos(Cursor cursor) {
		List<FileRecord> fileInfos = null;
		if (cursor == null) {
			fileInfos = null;
		} else {
			fileInfos = new ArrayList<FileRecord>();
			while (cursor.moveToNext()) {
				FileRecord fileInfo = new FileRecord();
				fileInfo.sortKey = cursor.getLong(0);
				fileInfo.path = cursor.getString(1);
				if (fileInfo.path == null)
					continue;
				fileInfo.isFolder = new File(fileInfo.path).exists();
				fileInfo.title = FileUtils.getFileName(fileInfo.path);
				fileInfo.size = cursor.getLong(2);
				fileInfo.lastModified = cursor.getLong(3);
				if (fileInfo.isFolder)
					fileInfos.add(fileInfo);
				else {
					FileScanHelper.scanPath(SmartShare.getInstance(),
							fileInfo.path);
				}
			}
		}
		return fileInfos;
	}

	/**
	 * A null or empty cursor shows the no-files layout. Otherwise the stored count is the number
	 * of records readFileInfos kept, not the cursor's row count: 10 rows with 2 missing files
	 * store 8. The checks are rebuilt from the remembered path lists.
	 */
	private void showCursorResults(final Cursor cursor) {
		selectAllBox.setChecked(false);
		showPage(viewPage);
		if (cursor == null || cursor.getCount() <= 0) {
			selectAllBox.setVisibility(View.INVISIBLE);
			fileListView.setVisibility(View.GONE);
			noFilesLayout.setVisibility(View.VISIBLE);
			if (cursor != null) {
				cursor.close();
			}
		} else {
			this.fileInfos = readFileInfos(cursor);
			updateCategoryCount(currentCategory, Long.valueOf(fileInfos.size()));
			selectedItems = computeSelection(currentCategory, fileInfos);
			categoryAdapter = new FileSelectAdapter(mainActivity, fileInfos,
					selectedItems, currentCategory) {
				@Override
				public void onItemChecked(int index) {
					onCategoryItemClick(index);
				}
			};
			cursor.close();
			fileListView.setAdapter(categoryAdapter);
		}
	}

	/**
	 * Runs the stats refresh off the UI thread and posts one count per category. A category with
	 * no stats counts as 0.
	 */
	private void loadCategoryCounts() {
		// Each per-category runnable captures its own category and stats, so the loop variable can
		// move on before the UI runs it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fileManager.refreshCategoryStats();
				for (final FileListCategory category : fileManager
						.getCategories()) {
					final TimeRange stats = fileManager
							.getCategoryStats().get(category);
					postToUi(new AddedRunnable() {
						@Override
						public void doWork() {
							// The runnable can run after the fragment is detached, and getString
							// on a detached fragment throws IllegalStateException, so the update
							// is skipped then.
							if (isAdded()) {
								long count = stats != null ? stats.count : 0L;
								updateCategoryCount(category, count);
							}
						}
					});
				}
				// Sent once, after every category count has been posted.
				Message msg = Message.obtain();
				msg.what = MSG_LOAD_DONE;
				uiHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Select-all for the category list. DEVICE and SDCARD are not handled here, because their
	 * select-all goes through SelectFilesTask.
	 */
	private void applySelection(FileListCategory category,
			List<Boolean> selectedItems) {
		switch (category) {
		case DOCUMENT:
		case ARCHIVES:
		case EBOOKS:
			submitFileSelection(category, fileInfos, selectedItems);
			break;
		case CONTACTS:
			submitContactSelection(contactsList, selectedItems);
			break;
		default:
			break;
		}
	}

	/**
	 * Gathers entries whose flag is false and whose file exists, with their byte total, and
	 * rebuilds the category's path list from every entry. For example, flags [true, false, false]
	 * with sizes 5, 7 and 9 give two files and 16 bytes, and all three paths are stored. entries
	 * needs at least as many items as selectionFlags.
	 */
	private void submitFileSelection(FileListCategory category,
			List<FileRecord> entries, List<Boolean> selectionFlags) {
		final List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		long fileSize = 0;
		for (int i = 0; i < selectionFlags.size(); i++) {
			FileRecord entry = entries.get(i);
			File file = new File(entry.path);
			FileInfo fileInfo = new FileManagerSelectInfo(
					file.getAbsolutePath(), file.length());
			if (file.exists() && !selectionFlags.get(i)) {
				fileInfos.add(fileInfo);
				fileSize += file.length();
			}
			switch (category) {
			case DOCUMENT:
				if (i == 0) {
					documentPaths.clear();
				}
				documentPaths.add(entry.path);
				break;
			case ARCHIVES:
				if (i == 0) {
					archivePaths.clear();
				}
				archivePaths.add(entry.path);
				break;
			case EBOOKS:
				if (i == 0) {
					ebookPaths.clear();
				}
				ebookPaths.add(entry.path);
				break;
			default:
				break;
			}
		}
		postToUi(new SelectFilesCallback(this, fileInfos, fileSize));
	}

	/**
	 * Marks every listed contact in contactsFileInfo and refills selectedContacts with all of
	 * them. isContactsEmpty becomes true at the first updateContact that returns true and then
	 * stays true, and only then is SelectContactsCallback posted.
	 */
	private void submitContactSelection(List<ContactsInfo> contactsList,
			List<Boolean> selectionFlags) {
		selectedContacts.clear();
		boolean isContactsEmpty = false;
		for (int i = 0; i < selectionFlags.size(); i++) {
			ContactsInfo contactItem = contactsList.get(i);
			boolean contactSelected = contactsFileInfo.updateContact(
					contactItem, true);
			if (contactSelected || isContactsEmpty) {
				isContactsEmpty = true;
			} else {
				isContactsEmpty = false;
			}
			selectedContacts.add(contactItem);
		}
		if (isContactsEmpty) {
			postToUi(new SelectContactsCallback(this));
		}
	}

	/**
	 * Reads the category path list at the same index as each checked flag, so it relies on that
	 * list being in row order, as submitFileSelection leaves it. Files go out in one
	 * DeselectFilesCallback, and then the category's list is cleared. Contacts are unmarked one by
	 * one, and a single DeselectContactsCallback follows.
	 */
	private void submitSelectedItems(FileListCategory category,
			List<Boolean> selectionFlags) {
		final List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		long fileSize = 0;
		for (int i = 0; i < selectionFlags.size(); i++) {
			boolean checked = selectionFlags.get(i);
			if (checked) {
				switch (category) {
				case DOCUMENT:
					File f = new File(documentPaths.get(i));
					FileInfo fileInfo = new FileManagerSelectInfo(
							f.getAbsolutePath(), f.length());
					fileInfos.add(fileInfo);
					fileSize += f.length();
					break;
				case ARCHIVES:
					File f2 = new File(archivePaths.get(i));
					FileInfo fileInfo2 = new FileManagerSelectInfo(
							f2.getAbsolutePath(), f2.length());
					fileInfos.add(fileInfo2);
					fileSize += f2.length();
					break;
				case EBOOKS:
					File f3 = new File(ebookPaths.get(i));
					FileInfo fileInfo3 = new FileManagerSelectInfo(
							f3.getAbsolutePath(), f3.length());
					fileInfos.add(fileInfo3);
					fileSize += f3.length();
					break;
				case CONTACTS:
					ContactsInfo contactsInfo = contactsList.get(i);
					contactsFileInfo.updateContact(contactsInfo, false);
					break;
				case DEVICE:
				case SDCARD:
					fileNames.clear();
					break;
				default:
					break;
				}
			}
		}
		if (category == FileListCategory.DOCUMENT
				|| category == FileListCategory.ARCHIVES
				|| category == FileListCategory.EBOOKS) {
			postToUi(new DeselectFilesCallback(this, fileInfos, fileSize));
		}
		if (category == FileListCategory.DOCUMENT) {
			documentPaths.clear();
		} else if (category == FileListCategory.ARCHIVES) {
			archivePaths.clear();
		} else if (category == FileListCategory.EBOOKS) {
			ebookPaths.clear();
		} else if (category == FileListCategory.CONTACTS) {
			selectedContacts.clear();
			postToUi(new DeselectContactsCallback(this));
		}
	}

	/**
	 * Files are reported right away with their current length. A contact is looked up on a new
	 * thread, then added, marked and reported on the UI side. The report carries the whole shared
	 * contactsFileInfo, not the single contact.
	 */
	private void selectItem(FileListCategory category, String filePath,
			final int index) {
		if (category != FileListCategory.CONTACTS) {
			File f = new File(filePath);
			FileInfo fileInfo = new FileManagerSelectInfo(filePath, f.length());
			dispatchFileCheck(false, fileInfo);
		}
		switch (category) {
		case DOCUMENT:
			documentPaths.add(filePath);
			break;
		case ARCHIVES:
			archivePaths.add(filePath);
			break;
		case EBOOKS:
			ebookPaths.add(filePath);
			break;
		case CONTACTS:
			new Thread(new Runnable() {
				@Override
				public void run() {
					final ContactsInfo contact = contactsList.get(index);
					postToUi(new AddedRunnable() {
						@Override
						public void doWork() {
							selectedContacts.add(contact);
							contactsFileInfo.updateContact(contact, true);
							dispatchFileCheck(false, contactsFileInfo);
						}
					});
				}
			}).start();
			break;
		case DEVICE:
		case SDCARD:
			fileNames.add(filePath);
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors selectItem. For contacts, the shared contactsFileInfo is reported after the contact
	 * is unmarked. For a category not listed, the report is made with null.
	 */
	private void deselectItem(FileListCategory category, String filePath,
			int index, ContactsInfo c) {
		File f = new File(filePath);
		FileInfo fileInfo = null;
		switch (category) {
		case DOCUMENT:
			documentPaths.remove(filePath);
			fileInfo = new FileManagerSelectInfo(filePath, f.length());
			break;
		case ARCHIVES:
			archivePaths.remove(filePath);
			fileInfo = new FileManagerSelectInfo(filePath, f.length());
			break;
		case EBOOKS:
			ebookPaths.remove(filePath);
			fileInfo = new FileManagerSelectInfo(filePath, f.length());
			break;
		case CONTACTS:
			selectedContacts.remove(c);
			fileInfo = contactsFileInfo;
			contactsFileInfo.updateContact(c, false);
			break;
		case SDCARD:
		case DEVICE:
			fileNames.remove(filePath);
			fileInfo = new FileManagerSelectInfo(filePath, f.length());
			break;
		default:
			break;
		}
		dispatchFileCheck(true, fileInfo);
	}

	/**
	 * One flag per entry, set by membership in the matching selection list. The all-selected
	 * result is posted through SetAllCheckedCallback, because this runs on a worker thread when
	 * called from LoadContactsTask.
	 */
	private List<Boolean> computeSelection(FileListCategory category,
			List entriesList) {
		List<Boolean> results = new ArrayList<Boolean>();
		String entryPath;
		boolean isSelected = false;
		int entryCount = entriesList.size();
		for (int i = 0; i < entryCount; i++) {
			if (category == FileListCategory.CONTACTS) {
				entryPath = ((ContactsInfo) entriesList.get(i)).fullFileName;
			} else {
				entryPath = ((FileRecord) entriesList.get(i)).path;
			}
			switch (category) {
			case DOCUMENT:
				isSelected = containsPath(documentPaths, entryPath);
				break;
			case ARCHIVES:
				isSelected = containsPath(archivePaths, entryPath);
				break;
			case EBOOKS:
				isSelected = containsPath(ebookPaths, entryPath);
				break;
			case CONTACTS:
				isSelected = isContactSelected(((ContactsInfo) entriesList
						.get(i)));
				break;
			case DEVICE:
			case SDCARD:
				isSelected = containsPath(selectedFilePaths, entryPath);
				break;
			default:
				break;
			}
			results.add(isSelected);
		}
		boolean checkAllResult = allSelected(results);
		postToUi(new SetAllCheckedCallback(this, checkAllResult));
		return results;
	}

	/**
	 * Linear scan using ContactsInfo.equals, so the match depends on how that class defines
	 * equality.
	 */
	private boolean isContactSelected(ContactsInfo selectedItem) {
		boolean existResult = false;
		for (int j = 0; j < selectedContacts.size(); j++) {
			if (selectedContacts.get(j).equals(selectedItem)) {
				existResult = true;
				break;
			}
		}
		return existResult;
	}

	/**
	 * Exact string match with a linear scan, so two spellings of the same path are not equal.
	 */
	private boolean containsPath(List<String> paths, String path) {
		boolean result = false;
		for (int i = 0; i < paths.size(); i++) {
			String entry = paths.get(i);
			if (entry.equals(path)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only HOME and CATEGORY change views. Passing FILE_LIST does nothing, which is why the
	 * storage pages pass CATEGORY.
	 */
	private void showPage(FileSelectViewPage viewPageShow) {
		switch (viewPageShow) {
		case HOME:
			categoryScrollView.setVisibility(View.VISIBLE);
			fileListLayout.setVisibility(View.GONE);
			noFilesLayout.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);
			selectAllBox.setVisibility(View.VISIBLE);
			break;
		case CATEGORY:
			categoryScrollView.setVisibility(View.GONE);
			fileListLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void updateStorageProgress() {
		TransferProgress storageInfo = FileUtils.getStorageInfo();
		long totalBytes = storageInfo.getTotalBytes();
		long usedBytes = storageInfo.getUsedBytes();
		long cardTotalBytes = storageInfo.getCardTotalBytes();
		long cardUsedBytes = storageInfo.getCardUsedBytes();
		phoneStorage.updateUsage(usedBytes, totalBytes);
		// Percent of usedBytes over totalBytes. For example, 30 and 120 give 25.
		phoneStorage.setDeviceProgress((int) ((double) usedBytes / totalBytes * 100.0));
		// The card row is shown only while cardTotalBytes is positive.
		if (cardTotalBytes > 0) {
			sdcardStorage.setVisibility(View.VISIBLE);
			sdcardStorage.updateUsage(cardUsedBytes, cardTotalBytes);
			// The cast truncates, so 2 used of 3 total gives 66.
			sdcardStorage.setDeviceProgress((int) ((double) cardUsedBytes / cardTotalBytes * 100.0));
		} else {
			sdcardStorage.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the count under the category's key, then reformats its tile. For contacts, -1 shows
	 * the generic text and stores nothing.
	 */
	private void updateCategoryCount(FileListCategory category, Long count) {
		switch (category) {
		case DOCUMENT:
			PrefsUtils.putValue(KEY_DOCUMENT_COUNT, count);
			documentItem.setItemCountText(String.format(
					getString(R.string.select_files_documents_counts), count));
			break;
		case ARCHIVES:
			PrefsUtils.putValue(KEY_ARCHIVES_COUNT, count);
			archivesItem.setItemCountText(String.format(
					getString(R.string.select_files_archives_counts), count));
			break;
		case EBOOKS:
			PrefsUtils.putValue(KEY_EBOOKS_COUNT, count);
			ebooksItem.setItemCountText(String.format(
					getString(R.string.select_files_ebooks_counts), count));
			break;
		case CONTACTS:
			if (count == -1) {
				contactsItem.setItemCountText(R.string.search_result_contacts_text);
				return;
			}
			PrefsUtils.putValue(KEY_CONTACTS_COUNT, count);
			contactsItem
					.setItemCountText(String.format(
							getString(R.string.select_files_contacts_counts),
							count));
			break;
		default:
			break;
		}
	}

	/**
	 * For contacts, the list is given an empty FileSelectAdapter whose row check does nothing.
	 * currentCategory becomes NULL, so no selection list matches until a new source is opened.
	 */
	private void returnToHome() {
		if (currentCategory == FileListCategory.CONTACTS) {
			categoryAdapter = new FileSelectAdapter(mainActivity, null, null,
					currentCategory) {
				@Override
				public void onItemChecked(int index) {
				}
			};
			fileListView.setAdapter(categoryAdapter);
		}
		pathListView.removeAllViews();
		showPage(FileSelectViewPage.HOME);
		viewPage = FileSelectViewPage.HOME;
		currentCategory = FileListCategory.NULL;
	}

	/**
	 * The root view is made focusable and given focus so its key listener receives back presses.
	 * Back on CATEGORY goes home. On FILE_LIST it goes up a directory, or home once at the storage
	 * root. On HOME it finishes the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					selectAllBox.setVisibility(View.VISIBLE);
					if (viewPage == FileSelectViewPage.CATEGORY) {
						returnToHome();
					} else if (viewPage == FileSelectViewPage.FILE_LIST) {
						String parent = new File(currentPath).getParent();
						if (currentCategory == FileListCategory.DEVICE) {
							if (currentPath.equals(devicePath)) {
								fileLocation = SelectFileLocation.ROOT;
							}
						} else {
							if (currentPath.equals(sdcardPath)) {
								fileLocation = SelectFileLocation.ROOT;
							}
						}
						if (!TextUtils.isEmpty(parent)
								&& fileLocation != SelectFileLocation.ROOT) {
							currentPath = parent;
							String[] paths = splitPathSegments(currentPath);
							setPathSegments(paths);
							showDirectory(currentPath);
							// Cuts the bar to the segments of the parent directory just shown.
							pathListView
									.truncateTo(pathSegments.size() - 1);
						} else {
							viewPage = FileSelectViewPage.HOME;
							showPage(viewPage);
							pathListView.removeAllViews();
						}
					} else {
						mainActivity.finish();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(mediaReceiver);
	}

	/**
	 * For each denied READ_CONTACTS result, the contacts tile shows the generic text. Contacts
	 * load when any result is granted, the first result is granted, and the request code matches.
	 * An empty results array counts as a denial. The toast appears only when checkPermission
	 * flagged a rationale and no dialog was shown.
	 */
	public void handlePermissionResult(String[] permissions,
			int[] grantResults, int requestCode) {
		int permissionCounts = 0;
		String result = "";

		if (grantResults.length > 0) {
			for (int iResult : grantResults) {
				if (iResult != PackageManager.PERMISSION_GRANTED) {
					String permission = permissions[permissionCounts];
					if ("android.permission.READ_CONTACTS".equals(permission)) {
						result += getString(R.string.permission_read_contact);
						contactsItem
								.setItemCountText(R.string.search_result_contacts_text);
					}
				} else {
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (requestCode == REQUEST_CODE_READ_CONTACTS) {
							loadContacts();
						}
					}
				}
				permissionCounts += 1;
			}
		} else {
			result += "" + getString(R.string.permission_read_contact);
		}
		if (result.length() > 0 && permissionRationaleShown
				&& !permissionDialogShown)
			ToastUtils.showShortToastRes(activity,
					R.string.permission_read_contact);
	}

	/**
	 * Loads contacts and their flags off the UI thread. The UI runnable then replaces contactsList
	 * and selectedItems with new lists and builds the contacts adapter on them.
	 */
	private class LoadContactsTask implements Runnable {
		@Override
		public void run() {
			final List contactList = fileManager.loadContacts();
			final List contactsSelected = computeSelection(
					FileListCategory.CONTACTS, contactList);

			postToUi(new AddedRunnable() {
				@Override
				public void doWork() {
					pathListView.removeAllViews();
					showPage(viewPage);
					setPathSegments(getString(R.string.select_files_contacts_path)
							.split(">"));
					// A null or empty result shows the no-files layout instead of an adapter.
					if (contactList != null && contactList.size() > 0) {
						contactsList = new ArrayList<ContactsInfo>();
						selectedItems = new ArrayList<Boolean>();
						contactsList.addAll(contactList);
						selectedItems.addAll(contactsSelected);

						contactsAdapter = new ContactsSelectAdapter(
								mainActivity, contactsList, selectedItems) {
							@Override
							protected void onItemChecked(int index) {
								onCategoryItemClick(index);
							}
						};
						fileListView.setAdapter(contactsAdapter);
						contactsItem
								.setItemCountText(String.format(
										getString(R.string.select_files_contacts_counts),
										contactsList.size()));
						fileListView.setAdapter(contactsAdapter);
						contactsItem
								.setItemCountText(String.format(
										getString(R.string.select_files_contacts_counts),
										contactsList.size()));
						loadingView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
					} else {
						selectAllBox.setVisibility(View.INVISIBLE);
						fileListView.setVisibility(View.GONE);
						noFilesLayout.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Works on a copy of selectedItems. Clearing goes through submitSelectedItems, which only
	 * sends the checked rows. Selecting goes through applySelection, which sends the unchecked
	 * ones. Then every flag in the copy is set to the new state.
	 */
	private class SelectAllTask implements Runnable {
		// true when every item is already checked, so the task clears the selection
		private boolean selecting;

		public SelectAllTask(boolean selecting) {
			this.selecting = selecting;
		}

		@Override
		public void run() {
			final List selectAll = new ArrayList<Boolean>();
			selectAll.addAll(selectedItems);
			if (!selecting) {
				applySelection(currentCategory, selectAll);
			} else {
				submitSelectedItems(currentCategory, selectAll);
			}
			for (int i = 0; i < selectAll.size(); i++) {
				if (this.selecting) {
					selectAll.set(i, false);
				} else {
					selectAll.set(i, true);
				}
			}
			postToUi(new AddedRunnable() {
				@Override
				public void doWork() {
					// The copy is written back into the existing selectedItems instance, because
					// the adapters were built on that same list.
					selectedItems.clear();
					selectedItems.addAll(selectAll);
					loadingView.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
					if (currentCategory != FileListCategory.CONTACTS) {
						if (categoryAdapter != null) {
							categoryAdapter.notifyDataSetChanged();
						}
					} else {
						if (contactsAdapter != null) {
							contactsAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}

	private class SelectFilesTask implements Runnable {
		// true when every file is already checked, so the task clears the selection
		private boolean selecting;

		public SelectFilesTask(boolean flag) {
			selecting = flag;
		}

		@Override
		public void run() {
			// Walks fileNames and fileSelected by index, looking at each shown name afresh, so a
			// file deleted since the listing is skipped. Directories are never added to the
			// selection.
			final List selectAll = new ArrayList<Boolean>();
			final List selectedFiles = new ArrayList<FileInfo>();
			selectAll.addAll(fileSelected);
			long fileSize = 0;
			File selectedDirectory = new File(currentPath);
			File[] list = selectedDirectory.listFiles();
			// When the directory can no longer be listed, nothing is changed or posted.
			if (list != null) {
				for (int i = 0; i < selectAll.size(); i++) {
					File f = new File(currentPath, fileNames.get(i));
					FileInfo fileInfo = new FileManagerSelectInfo(
							f.getAbsolutePath(), f.length());
					// Clearing reports and removes every regular file, checked or not. Selecting
					// reports and adds only unchecked files, and sets selectedCount to
					// selectableCount.
					if (selecting) {
						selectedCount = 0;
						selectAll.set(i, false);
						if (!f.isDirectory()) {
							selectedFiles.add(fileInfo);
							fileSize += f.length();
							selectedFilePaths.remove(f.getAbsolutePath());
						}
					} else {
						if (f.isFile()) {
							selectedCount = selectableCount;
							boolean originalSelected = (Boolean) selectAll
									.get(i);
							if (!f.isDirectory() && !originalSelected) {
								selectedFiles.add(fileInfo);
								fileSize += f.length();
								selectedFilePaths.add(f.getAbsolutePath());
							}
							selectAll.set(i, true);
						}
					}
				}
				final long totalFileSize = fileSize;
				postToUi(new AddedRunnable() {
					@Override
					public void doWork() {
						// selecting is true when clearing, matching the true flag that
						// DeselectFilesCallback passes for removal.
						mainActivity.updateSelectedFiles(selecting, selectedFiles,
								totalFileSize);
						loadingView.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
						fileSelected.clear();
						fileSelected.addAll(selectAll);
						if (fileAdapter != null) {
							fileAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
}
