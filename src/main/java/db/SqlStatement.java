/*
 * Adds the insert and update-or-delete run calls that DatabaseHelper uses.
 */
package db;

/**
 * A compiled statement that is run once its parameters are bound.
 */
public interface SqlStatement extends SqlBinder {
  long executeInsert();

  int executeUpdateDelete();
}
