/*
 * Shows the detail_activity layout and attaches a click listener to its watch button; the listener
 * body is empty, so tapping the button has no effect.
 */
package com.ralbezo.azert.movies;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

public class DetailMoviesActivity extends Activity {

    Button watch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        watch = findViewById(R.id.watch_bt);


        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
