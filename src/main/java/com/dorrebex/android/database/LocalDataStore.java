/*
 * Copies rows of five SQLite tables (atm, teller, other, operator and manufacturer) into model
 * objects, writes lists of model objects back into those tables, counts rows, and empties tables.
 * Each read runs a rawQuery on the readable handle, walks the cursor with moveToFirst and
 * moveToNext, copies each column by name into a new object, stamps a fixed type code on location
 * rows, and closes the cursor before returning. Each insert compiles one positional INSERT on the
 * writable handle, binds every list item inside one transaction, and logs and skips rows the
 * database rejects with a constraint error. Inserts only add rows and never update them, so
 * refreshing a table means calling its delete method before its insert method.
 */
package com.dorrebex.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.Cryptos;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.model.Operator;
import com.dorrebex.android.model.OtherAtm;
import com.dorrebex.android.model.Teller;

import java.util.ArrayList;
import java.util.List;

/**
 * LocalDataStore is used to save data locally in the SQLite database and manage database
 * operations.
 */

public class LocalDataStore {

    /**
     * Writable handle used by every insert and delete method; each insert opens and ends its own
     * transaction on it, so no transaction stays open between calls.
     */
    private SQLiteDatabase writeDatabase;
    /**
     * Readable handle used by every query; each cursor opened on it is closed inside the method
     * that opened it, and callers only ever receive copied model objects.
     */
    private SQLiteDatabase readDatabase;
    /**
     * Set only by the Context constructor; the constructor that takes two handles leaves it null.
     */
    private Context context;

    /**
     * Instantiates a new LocalDataStore.
     *
     * @param context Context
     */
    public LocalDataStore(Context context) {
        // The context is stored before the handles are opened; nothing else in this class reads
        // it.
        this.context = context;
        // Both handles come from the same DatabaseManager instance for this context, the writable
        // one first, and this class keeps them for its whole lifetime without closing them.
        writeDatabase = DatabaseManager.getInstance(context).openWritableDatabase();
        readDatabase = DatabaseManager.getInstance(context).openReadableDatabase();
    }

    /**
     * Instantiates a new LocalDataStore.
     *
     * @param writeDatabase Writable SQLiteDatabase
     * @param readDatabase  Readable SQLiteDatabase
     */
    public LocalDataStore(SQLiteDatabase writeDatabase, SQLiteDatabase readDatabase) {
        // No DatabaseManager lookup happens here, so the caller decides how these handles are
        // opened and when they are closed.
        this.writeDatabase = writeDatabase;
        this.readDatabase = readDatabase;
    }

    /**
     * Gets a single ATM from local database depending on id passed.
     *
     * @param id ATM id
     * @return ATM details
     */
    public Atm getAtm(int id) {
        // The int id becomes its decimal text, so 42 becomes "42", because rawQuery takes
        // selection arguments only as strings; binding the value keeps it out of the SQL text.
        Cursor cursor = readDatabase.rawQuery("SELECT * FROM atm WHERE id = ?", new String[]{id + ""});
        // Built before the lookup, so a missing id returns an Atm with only default field values
        // rather than null, unlike getOperator, which returns null for a missing row.
        Atm atm = new Atm();

        // moveToFirst is false on an empty result, which skips all the copying; if several rows
        // shared the id, only the first would be read.
        if (cursor.moveToFirst()) {
            // Each column is found by name through getColumnIndex, so this read does not depend on
            // column order, unlike the positional INSERT in insertAtms; an unknown name gives -1
            // and the getter then fails.
            atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
            atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
            // Both direction flags are read as plain ints and passed on unchanged; the list
            // queries below select rows on these same columns being equal to 1.
            atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
            atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
            // Five per-coin int columns become one Cryptos object; the arguments are positional,
            // so their order bitcoin, litecoin, dogecoin, ether, dash must match the Cryptos
            // constructor.
            atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                    cursor.getInt(cursor.getColumnIndex("litecoin")),
                    cursor.getInt(cursor.getColumnIndex("dogecoin")),
                    cursor.getInt(cursor.getColumnIndex("ether")),
                    cursor.getInt(cursor.getColumnIndex("dash"))));
            atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
            atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
            atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
            atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
            atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
            atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
            atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
            atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
            // The operator id is copied as a number, and getOperator takes that number to look up
            // the operator row.
            atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
            // Rows from the atm table get type code 11; rows from the teller table get 22 and rows
            // from the other table get 33, so the object records which table it came from.
            atm.setType(11);
        }

        // The cursor can be closed before returning because the Atm holds copied values and no
        // reference to the cursor.
        cursor.close();

        // Never null: either a filled Atm or the blank one created above.
        return atm;
    }

    /**
     * Gets list of Fiat to Crypto ATMs from local database.
     *
     * @return List of ATMs
     */
    public List<Atm> getFiatToCryptoAtms() {
        // The filter is a literal with no placeholders, so null is passed as the selection
        // arguments.
        String query = "SELECT * FROM atm WHERE isFiatToCrypto = 1";
        Cursor cursor = readDatabase.rawQuery(query, null);
        // Stays empty, not null, when no row matches.
        List<Atm> atms = new ArrayList<>();

        // moveToFirst covers the empty case; the do-while then reads the current row before
        // advancing, so the first row is read once and the loop ends when moveToNext returns false
        // after the last row.
        if (cursor.moveToFirst()) {
            do {
                // A new Atm for each row, since the list keeps a reference to every object it is
                // given.
                Atm atm = new Atm();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Same type code 11 as getAtm, since these rows also come from the atm table.
                atm.setType(11);
                // Rows are added in cursor order; the query has no ORDER BY, so that order is
                // whatever SQLite returns.
                atms.add(atm);
            } while (cursor.moveToNext());
        }

        // Closed after the loop has copied every row into the list.
        cursor.close();
        return atms;
    }

    /**
     * Gets list of Fiat to Crypto ATMs depending on selected manufacturer from local database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return List of ATMs
     */
    public List<Atm> getFiatToCryptoAtmsByManufacturer(String manufacturerId) {
        // Both conditions must hold; manufacturerId is bound as text, the same form insertAtms
        // uses when it stores the manufacturer id with bindString.
        String query = "SELECT * FROM atm WHERE manufacturer_id = ? AND isFiatToCrypto = 1";
        // The single placeholder takes the caller's string as it is; no conversion is needed
        // because the id is already text.
        Cursor cursor = readDatabase.rawQuery(query, new String[]{manufacturerId});
        List<Atm> atms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Atm atm = new Atm();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 11 again: the manufacturer filter does not change the source table.
                atm.setType(11);
                // An empty list is returned when the manufacturer has no fiat-to-crypto rows, or
                // when no row stores that id at all.
                atms.add(atm);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return atms;
    }

    /**
     * Inserts list of ATMs in the SQLite database.
     *
     * @param atms ATM list
     */
    public void insertAtms(List<Atm> atms) {
        // Positional INSERT with 23 placeholders and no column list, so placeholder n fills the
        // table's nth declared column and the placeholder count must equal the table's column
        // count.
        String sql = "INSERT INTO atm VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Compiled once and reused for each row; only the bound values change from one iteration
        // to the next.
        SQLiteStatement statement = writeDatabase.compileStatement(sql);

        // One transaction covers the whole batch, so every row is committed at once at
        // endTransaction instead of one commit per statement.
        writeDatabase.beginTransaction();
        // The try starts right after beginTransaction so that the finally block ends the
        // transaction on every path out of the loop.
        try {
            // An empty list runs no INSERT, and the transaction still commits, with no change to
            // the table.
            for (Atm atm : atms) {
                // Removes the values bound for the previous row before the next row's values are
                // bound.
                statement.clearBindings();
                // The ATM id goes to the first position, the column that getAtm later matches with
                // "WHERE id = ?".
                statement.bindLong(1, atm.getAtmId());
                statement.bindDouble(2, atm.getLatitude());
                statement.bindDouble(3, atm.getLongitude());
                // bindString throws IllegalArgumentException for a null value, and only constraint
                // errors are caught below, so a null field ends the loop, skips
                // setTransactionSuccessful, and rolls back every row of this batch. The same holds
                // for each bindString call that follows.
                statement.bindString(4, atm.getManufacturerId());
                // Bindings are keyed by index, so the order of these calls does not change which
                // placeholder receives which value.
                statement.bindLong(6, atm.getBuyFlag());
                statement.bindLong(5, atm.getSellFlag());
                // getCryptos is called again for each coin; the five counts fill positions 7 to 11
                // in the same coin order the readers pass to the Cryptos constructor.
                statement.bindLong(7, atm.getCryptos().getBitcoin());
                statement.bindLong(8, atm.getCryptos().getLitecoin());
                statement.bindLong(9, atm.getCryptos().getDogecoin());
                statement.bindLong(10, atm.getCryptos().getEther());
                statement.bindLong(11, atm.getCryptos().getDash());
                // Positions 12 to 22 are text fields, bound in the order of the table's text
                // columns.
                statement.bindString(12, atm.getUrl());
                statement.bindString(13, atm.getImageUrl());
                statement.bindString(14, atm.getCountry());
                statement.bindString(15, atm.getCity());
                statement.bindString(16, atm.getPlace());
                statement.bindString(17, atm.getAddress());
                statement.bindString(18, atm.getOpenHours());
                statement.bindString(19, atm.getFees());
                statement.bindString(20, atm.getLimits());
                statement.bindString(21, atm.getReference());
                statement.bindString(22, atm.getShortDesc());
                // The operator id takes the last position; getOperator finds operators by this
                // value.
                statement.bindLong(23, atm.getOperatorId());

                // Each row gets its own try, so a rejected row does not stop the rows after it.
                try {
                    // execute runs the INSERT with the values currently bound.
                    statement.execute();
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    // Debug log under the "DataInsert" tag naming the rejected id; the stack trace
                    // above goes to standard error.
                    Log.d("DataInsert", "ATM with " + atm.getAtmId() + " id exists.");
                }
            }

            // Reached only when the loop finishes; caught constraint errors do not prevent it, so
            // the batch commits with the rejected rows left out.
            writeDatabase.setTransactionSuccessful();
        } finally {
            // Must always follow beginTransaction, also when a bind throws. The transaction stays
            // open on this connection until this call.
            writeDatabase.endTransaction();
            // Closed after endTransaction; each call compiles its own statement, and none is
            // reused across calls.
            statement.close();
        }
    }

    /**
     * Gets a single other location from local database depending on id passed.
     *
     * @param id Other Location id
     * @return Other Location details
     */
    public OtherAtm getOtherLocation(int id) {
        // Same lookup as getAtm but on the other table; the int id is bound as its decimal text.
        Cursor cursor = readDatabase.rawQuery("SELECT * FROM other WHERE id = ?", new String[]{id + ""});
        // Blank OtherAtm, not null, when no row has this id.
        OtherAtm otherAtm = new OtherAtm();

        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            otherAtm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
            otherAtm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            otherAtm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            otherAtm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
            otherAtm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
            otherAtm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
            otherAtm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                    cursor.getInt(cursor.getColumnIndex("litecoin")),
                    cursor.getInt(cursor.getColumnIndex("dogecoin")),
                    cursor.getInt(cursor.getColumnIndex("ether")),
                    cursor.getInt(cursor.getColumnIndex("dash"))));
            // The other table supplies place, city, address and comment, but none of the url,
            // country, hours, fees, limits, reference, description or operator fields that getAtm
            // reads from atm.
            otherAtm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
            otherAtm.setCity(cursor.getString(cursor.getColumnIndex("city")));
            otherAtm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            otherAtm.setComment(cursor.getString(cursor.getColumnIndex("comment")));
            // Type code 33 marks objects built from the other table.
            otherAtm.setType(33);
        }

        // Closed before return, as in every read method here.
        cursor.close();
        return otherAtm;
    }

    /**
     * Gets list of Crypto to Fiat ATMs from local database.
     *
     * @return List of ATMs
     */
    public List<Atm> getCryptoToFiatAtms() {
        // Same as getFiatToCryptoAtms but keyed on the crypto-to-fiat flag; a row with both flags
        // at 1 is returned by both methods.
        String query = "SELECT * FROM atm WHERE isCryptoToFiat = 1";
        Cursor cursor = readDatabase.rawQuery(query, null);
        // Empty, not null, when no row matches.
        List<Atm> atms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Atm atm = new Atm();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 11: these rows come from the atm table.
                atm.setType(11);
                atms.add(atm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed only after the loop has read every row.
        cursor.close();
        return atms;
    }

    /**
     * Gets list of Crypto to Fiat ATMs depending on selected manufacturer from local database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return List of ATMs
     */
    public List<Atm> getCryptoToFiatAtmsByManufacturer(String manufacturerId) {
        // Manufacturer filter combined with the crypto-to-fiat flag, which mirrors
        // getFiatToCryptoAtmsByManufacturer.
        String query = "SELECT * FROM atm WHERE manufacturer_id = ? AND isCryptoToFiat = 1";
        // manufacturerId is bound as text, the form used when the column was written.
        Cursor cursor = readDatabase.rawQuery(query, new String[]{manufacturerId});
        List<Atm> atms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Atm atm = new Atm();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 11, as for every row read from atm.
                atm.setType(11);
                atms.add(atm);
            } while (cursor.moveToNext());
        }

        // Closed after all rows are copied.
        cursor.close();
        return atms;
    }

    /**
     * Inserts list of other locations in the Other Locations table in the SQLite database.
     *
     * @param otherAtms Other Locations list
     */
    public void insertOtherLocations(List<OtherAtm> otherAtms) {
        // 15 placeholders with no column list, so the other table must have exactly 15 columns, in
        // the order bound below.
        String sql = "INSERT INTO other VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One compiled statement for the whole list; its bindings are cleared for each row.
        SQLiteStatement statement = writeDatabase.compileStatement(sql);

        // One transaction for the whole list; if an uncaught error leaves the loop, no row of this
        // batch is kept.
        writeDatabase.beginTransaction();
        try {
            for (OtherAtm otherAtm : otherAtms) {
                // Clears the previous row's values before binding the next row.
                statement.clearBindings();
                // The location id goes to the first position, the column getOtherLocation filters
                // on.
                statement.bindLong(1, otherAtm.getAtmId());
                statement.bindDouble(2, otherAtm.getLatitude());
                statement.bindDouble(3, otherAtm.getLongitude());
                // A null manufacturer id makes bindString throw; that is not a constraint error,
                // so the whole batch is rolled back.
                statement.bindString(4, otherAtm.getManufacturerId());
                // As in insertAtms, bindings are keyed by index, so call order does not affect
                // placement.
                statement.bindLong(6, otherAtm.getBuyFlag());
                statement.bindLong(5, otherAtm.getSellFlag());
                // Coin counts fill positions 7 to 11 in the order the readers pass to Cryptos.
                statement.bindLong(7, otherAtm.getCryptos().getBitcoin());
                statement.bindLong(8, otherAtm.getCryptos().getLitecoin());
                statement.bindLong(9, otherAtm.getCryptos().getDogecoin());
                statement.bindLong(10, otherAtm.getCryptos().getEther());
                statement.bindLong(11, otherAtm.getCryptos().getDash());
                // Positions 12 to 15 hold place, city, address and comment, the same names
                // getOtherLocation reads back.
                statement.bindString(12, otherAtm.getPlace());
                statement.bindString(13, otherAtm.getCity());
                statement.bindString(14, otherAtm.getAddress());
                // A null comment makes bindString throw, and the batch is rolled back as for any
                // other null text field.
                statement.bindString(15, otherAtm.getComment());

                try {
                    // Runs the INSERT for this row with the values just bound.
                    statement.execute();
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    // The id in the message identifies which row was skipped.
                    Log.d("DataInsert", "Other with " + otherAtm.getAtmId() + " id exists.");
                }
            }

            // Marks the batch for commit at endTransaction; it is skipped only when an uncaught
            // exception leaves the loop.
            writeDatabase.setTransactionSuccessful();
        } finally {
            // Ends the transaction on every path: it commits if the line above ran and rolls back
            // otherwise.
            writeDatabase.endTransaction();
            // Releases the compiled statement once the transaction has ended.
            statement.close();
        }
    }

    /**
     * Count the number of ATMs that have been stored into the local database.
     *
     * @return Number of ATMs stored as an integer
     */
    public int countAtms() {
        // Selects only id because just the number of rows is used.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM atm", null);
        // getCount gives the total number of rows in the result: 0 for an empty table, and every
        // row of atm whatever its flags.
        int count = cursor.getCount();
        // Closed before returning the count.
        cursor.close();
        return count;
    }

    /**
     * Gets a single teller from local database depending on id passed.
     *
     * @param id Teller id
     * @return Teller details
     */
    public Atm getTeller(int id) {
        // Looks up the teller table but builds an Atm rather than a Teller, unlike the teller list
        // methods.
        Cursor cursor = readDatabase.rawQuery("SELECT * FROM teller WHERE id = ?", new String[]{id + ""});

        // Blank Atm when no teller has this id; the caller gets no null.
        Atm teller = new Atm();

        // Only the first matching row is copied.
        if (cursor.moveToFirst()) {
            // The teller table is read with the same column names as atm, so this mapping matches
            // getAtm except for the type code.
            teller.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
            teller.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            teller.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            teller.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
            teller.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
            teller.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
            teller.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                    cursor.getInt(cursor.getColumnIndex("litecoin")),
                    cursor.getInt(cursor.getColumnIndex("dogecoin")),
                    cursor.getInt(cursor.getColumnIndex("ether")),
                    cursor.getInt(cursor.getColumnIndex("dash"))));
            teller.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            teller.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
            teller.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            teller.setCity(cursor.getString(cursor.getColumnIndex("city")));
            teller.setPlace(cursor.getString(cursor.getColumnIndex("place")));
            teller.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            teller.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
            teller.setFees(cursor.getString(cursor.getColumnIndex("fees")));
            teller.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
            teller.setReference(cursor.getString(cursor.getColumnIndex("reference")));
            teller.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
            teller.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
            // Type 22 marks the object as built from the teller table, although its class is Atm.
            teller.setType(22);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();

        return teller;
    }

    /**
     * Gets list of Fiat to Crypto other locations depending on selected manufacturer from local
     * database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return List of other locations
     */
    public List<OtherAtm> getFiatToCryptoOtherLocationsByManufacturer(String manufacturerId) {
        // Other-location query filtered by manufacturer and the fiat-to-crypto flag; the
        // manufacturer id is the only bound argument.
        String query = "SELECT * FROM other WHERE manufacturer_id = ? AND isFiatToCrypto = 1";
        Cursor cursor = readDatabase.rawQuery(query, new String[]{manufacturerId});
        // Empty when nothing matches.
        List<OtherAtm> otherAtms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // A new OtherAtm for each row; the name atm is local to this loop.
                OtherAtm atm = new OtherAtm();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                // Only the four text columns the other table has are read, as in getOtherLocation.
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                // Type 33, the code for the other table.
                atm.setType(33);
                otherAtms.add(atm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed once every row is in the list.
        cursor.close();
        return otherAtms;
    }

    /**
     * Inserts list of tellers in the Tellers table in the SQLite database.
     *
     * @param tellers Tellers list
     */
    public void insertTellers(List<Teller> tellers) {
        // Same 23-column positional layout as insertAtms, filled from Teller getters, so the
        // teller table must list its columns in the same order as atm.
        String sql = "INSERT INTO teller VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Compiled once for the whole list.
        SQLiteStatement statement = writeDatabase.compileStatement(sql);

        // The whole list is written in one transaction.
        writeDatabase.beginTransaction();
        try {
            for (Teller teller : tellers) {
                // Prevents values from the previous teller carrying over.
                statement.clearBindings();
                // The teller id is bound first; getTeller matches this column.
                statement.bindLong(1, teller.getAtmId());
                statement.bindDouble(2, teller.getLatitude());
                statement.bindDouble(3, teller.getLongitude());
                // Null text values throw here and roll back the batch, as in insertAtms.
                statement.bindString(4, teller.getManufacturerId());
                statement.bindLong(6, teller.getBuyFlag());
                statement.bindLong(5, teller.getSellFlag());
                // getCryptos supplies the five coin counts for positions 7 to 11.
                statement.bindLong(7, teller.getCryptos().getBitcoin());
                statement.bindLong(8, teller.getCryptos().getLitecoin());
                statement.bindLong(9, teller.getCryptos().getDogecoin());
                statement.bindLong(10, teller.getCryptos().getEther());
                statement.bindLong(11, teller.getCryptos().getDash());
                statement.bindString(12, teller.getUrl());
                statement.bindString(13, teller.getImageUrl());
                statement.bindString(14, teller.getCountry());
                statement.bindString(15, teller.getCity());
                statement.bindString(16, teller.getPlace());
                statement.bindString(17, teller.getAddress());
                statement.bindString(18, teller.getOpenHours());
                statement.bindString(19, teller.getFees());
                statement.bindString(20, teller.getLimits());
                statement.bindString(21, teller.getReference());
                statement.bindString(22, teller.getShortDesc());
                // Operator id last, matching insertAtms.
                statement.bindLong(23, teller.getOperatorId());

                try {
                    // Inserts this teller with the current bindings.
                    statement.execute();
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    // The message wording matches insertAtms; the id shown is the teller's.
                    Log.d("DataInsert", "ATM with " + teller.getAtmId() + " id exists.");
                }
            }

            // Commit mark: reached only when no uncaught exception left the loop.
            writeDatabase.setTransactionSuccessful();
        } finally {
            // Commits or rolls back depending on whether the line above ran.
            writeDatabase.endTransaction();
            // Statement released after the transaction.
            statement.close();
        }
    }

    /**
     * Count the number of Fiat to Crypto ATMs that have been stored in the local database.
     *
     * @return Number of Fiat to Crypto ATMs as an integer
     */
    public int countFiatToCryptoAtms() {
        // Counts atm rows with the fiat-to-crypto flag equal to 1; rows with any other value are
        // not counted.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM atm WHERE isFiatToCrypto = 1", null);
        // 0 when no row matches.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Gets a single operator from the Operators table.
     *
     * @param operatorId Operator id
     * @return Operator item, or null if none exists
     */
    public Operator getOperator(int operatorId) {
        // The operator id is bound as its decimal text, as in the other id lookups.
        Cursor cursor = readDatabase.rawQuery("SELECT * FROM operator WHERE id = ?", new String[]{operatorId + ""});
        // Stays null if no row is found; this is the only single-row lookup here that returns
        // null, so callers must check it.
        Operator operator = null;

        if (cursor.moveToFirst()) {
            // The Operator is created only once a row exists.
            operator = new Operator();
            // Three columns are read: id, logoImageUrl and site.
            operator.setOperatorId(cursor.getInt(cursor.getColumnIndex("id")));
            operator.setLogoImgUrl(cursor.getString(cursor.getColumnIndex("logoImageUrl")));
            operator.setSite(cursor.getString(cursor.getColumnIndex("site")));
        }

        // The cursor is closed on both the found and the not-found paths.
        cursor.close();

        return operator;
    }

    /**
     * Gets list of Crypto to Fiat other locations depending on selected manufacturer from local
     * database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return List of other locations
     */
    public List<OtherAtm> getCryptoToFiatOtherLocationsByManufacturer(String manufacturerId) {
        // Other locations of one manufacturer with the crypto-to-fiat flag set.
        String query = "SELECT * FROM other WHERE manufacturer_id = ? AND isCryptoToFiat = 1";
        Cursor cursor = readDatabase.rawQuery(query, new String[]{manufacturerId});
        // Empty list when nothing matches.
        List<OtherAtm> otherAtms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                OtherAtm atm = new OtherAtm();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                // Type 33, as for every object read from the other table.
                atm.setType(33);
                otherAtms.add(atm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after the loop.
        cursor.close();
        return otherAtms;
    }

    /**
     * Inserts list of operators in the Operators table in the SQLite database.
     *
     * @param operators Operators list
     */
    public void insertOperators(List<Operator> operators) {
        // Three placeholders, matching the three columns getOperator reads: id, logo URL and site.
        String sql = "INSERT INTO operator VALUES(?, ?, ?)";
        // One compiled statement for all operators.
        SQLiteStatement statement = writeDatabase.compileStatement(sql);

        // One transaction for the whole list.
        writeDatabase.beginTransaction();
        try {
            for (Operator operator : operators) {
                // Clears the previous operator's values.
                statement.clearBindings();
                // The operator id is bound as a long from the int getter.
                statement.bindLong(1, operator.getOperatorId());
                // A null logo URL or site throws from bindString, which rolls back every operator
                // in the batch.
                statement.bindString(2, operator.getLogoImgUrl());
                statement.bindString(3, operator.getSite());

                try {
                    // Inserts this operator with the values just bound.
                    statement.execute();
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    Log.d("DataInsert", "Operator with " + operator.getOperatorId() + " id exists.");
                }
            }

            // Reached when the loop completes, including when some rows were skipped.
            writeDatabase.setTransactionSuccessful();
        } finally {
            // Ends the transaction: it commits only if setTransactionSuccessful ran.
            writeDatabase.endTransaction();
            // Statement released after use.
            statement.close();
        }
    }

    /**
     * Count the number of Crypto to Fiat ATMs that have been stored in the local database.
     *
     * @return Number of Crypto to Fiat ATMs as an integer
     */
    public int countCryptoToFiatAtms() {
        // Counts atm rows whose crypto-to-fiat flag equals 1; the sum with the fiat-to-crypto
        // count can exceed countAtms when rows have both flags.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM atm WHERE isCryptoToFiat = 1", null);
        // Row count of the filtered result; 0 when nothing matches.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Gets list of Fiat to Crypto tellers depending on selected manufacturer from local database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return List of tellers
     */
    public List<Teller> getFiatToCryptoTellersByManufacturer(String manufacturerId) {
        // Teller rows for one manufacturer with the fiat-to-crypto flag set.
        String query = "SELECT * FROM teller WHERE manufacturer_id = ? AND isFiatToCrypto = 1";
        Cursor cursor = readDatabase.rawQuery(query, new String[]{manufacturerId});
        // Typed as Teller, unlike getTeller, which returns Atm.
        List<Teller> tellers = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // A new Teller for each row; the local name atm does not affect the type.
                Teller atm = new Teller();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 22 marks objects built from the teller table.
                atm.setType(22);
                tellers.add(atm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after every row is copied.
        cursor.close();
        return tellers;
    }

    /**
     * Inserts list of information about manufacturers in the Manufacturers table in the SQLite
     * database.
     *
     * @param manufacturers Manufacturers list
     */
    public void insertManufacturers(List<Manufacturer> manufacturers) {
        // Six positional placeholders: id, name, icon, marker, BTM flag and URL, in the table's
        // column order.
        String sql = "INSERT INTO manufacturer VALUES(?, ?, ?, ?, ?, ?)";
        // Compiled once; bindings change for each manufacturer.
        SQLiteStatement statement = writeDatabase.compileStatement(sql);

        // One transaction covers all manufacturers.
        writeDatabase.beginTransaction();
        try {
            for (Manufacturer manufacturer : manufacturers) {
                // Clears the previous manufacturer's values.
                statement.clearBindings();
                // The manufacturer id is text and is bound with bindString; getManufacturer and
                // the ATM manufacturer filters compare against this stored string.
                statement.bindString(1, manufacturer.getManufacturerId());
                statement.bindString(2, manufacturer.getName());
                statement.bindString(3, manufacturer.getIconUrl());
                statement.bindString(4, manufacturer.getMarkerUrl());
                // getBtm is stored as an integer; getManufacturer reads it back with getInt from
                // isBtm.
                statement.bindLong(5, manufacturer.getBtm());
                // A null URL, or a null in any text field above, throws and rolls back the batch.
                statement.bindString(6, manufacturer.getUrl());

                try {
                    // Inserts this manufacturer with the values just bound.
                    statement.execute();
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    Log.d("DataInsert", "Manufacturer with " + manufacturer.getManufacturerId() + " id exists.");
                }
            }

            // Marks the batch for commit at endTransaction.
            writeDatabase.setTransactionSuccessful();
        } finally {
            // Ends the transaction on every path.
            writeDatabase.endTransaction();
            // Statement released.
            statement.close();
        }
    }

    /**
     * Gets list of Crypto to Fiat tellers depending on selected manufacturer from local database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return List of tellers
     */
    public List<Teller> getCryptoToFiatTellersByManufacturer(String manufacturerId) {
        // Teller rows for one manufacturer with the crypto-to-fiat flag set.
        String query = "SELECT * FROM teller WHERE manufacturer_id = ? AND isCryptoToFiat = 1";
        Cursor cursor = readDatabase.rawQuery(query, new String[]{manufacturerId});
        // Empty list when nothing matches.
        List<Teller> tellers = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Teller atm = new Teller();
                atm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                atm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                atm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                atm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                atm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                atm.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                atm.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                atm.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                atm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                atm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                atm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                atm.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                atm.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                atm.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                atm.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                atm.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                atm.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 22, the teller code.
                atm.setType(22);
                tellers.add(atm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after the loop.
        cursor.close();
        return tellers;
    }

    /**
     * Delete ATMs.
     */
    public void deleteAtms() {
        // A null where clause deletes every row of atm. It runs outside any transaction, and the
        // returned row count is not used.
        writeDatabase.delete("atm", null, null);
    }

    /**
     * Gets information for a manufacturer from local database.
     *
     * @param manufacturerId Selected manufacturer id
     * @return Manufacturer details
     */
    public Manufacturer getManufacturer(String manufacturerId) {
        // The id is already a string and is bound as is.
        Cursor cursor = readDatabase.rawQuery("SELECT * FROM manufacturer WHERE id = ?", new String[]{manufacturerId});
        // Blank Manufacturer, not null, when the id is absent.
        Manufacturer manufacturer = new Manufacturer();

        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            // The id is read back as a string, matching how insertManufacturers bound it.
            manufacturer.setManufacturerId(cursor.getString(cursor.getColumnIndex("id")));
            manufacturer.setName(cursor.getString(cursor.getColumnIndex("name")));
            manufacturer.setIconUrl(cursor.getString(cursor.getColumnIndex("icon")));
            manufacturer.setMarkerUrl(cursor.getString(cursor.getColumnIndex("marker")));
            // The BTM flag is read as an int from isBtm.
            manufacturer.setBtm(cursor.getInt(cursor.getColumnIndex("isBtm")));
            manufacturer.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        }

        // The cursor is closed whether or not a row was found.
        cursor.close();

        return manufacturer;
    }

    /**
     * Gets list of Fiat to Crypto other locations from local database.
     *
     * @return List of other locations
     */
    public List<OtherAtm> getFiatToCryptoOtherLocations() {
        // Every other row with the fiat-to-crypto flag set, regardless of manufacturer.
        String query = "SELECT * FROM other WHERE isFiatToCrypto = 1";
        Cursor cursor = readDatabase.rawQuery(query, null);
        // Empty list when nothing matches.
        List<OtherAtm> otherAtms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // A new OtherAtm for each row.
                OtherAtm otherAtm = new OtherAtm();
                otherAtm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                otherAtm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                otherAtm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                otherAtm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                otherAtm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                otherAtm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                otherAtm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                otherAtm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                otherAtm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                otherAtm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                otherAtm.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                // Type 33.
                otherAtm.setType(33);
                otherAtms.add(otherAtm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after copying.
        cursor.close();
        return otherAtms;
    }

    /**
     * Gets list of Crypto to Fiat other locations from local database.
     *
     * @return List of other locations
     */
    public List<OtherAtm> getCryptoToFiatOtherLocations() {
        // Every other row with the crypto-to-fiat flag set.
        String query = "SELECT * FROM other WHERE isCryptoToFiat = 1";
        Cursor cursor = readDatabase.rawQuery(query, null);
        // Empty list when nothing matches.
        List<OtherAtm> otherAtms = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                OtherAtm otherAtm = new OtherAtm();
                otherAtm.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                otherAtm.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                otherAtm.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                otherAtm.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                otherAtm.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                otherAtm.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                otherAtm.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                otherAtm.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                otherAtm.setCity(cursor.getString(cursor.getColumnIndex("city")));
                otherAtm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                otherAtm.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                // Type 33.
                otherAtm.setType(33);
                otherAtms.add(otherAtm);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after copying.
        cursor.close();
        return otherAtms;
    }

    /**
     * Count the number of Fiat to Crypto other locations that have been stored in the local database.
     *
     * @return Number of Fiat to Crypto other locations as an integer
     */
    public int countFiatToCryptoOtherLocations() {
        // Counts other rows with the fiat-to-crypto flag equal to 1.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM other WHERE isFiatToCrypto = 1", null);
        // 0 when the table is empty or no row matches.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Count the number of Crypto to Fiat other locations that have been stored in the local database.
     *
     * @return Number of Crypto to Fiat other locations as an integer
     */
    public int countCryptoToFiatOtherLocations() {
        // Counts other rows with the crypto-to-fiat flag equal to 1.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM other WHERE isCryptoToFiat = 1", null);
        // Same counting approach as above.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Delete Other Locations.
     */
    public void deleteOtherLocations() {
        // Deletes every row of the other table; call it before insertOtherLocations so the new
        // list replaces the old one rather than colliding with it.
        writeDatabase.delete("other", null, null);
    }

    /**
     * Gets list of Fiat to Crypto tellers from local database.
     *
     * @return List of tellers
     */
    public List<Teller> getFiatToCryptoTellers() {
        // Every teller row with the fiat-to-crypto flag set.
        String query = "SELECT * FROM teller WHERE isFiatToCrypto = 1";
        Cursor cursor = readDatabase.rawQuery(query, null);
        // Empty list when nothing matches.
        List<Teller> tellers = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // A new Teller for each row.
                Teller teller = new Teller();
                teller.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                teller.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                teller.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                teller.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                teller.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                teller.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                teller.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                teller.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                teller.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                teller.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                teller.setCity(cursor.getString(cursor.getColumnIndex("city")));
                teller.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                teller.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                teller.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                teller.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                teller.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                teller.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                teller.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                teller.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 22 for teller-table objects.
                teller.setType(22);
                tellers.add(teller);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after copying.
        cursor.close();

        return tellers;
    }

    /**
     * Gets list of Crypto to Fiat tellers from local database.
     *
     * @return List of tellers
     */
    public List<Teller> getCryptoToFiatTellers() {
        // Every teller row with the crypto-to-fiat flag set.
        String query = "SELECT * FROM teller WHERE isCryptoToFiat = 1";
        Cursor cursor = readDatabase.rawQuery(query, null);
        // Empty list when nothing matches.
        List<Teller> tellers = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Teller teller = new Teller();
                teller.setAtmId(cursor.getInt(cursor.getColumnIndex("id")));
                teller.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                teller.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                teller.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                teller.setBuyEnabled(cursor.getInt(cursor.getColumnIndex("isFiatToCrypto")));
                teller.setSellEnabled(cursor.getInt(cursor.getColumnIndex("isCryptoToFiat")));
                teller.setCryptos(new Cryptos(cursor.getInt(cursor.getColumnIndex("bitcoin")),
                        cursor.getInt(cursor.getColumnIndex("litecoin")),
                        cursor.getInt(cursor.getColumnIndex("dogecoin")),
                        cursor.getInt(cursor.getColumnIndex("ether")),
                        cursor.getInt(cursor.getColumnIndex("dash"))));
                teller.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                teller.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                teller.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                teller.setCity(cursor.getString(cursor.getColumnIndex("city")));
                teller.setPlace(cursor.getString(cursor.getColumnIndex("place")));
                teller.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                teller.setOpenHours(cursor.getString(cursor.getColumnIndex("openHours")));
                teller.setFees(cursor.getString(cursor.getColumnIndex("fees")));
                teller.setLimits(cursor.getString(cursor.getColumnIndex("limits")));
                teller.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                teller.setShortDesc(cursor.getString(cursor.getColumnIndex("shortDescription")));
                teller.setOperatorId(cursor.getInt(cursor.getColumnIndex("operatorId")));
                // Type 22.
                teller.setType(22);
                tellers.add(teller);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after copying.
        cursor.close();
        return tellers;
    }

    /**
     * Count the number of Fiat to Crypto tellers that have been stored in the local database.
     *
     * @return Number of Fiat to Crypto tellers as an integer
     */
    public int countFiatToCryptoTellers() {
        // Counts teller rows with the fiat-to-crypto flag equal to 1.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM teller WHERE isFiatToCrypto = 1", null);
        // 0 when nothing matches.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Count the number of Crypto to Fiat tellers that have been stored in the local database.
     *
     * @return Number of Crypto to Fiat tellers as an integer
     */
    public int countCryptoToFiatTellers() {
        // Counts teller rows with the crypto-to-fiat flag equal to 1.
        Cursor cursor = readDatabase.rawQuery("SELECT id FROM teller WHERE isCryptoToFiat = 1", null);
        // 0 when nothing matches.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Delete teller items from the Tellers table in the local SQLite database.
     */
    public void deleteTellers() {
        // Removes every teller row; it is not wrapped in a transaction.
        writeDatabase.delete("teller", null, null);
    }

    /**
     * Delete operator items from the Operators table in the local SQLite database.
     */
    public void deleteOperators() {
        // Removes every operator row; getOperator returns null for any id after this until
        // operators are inserted again.
        writeDatabase.delete("operator", null, null);
    }

    /**
     * Gets list of all manufacturers from local database.
     *
     * @return List of manufacturers
     */
    public List<Manufacturer> getManufacturers() {
        // No filter, so every manufacturer row is returned.
        Cursor cursor = readDatabase.rawQuery("SELECT * FROM manufacturer", null);
        // Empty list when the table is empty.
        List<Manufacturer> manufacturers = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // A new Manufacturer for each row.
                Manufacturer manufacturer = new Manufacturer();
                manufacturer.setManufacturerId(cursor.getString(cursor.getColumnIndex("id")));
                manufacturer.setName(cursor.getString(cursor.getColumnIndex("name")));
                manufacturer.setIconUrl(cursor.getString(cursor.getColumnIndex("icon")));
                manufacturer.setMarkerUrl(cursor.getString(cursor.getColumnIndex("marker")));
                // The BTM flag is copied as an int, as in getManufacturer.
                manufacturer.setBtm(cursor.getInt(cursor.getColumnIndex("isBtm")));
                manufacturer.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                // Added in cursor order; there is no ORDER BY.
                manufacturers.add(manufacturer);
            } while (cursor.moveToNext());
        }

        // The cursor is closed after copying.
        cursor.close();

        return manufacturers;
    }

    /**
     * Delete manufacturer items from the Manufacturers table in the local SQLite database.
     */
    public void deleteManufacturers() {
        // Removes every manufacturer row; getManufacturer then returns a blank object for any id.
        writeDatabase.delete("manufacturer", null, null);
    }
}
