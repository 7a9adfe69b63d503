/*
 * Adapts an Android SQLiteProgram to the SqlBinder interface, forwarding each bind call and close
 * to the wrapped program with the same index and value. It keeps no state of its own beyond that
 * program.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import db.SqlBinder;

public class SqliteProgramBinder implements SqlBinder {
  public final SQLiteProgram program;

  public SqliteProgramBinder(final SQLiteProgram program) {
    this.program = program;
  }

  @Override
  public void bindNull(final int index) {
    program.bindNull(index);
  }

  @Override
  public void bindString(final int index, final String value) {
    program.bindString(index, value);
  }

  @Override
  public void bindDouble(final int index, final double value) {
    program.bindDouble(index, value);
  }

  @Override
  public void bindLong(final int index, final long value) {
    program.bindLong(index, value);
  }

  @Override
  public void bindBlob(final int index, final byte[] value) {
    program.bindBlob(index, value);
  }

  @Override
  public void close() {
    program.close();
  }
}
