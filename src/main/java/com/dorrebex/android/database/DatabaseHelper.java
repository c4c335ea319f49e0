/*
 * Defines the schema of the "dorrebex" SQLite database at version 4, with tables for ATM, teller
 * and other locations, operators and manufacturers. On first open SQLiteOpenHelper calls onCreate.
 * When the stored version is lower than 4 it calls onUpgrade, which drops every table and rebuilds
 * it through onCreate, discarding all stored rows.
 */
package com.dorrebex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Null selects the default cursor factory. Raising the version number makes existing
        // installs run onUpgrade.
        super(context, "dorrebex", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite has no boolean type, so flag-like columns such as isCryptoToFiat and bitcoin are
        // declared INTEGER. operatorId and manufacturer_id carry no foreign-key constraint.
        db.execSQL("CREATE TABLE atm(" +
            "id INTEGER PRIMARY KEY, " +
            "latitude REAL, " +
            "longitude REAL, " +
            "manufacturer_id TEXT, " +
            "isCryptoToFiat INTEGER, " +
            "isFiatToCrypto INTEGER, " +
            "bitcoin INTEGER, " +
            "litecoin INTEGER, " +
            "dogecoin INTEGER, " +
            "ether INTEGER, " +
            "dash INTEGER, " +
            "url TEXT, " +
            "imageUrl TEXT, " +
            "country TEXT, " +
            "city TEXT, " +
            "place TEXT, " +
            "address TEXT, " +
            "openHours TEXT, " +
            "fees TEXT, " +
            "limits TEXT, " +
            "reference TEXT, " +
            "shortDescription TEXT, " +
            "operatorId INTEGER" +
            ")");
        // Same location and coin columns as atm, but only place, city, address and comment as
        // descriptive text.
        db.execSQL("CREATE TABLE other(" +
            "id INTEGER PRIMARY KEY, " +
            "latitude REAL, " +
            "longitude REAL, " +
            "manufacturer_id TEXT, " +
            "isCryptoToFiat INTEGER, " +
            "isFiatToCrypto INTEGER, " +
            "bitcoin INTEGER, " +
            "litecoin INTEGER, " +
            "dogecoin INTEGER, " +
            "ether INTEGER, " +
            "dash INTEGER, " +
            "place TEXT, " +
            "city TEXT, " +
            "address TEXT, " +
            "comment TEXT" +
            ")");
        // Column list identical to atm, so code reading one table's columns can read the other's
        // the same way.
        db.execSQL("CREATE TABLE teller(" +
            "id INTEGER PRIMARY KEY, " +
            "latitude REAL, " +
            "longitude REAL, " +
            "manufacturer_id TEXT, " +
            "isCryptoToFiat INTEGER, " +
            "isFiatToCrypto INTEGER, " +
            "bitcoin INTEGER, " +
            "litecoin INTEGER, " +
            "dogecoin INTEGER, " +
            "ether INTEGER, " +
            "dash INTEGER, " +
            "url TEXT, " +
            "imageUrl TEXT, " +
            "country TEXT, " +
            "city TEXT, " +
            "place TEXT, " +
            "address TEXT, " +
            "openHours TEXT, " +
            "fees TEXT, " +
            "limits TEXT, " +
            "reference TEXT, " +
            "shortDescription TEXT, " +
            "operatorId INTEGER" +
            ")");
        db.execSQL("CREATE TABLE operator(" +
            "id INTEGER PRIMARY KEY, " +
            "logoImageUrl TEXT, " +
            "site TEXT" +
            ")");
        // Key is TEXT to match the manufacturer_id columns. Unlike the INTEGER PRIMARY KEY ids
        // elsewhere, it is not an alias for rowid.
        db.execSQL("CREATE TABLE manufacturer(" +
            "id TEXT PRIMARY KEY, " +
            "name TEXT, " +
            "icon TEXT, " +
            "marker TEXT, " +
            "isBtm INTEGER, " +
            "url TEXT" +
            ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drops succeed whatever tables the old version had, so the schema
        // after onCreate is the same for any oldVersion.
        db.execSQL("DROP TABLE IF EXISTS atm");
        db.execSQL("DROP TABLE IF EXISTS other");
        db.execSQL("DROP TABLE IF EXISTS teller");
        db.execSQL("DROP TABLE IF EXISTS operator");
        db.execSQL("DROP TABLE IF EXISTS manufacturer");
        onCreate(db);
    }
}
