/*
 * Receives a writable and a readable SQLite handle once both are open.
 */
package com.dorrebex.android.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseCallback {
    void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase);
}
