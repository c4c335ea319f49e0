/*
 * Wraps one Volley GET of the data URL read at construction. load first reports the start, then
 * queues the request. On a reply it parses the body into AtmData with Gson. A parse exception, a
 * null parse result or a Volley error each go to the error listener with a message, and only a
 * non-null result reaches the success listener.
 */
package com.dorrebex.android.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorrebex.android.R;
import com.dorrebex.android.model.AtmData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Downloads the whole data set from the address in R.string.data_url and parses it with Gson.
 * Every callback runs on the main thread; any failure, the request's or the parsing's, ends in
 * onLoadError.
 */
public class DataLoader {

    private RequestQueue requestQueue;
    private String dataUrl;

    public interface OnLoadStart {
        void onLoadStart();
    }

    public interface OnLoadSuccess {
        void onLoadSuccess(AtmData data);
    }

    public interface OnLoadError {
        void onLoadError(String error);
    }

    public DataLoader(Context context) {
        // The application context keeps the queue from holding on to whichever activity created
        // the loader.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        dataUrl = context.getString(R.string.data_url);
    }

    public void load(OnLoadStart startListener, final OnLoadSuccess successListener, final OnLoadError errorListener) {
        StringRequest request = new StringRequest(Request.Method.GET, dataUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AtmData data;
                try {
                    data = new Gson().fromJson(response, AtmData.class);
                } catch (JsonParseException e) {
                    Log.d("Volley", "Parse error: " + e.getMessage());
                    errorListener.onLoadError(e.getMessage());
                    return;
                }
                // Gson returns null for an empty body, so this turns an empty reply into an error
                // instead of passing null on.
                if (data == null) {
                    errorListener.onLoadError("Empty data");
                    return;
                }
                successListener.onLoadSuccess(data);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Volley", "Download error: " + error);
                errorListener.onLoadError(String.valueOf(error));
            }
        });
        // The data set is downloaded whole each time, never answered from Volley's cache.
        request.setShouldCache(false);
        // The start listener runs before the request is even queued, so it comes before either
        // result callback.
        startListener.onLoadStart();
        requestQueue.add(request);
    }
}
