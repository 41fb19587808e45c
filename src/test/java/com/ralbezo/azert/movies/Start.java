package com.ralbezo.azert.movies;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric (not one of the tests): serves the config file named by
 * -Dconfig (stubs/config.json by default), launches the splash screen, opens the screen that it
 * starts and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "stubs/config.json"))),
                StandardCharsets.UTF_8);
        SFlashScreen splash = AppRun.splash(config);
        if (splash.notifyTextView.getVisibility() == View.VISIBLE) {
            System.out.println("Splash notice: " + splash.notifyTextView.getText());
            return;
        }
        MainActivity main = AppRun.main(splash).get();
        System.out.println("WebView loaded: " + shadowOf((WebView) main.findViewById(R.id.mWebview)).getLastLoadedUrl());
        ListAdapter sites = ((android.widget.ListView) main.findViewById(R.id.site_list)).getAdapter();
        for (int i = 0; sites != null && i < sites.getCount(); i++) {
            System.out.println("Site menu row: " + sites.getItem(i));
        }
        if (AppRun.dialogTitle() != null) {
            System.out.println("Dialog: " + AppRun.dialogTitle());
        }
    }
}
