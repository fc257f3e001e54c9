package com.talletia.appwidget.contact;

import android.net.Uri;

/**
 * Contract of the widget settings provider: each widget's own row (its type) and its contact rows.
 */
public class ContactWidgetSettings {
    public static final String AUTHORITY = "com.talletia.appwidget.contact.settings";

    static Uri getContentUri(String table, int widgetId, boolean notify) {
        return Uri.parse("content://" + AUTHORITY + "/" + table + "/" + widgetId).buildUpon()
                .appendQueryParameter("notify", String.valueOf(notify)).build();
    }

    /**
     * A widget's own row: column "widgetType", 0 for favourites, 1 for most contacted.
     */
    public static final class Widgets {
        public static final String TABLE = "widgets";

        public static Uri getContentUri(int widgetId, boolean notify) {
            return ContactWidgetSettings.getContentUri(TABLE, widgetId, notify);
        }
    }

    /**
     * A widget's contact rows, column "id": the favourites of a favourites widget, the hidden
     * contacts of a most-contacted widget.
     */
    public static final class Widget {
        public static final String TABLE = "widget";

        public static Uri getContentUri(int widgetId, boolean notify) {
            return ContactWidgetSettings.getContentUri(TABLE, widgetId, notify);
        }
    }
}
