/*
 * Checks the history flow end to end under Robolectric. Package-removed broadcasts update the main
 * list and write History rows. The history screen lists, opens, selects and deletes rows.
 * DatabaseHelper keeps a close failure together with the statement failure. Helpers send the
 * broadcast or seed the table, then reach the history screen as a user would, through the main
 * screen's settings button.
 */
package com.SyriTor.Uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import app.sqlite.SqliteStatementBinder;
import app.util.ThrowableSuppressor;
import db.SqlStatement;
import history.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Posts ACTION_PACKAGE_REMOVED with a package: data URI and the replacing flag, then idles the
     * main looper so the registered receiver runs before the caller asserts.
     */
    static void removed(String packageName, boolean replacing) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removalDropsTheRowAndIsRecorded() throws Exception {
        StartExample.setUpDevice();
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The icon is wrapped in an InsetDrawable rather than being a plain BitmapDrawable, and
        // the stored blob must still be non-empty.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon(
                "com.example.weather", new InsetDrawable(new BitmapDrawable(null, icon), 4));
        MainActivity activity = StartExample.launch().get();
        // The removal half of an update changes nothing, so the total stays 3.
        removed("com.example.weather", true);
        assertEquals("Total : 3", StartExample.text(activity, R.id.app_totalcount));

        // A real removal drops Weather from the list and writes exactly one History row.
        removed("com.example.weather", false);
        assertEquals(java.util.Arrays.asList("Camera Plus", "Notes"), MainActivityTest.labels());
        assertEquals("Total : 2", StartExample.text(activity, R.id.app_totalcount));
        try (Cursor row = new DatabaseHelper(activity).getReadableDatabase()
                .rawQuery("SELECT AppName, PackageName, Icon, DeleteDate FROM History", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Weather", row.getString(0));
            assertEquals("com.example.weather", row.getString(1));
            assertTrue(row.getBlob(2).length > 0);
            // DeleteDate is text in yyyy-MM-dd HH:mm form, unlike the date-only install date of
            // the app list.
            assertTrue(row.getString(3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        }
    }

    static HistoryActivity openHistory(String... apps) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (String app : apps) {
            // Each app gets the package com.example. plus its lowercased name, a one-byte icon and
            // the same date, so only the id orders them.
            db.saveApp(app, "com.example." + app.toLowerCase(), new byte[] {1}, "2026-12-01 10:00", "");
        }
        // Closed before the activities open their own helper on the same database.
        db.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings button starts the history screen; its started intent is replayed into a
        // built HistoryActivity.
        main.findViewById(R.id.main_btn_setting).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
    }

    @Test
    public void historyListsNewestFirstAndTapOpensStorePage() {
        HistoryActivity history = openHistory("Notes", "Weather");
        // Notes was saved first, so Weather, with the higher id, is row 0 and Notes is row 1.
        assertEquals("Weather", history.adapter.getItem(0).getAppName());
        history.historyList.performItemClick(null, 1, 0);
        // Tapping row 1, Notes, opens its store page by package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes",
                shadowOf(history).getNextStartedActivity().getDataString());
    }

    @Test
    public void selectionModeDeletesTheCheckedRows() {
        HistoryActivity history = openHistory("Notes", "Weather", "Camera");
        ImageButton delete = history.findViewById(R.id.history_delete);
        // The delete button enters selection mode: the bottom menu appears, the icon turns to
        // close and the row check boxes show.
        delete.performClick();
        assertEquals(View.VISIBLE, history.downMenu.getVisibility());
        assertEquals(R.drawable.ic_menu_close, shadowOf(delete.getDrawable()).getCreatedFromResId());
        ListView list = history.historyList;
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.list_app_check).getVisibility());
        // The rows are Camera, Weather and Notes, newest first; tapping rows 0 and 2 checks Camera
        // and Notes and leaves Weather.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        assertTrue(history.items.get(2).isChecked());
        history.findViewById(R.id.history_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirming OK label sits on the negative button, so that is the button clicked.
        assertEquals(history.getString(R.string.ok_text), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idled so any work queued by the click runs before the list and table are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, history.items.size());
        assertEquals("Weather", history.items.get(0).getAppName());
        // The table lost the same two rows as the list.
        try (Cursor rows = history.database.rawQuery("SELECT AppName FROM History", null)) {
            assertEquals(1, rows.getCount());
        }

        // Back first leaves selection mode and restores the delete icon without finishing; the
        // back button then finishes the screen.
        history.onBackPressed();
        assertEquals(View.GONE, history.downMenu.getVisibility());
        assertEquals(R.drawable.ic_menu_delete, shadowOf(delete.getDrawable()).getCreatedFromResId());
        assertFalse(history.isFinishing());
        history.findViewById(R.id.history_btn_back).performClick();
        assertTrue(history.isFinishing());
    }

    @Test
    public void removeWithNoHistorySaysSo() {
        // No rows are saved, so removing in selection mode only toasts.
        HistoryActivity history = openHistory();
        history.findViewById(R.id.history_delete).performClick();
        history.findViewById(R.id.history_remove).performClick();
        assertEquals("No history", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeFailureIsKeptWithTheStatementFailure() {
        RuntimeException closeFailure = new IllegalStateException("close");
        // The subclass swaps in a statement whose close really closes and then throws, which
        // drives run's finally path.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication()) {
            @Override
            protected SqlStatement compile(String sql) {
                return new SqliteStatementBinder(getWritableDatabase().compileStatement(sql)) {
                    @Override
                    public void close() {
                        super.close();
                        throw closeFailure;
                    }
                };
            }
        };
        try {
            // A null icon makes bindBlob throw IllegalArgumentException; that failure is the one
            // thrown, with the close failure as its first suppressed exception.
            db.saveApp("Notes", "com.example.notes", null, "2026-12-01 10:00", "");
            fail();
        } catch (IllegalArgumentException bindFailure) {
            assertSame(closeFailure, bindFailure.getSuppressed()[0]);
        }
        try {
            // The delete itself succeeds, so the close failure is the exception thrown.
            db.deleteHistory(1);
            fail();
        } catch (IllegalStateException e) {
            assertSame(closeFailure, e);
        }
    }

    @Test
    public void nullParameterIsRejectedByName() {
        try {
            // A null second argument is rejected, and the message names the parameter, exception.
            new ThrowableSuppressor().addSuppressed(new RuntimeException(), null);
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("exception"));
        }
    }
}
