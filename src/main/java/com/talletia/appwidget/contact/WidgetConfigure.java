/*
 * Runs the configuration screen for a contact home-screen widget: the user picks a widget type
 * from a radio group, and the choice is saved against the widget id taken from the launching
 * intent. A "recent" choice is stored and the activity finishes at once with RESULT_OK. A
 * "favorite" choice opens a multiple-contact picker; onActivityResult then hands the picked
 * contact URIs to processPickResult. That method stores the type, adds each contact id through the
 * application's provider (inline or in LoadContactsTask), posts a delayed broadcast and finishes.
 * Any non-OK result from the picker ends the activity with that result code.
 */
package com.talletia.appwidget.contact;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

public class WidgetConfigure extends Activity {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetConfigure";

    public static final int REQUEST_WIDGET_TYPE = 1; // 请求选择Widget的类型
    public static final String KEY_WIDGET_TYPE = "widget-type";

    public static final int REQUEST_CHOOSE_FAVORITE = 2;
    public static final int REQUEST_GET_RECENT = 3;
    /**
     * Stays -1 when the launching intent carries no widget id, and that -1 is then passed to the
     * provider and returned in results.
     */
    private int mAppWidgetId = -1;
    private int mWidgetType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        setTitle(R.string.widget_type);
        setContentView(R.layout.choose_widget_type);
        RadioGroup rg = (RadioGroup) findViewById(R.id.widget_type);
        // Checking a radio button starts the flow at once; there is no separate confirm step.
        rg.setOnCheckedChangeListener(mListener);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel result carries no widget id extra, unlike the other exit paths.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private RadioGroup.OnCheckedChangeListener mListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The checked view id itself is the type value, so setWidgetType compares it against
            // R.id constants rather than TypeBContactsWidget types.
            Intent data = new Intent().putExtra(KEY_WIDGET_TYPE, checkedId);
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setWidgetType(data);
        }
    };

    private void launchMultiplePhonePicker() {
        Intent intent = new Intent("com.android.contacts.action.GET_MULTIPLE_CONTACTS");
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        // The picker's answer comes back to onActivityResult under REQUEST_CHOOSE_FAVORITE.
        startActivityForResult(intent, REQUEST_CHOOSE_FAVORITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_FAVORITE) {
                if (data != null) {
                    processPickResult(data);
                } else {
                    // An OK result with no data is handled as a cancel.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else if (requestCode == REQUEST_GET_RECENT) {
                setWidgetType(data);
            } else {
                // Any request code other than the two handled here raises an AssertionError.
                throw new AssertionError("unknown request: " + requestCode);
            }

        } else {
            // Covers a cancelled picker too: the caller gets the same result code plus the widget
            // id.
            setResult(resultCode, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mAppWidgetId));
            finish();
        }
    }

    private void processPickResult(Intent data) {
        // The favourite type is stored before any contact is added.
        addItemToWidgets(TypeBContactsWidget.TYPE_FAVORITE);

        Parcelable[] uris = data.getParcelableArrayExtra("com.android.contacts.extra.PHONE_URIS");
        // Counts 1 to 9 are added here on the UI thread; above 29 only a toast is shown and
        // nothing is added; anything else goes to LoadContactsTask, including null, empty and 10
        // to 29. For example, 5 URIs loop here, 15 go to the task, and 30 show the toast.
        if (uris != null && uris.length > 0 && uris.length < 10) {
            for (Parcelable uri : uris) {
                // The contact id is the URI's last path segment parsed as an int; a non-numeric
                // segment throws NumberFormatException.
                addItemToWidget(mAppWidgetId, Integer.valueOf(((Uri) uri).getLastPathSegment()));
            }
        } else if (uris != null && uris.length > 29) {
            Toast.makeText(this, R.string.contactsMaxNotify, Toast.LENGTH_SHORT).show();
        } else {
            // add more contactItem...
            new LoadContactsTask().execute(data);
        }

        // The broadcast is sent 500 ms later from this thread's looper, after finish() below has
        // already run. It carries the widget id and the raw URI array, which may be null.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Intent intentEnd = new Intent();
                intentEnd.setAction("contactwidget.intent.action.ACTION_LOAD_CONTACTS");
                intentEnd.putExtra("widgetid", mAppWidgetId);
                intentEnd.putExtra("uris", uris);
                sendBroadcast(intentEnd);
            }
        };
        handler.postDelayed(runnable, 500);
        // Finishes without waiting for LoadContactsTask; the task keeps adding contacts after the
        // activity closes.
        updateWidgetAndFinish();
    }

    private void updateWidgetAndFinish() {
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId));
        finish();
    }

    private void addItemToWidgets(int widgetType) {
        // Assumes the application object is a ContactWidgetApplication; any other type fails here
        // with ClassCastException.
        ContactWidgetApplication app = (ContactWidgetApplication) getApplicationContext();
        app.getProvider().setWidget(mAppWidgetId, widgetType);
    }

    private void addItemToWidget(int widgetId, int contactId) {
        ContactWidgetApplication app = (ContactWidgetApplication) getApplicationContext();
        app.getProvider().addItemToWidget(widgetId, contactId);
    }

    private void setWidgetType(Intent data) {
        // A missing extra falls back to the recent type, so only an explicit favorite id opens the
        // picker.
        mWidgetType = data.getIntExtra(KEY_WIDGET_TYPE, R.id.widget_type_recent);
        if (mWidgetType == R.id.widget_type_favorite) {
            launchMultiplePhonePicker();
        } else {
            addItemToWidgets(TypeBContactsWidget.TYPE_RECENT);
            updateWidgetAndFinish();
        }

    }

    class LoadContactsTask extends AsyncTask<Intent, Integer, String> {

        /**
         * 该方法并不运行在UI线程当中，主要用于异步操作，所有在该方法中不能对UI当中的空间进行设置和修改
         * 但是可以调用publishProgress()方法触发onProgressUpdate对UI进行操作
         */
        // 方法1
        @Override
        protected String doInBackground(Intent... params) {
            // Reads the same extra as processPickResult, but with no upper size limit, so every
            // URI passed in is added.
            Parcelable[] uris = params[0]
                    .getParcelableArrayExtra("com.android.contacts.extra.PHONE_URIS");
            if (uris != null && uris.length > 0) {
                for (Parcelable uri : uris) {
                    addItemToWidget(mAppWidgetId,
                            Integer.valueOf(((Uri) uri).getLastPathSegment()));
                }
            }

            // The returned string only reaches onPostExecute, which does nothing beyond the
            // superclass call.
            return "task done!!";
        }

        // 方法2

        /**
         * 这里的Intege参数对应AsyncTask中的第二个参数 在doInBackground方法当中，，每次调用publishProgress方法都会触发onProgressUpdate执行
         * onProgressUpdate是在UI线程中执行，所有可以对UI空间进行操作
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        // 方法3
        /**
         * 这里的String参数对应AsyncTask中的第三个参数(也就是接收doInBackground的返回值)
         * 在doInBackground方法执行结束之后在运行，并且运行在UI线程当中 所以在这里可以对UI空间进行操作
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        // 方法4
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /**
             * 该方法运行在UI线程当中 可以对UI空间进行设置
             */
        }
    }

}
