package com.dorrebex.android;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import server.DataServer;

/**
 * Each test starts with a new app (new database and Glide singletons) and the stub data server
 * serving the sample data.
 */
public abstract class AppTest {

    protected Context app;
    private DataServer server;

    @Before
    public void startAppAndServer() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(AppTestSupport.SERVER_FOLDER);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /**
     * The server answers from another folder from now on.
     */
    protected void serveFrom(File folder) throws IOException {
        server.stop();
        server = AppTestSupport.startServer(folder);
    }
}
