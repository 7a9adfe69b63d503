/*
 * Opens the history database and sends each insert or delete through run. run compiles a fresh
 * statement on the writable database, hands it to the work function and always closes it. No
 * statement outlives its call, and close failures are either thrown or attached to the work's own
 * failure.
 */
package history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sqlite.SqliteStatementBinder;
import app.util.ThrowableSuppressor;
import db.SqlStatement;

import java.util.function.Function;

/**
 * The History table of removed apps, newest with the highest id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "history.db";
    /**
     * onUpgrade does nothing, so raising this number would leave the existing table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    private final ThrowableSuppressor suppressor = new ThrowableSuppressor();

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE History (id INTEGER PRIMARY KEY AUTOINCREMENT, AppName TEXT, "
                + "PackageName TEXT, Icon BLOB, DeleteDate TEXT, Memo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Binds the five columns in column order and returns what executeInsert gives for the new row.
     * A null icon fails at bindBlob, and run still closes the statement.
     */
    public long saveApp(String appName, String packageName, byte[] icon, String deleteDate, String memo) {
        return run("INSERT INTO History (AppName, PackageName, Icon, DeleteDate, Memo) VALUES (?, ?, ?, ?, ?)",
                statement -> {
                    statement.bindString(1, appName);
                    statement.bindString(2, packageName);
                    statement.bindBlob(3, icon);
                    statement.bindString(4, deleteDate);
                    statement.bindString(5, memo);
                    return statement.executeInsert();
                });
    }

    /**
     * Returns the count from executeUpdateDelete, which is 0 when no row has that id.
     */
    public int deleteHistory(int id) {
        return run("DELETE FROM History WHERE id = ?", statement -> {
            statement.bindLong(1, id);
            return statement.executeUpdateDelete();
        });
    }

    /**
     * Overridable so a subclass can wrap or replace the statement; run calls it once per
     * operation.
     */
    protected SqlStatement compile(String sql) {
        return new SqliteStatementBinder(getWritableDatabase().compileStatement(sql));
    }

    /**
     * Runs the work on a statement compiled from sql, then closes it. A close failure after the
     * work itself failed is kept with the first failure.
     */
    private <T> T run(String sql, Function<SqlStatement, T> work) {
        SqlStatement statement = compile(sql);
        // Records the work's failure, so the finally block can tell whether a close failure is the
        // only one.
        RuntimeException failure = null;
        try {
            return work.apply(statement);
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        } finally {
            try {
                statement.close();
            } catch (RuntimeException closeFailure) {
                // With no earlier failure the close failure is the one thrown, even after the work
                // succeeded, so a completed insert or delete can still end in an exception.
                if (failure == null) {
                    throw closeFailure;
                }
                // Attaches the close failure to the work failure that the catch above is
                // rethrowing; the finally block then ends normally, so that rethrow goes on.
                suppressor.addSuppressed(failure, closeFailure);
            }
        }
    }
}
