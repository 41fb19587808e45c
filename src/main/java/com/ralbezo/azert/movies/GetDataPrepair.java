/*
 * Fetches a text document over HTTP off the main thread and hands it to a NetWorkDataLoaded
 * callback back on the main thread. doInBackground builds an OkHttp client with 20-second read and
 * connect timeouts, reads the whole response body as a string, and returns an empty string on any
 * exception. onPostExecute then reports that string with status Done unless the owning activity is
 * finishing.
 */
package com.ralbezo.azert.movies;

import android.app.Activity;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

public class GetDataPrepair extends AsyncTask<Void, Integer, String> {
    /**
     * The JVM system property prepair.url overrides the address; without it the built-in default
     * is used.
     */
    private static final String URL_PREPAIR = System.getProperty("prepair.url", "https://files.example/config/prepare.txt?dl=1");
    private static final int TIMEOUT = 20;
    NetWorkDataLoaded callback = null;
    Activity activity;
    GetDataPrepair(Activity ac, NetWorkDataLoaded cb) {
        activity = ac;
        callback = cb;
    }
    @Override
    protected void onPostExecute(final String s) {
        // When the activity is finishing the result is dropped and only logged, so the callback
        // never runs against a closing screen.
        if (activity.isFinishing()) {
            MLog.d("bo qua");
        } else {
            if (callback != null)
                callback.success("Done", s);
            super.onPostExecute(s);
        }
    }
    @Override
    protected String doInBackground(Void... params) {
        String r = "";
        MLog.d("get " + URL_PREPAIR);
        try {
            OkHttpClient client = new OkHttpClient();
            client.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
            client.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .url(URL_PREPAIR)
                    .build();
            //get string response
            r = client.newCall(request)
                    .execute()
                    .body()
                    .string();
            MLog.d("get success ");
        } catch (Exception e) {
            MLog.d("error " + e.toString());
        }
        // Failures return an empty string rather than null, so success always gets a non-null body
        // and the status Done; callers have to treat an empty body as a failed fetch.
        return r;
    }
}
