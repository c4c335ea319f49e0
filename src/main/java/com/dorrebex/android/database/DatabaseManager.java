package com.dorrebex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton sharing one writable and one readable handle, closed only when both
 * reference counts drop to zero.
 */
public class DatabaseManager {
    private static DatabaseManager instance;

    private SQLiteOpenHelper dbHelper;

    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;

    private AtomicInteger writeRefCount = new AtomicInteger();
    private AtomicInteger readRefCount = new AtomicInteger();

    private DatabaseManager(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Only the first call's context is kept, inside the helper; later contexts are ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(new DatabaseHelper(context));
        }

        return instance;
    }

    /**
     * Every release must match exactly one openWritableDatabase and one openReadableDatabase call;
     * an extra release drives a count to zero early, closing the handle under another user.
     */
    private synchronized void release() {
        // The helper hands out one connection for both handles, so it closes only when neither
        // count is held.
        int writers = writeRefCount.decrementAndGet();
        int readers = readRefCount.decrementAndGet();
        if (writers == 0 && readers == 0) {
            writableDatabase.close();
            readableDatabase.close();
        }
    }

    public synchronized SQLiteDatabase openWritableDatabase() {
        // Only the first opener fetches the handle; later callers reuse it until the count drops
        // back to zero.
        if (writeRefCount.incrementAndGet() == 1) {
            writableDatabase = dbHelper.getWritableDatabase();
        }

        return writableDatabase;
    }

    /**
     * Executes a query and releases the database handles after the callback has been processed.
     *
     * @param databaseCallback the callback to execute when databases are available
     */
    public void execute(DatabaseCallback databaseCallback) {
        // Released also when the callback throws, so the counts drop back and the handles close.
        try {
            databaseCallback.onDatabaseReady(openWritableDatabase(), openReadableDatabase());
        } finally {
            release();
        }
    }

    public synchronized SQLiteDatabase openReadableDatabase() {
        if (readRefCount.incrementAndGet() == 1) {
            readableDatabase = dbHelper.getReadableDatabase();
        }

        return readableDatabase;
    }

    /**
     * Executes a query in background and releases the database handles after the callback has been
     * processed.
     *
     * @param databaseCallback the callback to execute when databases are available
     */
    public void executeInBackground(final DatabaseCallback databaseCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both handles are opened on the worker thread and released there once the
                // callback finishes.
                SQLiteDatabase writeDb = openWritableDatabase();
                SQLiteDatabase readDb = openReadableDatabase();

                try {
                    databaseCallback.onDatabaseReady(writeDb, readDb);
                } finally {
                    release();
                }
            }
        }).start();
    }

    /**
     * Creates a new thread to execute a query that will be started later. It will release the
     * database handles after the callback has been processed.
     *
     * @param databaseCallback the callback to execute when databases are available
     * @return the created thread
     */
    public Thread newExecutionThread(final DatabaseCallback databaseCallback) {
        // Nothing is opened until the returned thread is started; an unstarted thread holds no
        // handles.
        return new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase writeDb = openWritableDatabase();
                SQLiteDatabase readDb = openReadableDatabase();

                try {
                    databaseCallback.onDatabaseReady(writeDb, readDb);
                } finally {
                    release();
                }
            }
        });
    }
}
