/*
 * Checks that ZipDownloader.install refuses three bad downloads: bytes that aren't a zip, an entry
 * whose path climbs out of its folder, and an entry that can't be written. In each case install
 * returns false and getCurrentDownloadPath stays null, so no partly unpacked folder becomes
 * current.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dralato.sdk.internal.util.BGHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ZipDownloaderTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void badArchiveIsNotInstalled() {
        GojiPopupTest.downloaded(context, "test", "blob-1", "not a zip".getBytes());
        ZipDownloader downloader = new ZipDownloader(context, "test");
        assertFalse(downloader.install());
        // Even a failed install is expected to remove the downloaded zip.
        assertFalse(BGHelpers.fileExists(context, "bg-data-test.zip"));
        assertEquals(null, downloader.getCurrentDownloadPath());
    }

    @Test
    public void entryLeavingItsFolderIsRefused() throws IOException {
        // The entry would land two levels above the unpack folder; the check looks for it in the
        // app's files folder.
        GojiPopupTest.downloaded(context, "test", "blob-2", GojiPopupTest.zip("../../escaped.txt", "outside"));
        ZipDownloader downloader = new ZipDownloader(context, "test");
        assertFalse(downloader.install());
        assertFalse(BGHelpers.fileExists(context, "escaped.txt"));
        assertEquals(null, downloader.getCurrentDownloadPath());
    }

    @Test
    public void entryThatCantBeWrittenIsNotInstalled() throws IOException {
        // the folder "page" is made first, so the file "page" can't be written
        GojiPopupTest.downloaded(context, "test", "blob-3", GojiPopupTest.zip("page/index.html", "<html/>", "page", "text"));
        ZipDownloader downloader = new ZipDownloader(context, "test");
        assertFalse(downloader.install());
        assertEquals(null, downloader.getCurrentDownloadPath());
    }
}
