/*
 * Robolectric tests of WidgetConfigure and of the settings provider behind it. Choosing most
 * contacted stores type 1. Choosing favourites opens the contacts picker, stores type 0 with the
 * picked ids, and broadcasts the picks after a delay. The screen then finishes with a result
 * carrying the widget id. storedIds and storedType read through the ContentResolver, so they also
 * exercise the provider's URI parsing and widget filter; storedIds is shared with the other test
 * classes.
 */
package com.talletia.appwidget.contact;

import static com.talletia.appwidget.contact.HomeScreen.EDIT_CELL;
import static com.talletia.appwidget.contact.HomeScreen.PHONE_URIS;
import static com.talletia.appwidget.contact.HomeScreen.addContact;
import static com.talletia.appwidget.contact.HomeScreen.configure;
import static com.talletia.appwidget.contact.HomeScreen.host;
import static com.talletia.appwidget.contact.HomeScreen.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a widget up, and the settings store behind it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    @Before
    public void setUp() {
        HomeScreen.startPhone();
    }

    /** The contact ids stored for a widget, read from the settings store. */
    static List<Long> storedIds(int widgetId) {
        // The notify=false URI resolves to the widget table and this widget id, so other widgets'
        // rows never appear; rows come back in ascending id order.
        List<Long> ids = new ArrayList<Long>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactWidgetSettings.Widget.getContentUri(widgetId, false), new String[] { "id" },
                null, null, "id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private static int storedType(int widgetId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactWidgetSettings.Widgets.getContentUri(widgetId, false),
                new String[] { "widgetType" }, null, null, null);
        // Expects the widget's type row to exist, which every caller ensures by configuring the
        // widget first.
        c.moveToFirst();
        int type = c.getInt(0);
        c.close();
        return type;
    }

    private static WidgetConfigure open(int widgetId) {
        // Carries only the widget id; setup runs the activity through resume.
        return Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    }

    /** The set-up screen finished, handing the home screen this result and the widget's id. */
    private static void assertReturned(WidgetConfigure configure, int resultCode, int widgetId) {
        assertEquals(resultCode, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // isFinishing shows finish() was called after the result was set.
        assertTrue(configure.isFinishing());
    }

    private static Uri[] contacts(int count) {
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) {
            // Contacted 0 times, so these contacts can only appear as favourites.
            uris[i] = addContact("Contact " + i, 0);
        }
        return uris;
    }

    @Test
    public void mostContactedStoresTypeOneAndReturnsTheId() {
        WidgetConfigure configure = configure(5, R.id.widget_type_recent);

        // Most contacted is stored as 1, the value ContactWidgetSettings.Widgets documents.
        assertEquals(1, storedType(5));
        assertReturned(configure, Activity.RESULT_OK, 5);
    }

    @Test
    public void favouritesStoresThePicksAndSendsThemToTheWidget() {
        Uri ann = addContact("Ann", 0);
        Uri bob = addContact("Bob", 0);
        WidgetConfigure configure = open(6);
        // Favourites starts the picker for a result instead of finishing at once.
        configure.findViewById(R.id.widget_type_favorite).performClick();

        Intent picker = shadowOf(configure).getNextStartedActivityForResult().intent;
        assertEquals("com.android.contacts.action.GET_MULTIPLE_CONTACTS", picker.getAction());
        assertEquals(Contacts.CONTENT_ITEM_TYPE, picker.getType());
        Uri[] picks = { ann, bob };
        shadowOf(configure).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PHONE_URIS, picks));

        // Favourites is stored as type 0, and both picks are stored in id order.
        assertEquals(0, storedType(6));
        assertEquals(Arrays.asList(ContentUris.parseId(ann), ContentUris.parseId(bob)), storedIds(6));
        assertReturned(configure, Activity.RESULT_OK, 6);
        // No broadcast is sent yet right after the result: the load is posted for later.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // Within 500 ms of main-looper time the load broadcast is sent, with the widget id and the
        // very picks in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("contactwidget.intent.action.ACTION_LOAD_CONTACTS", load.getAction());
        assertEquals(6, load.getIntExtra("widgetid", -1));
        assertArrayEquals(picks, load.getParcelableArrayExtra("uris"));
    }

    @Test
    public void pickCountDecidesWhereThePicksAreStored() {
        // 10 to 29 picks are stored by LoadContactsTask, over 29 refused with the toast.
        configure(7, R.id.widget_type_favorite, contacts(12));
        // All 12 picks are stored.
        assertEquals(12, storedIds(7).size());

        // 30 picks are over 29: toast and nothing stored, yet the result is still OK, so the
        // widget is still added.
        WidgetConfigure configure = configure(8, R.id.widget_type_favorite, contacts(30));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contactsMaxNotify),
                ShadowToast.getTextOfLatestToast());
        assertTrue(storedIds(8).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
    }

    @Test
    public void cancelAndACancelledPickerReturnCanceled() {
        WidgetConfigure configure = open(3);
        // The cancel button returns CANCELED and finishes.
        configure.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());

        configure = open(4);
        configure.findViewById(R.id.widget_type_favorite).performClick();
        // A cancelled picker with null data also returns CANCELED, still with widget id 4.
        shadowOf(configure).receiveResult(shadowOf(configure).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertReturned(configure, Activity.RESULT_CANCELED, 4);
    }

    @Test
    public void eachWidgetShowsItsOwnContactsOnce() {
        Uri ann = addContact("Ann", 0);
        Uri bob = addContact("Bob", 0);
        // Ann picked twice gives one row and one cell; Bob shows only in widget 2, so the widget
        // filter keeps the two apart.
        configure(1, R.id.widget_type_favorite, ann, ann);
        configure(2, R.id.widget_type_favorite, bob);

        assertEquals(Arrays.asList("Ann", EDIT_CELL), shown(host(1)));
        assertEquals(Arrays.asList("Bob", EDIT_CELL), shown(host(2)));
    }

    @Test
    public void aWidgetWithNoSettingsShowsMostContacted() {
        addContact("Ann", 0);
        addContact("Bob", 2);

        // Widget 9 was never configured, yet it shows the contacted Bob; Ann, never contacted, is
        // left out.
        assertEquals(Arrays.asList("Bob", EDIT_CELL), shown(host(9)));
    }
}
