/*
 * Tests the main app-list screen on a device that StartExample prepares before each test. The
 * tests cover loading, default order, sizes and storage text, selection counts, search, sort
 * choice and its persistence, uninstall and long-press actions, and back handling. They also cover
 * the AppItem filter, the comparators and StorageFormatter arithmetic. Most tests launch the
 * screen, act through clicks or item clicks, then read the visible apps, in display order, from
 * MainActivity's static adapter.
 */
package com.SyriTor.Uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.StorageFormatter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each test that launches the screen; click and tapRow act on it.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartExample.setUpDevice();
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (AppItem item : MainActivity.getAppAdapter().getVisibleApps()) {
            labels.add(item.label);
        }
        return labels;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void tapRow(int position) {
        ListView list = activity.findViewById(R.id.main_applist);
        // Calls the list's item click handling directly, with no row view and id 0, as a tap on
        // that position.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void listsUserAppsNewestFirstWithSizesAndStorage() throws Exception {
        // Only created, so loading has not finished and the loading overlay still shows.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, created.findViewById(R.id.loading_container).getVisibility());
        activity = StartExample.launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_container).getVisibility());

        // The default order puts the newest install first.
        assertEquals(Arrays.asList("Camera Plus", "Weather", "Notes"), labels());
        assertEquals("Total : 3", StartExample.text(activity, R.id.app_totalcount));
        // Free and total bytes of the data partition, shown as free / total.
        assertEquals("20.0 GB free / 64.0 GB", StartExample.text(activity, R.id.storage_size));
        ListView list = activity.findViewById(R.id.main_applist);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 shows the package name, a date-only install date and the size text.
        assertEquals("com.example.camera", StartExample.text(row, R.id.list_app_package_name));
        assertTrue(StartExample.text(row, R.id.list_app_date).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("23.8 MB", StartExample.text(row, R.id.list_app_size));
        assertEquals("48.0 MB", MainActivity.getAppAdapter().getVisibleApps().get(1).sizeText);
    }

    @Test
    public void tapsAndSelectAllCountTheSelection() {
        activity = StartExample.launch().get();
        tapRow(1);
        // With one tapped row, the button shows the count in brackets and the counter agrees.
        assertEquals("Uninstall (1)", StartExample.text(activity, R.id.main_uninstall));
        assertEquals("Selected : 1", StartExample.text(activity, R.id.app_selectedcount));

        // With a partial selection the first press clears it and the button drops its count; the
        // second press selects all three and shows the checked drawable.
        click(R.id.list_all_check);
        assertEquals("Uninstall", StartExample.text(activity, R.id.main_uninstall));
        assertEquals("Selected : 0", StartExample.text(activity, R.id.app_selectedcount));
        click(R.id.list_all_check);
        assertEquals("Uninstall (3)", StartExample.text(activity, R.id.main_uninstall));
        ImageButton all = activity.findViewById(R.id.list_all_check);
        assertEquals(R.drawable.btn_custom_check_on, shadowOf(all.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByNameAndBackRestoresAll() {
        activity = StartExample.launch().get();
        View bar = activity.findViewById(R.id.linear_addressInput);
        EditText input = activity.findViewById(R.id.search_input);
        click(R.id.main_btn_dellist);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Matching ignores case, so wEa finds Weather.
        input.setText("wEa");
        assertEquals(Arrays.asList("Weather"), labels());
        // Clear empties the query and restores all three rows.
        click(R.id.btn_clear);
        assertEquals(3, labels().size());

        input.setText("no");
        // Back with the search bar open hides it and drops the filter instead of leaving the
        // screen.
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(3, labels().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sortChoiceReordersAndIsKept() {
        activity = StartExample.launch().get();
        click(R.id.btn_listview_orderby);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView orders = dialog.findViewById(R.id.list_popup);
        // Six orders are offered, with position 5 checked before any choice.
        assertEquals(6, orders.getAdapter().getCount());
        assertEquals(5, orders.getCheckedItemPosition());
        // Choosing position 2 gives Notes, Camera Plus, Weather.
        orders.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("Notes", "Camera Plus", "Weather"), labels());

        // A fresh launch keeps that order, so the choice is stored beyond the activity.
        activity = StartExample.launch().get();
        assertEquals(Arrays.asList("Notes", "Camera Plus", "Weather"), labels());

        ((EditText) activity.findViewById(R.id.search_input)).setText("a");
        // With the query a, Notes is filtered out, and the chosen order applies only to Weather
        // and Camera Plus.
        click(R.id.btn_listview_orderby);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_popup)).performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("Weather", "Camera Plus"), labels());
        click(R.id.btn_clear);
        // Clearing the query shows Notes again, in the chosen order.
        assertEquals(Arrays.asList("Weather", "Notes", "Camera Plus"), labels());
    }

    @Test
    public void uninstallAsksForEachSelectedVisibleApp() {
        activity = StartExample.launch().get();
        // Rows 0 and 2 in the default order are Camera Plus and Notes.
        tapRow(0);
        tapRow(2);
        click(R.id.main_uninstall);
        Set<String> asked = new HashSet<>();
        // Drains every started activity; there is one ACTION_DELETE per selected app, in any
        // order.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_DELETE, intent.getAction());
            asked.add(intent.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("package:com.example.notes", "package:com.example.camera")), asked);
    }

    @Test
    public void longPressMenuOffersTheAppsActions() {
        activity = StartExample.launch().get();
        ListView list = activity.findViewById(R.id.main_applist);
        // The expected action for each menu row; null marks the row that starts nothing and toasts
        // no_display.
        String[] expected = {Intent.ACTION_DELETE, null, android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Intent.ACTION_CHOOSER, Intent.ACTION_VIEW};
        for (int position = 0; position < expected.length; position++) {
            // Long-presses row 1, Weather, so the menu is opened afresh for each menu row.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
            Dialog menu = ShadowDialog.getLatestDialog();
            assertEquals("Weather", StartExample.text(menu.getWindow().getDecorView(), R.id.popup_click_title_name));
            ((ListView) menu.findViewById(R.id.list_popup)).performItemClick(null, position, 0);
            // Every choice dismisses the menu.
            assertFalse(menu.isShowing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (expected[position] == null) {
                assertNull(started);
                assertEquals(activity.getString(R.string.no_display), ShadowToast.getTextOfLatestToast());
                continue;
            }
            assertEquals(expected[position], started.getAction());
            // Row 3 is a chooser whose wrapped intent carries the store link as text, row 4 opens
            // the link itself, and the other rows use package: data.
            if (position == 3) {
                Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("https://play.google.com/store/apps/details?id=com.example.weather",
                        share.getStringExtra(Intent.EXTRA_TEXT));
            } else if (position == 4) {
                assertEquals("https://play.google.com/store/apps/details?id=com.example.weather", started.getDataString());
            } else {
                assertEquals("package:com.example.weather", started.getDataString());
            }
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        activity = StartExample.launch().get();
        // The first back only toasts; an immediate second back finishes the screen.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.finish_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userAppFilterKeepsUserAndUpdatedSystemApps() {
        ApplicationInfo info = new ApplicationInfo();
        // Flags 0 is a user app and passes; FLAG_SYSTEM alone fails; adding
        // FLAG_UPDATED_SYSTEM_APP makes it pass again.
        assertTrue(AppItem.USER_APP_FILTER.accept(info));
        info.flags = ApplicationInfo.FLAG_SYSTEM;
        assertFalse(AppItem.USER_APP_FILTER.accept(info));
        info.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertTrue(AppItem.USER_APP_FILTER.accept(info));
    }

    @Test
    public void ordersCompareLabelIgnoringCaseSizeAndDateText() {
        AppItem a = item("alpha", 300, "2026-01-05");
        AppItem b = item("Beta", 20, "2025-12-31");
        // alpha comes before Beta when case is ignored; 300 bytes is larger than 20; 2026-01-05 is
        // later as text than 2025-12-31.
        assertTrue(AppItem.LABEL_ORDER.compare(a, b) < 0);
        assertTrue(AppItem.SIZE_ORDER.compare(a, b) > 0);
        assertTrue(AppItem.INSTALL_DATE_ORDER.compare(a, b) > 0);
    }

    /**
     * Sets only the fields the comparators read.
     */
    static AppItem item(String label, long size, String date) {
        AppItem item = new AppItem();
        item.label = label;
        item.size = size;
        item.installDate = date;
        return item;
    }

    @Test
    public void sizeTextPicksTheUnit() {
        StorageFormatter formatter = new StorageFormatter();
        // Below 1024 the count is printed as whole bytes, with no decimal.
        assertEquals("512 B", formatter.format(512));
        // 1536 / 1024 = 1.5 KB.
        assertEquals("1.5 KB", formatter.format(1536));
        // 24,536,678 / 1024 = 23,961.6 KB, which is at least 1024, so / 1024 again gives 23.4 MB.
        assertEquals("23.4 MB", formatter.format(24_536_678));
        // 1,288,490,189 / 1024 = 1,258,291.2 KB, then 1,228.8 MB, then 1.2 GB.
        assertEquals("1.2 GB", formatter.format(1_288_490_189L));
    }
}
