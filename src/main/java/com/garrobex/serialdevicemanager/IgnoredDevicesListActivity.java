/*
 * Shows the stored ignore list as a multiple-choice list and, when the button is pressed, deletes
 * the checked addresses from both the screen and the shared preferences. The in-memory list backs
 * the adapter, so rows and stored indexes stay in step until the next save.
 */
package com.garrobex.serialdevicemanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Ignore list screen (request code 4): shows the ignored addresses and takes the chosen ones off.
 */
public class IgnoredDevicesListActivity extends MainBroadcastActivity {

    private final ArrayList<String> ignoredAddresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_list_sdm);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.title_ignored_devices_list_sdm);

        // Same format as DeviceListActivity: ignore_size and ignore_addr_0 .. ignore_addr_{size-1}.
        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int sz = perf.getInt("ignore_size", 0);
        for (int i = 0; i < sz; i++) {
            // A missing key reads as an empty string, so it still takes a row and keeps later
            // indexes aligned.
            ignoredAddresses.add(perf.getString("ignore_addr_" + i, ""));
        }

        listView = findViewById(R.id.choice_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, ignoredAddresses);
        listView.setAdapter(adapter);

        Button button = findViewById(R.id.choice_button);
        button.setText(R.string.remove_from_ignore_list_sdm);
        button.setOnClickListener(v -> removeChecked());
    }

    /**
     * Drops the checked addresses and writes the list back compacted, as DeviceListActivity does.
     */
    private void removeChecked() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Walking backwards keeps the positions still to be checked valid: with rows 1 and 3 of
        // five checked, removing 3 first leaves 1 where it was.
        for (int i = ignoredAddresses.size() - 1; i >= 0; i--) {
            if (checked.get(i)) {
                ignoredAddresses.remove(i);
            }
        }
        // Without this, the old positions would stay checked on the rows that moved into them.
        listView.clearChoices();
        adapter.notifyDataSetChanged();

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Keys at or above the new size stay stored; readers stop at ignore_size.
        ed.putInt("ignore_size", ignoredAddresses.size());
        for (int i = 0; i < ignoredAddresses.size(); i++) {
            ed.putString("ignore_addr_" + i, ignoredAddresses.get(i));
        }
        ed.apply();
    }
}
