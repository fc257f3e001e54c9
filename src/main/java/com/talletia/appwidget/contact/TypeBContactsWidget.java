/*
 * A home-screen contacts widget view that shows a grid of contacts, either the ids stored for this
 * widget (favorite type) or the provider's frequently-contacted list minus the ids stored for this
 * widget (recent type). query() starts an AsyncQueryHandler query, and its cursor goes to
 * LoadContactsTask, which fills sContactItems with names and photos on a background thread under
 * that list's lock. setAdapter then rebuilds MyAdapter from the list. Broadcasts from the edit
 * screen load, add or remove items, and a ContentObserver triggers reloads. onAttachedToWindow
 * must resolve the widget id and type before the first onLayout schedules the first query. Grid
 * children play a three-step swing animation chained through onAnimationEnd.
 */
package com.talletia.appwidget.contact;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TypeBContactsWidget extends ZTEWidget2DBase implements View.OnTouchListener{
	private static final boolean DEBUG = false;
	private static final String TAG = "TypeBContactsWidget";
	/**
	 * Column order matters: LoadContactsTask reads the contact id of recent rows by position
	 * ID_COLUMN (1), which is Contacts._ID here.
	 */
	private static final String[] RECENT_CONTACT_PROJECTION = { Contacts.DISPLAY_NAME, Contacts._ID, Contacts.STARRED,
			Contacts.TIMES_CONTACTED };
	/**
	 * Substituted for a null display name so CONTACT_NAME_COMPARATOR, which calls toString on each
	 * name, never meets null.
	 */
	private static final String CONTACT_NAME_NULL = " ";
	/**
	 * The column that holds a contact id in this widget's settings rows, read back by
	 * getContactId.
	 */
	private static final String[] CONTACT_PROJECTION = { "id" };
	private static final String CONTACT_SELECTION = "times_contacted > 3";
	private static final String CONTACT_ORDERBY = "times_contacted DESC";
	private static final int NAME_COLUMN = 0;
	private static final int ID_COLUMN = 1;
	private static final int STARRED_COLUMN = 2;
	/**
	 * Pixel distance under which a move on the grid counts as a click in onTouch.
	 */
	private static final int CLICK_GAP = 10;
	/**
	 * On release, a vertical drag of at least 20 px either way starts the swing; for example, dy =
	 * -25 starts it and dy = 15 does not.
	 */
	private static final int TOUCH_THREHOLD = 20;
	/**
	 * Locale-aware collator for the current default locale, used to sort contacts by display name.
	 */
	private static final Collator sCollator = Collator.getInstance();
	private Animation mAnimationRotatel;
	private Animation mAnimationRotatem;
	private Animation mAnimationRotater;
	protected Context mContext;
	protected QueryHandler mQueryHandler;
	private ContactsGridView contactsGrid;
	private RelativeLayout noFavLayout;
	private TextView widgetLoad;
	private TextView noRecent;
	private ImageView noFavBtn;
	private ImageView favImg;
	/**
	 * True until the first onLayout pass looks up child views, registers the observer and either
	 * schedules a query or shows the existing list.
	 */
	private boolean mFirstStart = true;
	/**
	 * Set only by the three-argument constructor, so the swing on first layout plays only for
	 * views built that way; cleared once the swing starts or ends.
	 */
	private boolean firstAnimationStart = false;
	private float mPreviousX = 0;
	private float mPreviousY = 0;
	private long mPreviousTime = 0;
	/**
	 * Set by the observer so that onResume queries again and then resets it.
	 */
	private boolean dataChanged = false;
	private BaseAdapter mAdapter = null;
	private boolean mRegisterObserver = false;
	private Handler mHandler = new Handler();
	/**
	 * Durations in ms of the three swing steps: L (0 to 9 degrees), R (9 to -6 degrees) and M (-6
	 * back to 0), 950 ms in total.
	 */
	private int DURATIONL = 250;
	private int DURATIONR = 300;
	private int DURATIONM = 400;
	private float mAngleDegreeL = 9;
	private float mAngleDegreeR = 6;
	private boolean isClick = false;
	public static final int MODE_NORMAL = 1;
	public static final int MODE_EDIT = 2;

	/**
	 * MODE_EDIT adds delete buttons to items, swaps the button cell's icon and drops the button
	 * cell in recent mode.
	 */
	private int mMode = MODE_NORMAL;
	PopupWindow popup = null;
	/**
	 * -1 until onAttachedToWindow reads it from the host view (normal mode) or setWidgetId
	 * supplies it; broadcasts are matched against this value.
	 */
	private int mwidgetId = -1;
	private int mWidgetType = -1;

	public static final int TYPE_FAVORITE = 0;
	public static final int TYPE_RECENT = 1;
	private EditActivity mEditActivity = null;
	/**
	 * Parallel to sContactItems by index when refilled by the load tasks; removeContact keeps them
	 * aligned only in normal mode.
	 */
	ArrayList<CharSequence> sNames = new ArrayList<CharSequence>();
	ArrayList<Integer> sIds = new ArrayList<Integer>();
	/**
	 * Once set, the delayed query scheduled in onLayout does nothing, so a list already pushed in
	 * by setContactItems or a load broadcast is not overwritten.
	 */
	private boolean ignoreQuery = false;
	/**
	 * Shared by the UI thread and the load tasks; the load tasks, adapter reads and removals hold
	 * its monitor while they touch it.
	 */
	private ArrayList<ContactItem> sContactItems = new ArrayList<ContactItem>();
	private final BroadcastReceiver mContactChangedReceiver = new ContactChangedReceiver();
	/**
	 * Fires on changes to the strequent contacts URI; it marks the data stale and queries at once.
	 */
	private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			dataChanged = true;
			query();
		}
	};
	/**
	 * Orders items by display name using sCollator; names must be non-null.
	 */
	public static final Comparator<ContactItem> CONTACT_NAME_COMPARATOR = new Comparator<ContactItem>() {
		public final int compare(ContactItem a, ContactItem b) {
			return sCollator.compare(a.name.toString(), b.name.toString());
		}
	};

	/**
	 * Delegates with defStyle 0, so the swing on first layout is enabled.
	 */
	public TypeBContactsWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypeBContactsWidget(Context context) {
		super(context);
		mContext = context;
	}

	public TypeBContactsWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		firstAnimationStart = true;
	}

	/**
	 * get fav contact count
	 * 
	 * @return fav contact size
	 */
	public int getContactsCount() {
		// Counts only contacts; the adapter's extra button cell is not included.
		return sContactItems.size();
	}

	/**
	 * Registered again on each attach; onDelete unregisters it on detach.
	 */
	private void init() {
		Log.d(TAG, " this =" + this);
		IntentFilter filter = new IntentFilter("contactwidget.intent.action.ACTION_LOAD_CONTACTS");
		filter.addAction("contactwidget.intent.action.ACTION_ADD_CONTACTS");
		filter.addAction("contactwidget.intent.action.ACTION_DELETE_CONTACT");
		mContext.registerReceiver(mContactChangedReceiver, filter);
	}

	/**
	 * get current mode
	 * 
	 * @return current mode
	 */
	public int getMode() {
		return mMode;
	}

	/**
	 * set current mode
	 * 
	 * @param mode
	 *            value
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * set widget type
	 * 
	 * @param mWidgetTypeValue
	 *            widget type
	 */
	public void setWidgetType(int mWidgetTypeValue) {
		this.mWidgetType = mWidgetTypeValue;
	}

	/**
	 * Rebuilds sNames and sIds from sContactItems in its current order so the lists passed to the
	 * edit screen match the grid.
	 */
	private void reAddNameAndId() {
		sNames.clear();
		sIds.clear();
		for (int i = 0; i < sContactItems.size(); i++) {
			ContactItem contactitem = sContactItems.get(i);
			// Ids are narrowed from long to int because the intent extras carry an Integer list.
			sIds.add(new Integer((int) contactitem.id));
			sNames.add(contactitem.name);
		}

	}

	/**
	 * set current widget id
	 * 
	 * @param widgetId
	 *            widget id
	 */
	public void setWidgetId(int widgetId) {
		this.mwidgetId = widgetId;
	}

	/**
	 * get edit activity object
	 * 
	 * @return EditActivity object
	 */
	public EditActivity getEditActivity() {
		return mEditActivity;
	}

	/**
	 * set edit activity object
	 * 
	 * @param editActivity
	 */
	public void setEditActivity(EditActivity editActivity) {
		this.mEditActivity = editActivity;
	}

	/**
	 * set whether the next layout pass is the first one
	 * 
	 * @param firstStart
	 */
	public void setFirstStart(boolean firstStart) {
		this.mFirstStart = firstStart;
	}

	/**
	 * set all contact item to the widget
	 * 
	 * @param ids
	 *            contact id
	 * @param names
	 *            contact names
	 */
	public void setContactItems(ArrayList<Integer> ids, ArrayList<CharSequence> names) {
		// Blocks the delayed first query so this list is not replaced by stored data.
		ignoreQuery = true;
		sContactItems.clear();
		synchronized (sContactItems) {
			for (int i = 0; i < ids.size() && i < names.size(); i++) {
				ContactItem item = new ContactItem();
				item.id = ids.get(i);
				item.name = names.get(i).toString();
				sContactItems.add(item);
			}
		}

		// The list passed in is sContactItems itself, so the photo task fills photos in place and
		// then rebuilds the adapter sorted.
		new LoadContactsPhotoTask().execute(sContactItems);
	}

	/**
	 * The first pass does one-time setup; later passes only replay the swing while
	 * firstAnimationStart is still set.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Log.e(TAG, " w/h=" + this.getWidth() + "/ " + this.getHeight());
		if (mFirstStart) {
			if (getMode() == MODE_NORMAL) {
				// The added animation runs only in normal mode, not while the view is shown inside
				// the edit screen.
				AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.anim.widget_added);
				set.setTarget(this);
				set.start();
			}
			contactsGrid = (ContactsGridView) findViewById(R.id.typeb_contacts_grid);
			noFavLayout = (RelativeLayout) findViewById(R.id.typeb_contacts_no_data);
			noFavBtn = (ImageView) findViewById(R.id.typeb_contacts_addbtn);
			widgetLoad = (TextView) findViewById(R.id.typeb_contact_loading);
			noRecent = (TextView) findViewById(R.id.typeb_recent_contacts_no_data);
			if (mQueryHandler == null) {
				mQueryHandler = new QueryHandler(mContext.getContentResolver());
			}

			if (sContactItems != null) {
				Log.d(TAG, " mMode =" + mMode);
				// An empty list outside edit mode means nothing has been pushed in yet, so stored
				// data is loaded after 500 ms unless ignoreQuery is set by then.
				if (sContactItems.size() == 0 && mMode != MODE_EDIT) {
					Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (!ignoreQuery)
								query();
						}
					};
					handler.postDelayed(runnable, 500);

				} else {
					// Items are already present, as after setContactItems, so they are shown
					// sorted without a query.
					setAdapter(true);
				}
			}
			// Notifies only on the exact strequent URI (notifyForDescendants false).
			mContext.getContentResolver().registerContentObserver(Contacts.CONTENT_STREQUENT_URI, false,
					mContactObserver);
			mRegisterObserver = true;
			mFirstStart = false;
			contactsGrid.setOnTouchListener(this);

			noFavBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEditActivity.launchMultiplePhonePicker();
				}
			});
			noFavBtn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					performLongClick();
					return false;
				}
			});
		}

		// No swing while the grid has no cells or once the first swing has started.
		if (contactsGrid.getCount() == 0 || !firstAnimationStart)
			return;
		// Step L pivots at the child's top centre (0.5 width, 0 height); onAnimationEnd chains the
		// next step.
		mAnimationRotatel = new RotateAnimation(0, mAngleDegreeL, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0);
		mAnimationRotatel.setDuration(DURATIONL);
		mAnimationRotatel.setAnimationListener(this);
		mAnimationRotatel.setFillAfter(true);
		// Marks the grid as animating until step M ends.
		contactsGrid.setChildAnimating(true);

		for (int i = 0; i <= contactsGrid.getCount(); i++) {
			if (contactsGrid.getChildAt(i) == null)
				return;
			contactsGrid.getChildAt(i).startAnimation(mAnimationRotatel);
		}
		firstAnimationStart = false;
	}

	/**
	 * Builds a new MyAdapter on each call, sorting by name when enableSort is true, and then
	 * updates which of grid, empty-favorites layout and empty-recent text is visible.
	 */
	private void setAdapter(boolean enableSort) {
		if (contactsGrid == null) {
			Log.d(TAG, "setAdapter contactsGrid is NULL");
			contactsGrid = (ContactsGridView) findViewById(R.id.typeb_contacts_grid);
			noFavLayout = (RelativeLayout) findViewById(R.id.typeb_contacts_no_data);
			noFavBtn = (ImageView) findViewById(R.id.typeb_contacts_addbtn);
			widgetLoad = (TextView) findViewById(R.id.typeb_contact_loading);
			noRecent = (TextView) findViewById(R.id.typeb_recent_contacts_no_data);
		}

		if (mAdapter == null) {
			// On the first call only, the item click and long-click listeners are installed as
			// well.
			mAdapter = new MyAdapter(mContext, enableSort);
			contactsGrid.setAdapter(mAdapter);
			contactsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position sContactItems.size() is the button cell, which recent mode has none of
					// while editing. Any other position does nothing here.
					int btnIndex = sContactItems.size();
					if (position == btnIndex) {
						// In edit mode the button cell opens the phone picker; in normal mode it
						// opens EditActivity with the current list.
						if (mMode == MODE_EDIT) {
							mEditActivity.launchMultiplePhonePicker();
						} else {
							startEditActivity();
						}
					}
				}
			});
			contactsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					performLongClick();
					return false;
				}
			});

			// In favorite mode with an empty list, the grid and empty layout keep their current
			// visibility; only the loading and empty-recent views are hidden.
			if (mWidgetType == TYPE_FAVORITE) {
				if (sContactItems.size() != 0) {
					if (noFavLayout.getVisibility() == View.VISIBLE)
						noFavLayout.setVisibility(View.GONE);
					contactsGrid.setVisibility(View.VISIBLE);
				}
				widgetLoad.setVisibility(View.GONE);
				noRecent.setVisibility(View.GONE);
			} else {
				// Recent mode swaps the grid for the empty-recent text when there is nothing to
				// show.
				if (sContactItems.size() == 0) {
					if (contactsGrid.getVisibility() == View.VISIBLE)
						contactsGrid.setVisibility(View.GONE);
					noRecent.setVisibility(View.VISIBLE);
				} else {
					contactsGrid.setVisibility(View.VISIBLE);
					noRecent.setVisibility(View.GONE);
				}
				widgetLoad.setVisibility(View.GONE);
				noFavLayout.setVisibility(View.GONE);
			}
		} else {
			// Later calls replace the adapter but keep the listeners already on the grid.
			mAdapter = null;
			mAdapter = new MyAdapter(mContext, enableSort);
			contactsGrid.setAdapter(mAdapter);
			if (mWidgetType == TYPE_FAVORITE) {
				if (sContactItems.size() != 0) {
					if (noFavLayout.getVisibility() == View.VISIBLE)
						noFavLayout.setVisibility(View.GONE);
					contactsGrid.setVisibility(View.VISIBLE);
				}
				widgetLoad.setVisibility(View.GONE);
				noRecent.setVisibility(View.GONE);
			} else {
				if (sContactItems.size() == 0) {
					if (contactsGrid.getVisibility() == View.VISIBLE)
						contactsGrid.setVisibility(View.GONE);
					noRecent.setVisibility(View.VISIBLE);
				} else {
					contactsGrid.setVisibility(View.VISIBLE);
					noRecent.setVisibility(View.GONE);
				}
				widgetLoad.setVisibility(View.GONE);
				noFavLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The provider's frequently-contacted list, used as the source for the recent type.
	 */
	protected Uri resolveRecentIntent() {
		return Contacts.CONTENT_FREQUENT_URI;
	}

	/**
	 * The settings rows that list this widget's stored contact ids.
	 */
	protected Uri resolveIntent(int widgetid) {
		return ContactWidgetSettings.Widget.getContentUri(widgetid, false);
	}

	/**
	 * Reads the widgetType column from the first row of this widget's settings entry.
	 */
	private int getWidgetType(int widgetid) {
		Cursor cursor = null;
		// When the widget has no settings row, this defaults to TYPE_RECENT.
		int type = TYPE_RECENT;
		try {
			Uri uri = ContactWidgetSettings.Widgets.getContentUri(widgetid, false);
			cursor = mContext.getContentResolver().query(uri,
					new String[] { "widgetType" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int typeIndex = cursor.getColumnIndexOrThrow("widgetType");
				type = cursor.getInt(typeIndex);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return type;
	}

	/**
	 * Counts this widget's stored id rows; a null cursor gives 0.
	 */
	private int getBlackListCount(int widgetid) {
		Cursor cursor = null;
		int count = 0;
		try {
			Uri uri = ContactWidgetSettings.Widget.getContentUri(widgetid, false);
			cursor = mContext.getContentResolver().query(uri, new String[] { "id" },
					null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Builds a selection that keeps contacted contacts and excludes this widget's stored ids; for
	 * ids 5 and 8 it returns "times_contacted > 0 AND _id NOT IN (5,8)".
	 */
	private String getRecentWidgetWhere(int widgetid) {
		Cursor cursor = null;
		String where = Contacts.TIMES_CONTACTED + " > 0" + " AND " + Contacts._ID + " NOT IN (";
		try {
			Uri uri = ContactWidgetSettings.Widget.getContentUri(widgetid, false);
			cursor = mContext.getContentResolver().query(uri, new String[] { "id" },
					null, null, null);
			// With no stored rows the result is null, so the recent query runs with no selection
			// at all.
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToNext();
					int IdIndex = cursor.getColumnIndexOrThrow("id");
					where += cursor.getInt(IdIndex);
					// The last id closes the parenthesis; the others are followed by a comma.
					if (i == cursor.getCount() - 1) {
						where += ")";
					} else {
						where += ",";
					}
				}

			} else {
				where = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return where;
	}

	/**
	 * Picks the URI by widget type and starts an async query with token 0; the result reaches
	 * QueryHandler.onQueryComplete.
	 */
	private void query() {
		Uri uri;
		if (mWidgetType == TYPE_FAVORITE) {
			uri = resolveIntent(mwidgetId);
		} else {
			uri = resolveRecentIntent();
		}
		// Cancels any pending token-0 query so only the latest request's cursor is loaded.
		mQueryHandler.cancelOperation(0);
		if (mWidgetType == TYPE_FAVORITE) {
			mQueryHandler.startQuery(0, null, uri, CONTACT_PROJECTION, null, null, null);
		} else {
			// The row limit is the stored id count plus 10; for example, 3 stored ids give
			// limit=13.
			uri = uri.buildUpon().appendQueryParameter("limit",
					String.valueOf(getBlackListCount(mwidgetId) + 10)).build();
			mQueryHandler.startQuery(0, null, uri, RECENT_CONTACT_PROJECTION, getRecentWidgetWhere(mwidgetId), null,
					CONTACT_ORDERBY);
		}

	}

	/**
	 * Reads the photo blob from the contact's photo subdirectory and decodes it; returns null when
	 * there is no row.
	 */
	private Bitmap loadContactPhoto(long contactId, BitmapFactory.Options options) {
		Cursor cursor = null;
		Bitmap bitmap = null;
		try {
			// Load the contact's default photo
			Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
					Contacts.Photo.CONTENT_DIRECTORY);
			cursor = mContext.getContentResolver().query(photoUri, new String[] { Contacts.Photo.PHOTO }, null, null,
					null);
			if (cursor == null || !cursor.moveToFirst()) {
				return bitmap;
			}
			byte[] data = cursor.getBlob(0);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bitmap;
	}

	/**
	 * Returns the initial value when the contact has no row; a row with a null display name gives
	 * CONTACT_NAME_NULL.
	 */
	private String getContactName(long contactId) {
		Cursor cursor = null;
		String name = "";
		try {
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			cursor = mContext.getContentResolver().query(contactUri, new String[] { Contacts.DISPLAY_NAME }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {

				int nameIndex = cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
				name = cursor.getString(nameIndex);

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (name == null) {
			name = CONTACT_NAME_NULL;
		}
		return name;
	}

	/**
	 * True when the contact's row can still be read; used to drop stored ids of deleted contacts.
	 */
	private boolean contactExists(long contactId) {
		Cursor cursor = null;
		boolean exists = false;
		try {
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			cursor = mContext.getContentResolver().query(contactUri, new String[] { Contacts.DISPLAY_NAME }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				exists = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Removes the settings row whose id column equals dataId; exceptions from the delete are
	 * caught so the load loop carries on.
	 */
	private void deleteItemToWidget(int widgetId, long dataId) {
		Uri uri = ContactWidgetSettings.Widget.getContentUri(widgetId, false);
		String where = "id=" + dataId;
		try {
			mContext.getContentResolver().delete(uri, where, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the contact id from the "id" column of a settings cursor.
	 */
	private long getContactId(Cursor c) {
		int idIndex = c.getColumnIndexOrThrow("id");
		return c.getLong(idIndex);
	}

	/**
	 * Returns the STARRED value, or 0 when the contact has no row.
	 */
	private int getContactStarred(long contactId) {
		Cursor cursor = null;
		int starred = 0;
		try {
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			cursor = mContext.getContentResolver().query(contactUri, new String[] { Contacts.STARRED }, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int starredIndex = cursor.getColumnIndexOrThrow(Contacts.STARRED);
				starred = cursor.getInt(starredIndex);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return starred;
	}

	/**
	 * Opens the small quick-contact card anchored to the widget's on-screen bounds.
	 */
	private void viewContact(long id) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		Intent intent = new Intent(QuickContact.ACTION_QUICK_CONTACT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Rect r = new Rect();
		getGlobalVisibleRect(r);
		intent.setSourceBounds(r);
		intent.setData(uri);
		intent.putExtra(QuickContact.EXTRA_MODE, QuickContact.MODE_SMALL);
		mContext.startActivity(intent);
	}

	/**
	 * Passes the widget id, the type read fresh from settings, and the current names and ids to
	 * EditActivity.
	 */
	private void startEditActivity() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(mContext, EditActivity.class);
		Rect r = new Rect();
		this.getGlobalVisibleRect(r);
		intent.setSourceBounds(r);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mwidgetId);
		intent.putExtra("WIDGET_TYPE", getWidgetType(mwidgetId));
		// Refreshes sNames and sIds so they match sContactItems before they are put in the intent.
		reAddNameAndId();
		intent.putCharSequenceArrayListExtra("names", sNames);
		intent.putIntegerArrayListExtra("ids", sIds);
		mContext.startActivity(intent);
	}

	/**
	 * Starts the platform contacts entry activity; a missing or protected activity shows a toast
	 * instead.
	 */
	private void launchContactActivity() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(mContext, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Launcher does not have the permission to launch " + intent
					+ ". Make sure to create a MAIN intent-filter for the corresponding activity "
					+ "or use the exported attribute for this activity.", e);
		}
	}

	@Override
	public void onResume() {
		// Created here as well because onResume can run before the first onLayout.
		if (mQueryHandler == null)
			mQueryHandler = new QueryHandler(mContext.getContentResolver());
		if (dataChanged) {
			query();
			dataChanged = false;
		}
		// mAdapter is null until the first setAdapter call.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		// The base class's resume runs after this widget's refresh.
		super.onResume();
	}

	/**
	 * start the swing animation of the grid items after a vertical drag
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records the down point, tracks click versus drag on move, and on release or cancel
		// swings the children after a vertical drag; it returns false so the grid still handles
		// each event.
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			mPreviousY = y;
			mPreviousX = x;
			mPreviousTime = event.getDownTime();
		} else if (action == MotionEvent.ACTION_MOVE) {
			float dy = y - mPreviousY;
			// Only the horizontal distance is absolute; dy keeps its sign.
			float dx = Math.abs(x - mPreviousX);

			if (dx < CLICK_GAP && dy < CLICK_GAP) {
				isClick = true;
			} else {
				isClick = false;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			float dy = y - mPreviousY;

			// A short vertical drag or an empty grid ends handling here with no swing.
			if ((dy > -TOUCH_THREHOLD && dy < TOUCH_THREHOLD) || contactsGrid.getCount() == 0)
				return false;
			// This version of step L pivots at the child's top-left corner, unlike the one in
			// onLayout.
			mAnimationRotatel = new RotateAnimation(0, mAngleDegreeL, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mAnimationRotatel.setDuration(DURATIONL);
			mAnimationRotatel.setAnimationListener(this);
			mAnimationRotatel.setFillAfter(true);
			contactsGrid.setChildAnimating(true);
			// Only attached children are animated, so off-screen cells do not swing.
			for (int i = 0; i < contactsGrid.getChildCount(); i++)
				contactsGrid.getChildAt(i).startAnimation(mAnimationRotatel);
		}
		return false;

	}

	/**
	 * Finds the item through the parent ItemLayout's position set in getView and marks that
	 * contact as starred in the provider.
	 */
	View.OnClickListener contactFavIconListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				int position = ((ItemLayout) v.getParent()).getPosition();
				long id = sContactItems.get(position).id;

				Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);

				ContentValues values = new ContentValues(1);
				values.put(Contacts.STARRED, true);
				mContext.getContentResolver().update(contactUri, values, null, null);
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener contactPhotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				// The tag is the ContactItem that getView set on the photo view in normal mode.
				viewContact(((ContactItem) v.getTag()).id);
			} catch (Exception e) {
				Log.e(TAG, "can not view Contact!!");
			}
		}

	};

	/**
	 * In favorite mode the contact is removed from this widget's stored ids; in recent mode its id
	 * is stored instead, which the recent selection excludes.
	 */
	View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long id = ((ContactItem) v.getTag()).id;
			try {
				if (mWidgetType == TYPE_FAVORITE) {
					id = ((ContactItem) v.getTag()).id;
					mEditActivity.deleteItemToWidget(mwidgetId, id);
				} else {
					mEditActivity.addItemToWidget(mwidgetId, (int) id);
				}
				// The item is removed locally before the broadcast, so when this widget's own
				// receiver gets it, removeContact finds nothing and no second rebuild follows.
				removeContact((int) ((ContactItem) v.getTag()).id);
				setAdapter(false);
				Intent intentDelete = new Intent();
				intentDelete.setAction("contactwidget.intent.action.ACTION_DELETE_CONTACT");
				intentDelete.putExtra("widgetid", mwidgetId);
				intentDelete.putExtra("contactid", (int) id);
				mContext.sendBroadcast(intentDelete);
			} catch (Exception e) {
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mMode == MODE_NORMAL) {
			// In normal mode, walks up from the grandparent to the enclosing AppWidgetHostView to
			// get the app widget id; in edit mode the id given to setWidgetId is kept.
			View hostView = (View) ((View) getParent()).getParent();
			while (!(hostView instanceof AppWidgetHostView))
				hostView = (View) hostView.getParent();
			mwidgetId = ((AppWidgetHostView) hostView).getAppWidgetId();
		}
		init();
		mWidgetType = getWidgetType(mwidgetId);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters the observer and receiver through onDelete, balancing the registrations made
		// on attach and first layout.
		super.onDetachedFromWindow();
		onDelete();
	}

	private boolean is24Hour() {
		return DateFormat.is24HourFormat(mContext);
	}

	/**
	 * Shows one cell per contact plus, except in recent edit mode, a trailing button cell; cells
	 * bind to the outer sContactItems, mode and listeners.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private class ViewHolder {
			ImageView contactPhoto;
			TextView contactName;
			View deleteButton;
			ImageView contactFavIcon;
			FrameLayout nameBg;

		};

		/**
		 * Initializes MyAdapter
		 * 
		 * @param context
		 */
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * Sorting happens once here under the list lock; a failure is logged and the list keeps
		 * its order.
		 */
		public MyAdapter(Context context, boolean enableSort) {
			mInflater = LayoutInflater.from(context);
			if (enableSort) {
				synchronized (sContactItems) {
					try {
						Collections.sort(sContactItems, CONTACT_NAME_COMPARATOR);
					} catch (Exception e) {
						Log.d(TAG, "widget type=" + mWidgetType);
						Log.w("TAG", "e = " + e);
					}
				}
			}

		}

		@Override
		public int getCount() {
			// One extra cell at position size() holds the add or edit button. The only exception
			// is recent mode while editing, which has no button. The lock waits out a load task's
			// fill.
			synchronized (sContactItems) {
				if (mWidgetType == TYPE_RECENT && mMode == MODE_EDIT)
					return sContactItems.size();
				return sContactItems.size() + 1;
			}
		}

		@Override
		public Object getItem(int position) {
			return sContactItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable across rebuilds.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			ContactItem contactitem = null;
			synchronized (sContactItems) {
				if (position < sContactItems.size()) {
					contactitem = sContactItems.get(position);
				}
			}
			long id = -1;
			if (contactitem != null) {
				id = contactitem.id;
			}

			View contactsLayout = null;
			if ((contactitem != null) && (contactitem.photo != null)) {
				contactsLayout = mInflater.inflate(R.layout.typeb_contacts_contact_item, null);
			} else if (convertView == null || position == sContactItems.size()) {
				contactsLayout = mInflater.inflate(R.layout.typeb_contacts_contact_item, null);
			} else {
				contactsLayout = convertView;
			}
			holder = new ViewHolder();
			holder.contactPhoto = (ImageView) contactsLayout.findViewById(R.id.typeb_contacts_item_photo);
			holder.contactName = (TextView) contactsLayout.findViewById(R.id.typeb_contacts_item_name);
			holder.contactFavIcon = (ImageView) contactsLayout.findViewById(R.id.typeb_contacts_item_favicon);
			holder.deleteButton = contactsLayout.findViewById(R.id.typeb_contacts_item_delete);
			((ItemLayout) contactsLayout).setPosition(position);
			// The button cell shows the add icon in edit mode and the edit icon in normal mode,
			// with no delete button.
			if (position == sContactItems.size()) {
				if (mMode == MODE_EDIT)
					holder.contactPhoto.setBackgroundResource(R.drawable.typeb_contacts_addin_normal);
				else
					holder.contactPhoto.setBackgroundResource(R.drawable.typeb_contacts_edit_normal);
				holder.deleteButton.setVisibility(View.INVISIBLE);
				holder.contactPhoto.setVisibility(View.VISIBLE);
				holder.contactFavIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.contactFavIcon.setVisibility(View.INVISIBLE);
				// Edit mode wires the delete button; normal mode wires the photo to open the
				// contact; the tag is the item for either listener.
				if (mMode == MODE_EDIT) {
					holder.deleteButton.setOnClickListener(deleteListener);
					holder.deleteButton.setTag(contactitem);
				} else {
					holder.contactPhoto.setOnClickListener(contactPhotoListener);
					holder.contactPhoto.setTag(contactitem);
				}
				Bitmap photo = null;
				String name = null;
				if (contactitem != null) {
					photo = contactitem.photo;
					name = contactitem.name;
				}
				if (photo != null) {
					// Clears any resource background before setting the photo drawable.
					holder.contactPhoto.setBackgroundResource(0);
					Drawable d = new BitmapDrawable(photo);
					holder.contactPhoto.setBackgroundDrawable(d);
				} else {
					holder.contactPhoto.setImageResource(R.drawable.typeb_contacts_default_photo);
				}
				holder.contactName.setText(name);
				if (mMode == MODE_EDIT) {
					holder.deleteButton.setVisibility(View.VISIBLE);
				} else {
					holder.deleteButton.setVisibility(View.INVISIBLE);
				}
			}
			return contactsLayout;
		}
	}

	/**
	 * Hands each finished cursor to a LoadContactsTask and re-queries after an update or delete
	 * issued through this handler completes.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			synchronized (this) {
				// The task owns the cursor from here and closes it when done.
				new LoadContactsTask().execute(c);
			}

		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			query();
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			query();
		}
	}

	@Override
	public void onDelete() {
		super.onDelete();
		if (mContactObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mContactObserver);
		}
		if (mContactChangedReceiver != null) {
			mContext.unregisterReceiver(mContactChangedReceiver);
		}

	}

	/**
	 * Loads photos for an existing list in place under that list's lock, then rebuilds the adapter
	 * sorted.
	 */
	class LoadContactsPhotoTask extends AsyncTask<ArrayList<ContactItem>, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(ArrayList<ContactItem>... params) {
			// The caller passes sContactItems, so this lock is the same monitor the adapter and
			// removals use.
			ArrayList<ContactItem> contactItems = params[0];
			synchronized (contactItems) {
				for (int i = 0; i < contactItems.size(); i++) {
					ContactItem item = contactItems.get(i);
					item.photo = loadContactPhoto(item.id, null);
				}
			}
			return "task done!!";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			setAdapter(false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setAdapter(true);
		}
	}

	class LoadContactsTask extends AsyncTask<Cursor, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Clears and refills sContactItems, sIds and sNames from the cursor under the list lock; a
		 * null cursor leaves all three empty.
		 */
		@Override
		protected String doInBackground(Cursor... params) {
			synchronized (sContactItems) {
				sContactItems.clear();
				sIds.clear();
				sNames.clear();
				Cursor c = params[0];
				if (c == null) {
					return "task done!!";
				}
				int j = 1;
				try {
					for (int i = 0; i < c.getCount(); i++) {
						// Progress is published every 20 rows, at i = 20, 40, 60. Each one
						// rebuilds the adapter without sorting; its reads wait for this lock, so
						// the list shows whole before the final sorted pass.
						if (i == 20 * j) {
							j++;
							publishProgress(i);
						}
						long id = -1;
						// When the cursor runs out early the row is skipped and nothing is added.
						if (c.moveToNext()) {

							// Favorite rows give the id from the "id" column; recent rows give it
							// from ID_COLUMN of RECENT_CONTACT_PROJECTION.
							if (mWidgetType == TYPE_FAVORITE) {
								id = getContactId(c);
							} else {
								id = c.getInt(ID_COLUMN);
							}

							if (contactExists(id)) {
								ContactItem contactitem = new ContactItem();
								contactitem.id = id;
								contactitem.photo = loadContactPhoto(id, null);
								contactitem.name = getContactName(id);
								sNames.add(contactitem.name);
								sIds.add(new Integer((int) id));
								sContactItems.add(contactitem);
							} else {
								// A stored id whose contact no longer exists is removed from this
								// widget's settings.
								deleteItemToWidget(mwidgetId, id);
							}
						}
					}
				} finally {
					c.close();
				}
				return "task done!!";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			setAdapter(false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The final pass sorts by name.
			setAdapter(true);
		}
	}

	/**
	 * Appends contacts from a URI array to the current list, skipping unparsable URIs and ids
	 * already present; the caller clears the list first for a full load.
	 */
	class LoadContactsTaskFirst extends AsyncTask<Parcelable[], Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Parcelable[]... params) {
			Parcelable[] uris = params[0];
			synchronized (sContactItems) {
				if (uris == null) {
					return "task done!!";
				}
				int i = 0;
				int j = 1;
				for (Parcelable p : uris) {
					// i counts every input entry, skipped ones included, so progress comes every
					// 20 entries read.
					if (i == 20 * j) {
						j++;
						publishProgress(i);
					}
					long id = parseContactId(p);
					if (id < 0) {
						i++;
						continue;
					}
					// The duplicate check runs inside the list lock this task holds.
					if (!hasContact((int) id)) {
						ContactItem contactitem = new ContactItem();
						contactitem.id = id;
						contactitem.photo = loadContactPhoto(id, null);
						contactitem.name = getContactName(id);
						sNames.add(contactitem.name);
						sIds.add(new Integer((int) id));
						sContactItems.add(contactitem);
					}
					i++;
				}
			}
			return "task done!!";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			setAdapter(false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setAdapter(true);
		}
	}

	/**
	 * Chains the swing L to R to M; when M ends it clears the animating flag, and any other
	 * animation goes to the base class.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation.equals(mAnimationRotatel)) {
			// Step R runs from 9 to -6 degrees over 300 ms with a strong deceleration.
			mAnimationRotater = new RotateAnimation(mAngleDegreeL, -mAngleDegreeR, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0);
			mAnimationRotater.setDuration(DURATIONR);
			mAnimationRotater.setInterpolator(new DecelerateInterpolator(3.0f));
			mAnimationRotater.setAnimationListener(this);
			mAnimationRotater.setFillAfter(true);
			for (int i = 0; i <= contactsGrid.getCount(); i++) {
				if (contactsGrid.getChildAt(i) == null)
					return;
				contactsGrid.getChildAt(i).startAnimation(mAnimationRotater);
			}
		} else if (animation.equals(mAnimationRotater)) {
			// Step M returns from -6 to 0 degrees over 400 ms.
			mAnimationRotatem = new RotateAnimation(-mAngleDegreeR, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0);
			mAnimationRotatem.setDuration(DURATIONM);
			mAnimationRotatem.setInterpolator(new DecelerateInterpolator(3.0f));
			mAnimationRotatem.setAnimationListener(this);
			mAnimationRotatem.setFillAfter(true);
			for (int i = 0; i <= contactsGrid.getCount(); i++) {
				if (contactsGrid.getChildAt(i) == null)
					return;
				contactsGrid.getChildAt(i).startAnimation(mAnimationRotatem);
			}
		} else if (animation.equals(mAnimationRotatem)) {
			contactsGrid.setChildAnimating(false);
			firstAnimationStart = false;
		} else {
			// The base class's own swing, which the home screen starts.
			super.onAnimationEnd(animation);
		}
	}

	/**
	 * One grid entry; photo is null until loaded, and then getView shows the default photo.
	 */
	private class ContactItem {
		long id;
		String name;
		Bitmap photo;
	}

	/**
	 * Acts only on broadcasts whose widgetid extra matches this widget; LOAD replaces the list,
	 * ADD appends and DELETE removes one contact.
	 */
	private class ContactChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int widgetid = intent.getIntExtra("widgetid", -1);
			if (widgetid == mwidgetId) {
				if ("contactwidget.intent.action.ACTION_LOAD_CONTACTS".equals(action)) {
					// Set before the null check, so even an empty load stops the delayed first
					// query.
					ignoreQuery = true;
					Parcelable[] uris = intent.getParcelableArrayExtra("uris");
					if (uris == null) {
						return;
					}
					// At most 29 contacts are accepted: 25 existing plus 5 new (30) is refused
					// with a toast, while 20 plus 9 (29) is loaded.
					if ((uris.length + sContactItems.size()) > 29) {
						Log.e(TAG, "uris.length" + uris.length);
						Log.e(TAG, "sContactItems.length" + sContactItems.size());
						setAdapter(false);
						Toast.makeText(mContext, R.string.contactsMaxNotify, Toast.LENGTH_SHORT).show();
					} else {
						synchronized (sContactItems) {
							sContactItems.clear();
						}
						new LoadContactsTaskFirst().execute(uris);
					}

				} else if ("contactwidget.intent.action.ACTION_ADD_CONTACTS".equals(action)) {
					Parcelable[] uris = intent.getParcelableArrayExtra("uris");
					if (uris == null) {
						return;
					}
					if ((uris.length + sContactItems.size()) > 29) {
						Log.e(TAG, "uris.length" + uris.length);
						Log.e(TAG, "sContactItems.length" + sContactItems.size());
						setAdapter(false);
						Toast.makeText(mContext, R.string.contactsMaxNotify, Toast.LENGTH_SHORT).show();
					} else {
						new LoadContactsTaskFirst().execute(uris);
					}

				} else if ("contactwidget.intent.action.ACTION_DELETE_CONTACT".equals(action)) {
					int contactid = intent.getIntExtra("contactid", -1);
					// The adapter is rebuilt and sorted only when the contact was actually in the
					// list.
					if (removeContact(contactid)) {
						setAdapter(true);
					}
				}
			}
		}

	}

	/**
	 * remove contact
	 * 
	 * @param id
	 * @return true:remove ok, false:remove fail;
	 */
	public boolean removeContact(int id) {

		// Scans from the end and removes only the last match; sNames and sIds are trimmed at the
		// same index in normal mode only.
		synchronized (sContactItems) {
			for (int i = sContactItems.size() - 1; i >= 0; i--) {
				ContactItem contact = sContactItems.get(i);
				if (id == contact.id) {
					sContactItems.remove(i);
					if (mMode == MODE_NORMAL) {
						sNames.remove(i);
						sIds.remove(i);
					}
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Parses the last path segment as a contact id; a URI ending in 42 gives 42, while a non-Uri,
	 * a missing segment, non-numeric text, a value outside int range or a negative number gives
	 * -1.
	 */
	private long parseContactId(Parcelable p) {
		if (!(p instanceof Uri)) {
			return -1;
		}
		String segment = ((Uri) p).getLastPathSegment();
		if (segment == null) {
			return -1;
		}
		try {
			long id = Integer.valueOf(segment);
			return id < 0 ? -1 : id;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * is contact in the list
	 * 
	 * @param id
	 * @return true:in the list. false:not.
	 */
	public boolean hasContact(int id) {
		// Compares the int id with each item's long id; not locked itself, so callers hold the
		// list lock, as LoadContactsTaskFirst does.
		for (int i = sContactItems.size() - 1; i >= 0; i--) {
			ContactItem contact = sContactItems.get(i);
			if (id == contact.id) {
				return true;
			}
		}
		return false;
	}
}
