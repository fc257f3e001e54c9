/*
 * Shows a TypeBContactsWidget in edit mode for one widget, filled from the launching intent's
 * widget id, type and parallel ids and names lists. launchMultiplePhonePicker opens the contacts
 * picker. onActivityResult checks the picks against the 29-contact limit, stores them through the
 * local provider and then broadcasts them with the widget id. deleteItemToWidget removes one
 * stored contact row through the ContentResolver.
 */
package com.talletia.appwidget.contact;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.Contacts;
import android.widget.Toast;

/**
 * Edit screen of a contact widget: the widget view in edit mode, where each contact can be removed
 * and, for favourites, picked contacts added.
 */
public class EditActivity extends Activity {
    /**
     * Stays -1 when the intent carries no EXTRA_APPWIDGET_ID.
     */
    private int mAppWidgetId = -1;
    private TypeBContactsWidget mEditView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        setContentView(R.layout.typeb_contacts_widget);
        mEditView = (TypeBContactsWidget) findViewById(R.id.typeb_contacts_widget);
        mEditView.setMode(TypeBContactsWidget.MODE_EDIT);
        mEditView.setWidgetId(mAppWidgetId);
        // A missing type extra opens the screen as favourites.
        mEditView.setWidgetType(intent.getIntExtra("WIDGET_TYPE", TypeBContactsWidget.TYPE_FAVORITE));
        mEditView.setEditActivity(this);
        // The two lists are parallel, one name per id in the same order.
        mEditView.setContactItems(intent.getIntegerArrayListExtra("ids"),
                intent.getCharSequenceArrayListExtra("names"));
    }

    public void launchMultiplePhonePicker() {
        Intent intent = new Intent("com.android.contacts.action.GET_MULTIPLE_CONTACTS");
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        // The request code is not checked in onActivityResult, which treats any OK result as
        // picks.
        startActivityForResult(intent, WidgetConfigure.REQUEST_CHOOSE_FAVORITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or an empty result stores and broadcasts nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Parcelable[] uris = data.getParcelableArrayExtra("com.android.contacts.extra.PHONE_URIS");
        if (uris == null) {
            return;
        }
        // Like the widget's own check: a widget holds at most 29 contacts.
        if (uris.length + mEditView.getContactsCount() > 29) {
            // E.g. 28 shown plus 2 picks is 30: toast and nothing stored, since the check runs
            // before the loop. 27 plus 2 passes.
            Toast.makeText(this, R.string.contactsMaxNotify, Toast.LENGTH_SHORT).show();
            return;
        }
        for (Parcelable uri : uris) {
            addItemToWidget(mAppWidgetId, Integer.valueOf(((Uri) uri).getLastPathSegment()));
        }
        // Sent only after every pick is stored.
        Intent intentAdd = new Intent("contactwidget.intent.action.ACTION_ADD_CONTACTS");
        intentAdd.putExtra("widgetid", mAppWidgetId);
        intentAdd.putExtra("uris", uris);
        sendBroadcast(intentAdd);
    }

    public void deleteItemToWidget(int widgetId, long dataId) {
        // The notify=true URI goes to the provider, whose widget filter limits the delete to this
        // widget's row for the contact.
        getContentResolver().delete(ContactWidgetSettings.Widget.getContentUri(widgetId, true),
                "id=?", new String[] { String.valueOf(dataId) });
    }

    public void addItemToWidget(int widgetId, int contactId) {
        ContactWidgetApplication app = (ContactWidgetApplication) getApplicationContext();
        // Goes to the provider instance directly, because the resolver's insert throws.
        app.getProvider().addItemToWidget(widgetId, contactId);
    }
}
