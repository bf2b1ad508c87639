/*
 * Keeps one downloadable data set per blobName under the app-private data directory, and every
 * path here is relative to that directory. A pending archive sits at "bg-data-<blobName>.zip", a
 * JSON control file records the pending blobId, installedBlobId and installedBlobRequestURL, and
 * each extracted tree lives at "data-<blobName>/<blobId>". install() extracts the pending archive
 * to a ".tmp" sibling, renames it into place, records it as installed, removes other trees and
 * deletes the archive. getCurrentDownloadPath() then resolves the installed tree. Status is read
 * from disk on each use rather than cached, so each step sees what earlier steps wrote.
 */
package com.dralato.sdk.internal;

import android.content.Context;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDownloader {
	private final Context ctx;
	/**
	 * Every file and directory name this class uses embeds blobName, so instances with different
	 * names never share files.
	 */
	private final String blobName;
	
	public ZipDownloader(Context ctx, final String blobName) {
		this.ctx = ctx;
		this.blobName = blobName;
		
		checkForNewDownload();
	}

    private String getDownloadZipPath() {
        return "bg-data-" + blobName + ".zip";
    }

    private String getDownloadControlPath() {
        return "bg-download-status-" + blobName + ".ctl";
    }

    /**
     * Returns a path relative to the data directory, or null when no blob was ever installed or
     * its tree has gone missing. For example, blobName "maps" with installedBlobId "42" gives
     * "data-maps/42".
     */
    public String getCurrentDownloadPath() {
        String currentBlobId = readDownloadStatus().installedBlobId;
        if (currentBlobId == null) {
            return null;
        }

        String path = getDownloadPath(currentBlobId);
        if (!BGHelpers.fileExists(ctx, path)) {
            Log.e("BG", String.format("Data for installedBlobId %s does not exist", currentBlobId));
            return null;
        }

        return path;
    }

    private String getDownloadContainerPath() {
        return "data-" + blobName;
    }

    private String getDownloadPath(String blobId) {
        return getDownloadContainerPath() + "/" + blobId;
    }

    /**
     * blobId is the blob whose archive is pending, while installedBlobId is the one whose tree was
     * extracted; all three stay null when there is no usable control file.
     */
    static class BGDownloadStatus {
        String blobId;
        String installedBlobId;
        String installedBlobRequestURL;
    }

    /// Read from disk the current status of our download
    private BGDownloadStatus readDownloadStatus() {
        // loadJsonFromFile returns null both for a missing file and for unparseable JSON, so
        // either case yields a status with every field null.
        JSONObject data = BGHelpers.loadJsonFromFile(ctx, getDownloadControlPath());
        BGDownloadStatus status = new BGDownloadStatus();
        if (data != null) {
            status.blobId = data.getString("blobId");
            status.installedBlobId = data.getString("installedBlobId");
            status.installedBlobRequestURL = data.getString("installedBlobRequestURL");
        }
        return status;
    }

    private void writeDownloadStatus(BGDownloadStatus status) {
        // Rewrites the whole control file, which is why callers read the status, change one field
        // and write it all back, keeping the other fields.
        BGHelpers.saveJsonToFile(ctx, getDownloadControlPath(), JS.obj(
                "blobId", status.blobId,
                "installedBlobId", status.installedBlobId,
                "installedBlobRequestURL", status.installedBlobRequestURL));
    }

    /// Set the current ID of the Blob that is currently being downloaded
    private void setCurrentBlobId(String newBlobId) {
        BGDownloadStatus status = readDownloadStatus();
        // newBlobId must be non-null, because equals is called on it.
        if (newBlobId.equals(status.blobId)) {
            Log.d("BG", "Download blob ID is unchanged");
            return;
        }

        // Drops any archive fetched for the previous id so it is never installed under the new
        // one; if that fails, the status is left unchanged.
        if (!BGHelpers.deleteIfExists(ctx, getDownloadZipPath())) {
            Log.e("BG", "Couldn't remove partially downloaded file");
            return;
        }

        status.blobId = newBlobId;
        writeDownloadStatus(status);
        Log.v("BG", String.format("Wrote %s, read %s", newBlobId, readDownloadStatus().blobId));
    }

    /// Save a raw zip archive to disk for installation later
    private boolean saveBlobData(byte[] data) {
        Log.d("BG", "Saving downloaded blob archive for later install");

        String path = getDownloadZipPath();
        // Overwrites any earlier archive and returns false if the write fails.
        return BGHelpers.saveBytesToFile(ctx, path, data);
    }

    // Not implemented
    private void beginDownloadingNewBlob(String newBlobId) {
    }

    // Not implemented
    public void checkForNewDownload() {
    }

    /**
     * Returns false when no archive is pending or any step fails, and true once the blob is
     * installed or was already present. After an extraction failure the archive is deleted so it
     * is not retried, but after a later failure the archive is kept.
     */
    public boolean install() {
        String downloadedPath = getDownloadZipPath();
        if (!BGHelpers.fileExists(ctx, downloadedPath)) {
            return false;
        }

        Log.d("BG", "Installing new data");

        String blobId = readDownloadStatus().blobId;
        String installTo = getDownloadPath(blobId);
        // An existing tree for this blobId means it is already installed, so only the archive is
        // discarded below.
        if (!BGHelpers.fileExists(ctx, installTo)) {
            String installToTemp = installTo + ".tmp";

            // A ".tmp" tree left by an interrupted earlier install is removed first so its stale
            // files cannot mix with the new extraction.
            if (BGHelpers.fileExists(ctx, installToTemp)) {
                Log.v("BG", "Deleting " + installToTemp);
                if (!BGHelpers.deleteRecursivelyIfExists(ctx, installToTemp)) {
                    Log.e("BG", "Couldn't delete " + installToTemp);
                    return false;
                }
            }
            // Extracting into the temporary directory means the final path only ever appears as a
            // complete tree, through the rename below.
            if (!extractZipToDirectory(downloadedPath, installToTemp)) {
                if (!BGHelpers.deleteIfExists(ctx, downloadedPath))
                    Log.e("BG", "Couldn't delete " + downloadedPath);

                return false;
            }

            // Clears the final name so the rename has a free target; deleteRecursivelyIfExists
            // returns true when nothing is there.
            if (!BGHelpers.deleteRecursivelyIfExists(ctx, installTo)) {
                Log.e("BG", "Error purging old download tree: " + installTo);
                return false;
            }

            if (!BGHelpers.getFile(ctx, installToTemp).renameTo(
                    BGHelpers.getFile(ctx, installTo))) {
                Log.e("BG", String.format("Error moving %s to %s", installToTemp, installTo));
                return false;
            }

            // installedBlobId is recorded only after the rename succeeds, so it never names a
            // partial tree.
            BGDownloadStatus status = readDownloadStatus();
            status.installedBlobId = blobId;
            writeDownloadStatus(status);

            // Runs after the status write so the newly installed id is the one spared.
            purgeOldDownloads();
        } else {
            Log.d("BG", "Newly downloaded " + blobName + " blob is already installed; discarding downloaded file");
        }

        if (!BGHelpers.deleteIfExists(ctx, downloadedPath))
            Log.e("BG", "Couldn't delete " + downloadedPath);

        return true;
    }

    /**
     * Deletes every entry in the container whose name differs from installedBlobId, leftover
     * ".tmp" trees included. For example, entries "41", "42" and "40.tmp" with "42" installed
     * leave only "42". With installedBlobId null, nothing matches and every entry is removed.
     */
    private void purgeOldDownloads() {
        String topDirectory = getDownloadContainerPath();
        File[] downloads = BGHelpers.getFile(ctx, topDirectory).listFiles();
        // listFiles returns null when the container is missing or cannot be listed.
        if (downloads == null) {
            Log.e("BG", "Error purging old downloads from " + topDirectory);
            return;
        }

        String currentDownloadId = readDownloadStatus().installedBlobId;
        for (File download : downloads) {
            String downloadName = download.getName();
            if (downloadName.equals(currentDownloadId)) continue;

            Log.v("BG", "Purging download: " + downloadName);
            String path = topDirectory + "/" + downloadName;
            if (!BGHelpers.deleteRecursivelyIfExists(ctx, path)) {
                Log.e("BG", "Error purging old download: " + path);
            }
        }
    }

    /// Extract a zip file into the given directory; the directory is
    /// deleted again if the archive can't be read
    private boolean extractZipToDirectory(String filename, String dest) {
        File destDir = BGHelpers.getFile(ctx, dest);
        // mkdirs also returns false when the directory already exists, so isDirectory decides
        // whether this is an error.
        if (!destDir.mkdirs() && !destDir.isDirectory()) {
            Log.e("BG", "Error creating " + destDir);
            return false;
        }

        try {
            ZipFile zip = new ZipFile(BGHelpers.getFile(ctx, filename), ZipFile.OPEN_READ);
            try {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.isDirectory()) {
                        // We'll deal with this by making the directory tree implicitly
                        continue;
                    }

                    // Returns other than the IOException path leave already-written files in dest;
                    // install clears such a ".tmp" tree on its next attempt.
                    String filePath = dest + "/" + entry.getName();

                    // Refuse entries that would be written outside the destination directory
                    String targetPath = BGHelpers.getFile(ctx, filePath).getCanonicalPath();
                    // The trailing separator stops a sibling such as "42.tmpx" from passing the
                    // prefix test. An entry like "../x" resolves outside dest and is rejected.
                    if (!targetPath.startsWith(destDir.getCanonicalPath() + File.separator)) {
                        Log.e("BG", "Invalid entry in downloaded data: " + entry.getName());
                        return false;
                    }

                    File directory = BGHelpers.getFile(ctx, filePath).getParentFile();

                    // Directory entries are skipped above, so each file's parent chain is created
                    // here instead.
                    directory.mkdirs();
                    if (!directory.isDirectory()) {
                        Log.e("BG", "Error creating " + directory);
                        return false;
                    }

                    InputStream stream = zip.getInputStream(entry);
                    // The entry stream is closed inside readBytesFromStream, and a null result
                    // means the read failed.
                    byte[] fileData = BGHelpers.readBytesFromStream(stream);
                    if (fileData == null || !BGHelpers.saveBytesToFile(ctx, filePath, fileData))
                        return false;
                }
            } finally {
                // Closing in finally also covers the early false returns inside the loop.
                zip.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("BG", "Error opening downloaded data: " + e);
            // Cleanup is best effort, and its result is ignored.
            BGHelpers.deleteRecursivelyIfExists(ctx, dest);
            return false;
        }
    }
}
