/*
 * Checks that a downloaded popup archive is unpacked and shown as a dialog sized by its config,
 * and that its page's commands get answers. zip builds the archive in memory, downloaded leaves it
 * where the installer looks for it, and pageCommand sends a command through the WebView's request
 * hook and reads back the reply. The game is started before the archive is placed, and settle runs
 * after each step so the SDK's queued work is done before anything is checked.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebViewClient;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GojiPopupTest {
    /**
     * Takes entry names and texts in alternating order, so an odd count throws at namesAndTexts[i
     * + 1]; ("a", "x", "b", "y") makes the two entries a and b.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory; reading the bytes before this would give an
        // incomplete archive.
        zip.close();
        return bytes.toByteArray();
    }

    /** Plays the download that ZipDownloader leaves for install(): the archive and its blob id. */
    static void downloaded(Context context, String blobName, String blobId, byte[] archive) {
        // The blobId in the .ctl file names the install folder: blob popup-1 of sdk-popup is
        // expected at data-sdk-popup/popup-1 in the test below.
        BGHelpers.saveJsonToFile(context, "bg-download-status-" + blobName + ".ctl", JS.obj("blobId", blobId));
        BGHelpers.saveBytesToFile(context, "bg-data-" + blobName + ".zip", archive);
    }

    static String pageCommand(GojiPopup popup, String json) {
        // A command reaches the SDK as a request for "bg:" followed by its JSON, and the answer is
        // the last URL loaded into the WebView, which is what this returns.
        WebViewClient client = shadowOf(popup.web).getWebViewClient();
        client.shouldInterceptRequest(popup.web, "bg:" + json);
        GojiHost.settle();
        return shadowOf(popup.web).getLastLoadedUrl();
    }

    @Test
    public void installedPopupPageShowsAndAnswersItsCommands() throws IOException {
        Activity game = GojiHost.startGame();
        downloaded(game, "sdk-popup", "popup-1", zip(
                "config.json", "{\"DefaultAndroid\": {\"width\": 400, \"height\": 300}}",
                "index.html", "<html><body>Get Goji Play</body></html>"));
        // The archive is on disk before showOverlay, and the checks below expect it to be
        // installed and its zip deleted by this call.
        GojiButtonHelpers.showOverlay(game);
        GojiHost.settle();

        GojiPopup popup = (GojiPopup) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("data-sdk-popup/popup-1", popup.bannerPath);
        assertEquals(400, popup.layout.getLayoutParams().width);
        assertEquals(300, popup.layout.getLayoutParams().height);
        assertEquals("file://" + BGHelpers.getFile(game, "data-sdk-popup/popup-1/index.html").getAbsolutePath(),
                shadowOf(popup.web).getLastLoadedUrl());
        assertFalse(BGHelpers.fileExists(game, "bg-data-sdk-popup.zip"));

        // An unknown webcmd and a missing one are both answered with success false and a reason,
        // while close-overlay succeeds and hides the dialog.
        String unknown = pageCommand(popup, "{\"command_id\":1,\"webcmd\":\"uppercut\"}");
        assertTrue(unknown, unknown.contains("\"success\":false") && unknown.contains("unknown-webview-command uppercut"));
        String missing = pageCommand(popup, "{\"command_id\":2}");
        assertTrue(missing, missing.contains("invalid-webview-command: missing command"));
        String close = pageCommand(popup, "{\"command_id\":3,\"webcmd\":\"close-overlay\"}");
        assertTrue(close, close.contains("\"command_id\":3") && close.contains("\"success\":true"));
        assertFalse(popup.isShowing());
    }
}
