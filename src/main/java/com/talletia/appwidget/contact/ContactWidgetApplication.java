package com.talletia.appwidget.contact;

import android.app.Application;
import android.content.ContentProviderClient;

/**
 * The app's Application: hands out this process's widget settings provider.
 */
public class ContactWidgetApplication extends Application {

    public ContactWidgetProvider getProvider() {
        // Acquiring the client creates the provider where it does not exist yet.
        ContentProviderClient client = getContentResolver()
                .acquireContentProviderClient(ContactWidgetSettings.AUTHORITY);
        try {
            return (ContactWidgetProvider) client.getLocalContentProvider();
        } finally {
            client.release();
        }
    }
}
