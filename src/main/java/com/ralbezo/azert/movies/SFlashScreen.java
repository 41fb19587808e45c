/*
 * Launch screen that fetches a configuration string in the background and then either shows an
 * error notice or opens MainActivity. onCreate binds the views and starts GetDataPrepair; success
 * receives the result, parses it into static fields of PPInfor, and uses PPInfor.isCert as the
 * failure flag that decides which way the screen goes.
 */
package com.ralbezo.azert.movies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFlashScreen extends Activity implements NetWorkDataLoaded {
    ListView indicatorList;
    GridView listMs;
    TextView notifyTextView;
    ProgressWheel progres;
    Activity mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sflash_activity);
        indicatorList = findViewById(R.id.indicator);
        listMs = findViewById(R.id.listFilms);
        notifyTextView = findViewById(R.id.notify_tv);
        progres = findViewById(R.id.progress_load_pp);
        mContext = this;
        // The activity is passed twice because it is both the Activity and the NetWorkDataLoaded
        // callback.
        new GetDataPrepair(this, this).execute();
    }

    @Override
    public void success(String tag, String result) {
        MLog.d("get success " + tag + "   " + result.length());
        // An empty result counts as a failed load: the notice is shown and the spinner hidden, and
        // nothing in PPInfor is touched.
        if (result.isEmpty()) {
            MLog.d("get error " + result);
            notifyTextView.setVisibility(View.VISIBLE);
            progres.setVisibility(View.GONE);
        } else {
            try {
                JSONObject jOb = new JSONObject(result);
                PPInfor.version = jOb.getInt("version");
                PPInfor.defaulSite = jOb.getInt("defaulSite");
                // The list is cleared before refilling so that a second call replaces the domains
                // instead of appending duplicates.
                PPInfor.domains.clear();
                JSONArray domain = jOb.getJSONArray("domains");
                // Labels follow the domain order; for example, three domains give the labels Site
                // 1, Site 2 and Site 3.
                PPInfor.values = new String[domain.length()];
                for (int i = 0; i < domain.length(); i++) {
                    String url = domain.getJSONObject(i).getString("url");
                    PPInfor.domains.add(url);
                    PPInfor.values[i] = "Site " + (i + 1);
                }
                PPInfor.filterDomainAccept.clear();
                JSONArray filters = jOb.getJSONArray("filters");
                for (int i = 0; i < filters.length(); i++) {
                    String dom = filters.getJSONObject(i).getString("domain");
                    PPInfor.filterDomainAccept.add(dom);
                }

                JSONObject event = jOb.getJSONObject("event");
                PPInfor.isEvent = event.getBoolean("isEvent");
                PPInfor.eventContent = event.getString("content");
                PPInfor.eventPackage = event.getString("package");

                JSONObject notify = jOb.getJSONObject("notify");
                PPInfor.isNotify = notify.getBoolean("isNotify");
                PPInfor.notifyContent = notify.getString("content");
                PPInfor.notifyPackage = notify.getString("package");

                // A true inCert value stops the launch just as a parse failure does.
                PPInfor.isCert = jOb.getBoolean("inCert");
                // Without domains or filters the app cannot work
                if (PPInfor.domains.size() == 0 || PPInfor.filterDomainAccept.size() == 0)
                    PPInfor.isCert = true;
            }catch (Exception e) {
                // Any missing key or wrong type lands here, and fields already assigned above keep
                // their new values.
                PPInfor.isCert = true;
            }
            if (PPInfor.isCert) {
                MLog.d("get error");
                notifyTextView.setVisibility(View.VISIBLE);
                progres.setVisibility(View.GONE);
            }
            else{
                // No launch is attempted once the activity is finishing.
                if(!mContext.isFinishing()){
                    // The intent is posted to the UI thread, so starting the activity does not
                    // depend on which thread calls success.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SFlashScreen.this, MainActivity.class);
                            // Clearing the task removes this screen, so Back from MainActivity
                            // does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }
}
