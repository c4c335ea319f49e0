/*
 * Static helpers shared by the tests: a stub HTTP server over a folder, the sample data set parsed
 * from that folder's data.json, and reflection that clears the database and Glide singletons. They
 * also write data into the database through DatabaseManager and LocalDataStore, search a view tree
 * by text, and poll a condition while advancing Robolectric's main looper in step with real time.
 */
package com.dorrebex.android;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.AtmData;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.DataServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stub data server, the sample data set stored as the app stores it, the
 * launcher's intent, and running the main looper while the app's threads work.
 */
public final class AppTestSupport {

    /**
     * Resolved against the working directory; its data.json is both what the server serves and
     * what sampleData parses.
     */
    public static final File SERVER_FOLDER = new File("stubs/server");

    public static DataServer startServer(File folder) throws IOException {
        // Every server binds the same fixed port, so the previous one has to be stopped before
        // another starts, as serveFrom does.
        return new DataServer(DataServer.PORT, folder);
    }

    public static AtmData sampleData() throws IOException {
        String json = new String(Files.readAllBytes(new File(SERVER_FOLDER, "data.json").toPath()), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, AtmData.class);
    }

    /**
     * The database and Glide singletons outlive each test's application (and its folders); a test
     * starts with new ones.
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        // Clears the manager's private static instance field by reflection; getDeclaredField
        // throws if that field is renamed.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Glide's private static tearDown is invoked with a null receiver, which is all a static
        // method needs.
        Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
    }

    /**
     * Stores copies of the sample data's second ATM, with ids from firstId on.
     */
    public static void storeAtmCopies(android.content.Context context, int firstId, int count) throws IOException {
        // Index 1 is the second ATM, so the sample data must hold at least two.
        Atm template = sampleData().getAtms().get(1);
        final List<Atm> copies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A JSON round trip gives each copy its own object, so setting one copy's id leaves
            // the template and the other copies unchanged. With firstId 999 and count 1, a single
            // ATM with id 999 is made.
            Atm copy = new Gson().fromJson(new Gson().toJson(template), Atm.class);
            copy.setAtmId(firstId + i);
            copies.add(copy);
        }
        // Only the ATM table is written; operators, manufacturers and the other tables are left as
        // they are.
        DatabaseManager.getInstance(context).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                new LocalDataStore(writableDatabase, readableDatabase).insertAtms(copies);
            }
        });
    }

    public static void storeSampleData(android.content.Context context) throws IOException {
        final AtmData data = sampleData();
        DatabaseManager.getInstance(context).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                LocalDataStore store = new LocalDataStore(writableDatabase, readableDatabase);
                // All five parts of the sample set are inserted within one database callback.
                store.insertManufacturers(data.getManufacturers());
                store.insertOperators(data.getOperators());
                store.insertAtms(data.getAtms());
                store.insertOtherLocations(data.getOther());
                store.insertTellers(data.getTellers());
            }
        });
    }

    /**
     * The view in a tree that shows the text.
     */
    public static View viewWithText(View root, String text) {
        // Searches depth-first with children in index order, returning the first exact match in
        // that order, or null when no view shows the text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Intent launcherIntent(android.content.Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            // fail throws, so a null intent is never returned.
            fail("no launcher activity");
        }
        return intent;
    }

    /**
     * Runs the main looper, its clock moving on with real time, until the condition holds, letting
     * real threads (HTTP, database, timers) work in between.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advancing the looper's clock by 20 ms and sleeping 20 ms keeps scheduled delays in
            // step with real threads. A 10000 ms timeout therefore allows roughly 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait ends early, without failing and
                // without the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
