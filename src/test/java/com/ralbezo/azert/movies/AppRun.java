package com.ralbezo.azert.movies;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Starts the app as Android does: the config is served over HTTP on 127.0.0.1, where the
 * prepair.url setting points GetDataPrepair, and SFlashScreen is launched and let fetch it.
 */
class AppRun {
    private static MockWebServer server;
    /** The body served; null drops the connection, as a server that is down. */
    private static String config;

    static SFlashScreen splash(String body) throws Exception {
        config = body;
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return config == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                            : new MockResponse().setBody(config);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty("prepair.url", server.url("/config/prepare.txt").toString());
        }
        SFlashScreen splash = Robolectric.buildActivity(SFlashScreen.class).setup().get();
        for (int i = 0; i < 1000 && shadowOf(splash).peekNextStartedActivity() == null
                && splash.notifyTextView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return splash;
    }

    /** Creates the MainActivity that the splash screen started. */
    static ActivityController<MainActivity> main(SFlashScreen splash) {
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).peekNextStartedActivity()).setup();
    }

    /** The title of the dialog that is up, or null. */
    static CharSequence dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle()
                : ((TextView) dialog.findViewById(R.id.alertTitle)).getText();
    }
}
