/*
 * Robolectric tests that run every check twice, once for each screen class paired with the start
 * page it must load, because the parameterized runner passes each screens() row to the
 * constructor. Each test builds its activity, drives the WebView through the clients and listeners
 * its shadow exposes, and checks the resulting shadows of the WebView, DownloadManager, dialogs
 * and toasts. Network state goes onto the ConnectivityManager shadow before the activity is built.
 * Downloads go through download() and, when storage permission is not yet granted, answerDexter(),
 * which answers the permission screen that the download started.
 */
package com.braritor.dpzwithname;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Each job of the two screens, run on both; the first test is also the app's start. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A page the screen can move to, used by the link and history tests; FILE is the download
     * address and also the cookie domain key.
     */
    private static final String LINK = "https://photo-frames.example/frames/7";
    private static final String FILE = "https://photo-frames.example/frames/get?id=7";

    /**
     * The name pattern labels each run with its screen class, so a failure shows which of the two
     * screens broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {MainActivity.class, "https://photo-frames.example/wvdp/"},
            {Requested.class, "https://photo-frames.example/requested-dpz/"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AppCompatActivity> screen;
    private final String url;

    /**
     * Receives one screens() row: the activity class to build and the exact address it must load
     * first.
     */
    public ScreensTest(Class<? extends AppCompatActivity> screen, String url) {
        this.screen = screen;
        this.url = url;
    }

    @Test
    public void opensFromTheLauncherAndLoadsItsPage() {
        // Only mobile is connected, so the page loading here shows that a connected mobile network
        // is enough.
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = null;
        // Keeps the last launcher activity whose class matches; entry stays null if the screen
        // lacks a launcher filter, which the next assertion reports.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                entry = info;
            }
        }
        assertNotNull(screen + " has no launcher entry", entry);
        // Builds the screen with the launcher intent aimed at that class, so it starts the way a
        // home-screen tap starts it.
        Activity activity = Robolectric.buildActivity(screen, launch.setClassName(app, entry.activityInfo.name)).setup().get();
        WebView web = activity.findViewById(R.id.mywebview);
        // Masks the window flags so only the fullscreen bit decides the check.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        // While online, the retry layout must stay hidden behind the page.
        assertEquals(View.GONE, activity.findViewById(R.id.relativelayout).getVisibility());
        System.out.println("Launcher entry \"" + entry.loadLabel(app.getPackageManager()) + "\" opened "
                + screen.getSimpleName() + ", which loads " + shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsRetryAndTheButtonLoadsOnceOnline() {
        // Wifi has no info at all and mobile is disconnected, so the screen sees no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network(ConnectivityManager.TYPE_MOBILE, false);
        Activity activity = open();
        WebView web = activity.findViewById(R.id.mywebview);
        View retry = activity.findViewById(R.id.relativelayout);
        // A null last-loaded URL proves nothing was requested while offline.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Connectivity returns only after creation, so the page can load only because the retry
        // click checks the network again.
        network(ConnectivityManager.TYPE_WIFI, true);
        activity.findViewById(R.id.btnnoconnection).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void followedLinksLoadInTheSameWebView() {
        WebView web = open().findViewById(R.id.mywebview);
        // Returning true means the client took the link itself, and the load of LINK shows it
        // stayed in this WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK));
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void progressShowsTheDialogUntilDoneThenTitlesTheScreen() {
        Activity activity = open();
        WebView web = activity.findViewById(R.id.mywebview);
        // Progress 40 is below completion, so the loading dialog must be on screen.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading DPz Please Wait..", shadowOf((ProgressDialog) dialog).getMessage().toString());

        // At 100 the same dialog is dismissed and the page title becomes the activity title.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(dialog.isShowing());
        assertEquals(web.getTitle(), activity.getTitle().toString());
    }

    @Test
    public void grantedDownloadIsEnqueuedWithTheServersFileName() {
        Activity activity = open();
        WebView web = activity.findViewById(R.id.mywebview);
        // The cookie stored for FILE must come back as the request's cookie header, next to the
        // User-Agent passed to download().
        CookieManager.getInstance().setCookie(FILE, "session=42");
        // The quoted filename in the content disposition, my-dp.jpg, must become both the title
        // and the file name in the public Downloads folder.
        download(web, FILE, "attachment; filename=\"my-dp.jpg\"");
        // Granting lets the queued download go on, giving exactly one request and a "Downloading
        // Start" toast.
        answerDexter(PERMISSION_GRANTED);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(FILE), request.getUri());
        assertEquals("image/jpeg", request.getMimeType());
        assertEquals(Arrays.asList(Pair.create("cookie", "session=42"), Pair.create("User-Agent", "DPzTest/1.0")),
                request.getRequestHeaders());
        assertEquals("Downloading DP", request.getDescription());
        assertEquals("my-dp.jpg", request.getTitle());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(folder, "my-dp.jpg")), request.getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals("Downloading Start", ShadowToast.getTextOfLatestToast());

        // Granted beforehand, Dexter answers at once; with no content disposition the mime type names it.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // No Dexter step: the grant is already held. The expected name get.jpg joins the last path
        // segment, get, with jpg from image/jpeg.
        download(web, "https://photo-frames.example/frames/get?id=9", null);
        assertEquals(2, downloads.getRequestCount());
        assertEquals("get.jpg", shadowOf(downloads.getRequest(1)).getTitle());
        assertEquals(Uri.fromFile(new File(folder, "get.jpg")), shadowOf(downloads.getRequest(1)).getDestination());

        // A picture that the page built itself has no address that DownloadManager can fetch.
        download(web, "data:image/png;base64,iVBORw0KGgo=", null);
        // Still two requests, so the data URI was dropped without enqueuing.
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void deniedDownloadIsDropped() {
        Activity activity = open();
        // The download waits for the permission answer; nothing is enqueued before it.
        download(activity.findViewById(R.id.mywebview), FILE, "attachment; filename=\"my-dp.jpg\"");
        answerDexter(PERMISSION_DENIED);
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // A denial must produce no toast either, not only no request.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backGoesBackInHistoryThenLeavesTheScreen() {
        Activity activity = open();
        WebView web = activity.findViewById(R.id.mywebview);
        // Two entries leave LINK current, so the screen can go back once.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(LINK);
        // The first back steps back one entry and keeps the screen open; the second finds no
        // earlier entry and finishes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(url, web.getTitle());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresTheHistoryWithoutReloading() {
        // Keeps the controller so recreate() can rebuild the activity from its saved state.
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen).setup();
        WebView web = controller.get().findViewById(R.id.mywebview);
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(LINK);
        WebView restored = controller.recreate().get().findViewById(R.id.mywebview);
        // A new WebView instance proves the activity was really rebuilt, so settings and history
        // must have been set up again.
        assertTrue(restored != web);
        assertTrue(restored.getSettings().getJavaScriptEnabled());
        // Both history entries survive, and the last load is LINK rather than the start page.
        assertEquals(2, restored.copyBackForwardList().getSize());
        assertEquals(LINK, shadowOf(restored).getLastLoadedUrl());
    }

    private Activity open() {
        // Builds with the default intent and runs the lifecycle through resume.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private void network(int type, boolean connected) {
        // Detailed and coarse states both follow connected; subtype 0 and available true stay
        // fixed.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    private void download(WebView web, String file, String contentDisposition) {
        // Content length 0 and the image/jpeg type are fixed; idling runs posted work such as
        // starting the permission screen.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "DPzTest/1.0", contentDisposition, "image/jpeg", 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the DexterActivity that the check started and answers its storage request. */
    private void answerDexter(int result) {
        // Takes the intent the permission check started; the looper idle below lets Dexter issue
        // its request.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // Exactly one permission, storage writing, must be asked for.
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, asked.requestedPermissions);
        // Replies with the request's own code and permissions; the idle delivers the answer back
        // to the screen.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }
}
