/*
 * Drives DownloadActivity under Robolectric against a local HTTP server that plays the storage
 * bucket, checking buttons, dialogs, toasts, permission requests and DownloadManager requests.
 * setUp fills a temporary bucket folder, serves it and points the storage.bucket property at it,
 * then places external storage in a temporary folder. Each test first calls start to choose
 * whether the write permission is granted and the game package is installed, then taps buttons and
 * confirms dialogs. Work done on other threads, such as the bucket lookup or the countdown, is
 * awaited with waitFor, which keeps idling the main looper until a condition holds.
 */
package com.garteto.mcpemod01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The test application is shared by the helpers; its shadow grants permissions, installs
     * packages, lists registered receivers and decides whether unresolved activity starts throw.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File bucket;
    private File downloads;
    private ActivityController<DownloadActivity> controller;
    private DownloadActivity activity;

    @Before
    public void setUp() throws Exception {
        // The bucket: a folder served over HTTP on this machine.
        bucket = folder.newFolder("bucket");
        // Two one-byte objects; the space in the first name checks that request URLs encode it as
        // %20.
        Files.write(new File(bucket, "Wolf Armor.mcaddon").toPath(), new byte[]{1});
        Files.write(new File(bucket, "2.mcpack").toPath(), new byte[]{2});
        // Port 0 lets the system pick a free port, so the bucket URL below is built from the
        // address actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Answers with a status only and no body: 200 when the decoded request path names a
            // file in the bucket, otherwise 404, which is what the storage client's HEAD request
            // turns into a URL or a FileNotFoundException.
            exchange.sendResponseHeaders(new File(bucket, exchange.getRequestURI().getPath()).isFile() ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        // Read by FirebaseStorage.getReference, so it must be set before start builds the
        // activity.
        System.setProperty("storage.bucket", "http://127.0.0.1:" + server.getAddress().getPort());
        // As on a device, the public Downloads folder lies under external storage.
        File storage = folder.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Expected parent folder of every download destination, compared in assertRequest.
        downloads = new File(storage, "Download");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Permission and game package are set before the activity is built, so it sees them from
     * onCreate on; setup() then takes it through create, start and resume.
     */
    private void start(boolean permission, boolean game) {
        if (permission) {
            shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (game) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.mojang.minecraftpe";
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the answers of other threads (storage, the countdown) are in. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus a looper idle, so a condition that never holds
        // fails the assertion after roughly ten seconds instead of hanging.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private void assertButton(int id, int text, boolean enabled) {
        assertEquals(activity.getString(text), button(id).getText().toString());
        assertEquals(enabled, button(id).isEnabled());
    }

    /**
     * Robolectric keeps returning the last shown dialog even after it is dismissed, and gives null
     * when none was shown yet.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Writes the activity's private int field timeToDownload by reflection to shorten the
     * countdown; the field name must match exactly.
     */
    private void setTimeToDownload(int millis) throws Exception {
        Field field = DownloadActivity.class.getDeclaredField("timeToDownload");
        field.setAccessible(true);
        field.setInt(activity, millis);
    }

    /** Taps an ad button and the download button of the dialog that follows the ad. */
    private void adDownload(int buttonId) {
        button(buttonId).performClick();
        assertButton(R.id.btDownloadAds, R.string.btLoading, false);
        assertButton(R.id.btDownloadAds2, R.string.btLoading, false);
        assertEquals(activity.getString(R.string.downloadDescription), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void assertRequest(int index, String file) {
        DownloadManager.Request request = downloadManager().getRequest(index);
        // Expected URL is the bucket base plus the name with spaces encoded, e.g. Wolf
        // Armor.mcaddon becomes /Wolf%20Armor.mcaddon.
        String url = System.getProperty("storage.bucket") + "/" + file.replace(" ", "%20");
        assertEquals(url, shadowOf(request).getUri().toString());
        File destination = new File(shadowOf(request).getDestination().getPath());
        assertEquals(downloads, destination.getParentFile());
        // The file name must be digits followed by the object name, e.g. 42Wolf Armor.mcaddon; the
        // actual name is the failure message.
        assertTrue(destination.getName(), destination.getName().matches("\\d+" + file));
    }

    @Test
    public void screenOpensWithAdButtonsEnabledOnceLoaded() {
        start(true, true);
        assertButton(R.id.btDownloadAds, R.string.btAssistir, true);
        assertButton(R.id.btDownloadAds2, R.string.btAssistir2, true);
        assertButton(R.id.btDownload, R.string.btWaitToDownload, true);
        assertButton(R.id.btDownload2, R.string.btWaitToDownload2, true);
    }

    @Test
    public void adDownloadsPart1WithToasts() throws Exception {
        start(true, true);
        adDownload(R.id.btDownloadAds);
        // The request appears only after the bucket lookup on its own thread answers, hence the
        // wait.
        waitFor(() -> downloadManager().getRequestCount() == 1);
        assertRequest(0, "Wolf Armor.mcaddon");
        assertEquals("Downloading Wolf Armor", shadowOf(downloadManager().getRequest(0)).getTitle());
        assertTrue(ShadowToast.showedToast("Clicado: 1"));
        assertTrue(ShadowToast.showedToast("Baixando: Wolf Armor"));
        // Lets posted main-thread work run so the ad button is back to its enabled watch label.
        idle();
        assertButton(R.id.btDownloadAds, R.string.btAssistir, true);
    }

    @Test
    public void adDownloadsPart2() throws Exception {
        start(true, true);
        adDownload(R.id.btDownloadAds2);
        waitFor(() -> downloadManager().getRequestCount() == 1);
        assertRequest(0, "2.mcpack");
    }

    @Test
    public void countdownDownloadsEachPartAndIgnoresTapsMeanwhile() throws Exception {
        start(true, true);
        setTimeToDownload(200);
        List<String> texts = new ArrayList<>();
        // Records every text set on the button, so the whole countdown sequence can be compared at
        // once.
        button(R.id.btDownload).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        button(R.id.btDownload).performClick();
        // A tap once the countdown is under way starts no second one.
        waitFor(() -> texts.size() >= 2);
        // A tap on the other part after at least two labels must change nothing: the recorded list
        // stays at exactly six labels and btDownload2 stays disabled with its wait label.
        button(R.id.btDownload2).performClick();
        waitFor(() -> dialog() != null);
        List<String> expected = new ArrayList<>();
        // Expected labels count down from five to zero.
        for (int text : new int[]{R.string.btDownload5, R.string.btDownload4, R.string.btDownload3,
                R.string.btDownload2, R.string.btDownload1, R.string.btDownload0}) {
            expected.add(activity.getString(text));
        }
        assertEquals(expected, texts);
        assertButton(R.id.btDownload2, R.string.btWaitToDownload2, false);
        assertEquals(activity.getString(R.string.downloadDescription), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog is expected to restore both countdown buttons.
        assertButton(R.id.btDownload, R.string.btWaitToDownload, true);
        assertButton(R.id.btDownload2, R.string.btWaitToDownload2, true);
        waitFor(() -> downloadManager().getRequestCount() == 1);
        assertRequest(0, "Wolf Armor.mcaddon");

        // Kept to compare identity, since the latest dialog stays the old one until a new dialog
        // opens.
        AlertDialog first = dialog();
        button(R.id.btDownload2).performClick();
        waitFor(() -> dialog() != first);
        // During the second part's run the first button is disabled and the second shows its zero
        // label.
        assertButton(R.id.btDownload2, R.string.bt2Download0, false);
        assertButton(R.id.btDownload, R.string.btWaitToDownload, false);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloadManager().getRequestCount() == 2);
        assertRequest(1, "2.mcpack");

        // Leaving the screen stops a countdown under way.
        AlertDialog second = dialog();
        button(R.id.btDownload).performClick();
        // Waits until the countdown has moved one step past its start before leaving the screen.
        waitFor(() -> button(R.id.btDownload).getText().toString().equals(activity.getString(R.string.btDownload4)));
        controller.pause().stop().destroy();
        Thread.sleep(1500);
        idle();
        // After the pause, idle gives a countdown still running the chance to finish; an unchanged
        // latest dialog shows none opened after destroy.
        assertEquals(second, dialog());
    }

    @Test
    public void missingPermissionIsAskedForAndGrantingItGoesOnWithTheTappedButton() throws Exception {
        start(false, true);
        // Without the permission, each of the four buttons asks for WRITE_EXTERNAL_STORAGE and
        // opens no dialog.
        for (int id : new int[]{R.id.btDownloadAds, R.id.btDownloadAds2, R.id.btDownload, R.id.btDownload2}) {
            button(id).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            assertNull(dialog());
        }
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant as the system would, after the application shadow already holds the
        // permission.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The last button tapped before the grant was btDownload2, so its countdown is expected to
        // begin.
        waitFor(() -> button(R.id.btDownload2).getText().toString().equals(activity.getString(R.string.bt2Download5)));

        // Once granted, a tap goes on without asking again.
        button(R.id.btDownloadAds2).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Clicado: 2"));
        // Stops the countdown started above so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void missingGameShowsDialogThatClosesOrGoesOn() throws Exception {
        start(true, false);
        // No game installed and a near-zero countdown so the game-missing dialog comes quickly.
        setTimeToDownload(1);
        button(R.id.btDownloadAds2).performClick();
        assertEquals(activity.getString(R.string.descriptionDialog), message());
        // The positive button of the game-missing dialog only closes it and restores the ad
        // buttons.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertButton(R.id.btDownloadAds, R.string.btAssistir, true);

        button(R.id.btDownloadAds2).performClick();
        // The negative button goes on to the usual download dialog.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.downloadDescription), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloadManager().getRequestCount() == 1);
        assertRequest(0, "2.mcpack");

        button(R.id.btDownload2).performClick();
        assertEquals(activity.getString(R.string.descriptionDialog), message());
        AlertDialog gameMissing = dialog();
        gameMissing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // On the countdown path the negative button also goes on, opening a new dialog.
        waitFor(() -> dialog() != gameMissing);
        assertButton(R.id.btDownload2, R.string.bt2Download0, false);
    }

    @Test
    public void finishedDownloadOpensThroughTheProvider() throws Exception {
        start(true, true);
        adDownload(R.id.btDownloadAds);
        waitFor(() -> downloadManager().getRequestCount() == 1);
        DownloadManager.Request request = downloadManager().getRequest(0);
        // Marks the request successful so the receiver's query of the download finds it finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The receiver is the one registered for ACTION_DOWNLOAD_COMPLETE; the test calls it
        // directly.
        BroadcastReceiver receiver = shadowOf(application).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .findFirst().get().broadcastReceiver;
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // An id other than the one of the queued download must start nothing.
        receiver.onReceive(activity, complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 0 is the id the test expects the first queued request to have.
        receiver.onReceive(activity, complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String name = new File(shadowOf(request).getDestination().getPath()).getName();
        // The file is expected to be opened through the provider's content URI under downloads,
        // with its name encoded.
        assertEquals("content://com.garteto.mcpemod01.provider/downloads/" + name.replace(" ", "%20"),
                view.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        assertTrue(ShadowToast.showedToast("Download completed"));

        // From here an unresolvable start throws; the intent still carries id 0 because putExtra
        // changed the same object, so the ActivityNotFoundException is expected as an error toast.
        shadowOf(application).checkActivities(true);
        receiver.onReceive(activity, complete);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Error: android.content.ActivityNotFoundException"));
    }

    @Test
    public void objectMissingFromBucketGivesErrorToastAndNoDownload() throws Exception {
        start(true, true);
        // Deleting the object makes the HEAD request get 404, so the lookup fails and no request
        // may be queued.
        assertTrue(new File(bucket, "Wolf Armor.mcaddon").delete());
        adDownload(R.id.btDownloadAds);
        // String.valueOf guards against no toast having been shown yet.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
        assertEquals(0, downloadManager().getRequestCount());
    }

    @Test
    public void videoTapOpensVideoActivityThatPlays() {
        start(true, true);
        // Tapping the video view is expected to start VideoActivity, which is then built from that
        // intent to check its URI and that it plays.
        activity.findViewById(R.id.ViewVideo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView view = video.findViewById(R.id.videoView);
        assertEquals("android.resource://com.garteto.mcpemod01/" + R.raw.video, shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
    }
}
