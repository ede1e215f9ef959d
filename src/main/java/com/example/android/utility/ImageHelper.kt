/*
 * Loads downscaled bitmaps, imports gallery images into new JPEG files in the app's external
 * Pictures directory, and deletes that directory's files by path. Decoding reads the image bounds,
 * picks a power-of-two sample size, then decodes again. Importing checks the MIME type, creates
 * the file, then copies the stream, returning null on I/O failure.
 */
package com.example.android.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Finds the largest power of two that keeps each half-dimension at or above the request; for
 * 4000x3000 and 1000x1000, the halves are 2000x1500, factor 1 passes and doubles to 2, then 750 <
 * 1000 stops the loop, giving 2. An image already within the request returns 1.
 */
private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    val (height: Int, width: Int) = options.run { outHeight to outWidth }
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight &&
            halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }
    return inSampleSize
}

/**
 * The bounds-only decode fills outWidth and outHeight, and the same options object carries them
 * into calculateInSampleSize before the real decode.
 */
fun decodeSampledBitmapFromFile(imagePath: String, reqWidth: Int, reqHeight: Int): Bitmap = BitmapFactory.Options().run {
    inJustDecodeBounds = true
    BitmapFactory.decodeFile(imagePath, this)
    inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
    inJustDecodeBounds = false
    BitmapFactory.decodeFile(imagePath, this)
}

@Throws(IOException::class)
fun createImageFile(context: Context): File {
    // Create an image file name
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    val storageDir: File = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile adds a random part between prefix and suffix, so two calls in the same second
    // get different names.
    return File.createTempFile(
        "JPEG_${timeStamp}_", /* prefix */
        ".jpg", /* suffix */
        storageDir /* directory */
    )
}

@Throws(FileNotFoundException::class)
private fun copyUriToFile(context: Context, uri: Uri, outputFile: File) {
    val inputStream = context.contentResolver.openInputStream(uri)
    val outputStream = FileOutputStream(outputFile)
    inputStream.use { input ->
        outputStream.use { output ->
            input?.copyTo(output)
        }
    }
}

fun importPhotoFromGallery(context: Context, uri: Uri): File? {
    val mimeType = context.contentResolver.getType(uri)
    // An unknown or non-image MIME type returns null before any file is created.
    if (mimeType != null) {
        if (!mimeType.startsWith("image/")){
            return null
        }

        return try {
            val photoFile = createImageFile(context)
            copyUriToFile(context, uri, photoFile)
            photoFile
        }
        catch (e: IOException){
            null
        }
    }
    return null
}

fun deleteDirectoryPictureContent(context: Context) {
    deleteFileFromPathList(getDirectoryPictureContent(context))
}

fun getDirectoryPictureContent(context: Context): MutableList<String> {
    val path: File = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    val filePathList = mutableListOf<String>()
    for (file in path.listFiles()) filePathList.add(file.absolutePath)
    return filePathList
}

fun deleteFileFromPath(filePath: String) {
    File(filePath).delete()
}

fun deleteFileFromPathList(filePathList: MutableList<String>) {
    for (filePath in filePathList) deleteFileFromPath(filePath)
}
