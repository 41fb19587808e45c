/*
 * Hosts one WebView that browses a list of sites taken from PPInfor, with an ad banner,
 * full-screen ads and a floating button that opens the site menu. onCreate wires the views, ad
 * SDK, launch counter and WebViewClient, then preLoad picks a startup dialog and loads the default
 * site. Navigation is limited to hosts accepted by isCorrectFilter, and pages whose path contains
 * /watch may trigger a full-screen ad. The nested chrome client swaps the WebView for a
 * full-screen video view and back, sharing mCustomView with the Back-key handling, while
 * onPageFinished and setFullScreen share one ad time gate.
 */
package com.ralbezo.azert.movies;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends Activity
        implements SwipeRefreshLayout.OnRefreshListener {


    private final String app_link = "https://play.google.com/store/apps/details?id=com.ralbezo.azert.movies";
    /**
     * Minimum gap of 30 s between full-screen ads. onPageFinished and setFullScreen(false) share
     * it through lastTimeShowInter.
     */
    private static int FULL_INTER_TIMEOUT = 30000;
    private static boolean isFullScreen = false;
    private Activity mContext;
    private WebView mWebview;
    private View mCustomView;
    private ListView listSite;
    private FloatingActionButton fab;
    private WebChromeClient.CustomViewCallback customWebViewCallback;
    private myWebViewChromeClient mWebChromeClient;
    private FrameLayout customWebViewContainer;
    private SwipeRefreshLayout mainLayout;
    private Banner startAppBanner;
    private int screenType = 0;
    /**
     * Number of the chosen site, 1-based like PPInfor.defaulSite; set in preLoad and in
     * onItemClick.
     */
    private int cSite = 1;
    /**
     * Set when a menu site is chosen and consumed by the next onPageFinished.
     */
    private boolean clearHistoryOnLoad = false;
    private int countStartApp;
    /**
     * Mirrors the _RATE_APP_ preference; it also becomes true after Rate Now in the current
     * session.
     */
    private boolean isRated = true;
    private StartAppAd startAppAd;
    ProgressWheel progress;
    /**
     * Time in milliseconds of the last full-screen ad shown; 0 means none has been shown yet.
     */
    private long lastTimeShowInter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        setContentView(R.layout.activity_main);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        startAppAd = new StartAppAd(this);
        // The full-screen ad is loaded up front so isReady() can already be true when the first
        // /watch page finishes; each display listener loads the next one.
        startAppAd.loadAd();
        startAppBanner = findViewById(R.id.sAppBanner);
        customWebViewContainer = findViewById(R.id.customViewFull);
        listSite = findViewById(R.id.site_list);
        progress = findViewById(R.id.progress_loading);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSite.setVisibility(View.VISIBLE);
            }
        });

        mainLayout = findViewById(R.id.mainActivity);
        mainLayout.setOnRefreshListener(this);
        // Launch counter: defaults to 1 and is bumped and saved on every launch while the app is
        // unrated, so the first launch stores 2 and preLoad's count % 4 == 0 test fires on the
        // 3rd, 7th, 11th launch. Once rated, the counter stops changing.
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        countStartApp = pre.getInt("_START_APP_COUNT", 1);
        isRated = pre.getBoolean("_RATE_APP_", false);
        if (!isRated) {
            countStartApp++;
            pre.edit().putInt("_START_APP_COUNT", countStartApp).commit();
        }
        // The site button stays hidden until preLoad has set up the menu; in the notice branch it
        // never appears.
        fab.hide();
        fab.setVisibility(View.GONE);

        mContext = this;
        mWebview = findViewById(R.id.mWebview);
        mWebChromeClient = new myWebViewChromeClient();
        mWebview.setWebChromeClient(mWebChromeClient);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Starts the page's first video element after every load; on a page with no video
                // the script throws inside the page and nothing else happens.
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
                progress.setVisibility(View.GONE);
                // clearHistory keeps the page currently shown, so it must run after the new site's
                // first page has finished; the flag makes it run only once per menu choice.
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    mWebview.clearHistory();
                }
                MLog.d("onPageFinished " + url);
                String tail = url;
                try {
                    String host = new URL(url).getHost();
                    tail = tail.replace(host, "");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (tail.contains("/watch")) {
                    long currentTimeShow = System.currentTimeMillis();
                    // With lastTimeShowInter at 0 the first ready ad always passes; after a show
                    // at time t, a /watch page at t+20 s is skipped and one at t+31 s shows an ad.
                    if (startAppAd.isReady() && (currentTimeShow - lastTimeShowInter) > FULL_INTER_TIMEOUT) {
                        MLog.d("call full ad");
                        lastTimeShowInter = currentTimeShow;
                        // The banner is hidden while the ad is on screen; adHidden and
                        // adNotDisplayed both bring it back and load the next ad so isReady can
                        // become true again.
                        startAppBanner.hideBanner();
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(Ad ad) {
                                startAppBanner.showBanner();
                                startAppAd.loadAd();
                            }

                            @Override
                            public void adDisplayed(Ad ad) {
                            }

                            @Override
                            public void adClicked(Ad ad) {
                            }

                            @Override
                            public void adNotDisplayed(Ad ad) {
                                startAppBanner.showBanner();
                                startAppAd.loadAd();
                            }
                        });
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MLog.d("onPageStarted " + url);

                // A URL passes if its host is accepted or it contains the blocked-IP message text;
                // otherwise only a log line is written and the progress wheel and base call are
                // skipped, while the load itself is not stopped here.
                if (!isCorrectFilter(url) && !url.contains("This site maybe has been block your IP. Please choose other.")) {
                    MLog.d("onPageStarted denied");
                } else {
                    progress.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MLog.d("OverrideUrl " + url);
                // Accepted links are loaded explicitly in this WebView; returning true for the
                // rest tells the WebView to drop the navigation, so links to hosts outside
                // filterDomainAccept do nothing.
                if (isCorrectFilter(url)) {
                    view.loadUrl(url);
                    return false;
                } else {
                    MLog.d("OverrideUrl denied");
                    return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return null;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

        });

        MLog.d("Main");
        preLoad();
    }

    /**
     * Shows at most one startup dialog, in the order event, notice, rating; the notice branch
     * returns before the menu, button and home page are set up, so the WebView stays empty.
     * Otherwise it fills the menu from PPInfor.values, whose positions must match PPInfor.domains,
     * and loads the default site: defaulSite 2 loads domains.get(1) with the green wheel.
     */
    private void preLoad() {
        setColorProgress(PPInfor.defaulSite);
        if (PPInfor.isEvent) {
            callEvent();
        } else if (PPInfor.isNotify) {
            callNotify();
            return;
        } else if (!isRated && countStartApp % 4 == 0) {
            rateMe();
        }
        cSite = PPInfor.defaulSite;
        String urlHome = PPInfor.domains.get(PPInfor.defaulSite - 1);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                mContext, android.R.layout.simple_list_item_1, android.R.id.text1, PPInfor.values);
        listSite.setAdapter(adapter);
        listSite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MLog.d("click " + position);
                // Menu positions are 0-based and site numbers 1-based, so tapping the first row
                // sets cSite to 1 and the pink wheel color.
                cSite = position + 1;
                setColorProgress(position + 1);
                listSite.setVisibility(View.GONE);
                String url = PPInfor.domains.get(position);
                // History is cleared once the new site has loaded, so Back does not lead into the
                // previously chosen site.
                clearHistoryOnLoad = true;
                mWebview.loadUrl(url);
            }
        });
        fab.show();
        fab.setVisibility(View.VISIBLE);
        mWebview.loadUrl(urlHome);
    }

    /**
     * Orientation changes can change the banner height, so the margins are recomputed from the
     * laid-out banner.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUpUiForAds();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes arrive after layout, when startAppBanner.getHeight() returns the real
        // height rather than 0.
        setUpUiForAds();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a notice is active every touch reopens the notice dialog and is swallowed, so the
        // page cannot be used.
        if (PPInfor.isNotify) {
            MLog.d("block");
            callNotify();
            return false;
        }
        // A touch anywhere outside the site list's on-screen bounds hides the list; the touch is
        // still passed on to the views.
        Rect viewRect = new Rect();
        listSite.getGlobalVisibleRect(viewRect);
        if (!viewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
            listSite.setVisibility(View.GONE);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebview.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebview.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a full-screen video, then steps back in WebView history without
        // calling super, so the activity stays open; only when there is no history does Back reach
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView();
                return true;
            }
            if ((mCustomView == null) && mWebview.canGoBack()) {
                mWebview.goBack();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean inCustomView() {
        MLog.d("inCustomView");
        return (mCustomView != null);
    }

    public void hideCustomView() {
        MLog.d("hideCustomView");
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Keeps the swipe layout clear of the banner and the button 16 dp above it. Converting to dp
     * and back only rounds: at density 2 a 100 px banner gives a 100 px margin for the layout and
     * (50+16)*2+0.5, i.e. 132 px, for the button.
     */
    private void setUpUiForAds() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int bannerHeight = startAppBanner.getHeight();
        float bannerHeightDp = bannerHeight / dm.density;
        MLog.d("startAppBanner " + bannerHeightDp + " px " + bannerHeight);
        FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        int margin_b = (int) (bannerHeightDp * dm.density + 0.5f);
        par.setMargins(par.leftMargin, par.topMargin, par.rightMargin, margin_b);
        mainLayout.setLayoutParams(par);
        FrameLayout.LayoutParams par2 = (FrameLayout.LayoutParams) fab.getLayoutParams();
        int margin_b2 = (int) ((bannerHeightDp + 16) * dm.density + 0.5f);
        par2.setMargins(par2.leftMargin, par2.topMargin, par2.rightMargin, margin_b2);
        fab.setLayoutParams(par2);
    }

    /**
     * Handles HTML5 full-screen video by moving the supplied view into customViewFull and hiding
     * the WebView; mCustomView holds the single view shown, and only onHideCustomView empties it.
     */
    class myWebViewChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                                     CustomViewCallback callback) {
            // The orientation passed in is ignored; both variants share one path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MLog.d("onShowCustomView");
            // Full screen is entered before the duplicate check, so a second request while a view
            // is shown still reapplies the window flags, and the new view is refused by telling
            // its callback it is hidden.
            setFullScreen(true);

            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            mWebview.setVisibility(View.GONE);

            customWebViewContainer.setVisibility(View.VISIBLE);
            customWebViewContainer.addView(view);
            customWebViewCallback = callback;
        }

        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirms every JavaScript alert at once and returns true, so no alert dialog is
            // shown and page scripts continue.
            result.confirm();
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onHideCustomView() {
            MLog.d("onHideCustomView");
            // Window flags are restored, and the ad gate in setFullScreen is checked, even when no
            // custom view is shown; only the view cleanup sits behind the null check.
            setFullScreen(false);
            super.onHideCustomView();

            if (mCustomView == null) {
                return;
            }

            mWebview.setVisibility(View.VISIBLE);
            customWebViewContainer.setVisibility(View.GONE);

            mCustomView.setVisibility(View.GONE);

            customWebViewContainer.removeView(mCustomView);
            // Tells the WebView the full-screen view is gone; mCustomView is cleared last, so
            // inCustomView stays true until cleanup is done.
            customWebViewCallback.onCustomViewHidden();

            mCustomView = null;
        }
    }

    /**
     * Rate Now saves _RATE_APP_, so later launches stop counting and never prompt again; Later
     * only closes the dialog, so the prompt returns four launches later.
     */
    public void rateMe() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogRateTheme);
        dialog.setTitle("Rate Me");
        dialog.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!");
        dialog.setPositiveButton("Rate Now", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                prefs.edit().putBoolean("_RATE_APP_", true).commit();
                isRated = true;
                Intent aIntent = new Intent(Intent.ACTION_VIEW);
                aIntent.setData(Uri.parse(app_link));
                startActivity(aIntent);
            }
        });

        dialog.setNegativeButton("Later", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.show();
    }

    /**
     * Shows PPInfor.eventContent and offers the store page for eventPackage; unlike the notice,
     * Later closes it and preLoad goes on to load the site.
     */
    public void callEvent() {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle("Similar");
        dialog.setMessage(PPInfor.eventContent);
        dialog.setPositiveButton("View App", new android.app.AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String urlEvent = "https://play.google.com/store/apps/details?id=" + PPInfor.eventPackage;
                Intent aIntent = new Intent(Intent.ACTION_VIEW);
                aIntent.setData(Uri.parse(urlEvent));
                startActivity(aIntent);
            }
        });

        dialog.setNegativeButton("Later", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.show();
    }

    public void callNotify() {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle("Alert");
        dialog.setMessage(PPInfor.notifyContent);
        dialog.setPositiveButton("View App", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String urlEvent = "https://play.google.com/store/apps/details?id=" + PPInfor.notifyPackage;
                Intent aIntent = new Intent(Intent.ACTION_VIEW);
                aIntent.setData(Uri.parse(urlEvent));
                startActivity(aIntent);
            }
        });
        // Later reopens the same dialog, so it can only be left through View App or by the
        // activity going away; dispatchTouchEvent reopens it on touches as well.
        dialog.setNegativeButton("Later", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                callNotify();
            }
        });
        dialog.show();
    }

    /**
     * Accepts a URL when its lowercased host equals an entry or ends with a dot plus the entry:
     * site.com and m.site.com pass for site.com, mysite.com does not. A URL that fails to parse or
     * has no host throws inside the try and is rejected, as is every URL when the list is empty.
     */
    private boolean isCorrectFilter(String url) {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost().toLowerCase(Locale.US);
            for (int i = 0; i < PPInfor.filterDomainAccept.size(); i++) {
                String key = PPInfor.filterDomainAccept.get(i).toLowerCase(Locale.US);
                if (domain.equals(key) || domain.endsWith("." + key)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void setColorProgress(int siteNumber) {
        // Sites 1 to 5 each get their own wheel color; any other number, including 0 from an unset
        // defaulSite, falls back to blue.
        switch (siteNumber) {
            case 1:
                progress.setBarColor(Color.argb(255, 225, 45, 104));
                break;
            case 2:
                progress.setBarColor(Color.argb(255, 46, 204, 113));
                break;
            case 3:
                progress.setBarColor(Color.argb(255, 3, 151, 214));
                break;
            case 4:
                progress.setBarColor(Color.argb(255, 75, 193, 162));
                break;
            case 5:
                progress.setBarColor(Color.argb(255, 92, 140, 38));
                break;
            default:
                progress.setBarColor(Color.BLUE);
        }
    }

    @Override
    public void onRefresh() {
        MLog.d("onRefresh");
        // The reload runs asynchronously; the swipe spinner is stopped after a fixed 1.5 seconds
        // whether or not the page has finished.
        mWebview.reload();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // cancel the Visual indication of a refresh
                mainLayout.setRefreshing(false);
            }
        }, 1500);
    }

    /**
     * Entering full screen sets the full-screen and keep-screen-on flags and hides the button,
     * wheel and banner. Leaving clears those flags, shows the button and then either a full-screen
     * ad, gated by the same 30-second lastTimeShowInter check as onPageFinished, or the banner
     * again.
     */
    public void setFullScreen(boolean full) {
        if (full) {
            isFullScreen = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.mainActivity).requestLayout();
            fab.hide();
            fab.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            startAppBanner.hideBanner();
        } else {
            isFullScreen = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.mainActivity).requestLayout();
            fab.show();
            fab.setVisibility(View.VISIBLE);
            long currentTimeShow = System.currentTimeMillis();
            if (startAppAd.isReady() && (currentTimeShow - lastTimeShowInter) > FULL_INTER_TIMEOUT) {
                MLog.d("call full ad");
                lastTimeShowInter = currentTimeShow;
                startAppBanner.hideBanner();
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        startAppBanner.showBanner();
                        startAppAd.loadAd();
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                    }

                    @Override
                    public void adClicked(Ad ad) {
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        startAppBanner.showBanner();
                        startAppAd.loadAd();
                    }
                });
            } else {
                // Without an ad to show, the banner hidden on entry is brought back here.
                startAppBanner.showBanner();
            }
        }
    }
}
