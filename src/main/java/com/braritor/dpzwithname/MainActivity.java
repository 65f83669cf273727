/*
 * Displays a fixed web page full-screen in a WebView and swaps in a retry layout when neither
 * Wi-Fi nor mobile data is connected. onCreate finds the views and enables JavaScript, then either
 * restores the saved page history or calls checkConnection, and finally attaches the download,
 * navigation, progress and retry listeners. checkConnection decides which of the WebView and the
 * retry layout is visible, and loads the start page only when a network is up. Downloads the page
 * starts pass a storage permission check before DownloadManager saves them to the public Downloads
 * folder.
 */
package com.braritor.dpzwithname;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class MainActivity extends AppCompatActivity {

    /**
     * Sits inside the retry layout; each click runs checkConnection again.
     */
    Button btnnoconnection;
    ProgressDialog progressDialog;
    /**
     * Retry layout that checkConnection always shows or hides opposite to the WebView.
     */
    RelativeLayout relativeLayout;
    WebView webView;
    /**
     * Start page; checkConnection loads it on every successful check, so a retry after a success
     * reloads it from the beginning.
     */
    private String webUrl = "https://photo-frames.example/wvdp/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        this.webView = findViewById(R.id.mywebview);
        // A single dialog is reused for every page load. The progress callback shows it and
        // dismisses it again.
        this.progressDialog = new ProgressDialog(this);
        this.btnnoconnection = findViewById(R.id.btnnoconnection);
        this.relativeLayout = findViewById(R.id.relativelayout);
        // Set before any page is loaded or restored, so scripts also run on the first page.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // On recreation, such as after rotation, the bundle holds the history written by
        // onSaveInstanceState. The network check is then skipped and the start page is not loaded
        // again.
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            checkConnection();
        }
        this.progressDialog.setMessage("Loading DPz Please Wait..");
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // DownloadManager fetches only http and https addresses, so a data or blob link is
                // skipped.
                if (!URLUtil.isNetworkUrl(url)) {
                    return;
                }
                // The storage permission is checked on every download. The request is built and
                // queued only inside onPermissionGranted.
                Dexter.withActivity(MainActivity.this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse granted) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        // Passes along the cookies the WebView holds for this address, so
                        // DownloadManager sends the same session as the page.
                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("Downloading DP");
                        // guessFileName picks a name from the Content-Disposition header, the URL
                        // path or the MIME type. The title uses the same call as the saved file,
                        // so both show one name.
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                        request.allowScanningByMediaScanner();
                        // Keeps the download notification visible while it runs and after it
                        // completes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Computed again with the same arguments, so the file on disk matches the
                        // title in the notification.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                        ((DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                        Toast.makeText(MainActivity.this, "Downloading Start", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // Goes straight on to the system permission dialog without showing any
                        // explanation first.
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }
                }).check();
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, whatever its scheme, opens in this same WebView. Returning true
                // tells the WebView the app has handled it.
                view.loadUrl(url);
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Called on each progress step; for example, steps of 10, 60 and 100 show the
                // dialog twice and dismiss it at 100.
                MainActivity.this.progressDialog.show();
                if (newProgress == 100) {
                    // The activity title follows the title of the fully loaded page.
                    MainActivity.this.setTitle(view.getTitle());
                    MainActivity.this.progressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        this.btnnoconnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry either loads the start page and hides the retry layout, or leaves the
                // retry layout visible.
                MainActivity.this.checkConnection();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With no history left, back leaves this screen.
        if (this.webView.canGoBack()) {
            // Back first steps through the pages visited in the WebView.
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // If Wi-Fi or mobile is connected the page loads; otherwise the retry layout replaces the
        // WebView.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Either network type may be absent on the device
        if (wifi != null && wifi.isConnected()) {
            // Wi-Fi is tried first, but both connected branches do the same thing, so the check
            // amounts to either network being up.
            this.webView.loadUrl(this.webUrl);
            this.webView.setVisibility(View.VISIBLE);
            this.relativeLayout.setVisibility(View.GONE);
        } else if (mobile != null && mobile.isConnected()) {
            this.webView.loadUrl(this.webUrl);
            this.webView.setVisibility(View.VISIBLE);
            this.relativeLayout.setVisibility(View.GONE);
        } else {
            // Reached when both networks are disconnected or missing; nothing is loaded.
            this.webView.setVisibility(View.GONE);
            this.relativeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the same bundle that onCreate passes to
        // restoreState.
        this.webView.saveState(outState);
    }
}
