/*
 * Runs the whole app under Robolectric through AppRun: each test serves a config body, which is
 * the stubs/config.json text or a copy with one key edited by string replace, lets the splash
 * screen fetch it, then builds the MainActivity it started and checks PPInfor's static fields,
 * WebView loads, dialogs, views and preferences. The fields controller, main and web are set only
 * by start, so tests that call AppRun directly must assign main themselves before using
 * started(main). Dialog checks read the latest ShadowDialog, and tasks posted to the main looper
 * run only when idle or idleFor is called.
 */
package com.ralbezo.azert.movies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** The app's jobs, each run from the splash screen with the config of stubs/ served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Prefix of a store page URL; tests append a package name and compare the result with the data
     * of the Intent the activity started.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    /**
     * Variants are made by replacing exact substrings such as "\"isEvent\": false", so they depend
     * on the file's spacing; a replace that matches nothing leaves the config unchanged.
     */
    private final String config;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;

    /**
     * JUnit builds a new instance for each test method, so the file is read again per test,
     * relative to the working directory; if it is absent, every test fails.
     */
    public AppTest() throws Exception {
        config = new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8);
    }

    /**
     * Must run before view, loaded or any use of controller, main or web; it builds MainActivity
     * from the Intent the splash screen started.
     */
    private void start(String body) throws Exception {
        controller = AppRun.main(AppRun.splash(body));
        main = controller.get();
        web = main.findViewById(R.id.mWebview);
    }

    /**
     * Generic so callers get the view type they assign to without a cast; a wrong type shows up as
     * a ClassCastException at the call site.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    /**
     * The last URL the WebView was asked to load, javascript: URLs included; the notify test shows
     * it is null when nothing was loaded.
     */
    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Main-looper tasks run only here, such as the ad's adHidden callback, which is posted for the
     * next turn of the loop.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts to the framework AlertDialog, so it does not fit the support-library rate dialog,
     * which that test clicks directly; button is a DialogInterface.BUTTON_* constant.
     */
    private static void click(int button) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * getNextStartedActivity consumes the Intent, so a second call returns the next one or null.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void goodConfigFillsPPInforAndStartsMain() throws Exception {
        SFlashScreen splash = AppRun.splash(config);

        // Expected values mirror stubs/config.json, so an edit to that file must be repeated here;
        // the filters keep their case as written, while the host filter test shows that matching
        // ignores case.
        assertEquals(Arrays.asList("https://one.example/", "https://two.example/home", "https://three.example/"),
                PPInfor.domains);
        assertArrayEquals(new String[]{"Site 1", "Site 2", "Site 3"}, PPInfor.values);
        assertEquals(Arrays.asList("one.example", "two.example", "Three.Example"), PPInfor.filterDomainAccept);
        assertEquals(3, PPInfor.version);
        assertEquals(2, PPInfor.defaulSite);
        assertFalse(PPInfor.isEvent);
        assertEquals("Try our other app", PPInfor.eventContent);
        assertEquals("com.example.other", PPInfor.eventPackage);
        assertFalse(PPInfor.isNotify);
        assertEquals("Please update to the new version", PPInfor.notifyContent);
        assertEquals("com.example.newer", PPInfor.notifyPackage);
        assertFalse(PPInfor.isCert);
        Intent next = started(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on the flags requires exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void badConfigShowsNoticeAndStartsNothing() throws Exception {
        // Covers, in order: an empty body, a dropped connection, truncated JSON, a renamed notify
        // key, inCert set to true, an empty domains list and an empty filters list. The regex
        // [^\]]* stops at the first closing bracket, so it empties an array only while that array
        // holds no nested ']'.
        String[] bodies = {
                "", null, "{\"version\": 3,", config.replace("\"notify\"", "\"notice\""),
                config.replace("\"inCert\": false", "\"inCert\": true"),
                config.replaceAll("\"domains\": \\[[^\\]]*\\]", "\"domains\": []"),
                config.replaceAll("\"filters\": \\[[^\\]]*\\]", "\"filters\": []")};
        // The same server is reused; AppRun swaps the served body before each launch.
        for (String body : bodies) {
            SFlashScreen splash = AppRun.splash(body);
            assertEquals(body, View.VISIBLE, splash.notifyTextView.getVisibility());
            assertEquals(body, View.GONE, splash.progres.getVisibility());
            assertNull(body, started(splash));
        }
    }

    @Test
    public void homeSiteLoadsWithItsColour() throws Exception {
        start(config);

        // defaulSite is 2 and the loaded URL is domains[1], so the default site counts from 1.
        assertEquals("https://two.example/home", loaded());
        assertEquals(Color.argb(255, 46, 204, 113), ((ProgressWheel) view(R.id.progress_loading)).getBarColor());
        assertNull(AppRun.dialogTitle());

        // A one-element array lets the anonymous receiver record the result, because captured
        // locals must be effectively final.
        final JsResult[] answered = new JsResult[1];
        JsResult alert = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answered[0] = result;
            }
        });
        // onJsAlert must return true and complete the JsResult itself; dialogTitle was null just
        // before, so there is no alert dialog to dismiss.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, loaded(), "Hello", alert));
        assertSame(alert, answered[0]);
    }

    @Test
    public void siteMenuLoadsTheChosenSite() throws Exception {
        start(config);
        ListView list = view(R.id.site_list);

        view(R.id.fab).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Site 3", list.getAdapter().getItem(2));
        Rect rect = new Rect();
        list.getGlobalVisibleRect(rect);
        // A touch at the list's own centre must leave the menu open; the touch at (1, 1) below is
        // outside the list and must close it.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        assertEquals(View.VISIBLE, list.getVisibility());

        // Position 2 selects the third entry of domains, so positions here count from 0, unlike
        // defaulSite.
        list.performItemClick(null, 2, 2);
        assertEquals("https://three.example/", loaded());
        // History is cleared when the newly chosen site finishes loading, and the wheel colour
        // then follows site 3.
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals(Color.argb(255, 3, 151, 214), ((ProgressWheel) view(R.id.progress_loading)).getBarColor());
        assertEquals(View.GONE, list.getVisibility());

        list.setVisibility(View.VISIBLE);
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void hostFilterLetsOnlyAcceptedHostsThrough() throws Exception {
        start(config);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View wheel = view(R.id.progress_loading);

        // Accepted URLs return false and are loaded by the app itself. A subdomain and an
        // upper-case host both pass, while notone.example is refused, so a host must equal a
        // filter or end in a dot plus that filter.
        for (String url : new String[]{"https://two.example/a", "https://m.one.example/b", "https://THREE.EXAMPLE/"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, loaded());
        }
        for (String url : new String[]{"https://other.example/", "https://notone.example/", "about:blank"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        }
        // Refused URLs, about:blank included, leave the last load untouched.
        assertEquals("https://THREE.EXAMPLE/", loaded());

        wheel.setVisibility(View.GONE);
        // The wheel is shown only when a page starts on an accepted host.
        client.onPageStarted(web, "https://other.example/", null);
        assertEquals(View.GONE, wheel.getVisibility());
        client.onPageStarted(web, "https://one.example/x", null);
        assertEquals(View.VISIBLE, wheel.getVisibility());
    }

    @Test
    public void watchPageShowsAnInterstitialAtMostEvery30Seconds() throws Exception {
        start(config);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View banner = view(R.id.sAppBanner);

        client.onPageFinished(web, "https://two.example/home");
        assertEquals(View.GONE, view(R.id.progress_loading).getVisibility());
        // A finished page gets a javascript: URL that calls play().
        assertTrue(loaded().startsWith("javascript:") && loaded().contains("play()"));
        assertEquals(View.VISIBLE, banner.getVisibility());

        client.onPageFinished(web, "https://two.example/watch?v=1");
        // On a watch page the banner hides while the interstitial is shown, and returns only after
        // idle runs the ad's posted adHidden.
        assertEquals(View.GONE, banner.getVisibility());
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        client.onPageFinished(web, "https://two.example/watch?v=2");
        // A second watch page with no time passed shows no interstitial, so the banner stays
        // visible.
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void eventDialogOpensTheStorePageOfItsApp() throws Exception {
        start(config.replace("\"isEvent\": false", "\"isEvent\": true"));

        assertEquals("Similar", AppRun.dialogTitle());
        // The event dialog comes up over the default site, which still loads.
        assertEquals("https://two.example/home", loaded());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE + "com.example.other", started(main).getDataString());
    }

    @Test
    public void notifyDialogBlocksTheApp() throws Exception {
        start(config.replace("\"isNotify\": false", "\"isNotify\": true"));

        assertEquals("Alert", AppRun.dialogTitle());
        // While the notify dialog is up, nothing is loaded.
        assertNull(loaded());
        Dialog first = ShadowDialog.getLatestDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        Dialog later = ShadowDialog.getLatestDialog();
        // Dismissing with the negative button raises a fresh Alert dialog, as does a touch, which
        // dispatchTouchEvent refuses by returning false.
        assertNotSame(first, later);
        assertEquals("Alert", AppRun.dialogTitle());

        assertFalse(main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertNotSame(later, ShadowDialog.getLatestDialog());
        assertEquals("Alert", AppRun.dialogTitle());
        assertNull(loaded());
    }

    @Test
    public void rateDialogOnEveryFourthLaunchCountUntilRated() throws Exception {
        SFlashScreen splash = AppRun.splash(config);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
        // The counter reads 2 on the first MainActivity built here and rises by one per launch;
        // the Rate Me dialog first appears at 4.
        for (int count = 2; count < 4; count++) {
            AppRun.main(splash);
            assertEquals(count, prefs.getInt("_START_APP_COUNT", 0));
            assertNull(AppRun.dialogTitle());
        }
        main = AppRun.main(splash).get();
        assertEquals(4, prefs.getInt("_START_APP_COUNT", 0));
        assertEquals("Rate Me", AppRun.dialogTitle());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("_RATE_APP_", false));
        assertEquals(STORE + "com.ralbezo.azert.movies", started(main).getDataString());
        AppRun.main(splash);
        // Once _RATE_APP_ is true, a further launch leaves the counter at 4.
        assertEquals(4, prefs.getInt("_START_APP_COUNT", 0));
    }

    @Test
    public void pullToRefreshReloadsAndClearsTheIndicator() throws Exception {
        start(config);
        android.support.v4.widget.SwipeRefreshLayout layout = view(R.id.mainActivity);

        layout.setRefreshing(true);
        main.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // idleFor moves the paused clock: the indicator is still on after 1400 ms and off by 1500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(layout.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void fullscreenVideoAndBack() throws Exception {
        start(config);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        FrameLayout full = view(R.id.customViewFull);
        final int[] hidden = new int[2];
        View video = new View(main);

        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0]++;
            }
        });
        assertSame(video, full.getChildAt(0));
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        int flags = main.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        for (int id : new int[]{R.id.fab, R.id.progress_loading, R.id.sAppBanner}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }

        // A second custom view while one is shown is refused: its own callback is called once and
        // no second child is added.
        chrome.onShowCustomView(new View(main), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[1]++;
            }
        });
        assertEquals(1, hidden[1]);
        assertEquals(1, full.getChildCount());

        // Back first leaves fullscreen: the first callback runs once, the view is removed, and the
        // window flags, the WebView, the fab and the banner are restored.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(1, hidden[0]);
        assertEquals(0, full.getChildCount());
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags
                & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(View.VISIBLE, view(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sAppBanner).getVisibility());

        shadowOf(web).setCanGoBack(true);
        // With history available, back is passed to goBack.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void focusPushesContentAndFabAboveTheBanner() throws Exception {
        start(config);
        int banner = view(R.id.sAppBanner).getHeight();
        float density = main.getResources().getDisplayMetrics().density;

        controller.windowFocusChanged(true);
        // A zero height would make both margin checks pass trivially, so the banner must have been
        // laid out.
        assertTrue(banner > 0);
        // The content's bottom margin equals the banner height, rounded. The fab's margin adds 16
        // dp: at density 2, a 100 px banner is 50 dp, plus 16 gives 66 dp, or 132 px.
        assertEquals((int) (banner + 0.5f),
                ((FrameLayout.LayoutParams) view(R.id.mainActivity).getLayoutParams()).bottomMargin);
        assertEquals((int) ((banner / density + 16) * density + 0.5f),
                ((FrameLayout.LayoutParams) view(R.id.fab).getLayoutParams()).bottomMargin);
    }

    @Test
    public void pauseAndResumeReachTheWebView() throws Exception {
        start(config);

        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void detailScreenOpensWithItsWatchButton() {
        // Built with no Intent and no served config, so the detail screen must open on its own.
        DetailMoviesActivity detail = Robolectric.buildActivity(DetailMoviesActivity.class).setup().get();

        Button watch = detail.findViewById(R.id.watch_bt);
        assertEquals(View.VISIBLE, watch.getVisibility());
        assertEquals("Watch", watch.getText().toString());
    }
}
