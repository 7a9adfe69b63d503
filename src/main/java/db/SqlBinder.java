/*
 * Declares one bind call per value type, plus close, for the compiled statements DatabaseHelper
 * runs.
 */
package db;

/**
 * Binds values to the parameters of a compiled SQL program, counted from 1.
 */
public interface SqlBinder {
  void bindNull(int index);

  void bindString(int index, String value);

  void bindDouble(int index, double value);

  void bindLong(int index, long value);

  void bindBlob(int index, byte[] value);

  void close();
}
