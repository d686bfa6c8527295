/*
 * Inflates the device list screen, its row layout and both of its menus under the app theme, then
 * checks what each id resolves to. Each view id listed must give a view of the expected class, and
 * each menu id listed must give an existing item. View ids are checked through check, and menu ids
 * through findItem and assertNotNull.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void layoutsAndMenusHoldTheViewsDeviceListActivityCasts() {
        // The app theme wraps the application context so that theme attributes used in the layouts
        // resolve, such as those the AppCompat Toolbar reads.
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Sdm);
        LayoutInflater inflater = LayoutInflater.from(ctx);

        View screen = inflater.inflate(R.layout.device_list_sdm, null);
        check(screen, R.id.toolbar, Toolbar.class);
        check(screen, R.id.progress_spinner, ProgressBar.class);
        check(screen, R.id.parent_frame_layout, FrameLayout.class);
        check(screen, R.id.paired_devices, ListView.class);
        check(screen, R.id.new_devices, ListView.class);
        check(screen, R.id.title_paired_devices, TextView.class);
        check(screen, R.id.title_new_devices, TextView.class);
        check(screen, R.id.ignored_devices, TextView.class);
        check(screen, R.id.title_filter_on, TextView.class);
        check(screen, R.id.button_scan, Button.class);
        check(screen, R.id.chBoxScanAll, CheckBox.class);
        // View.class accepts any view, so for this id only its presence is checked.
        check(screen, R.id.lt_new_devices, View.class);

        View row = inflater.inflate(R.layout.device_field_sdm, null);
        for (int id : new int[]{R.id.device_name, R.id.device_addr, R.id.device_type, R.id.device_rssi, R.id.device_sn}) {
            check(row, id, TextView.class);
        }

        MenuBuilder menu = new MenuBuilder(ctx);
        new SupportMenuInflater(ctx).inflate(R.menu.device_list_menu_sdm, menu);
        // The filter item's action view holds the icon and the badge; if the menu gave it no
        // action view, check would fail on a null root.
        View filter = menu.findItem(R.id.action_filter).getActionView();
        check(filter, R.id.icon_filter, ImageView.class);
        check(filter, R.id.filtered_badge, TextView.class);
        assertNotNull(menu.findItem(R.id.unpair_devices));
        assertNotNull(menu.findItem(R.id.open_bluetoot_info));

        MenuBuilder context = new MenuBuilder(ctx);
        new SupportMenuInflater(ctx).inflate(R.menu.device_list_context_sdm, context);
        assertNotNull(context.findItem(R.id.delete));
        assertNotNull(context.findItem(R.id.addtoignore));
        assertNotNull(context.findItem(R.id.showignorelist));
    }

    /**
     * findViewById returns null for an id not in the tree, and isInstance(null) is false, so a
     * missing view fails just like one of the wrong class. The failure message is the id's entry
     * name, such as paired_devices.
     */
    private static void check(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(v));
    }
}
