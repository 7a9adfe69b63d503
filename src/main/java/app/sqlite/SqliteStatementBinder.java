/*
 * Adds execution on top of the inherited binder for an Android SQLiteStatement. The same statement
 * object backs both fields, so values bound through the inherited methods apply to the statement
 * executed here.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SqlStatement;

public class SqliteStatementBinder extends SqliteProgramBinder implements SqlStatement {
  public final SQLiteStatement statement;

  public SqliteStatementBinder(final SQLiteStatement statement) {
    super(statement);
    this.statement = statement;
  }

  @Override
  public long executeInsert() {
    return statement.executeInsert();
  }

  @Override
  public int executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }
}
