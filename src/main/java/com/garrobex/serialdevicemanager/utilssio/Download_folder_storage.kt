/*
 * Copies a local file into shared Downloads storage and returns the target content Uri, or null if
 * the MediaStore insert gives none. On Android Q and later it inserts a MediaStore.Downloads row
 * under Download/SDM with the file's name, MIME type and size. Earlier versions resolve a
 * FileProvider Uri for a file of the same name in the public Downloads directory. Both paths then
 * stream the bytes through the resolver.
 */
package com.garrobex.serialdevicemanager.utilssio

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class Download_folder_storage(){
    /**
     * Only the pre-Q branch reads this.
     */
    private val DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    fun copyFileToDownloads(context: Context, downloadedFile: File): Uri? {
        val resolver = context.contentResolver
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues()
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFile.name)
            cv.put(MediaStore.MediaColumns.MIME_TYPE, downloadedFile.toString().getMimeType())
            cv.put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/SDM")
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
        } else {
            FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                File(DOWNLOAD_DIR, downloadedFile.name)
            )
        }
        if (uri != null) {
            resolver.openOutputStream(uri).use { output ->
                val buffer = ByteArray(1024)
                var size: Int
                val
                        bis = BufferedInputStream(FileInputStream(downloadedFile.absoluteFile))
                bis.use {
                    // read returns -1 at end of file, and size is the count of buffer bytes to
                    // write; a 2500-byte file is written as 1024, 1024, then 452 bytes.
                    while (bis.read(buffer, 0, buffer.size).also { size = it } != -1) {
                        output?.write(buffer, 0, size)
                    }
                    output?.flush()
                }
            }
        }
        return uri
    }

    fun String.getMimeType(fallback: String = "txt/*") =
        MimeTypeMap.getFileExtensionFromUrl(toString())?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase())
        } ?: fallback

}
