package com.talletia.appwidget.contact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stand-in for the home screen (launcher) that hosts the widget, and the start:
 *   mvn -q test -Dtest=HomeScreen [-Dcontacts=FILE] [-Dtype=favorite|recent] [-Dpick=1,3]
 * It fills the phone's contacts (one "name;times contacted" a line, ids from 1), sets a widget up
 * through WidgetConfigure, answering the picker on the Contacts app's behalf, hosts the widget
 * view in an AppWidgetHostView and prints what the widget shows. The tests host it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    public static final String PHONE_URIS = "com.android.contacts.extra.PHONE_URIS";
    public static final String EDIT_CELL = "[edit]";
    public static final String ADD_CELL = "[add]";

    /** Puts the contacts stand-in in place and runs the app's background tasks as they start. */
    public static void startPhone() {
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static Uri addContact(String name, int timesContacted) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(Contacts.TIMES_CONTACTED, timesContacted);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Contacts.CONTENT_URI, values);
    }

    /** Adds a widget as the home screen does: WidgetConfigure, and the picker's answer. */
    public static WidgetConfigure configure(int widgetId, int typeId, Uri... picks) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
        configure.findViewById(typeId).performClick();
        Intent picker = shadowOf(configure).getNextStartedActivity();
        if (picker != null) {
            shadowOf(configure).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(PHONE_URIS, picks));
        }
        settle();
        return configure;
    }

    /** Inflates the widget layout into a host view with the widget's id, shows it, lets it load. */
    public static TypeBContactsWidget host(int widgetId) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppWidgetHostView hostView = new AppWidgetHostView(home);
        hostView.setAppWidget(widgetId, null);
        LayoutInflater.from(home).inflate(R.layout.typeb_contacts_widget, hostView, true);
        home.setContentView(hostView);
        settle();
        return (TypeBContactsWidget) hostView.findViewById(R.id.typeb_contacts_widget);
    }

    /** Runs the main thread's posted work, broadcasts and animations, for two seconds. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Each cell in order, a contact's name or the edit (add, in edit mode) cell, or the empty text. */
    public static List<String> shown(TypeBContactsWidget widget) {
        String button = widget.getMode() == TypeBContactsWidget.MODE_EDIT ? ADD_CELL : EDIT_CELL;
        List<String> cells = new ArrayList<String>();
        TextView noRecent = (TextView) widget.findViewById(R.id.typeb_recent_contacts_no_data);
        if (noRecent.getVisibility() == View.VISIBLE) {
            cells.add(noRecent.getText().toString());
            return cells;
        }
        GridView grid = (GridView) widget.findViewById(R.id.typeb_contacts_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            String name = ((TextView) cell.findViewById(R.id.typeb_contacts_item_name)).getText().toString();
            cells.add(name.isEmpty() ? button : name);
        }
        return cells;
    }

    @Test
    public void start() throws Exception {
        startPhone();
        List<Uri> picks = new ArrayList<Uri>();
        String pick = "," + System.getProperty("pick", "") + ",";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")))) {
            String[] contact = line.split(";");
            Uri uri = addContact(contact[0], Integer.parseInt(contact[1].trim()));
            if (pick.equals(",,") || pick.contains("," + ContentUris.parseId(uri) + ",")) {
                picks.add(uri);
            }
        }
        int typeId = "recent".equals(System.getProperty("type")) ? R.id.widget_type_recent
                : R.id.widget_type_favorite;
        configure(1, typeId, picks.toArray(new Uri[0]));
        for (String cell : shown(host(1))) {
            System.out.println(cell);
        }
    }
}
