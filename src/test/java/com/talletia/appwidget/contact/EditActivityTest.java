/*
 * Robolectric tests of the edit path. Tapping a home-screen widget's last cell starts EditActivity
 * with the shown contacts. On the edit screen, delete buttons and the contact picker change the
 * settings store and what both the edit and home views show. setUp starts from
 * HomeScreen.startPhone. A favourites edit view ends in an add cell that opens the picker; a
 * most-contacted one has no such cell, and deleting there stores the contact as hidden instead of
 * removing a row.
 */
package com.talletia.appwidget.contact;

import static com.talletia.appwidget.contact.HomeScreen.ADD_CELL;
import static com.talletia.appwidget.contact.HomeScreen.EDIT_CELL;
import static com.talletia.appwidget.contact.HomeScreen.PHONE_URIS;
import static com.talletia.appwidget.contact.HomeScreen.addContact;
import static com.talletia.appwidget.contact.HomeScreen.configure;
import static com.talletia.appwidget.contact.HomeScreen.host;
import static com.talletia.appwidget.contact.HomeScreen.settle;
import static com.talletia.appwidget.contact.HomeScreen.shown;
import static com.talletia.appwidget.contact.WidgetConfigureTest.storedIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The widget's edit cell and the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Before
    public void setUp() {
        HomeScreen.startPhone();
    }

    private static void tapCell(TypeBContactsWidget widget, int cell) {
        GridView grid = (GridView) widget.findViewById(R.id.typeb_contacts_grid);
        // View, position and id are all the cell index; getChildAt gives a laid-out child only, so
        // the index must be on screen.
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
    }

    private static void tapDelete(TypeBContactsWidget widget, int cell) {
        GridView grid = (GridView) widget.findViewById(R.id.typeb_contacts_grid);
        grid.getChildAt(cell).findViewById(R.id.typeb_contacts_item_delete).performClick();
        // Lets the store change and the views' new queries finish before the caller asserts.
        settle();
    }

    /** Taps the home-screen widget's edit cell and starts the edit screen it asks for. */
    private static EditActivity edit(TypeBContactsWidget widget) {
        // The edit cell is last: with two contacts shown it sits at index 2.
        tapCell(widget, shown(widget).size() - 1);
        // Under Robolectric the tap only records the intent, so the activity is built from it
        // here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        settle();
        return edit;
    }

    private static TypeBContactsWidget editView(Activity edit) {
        return (TypeBContactsWidget) edit.findViewById(R.id.typeb_contacts_widget);
    }

    /**
     * The trailing numeric id of a contact URI.
     */
    private static long id(Uri contact) {
        return ContentUris.parseId(contact);
    }

    @Test
    public void editCellOpensTheEditScreenWithTheShownContacts() {
        Uri bob = addContact("Bob", 0);
        Uri ann = addContact("Ann", 0);
        // Bob is added first, yet the intent lists Ann first: both lists follow the shown name
        // order.
        configure(1, R.id.widget_type_favorite, bob, ann);

        tapCell(host(1), 2);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(TypeBContactsWidget.TYPE_FAVORITE, intent.getIntExtra("WIDGET_TYPE", -1));
        assertEquals(Arrays.asList("Ann", "Bob"), intent.getCharSequenceArrayListExtra("names"));
        // The ids travel as an Integer list, so the long ids are narrowed to int to compare.
        assertEquals(Arrays.asList((int) id(ann), (int) id(bob)), intent.getIntegerArrayListExtra("ids"));
    }

    @Test
    public void editScreenDeletesAndAddsFavouritesInBothViews() {
        Uri ann = addContact("Ann", 0);
        Uri bob = addContact("Bob", 0);
        Uri cid = addContact("Cid", 0);
        configure(1, R.id.widget_type_favorite, ann, bob);
        TypeBContactsWidget home = host(1);
        EditActivity edit = edit(home);
        TypeBContactsWidget editView = editView(edit);
        // In edit mode the last cell is the add cell instead of the edit cell.
        assertEquals(Arrays.asList("Ann", "Bob", ADD_CELL), shown(editView));
        GridView grid = (GridView) editView.findViewById(R.id.typeb_contacts_grid);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.typeb_contacts_item_delete).getVisibility());

        tapDelete(editView, 0);
        // Ann's row is gone, and both views drop her after the settle in tapDelete.
        assertEquals(Arrays.asList(id(bob)), storedIds(1));
        assertEquals(Arrays.asList("Bob", ADD_CELL), shown(editView));
        assertEquals(Arrays.asList("Bob", EDIT_CELL), shown(home));

        // After the delete, the add cell has moved to index 1.
        tapCell(editView, 1);
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.contacts.action.GET_MULTIPLE_CONTACTS", picker.getAction());
        // Bob is picked again. 1 shown plus 2 picks is under 29, and the unique pair keeps a
        // single Bob row.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PHONE_URIS, new Uri[] { cid, bob }));
        settle();
        // storedIds sorts by id, so this also shows no second Bob row.
        assertEquals(Arrays.asList(id(bob), id(cid)), storedIds(1));
        assertEquals(Arrays.asList("Bob", "Cid", ADD_CELL), shown(editView));
        assertEquals(Arrays.asList("Bob", "Cid", EDIT_CELL), shown(home));
    }

    @Test
    public void editScreenRefusesPicksOverTwentyNine() {
        Uri ann = addContact("Ann", 0);
        Uri[] picks = { addContact("Bob", 0), addContact("Cid", 0) };
        configure(1, R.id.widget_type_favorite);
        // The 28 contacts come only through the intent; none are stored, since configure got no
        // picks.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra("WIDGET_TYPE", TypeBContactsWidget.TYPE_FAVORITE)
                .putIntegerArrayListExtra("ids", new ArrayList<Integer>(Collections.nCopies(28, (int) id(ann))))
                .putCharSequenceArrayListExtra("names", new ArrayList<CharSequence>(Collections.nCopies(28, "Ann")));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        settle();

        edit.launchMultiplePhonePicker();
        // The started intent is the picker, answered with two picks: 28 plus 2 is 30, over 29.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PHONE_URIS, picks));
        settle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contactsMaxNotify),
                ShadowToast.getTextOfLatestToast());
        // Nothing stored and the count still 28 show the refused batch was dropped whole.
        assertTrue(storedIds(1).isEmpty());
        assertEquals(28, editView(edit).getContactsCount());
    }

    @Test
    public void deletingAMostContactedContactHidesIt() {
        // Ann is contacted twice and Bob once; the edit view still lists them by name.
        Uri ann = addContact("Ann", 2);
        addContact("Bob", 1);
        configure(4, R.id.widget_type_recent);
        TypeBContactsWidget home = host(4);
        EditActivity edit = edit(home);
        TypeBContactsWidget editView = editView(edit);
        assertEquals(Arrays.asList("Ann", "Bob"), shown(editView));
        // No add cell here: the last contact is no button.
        tapCell(editView, 1);
        assertNull(shadowOf(edit).getNextStartedActivity());

        tapDelete(editView, 0);
        // In a most-contacted widget the delete stores Ann's id as hidden rather than removing a
        // row.
        assertEquals(Arrays.asList(id(ann)), storedIds(4));
        assertEquals(Arrays.asList("Bob"), shown(editView));
        assertEquals(Arrays.asList("Bob", EDIT_CELL), shown(home));

        // A new contacted contact shows on the home view after the settle, while Ann stays hidden.
        addContact("Cid", 1);
        settle();
        assertEquals(Arrays.asList("Bob", "Cid", EDIT_CELL), shown(home));
    }
}
