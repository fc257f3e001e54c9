/*
 * Robolectric tests of how a hosted widget fills its grid. Favourites come from the settings
 * store, sorted by name, without ids the contacts store lacks, and a load broadcast reaches only
 * the widget it names. Most-contacted widgets show the top contacted people minus hidden ones,
 * sorted by name, or a no-recent text when nobody was contacted. A photo tap starts Quick Contact,
 * and contact changes or a resume make the widget query again.
 */
package com.talletia.appwidget.contact;

import static com.talletia.appwidget.contact.HomeScreen.EDIT_CELL;
import static com.talletia.appwidget.contact.HomeScreen.addContact;
import static com.talletia.appwidget.contact.HomeScreen.configure;
import static com.talletia.appwidget.contact.HomeScreen.host;
import static com.talletia.appwidget.contact.HomeScreen.settle;
import static com.talletia.appwidget.contact.HomeScreen.shown;
import static com.talletia.appwidget.contact.WidgetConfigureTest.storedIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The widget on the home screen: its contacts, Quick Contact and queries again after changes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HomeScreen.startPhone();
    }

    /**
     * The photo ImageView of the cell at that grid position.
     */
    private static ImageView photo(TypeBContactsWidget widget, int cell) {
        GridView grid = (GridView) widget.findViewById(R.id.typeb_contacts_grid);
        return (ImageView) grid.getChildAt(cell).findViewById(R.id.typeb_contacts_item_photo);
    }

    private void load(int widgetId, Uri... uris) {
        // The same action and extras WidgetConfigure broadcasts after a favourites pick.
        app.sendBroadcast(new Intent("contactwidget.intent.action.ACTION_LOAD_CONTACTS")
                .putExtra("widgetid", widgetId).putExtra("uris", uris));
        settle();
    }

    @Test
    public void favouritesShowStoredContactsSortedAndDropThoseThePhoneLost() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG gives Zoe a stored photo; Adam, from addContact, has none.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues zoe = new ContentValues();
        zoe.put(Contacts.DISPLAY_NAME, "Zoe");
        zoe.put(Contacts.Photo.PHOTO, png.toByteArray());
        Uri zoeUri = app.getContentResolver().insert(Contacts.CONTENT_URI, zoe);
        Uri adam = addContact("Adam", 0);
        // Contact id 99 exists nowhere: it is neither shown nor stored.
        configure(1, R.id.widget_type_favorite, zoeUri, adam,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, 99));

        TypeBContactsWidget widget = host(1);

        // Adam comes first by name although Zoe was picked first.
        assertEquals(Arrays.asList("Adam", "Zoe", EDIT_CELL), shown(widget));
        assertEquals(Arrays.asList(ContentUris.parseId(zoeUri), ContentUris.parseId(adam)), storedIds(1));
        // With no photo, Adam's cell shows the default drawable; Zoe's photo becomes the
        // background as a BitmapDrawable.
        assertEquals(R.drawable.typeb_contacts_default_photo,
                shadowOf(photo(widget, 0).getDrawable()).getCreatedFromResId());
        assertTrue(photo(widget, 1).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void loadBroadcastLoadsThePicksOfItsOwnWidget() {
        configure(1, R.id.widget_type_favorite, addContact("Ann", 0));
        TypeBContactsWidget widget = host(1);
        Uri bob = addContact("Bob", 0);
        Uri cid = addContact("Cid", 0);

        load(2, bob);
        // The broadcast for widget 2 leaves widget 1 as it was.
        assertEquals(Arrays.asList("Ann", EDIT_CELL), shown(widget));
        load(1, cid, bob);
        // Loading Cid and Bob leaves only those picks shown, sorted by name; Ann is no longer
        // shown.
        assertEquals(Arrays.asList("Bob", "Cid", EDIT_CELL), shown(widget));

        Uri[] tooMany = new Uri[28];
        Arrays.fill(tooMany, bob);
        // 28 more picks are refused with the toast, and the shown list is unchanged.
        load(1, tooMany);
        assertEquals(app.getString(R.string.contactsMaxNotify), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bob", "Cid", EDIT_CELL), shown(widget));
    }

    @Test
    public void mostContactedShowsTheTopContactedByNameWithoutHiddenOnes() {
        // Contact i is contacted i times and named from 'M' (1) down to 'A' (13).
        List<String> expected = new ArrayList<String>();
        // Ends as the URI of the last contact added, 'A', contacted 13 times.
        Uri mostContacted = null;
        for (int i = 1; i <= 13; i++) {
            mostContacted = addContact(String.valueOf((char) ('N' - i)), i);
        }
        // Never contacted, so it cannot rank among the most contacted.
        addContact("Never", 0);
        configure(3, R.id.widget_type_recent);
        ((ContactWidgetApplication) app).getProvider()
                .addItemToWidget(3, (int) ContentUris.parseId(mostContacted));

        // 'A' is hidden, so 11 of the others are taken, most contacted first: 'M' is left out.
        for (char c = 'B'; c <= 'L'; c++) {
            expected.add(String.valueOf(c));
        }
        expected.add(EDIT_CELL);
        // B through L is 11 names by name order, then the edit cell.
        assertEquals(expected, shown(host(3)));
    }

    @Test
    public void mostContactedWithNoneContactedShowsTheNoRecentText() {
        addContact("Ann", 0);
        configure(3, R.id.widget_type_recent);

        // Only the text is shown, with no edit cell.
        assertEquals(Arrays.asList(app.getString(R.string.no_recent_contacts)), shown(host(3)));
    }

    @Test
    public void photoTapOpensQuickContact() {
        Uri ann = addContact("Ann", 0);
        configure(1, R.id.widget_type_favorite, ann);

        photo(host(1), 0).performClick();

        Intent quick = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        // The intent's data is the contact's own URI.
        assertEquals(ann, quick.getData());
    }

    @Test
    public void contactsChangeAndResumeQueryAgain() {
        // A resume before the first load has set the grid's adapter.
        ((TypeBContactsWidget) LayoutInflater.from(app).inflate(R.layout.typeb_contacts_widget, null)
                .findViewById(R.id.typeb_contacts_widget)).onResume();
        addContact("Ann", 1);
        configure(3, R.id.widget_type_recent);
        TypeBContactsWidget widget = host(3);

        Uri bob = addContact("Bob", 4);
        settle();
        // The new contacted contact shows after the settle, sorted by name, without another
        // configure.
        assertEquals(Arrays.asList("Ann", "Bob", EDIT_CELL), shown(widget));

        // Hidden without a change notice: only the query on resume sees it.
        ((ContactWidgetApplication) app).getProvider().addItemToWidget(3, (int) ContentUris.parseId(bob));
        // The resume makes the widget query again, so Bob, hidden above, drops out.
        widget.onResume();
        settle();
        assertEquals(Arrays.asList("Ann", EDIT_CELL), shown(widget));
    }
}
