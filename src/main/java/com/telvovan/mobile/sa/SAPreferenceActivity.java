/*
 * Shows the preference screen from R.xml.preferences and keeps each preference's summary in step
 * with its stored value; static helpers read the same default shared preferences from any Context.
 * onCreate fills the source type list, calls onSharedPreferenceChanged once for each stored key,
 * may reset the source type, then registers the activity as listener, and onDestroy unregisters
 * it. Each summary or enable change is posted to mHandler, so mHandler must exist before the first
 * onSharedPreferenceChanged call.
 */
package com.telvovan.mobile.sa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SAPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected LManager lManager;
    protected Handler mHandler = null;

    public SAPreferenceActivity() {
        this.lManager = null;
        this.lManager = new LManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the summary loop below, because onSharedPreferenceChanged posts to this
        // handler and would throw NullPointerException while it is null.
        this.mHandler = new Handler();
        addPreferencesFromResource(R.xml.preferences);
        Preference rtlSourceTypePreference = getPreferenceScreen().findPreference(getString(R.string.preferences_source_type));
        if (rtlSourceTypePreference != null && (rtlSourceTypePreference instanceof ListPreference)) {
            ListPreference rtlListPreference = (ListPreference) rtlSourceTypePreference;
            List<String> sourceTypeNamesList = new ArrayList<>();
            // Entries and entry values are both getName strings, so the stored value is a name
            // that DataSourceType.fromName turns back into a type.
            for (DataSourceType currentType : DataSourceType.values()) {
                sourceTypeNamesList.add(currentType.getName());
            }
            rtlListPreference.setEntries(sourceTypeNamesList.toArray(new String[0]));
            rtlListPreference.setEntryValues(sourceTypeNamesList.toArray(new String[0]));
        }
        // Fill in the summaries of all stored preferences
        Map<String, ?> allPreferences = PreferenceManager.getDefaultSharedPreferences(this).getAll();
        // Called by hand here because the listener is registered only at the end of onCreate.
        for (String currentPreferenceKey : allPreferences.keySet()) {
            onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(this), currentPreferenceKey);
        }
        try {
            // The posted summary updates read their values only after onCreate returns, so they
            // show the TEST_DATA_GSM value committed here; if isKeyValid throws, the source type
            // is left as stored.
            if (!this.lManager.isKeyValid()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(getString(R.string.preferences_source_type), DataSourceType.TEST_DATA_GSM.getName());
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // The value is read when the runnable runs on the handler's thread, not when the change is
        // reported.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Non-string preferences such as booleans make getString throw
                    // ClassCastException, so their summary is left untouched; a key with no
                    // preference on the screen only prints a NullPointerException.
                    SAPreferenceActivity.this.getPreferenceScreen().findPreference(key).setSummary(sharedPreferences.getString(key, "Not Set"));
                } catch (ClassCastException e) {
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    if (key.equals(SAPreferenceActivity.this.getString(R.string.preferences_source_type))) {
                        DataSourceType currentSourceType = DataSourceType.fromName(sharedPreferences.getString(key, null));
                        // Network sources need an IP address and port
                        boolean isSourceIPOrPortSpecified = currentSourceType == DataSourceType.SRFS || currentSourceType == DataSourceType.FMCGU || currentSourceType == DataSourceType.MATCHSTIQ || currentSourceType == DataSourceType.SIDEKIQ;
                        // Only SRFS, FMCGU, MATCHSTIQ and SIDEKIQ enable IP address and port; any
                        // other type disables both, and failures here are ignored.
                        SAPreferenceActivity.this.getPreferenceScreen().findPreference(SAPreferenceActivity.this.getString(R.string.preferences_ip_address)).setEnabled(isSourceIPOrPortSpecified);
                        SAPreferenceActivity.this.getPreferenceScreen().findPreference(SAPreferenceActivity.this.getString(R.string.preferences_port)).setEnabled(isSourceIPOrPortSpecified);
                    }
                } catch (Exception e3) {
                }
            }
        });
    }

    public static DataSourceType getSourceType(Context ctx) {
        String sourceTypeString = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.preferences_source_type), DataSourceType.TEST_DATA_GSM.getName());
        DataSourceType currentSourceType = DataSourceType.fromName(sourceTypeString);
        return currentSourceType;
    }

    public static String getString(Context ctx, int resourceId, String defaultValue) {
        String prefValue = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(resourceId), defaultValue);
        return prefValue;
    }

    public static int getInt(Context ctx, int resourceId, int defaultValue) {
        // Stored as a string and parsed: stored "8080" gives 8080, and with nothing stored and
        // defaultValue 5 the text "5" gives 5. Non-numeric text throws NumberFormatException to
        // the caller.
        int prefValue = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(resourceId), Integer.toString(defaultValue))).intValue();
        return prefValue;
    }

    public static boolean getBoolean(Context ctx, int resourceId, boolean defaultValue) {
        boolean prefValue = defaultValue;
        try {
            // A stored value that is not a boolean prints the exception and returns defaultValue.
            prefValue = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(resourceId), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefValue;
    }
}
