/*
 * Tests FileManager's directory copy, journal cleanup and .sql listing inside the app's main
 * directory, and Download_folder_storage's copy of a file into MediaStore Downloads. The write
 * helper fills each file with a known byte pattern, so every copy can be compared byte for byte
 * with its source.
 */
package com.garrobex.serialdevicemanager.utilssio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] write(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        // The byte pattern is i times 7 truncated to a byte; for example i = 37 gives 259, which
        // is stored as 3.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7);
        Files.write(f.toPath(), b);
        return b;
    }

    @Test
    public void directoryCopiedJournalsRemovedFolderListed() throws IOException {
        String main = FileManager.getMainDir(app);
        File src = new File(main, "db");
        byte[] a = write(new File(src, "devices.sql"), 5000);
        byte[] b = write(new File(src, "old/devices.SQL"), 10);
        // Journals are written in both letter cases and in a subfolder, to show which of them the
        // cleanup removes.
        write(new File(src, "devices.sql-journal"), 1);
        write(new File(src, "X.SQL-JOURNAL"), 1);
        write(new File(src, "old/keep.sql-journal"), 1);

        // With true the source folder keeps its own name under the target, giving backup/db/...,
        // and its subfolder is copied as well; with false only the folder's contents land directly
        // in flat/.
        FileManager.copyDirectoryOrFile(src.getPath(), main + "/backup", true);
        assertArrayEquals(a, Files.readAllBytes(new File(main, "backup/db/devices.sql").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(main, "backup/db/old/devices.SQL").toPath()));
        FileManager.copyDirectoryOrFile(src.getPath(), main + "/flat", false);
        assertArrayEquals(a, Files.readAllBytes(new File(main, "flat/devices.sql").toPath()));

        // only the folder's own journals go
        FileManager.deleteOldJournalFiles(src.getPath());
        // The suffix is matched without regard to case, so X.SQL-JOURNAL goes along with
        // devices.sql-journal.
        assertFalse(new File(src, "devices.sql-journal").exists() || new File(src, "X.SQL-JOURNAL").exists());
        assertTrue(FileManager.isFilePresent(src + "/old/keep.sql-journal"));
        assertTrue(FileManager.isFilePresent(src + "/devices.sql"));

        write(new File(src, "notes.txt"), 1);
        // Only files directly in the folder that end in .sql are listed: notes.txt and the old
        // subfolder are left out.
        assertEquals(Collections.singletonList("devices.sql"), FileManager.getFilesListForFolder(src.getPath()));
    }

    @Test
    public void fileCopiedToDownloads() throws IOException {
        File f = new File(app.getCacheDir(), "scan-log.pdf");
        byte[] data = write(f, 2500);
        // Robolectric answers an insert with <uri>/1, /2...; a stream registered for the row takes the bytes
        Uri row = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(row, out);

        // The returned URI is the new Downloads row, and the registered stream receives the file's
        // 2500 bytes.
        assertEquals(row, new Download_folder_storage().copyFileToDownloads(app, f));
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues cv = insert.getContentValues();
        assertEquals("scan-log.pdf", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(2500L, (long) cv.getAsLong(MediaStore.MediaColumns.SIZE));
        // The file is placed in an SDM folder under Download, with its name, PDF MIME type and
        // size recorded in the inserted values.
        assertEquals("Download/SDM", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(data, out.toByteArray());
    }
}
