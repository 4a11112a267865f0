/*
 * Saves a feed item's image to the device's shared image store and reports the result.
 * saveImageWithPermission asks for storage write permission and, once it is granted, calls
 * saveImage, which logs a usage event, shows a blocking progress dialog and downloads the item's
 * largest image URL. The body is streamed into a new MediaStore entry. Then, on the main thread, a
 * notification with view and share actions is posted and the progress dialog is dismissed with a
 * toast. A failure anywhere in that chain opens a retry dialog that runs saveImage again from the
 * start.
 */
package app.feed

import common.Optional
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import okhttp3.ResponseBody
import app.R
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import dialogs.AlertDialogFragment
import dialogs.ProgressDialog
import toolkit.getColorCompat
import rx.EmptyObserver
import app.usage.getItemUsageType
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.notifications.BaseNotification
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.Logger
import okio.Okio
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.IOException

object ImageSaver {
    /**
     * Logger for this object's own lines: saveImageToMediaStore logs successful saves through it,
     * while failures go to the main logger. Only this object can replace it.
     */
    var logger = Logger.create("imageSave")
        private set

    /**
     * Center-crops the bitmap to a square of its shorter side and scales the crop down to 512 when
     * that side is larger. For 1000x600 the crop starts at x=200, y=0, is 600 square and is scaled
     * by 512/600 to 512x512. For 400x800 it starts at y=200 and stays 400x400.
     */
    private fun createSquareBitmap(original: Bitmap): Bitmap {
        var original = original
        var width: Int
        var height: Int
        var x: Int
        var y: Int
        width = original.width
        height = original.height
        // In the landscape branch height is already the shorter side; the other branch resets
        // height to width, so crop below always holds the shorter side.
        if (width > height) {
            x = (width - height) / 2
            y = 0
        } else {
            y = (height - width) / 2
            height = width
            x = 0
        }
        val crop: Int = height
        // A null matrix keeps the crop at its source size; the filter flag smooths the downscale
        // when a matrix is set.
        var resizeMatrix: Matrix? = null
        if (crop > 512) {
            val scale: Float = 512f / crop.toFloat()
            resizeMatrix = Matrix()
            resizeMatrix.setScale(scale, scale)
        }
        original = Bitmap.createBitmap(original, x, y, crop, crop, resizeMatrix, true)
        return original
    }

    /**
     * Asks for the write permission before saving. On grant saveImage runs; on refusal a snackbar
     * offers a Settings action that opens this app's details screen, where the user can grant the
     * permission by hand.
     */
    @JvmStatic
    fun saveImageWithPermission(
        act: FlipboardActivity,
        feedItem: FeedItem,
        section: Section?
    ) {
        act.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE")
            .doOnNext { granted ->
                var snackbar: Snackbar
                if (granted) {
                    saveImage(act, feedItem, section)
                } else {
                    snackbar = Snackbar.make(act.contentView!!, R.string.save_allow_manually, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.settings) { view ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", act.packageName, null)
                        act.startActivity(intent)
                    }
                    // Replaces the indefinite length passed to make, so the snackbar hides after
                    // 8000 milliseconds.
                    snackbar.duration = 8000
                    snackbar.show()
                }
            }
            .subscribe(EmptyObserver())
    }

    /**
     * When canSaveImage is false this logs a non-fatal and downloads nothing. The usage event is
     * submitted before the download, so each retry from the failure dialog logs another save_image
     * event.
     */
    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        if (!feedItem.canSaveImage()) {
            CrashReporter.logNonFatal(IllegalStateException("Trying to save invalid image"))
            return
        }
        val event = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        event.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
            .set(UsageEvent.CommonEventData.item_type, feedItem.type)
            .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
            .set(UsageEvent.CommonEventData.display_style, feedItem.getItemUsageType())
            .submit()
        // canSaveImage does not check this URL, so the assertion throws before any dialog appears
        // if the item has no largest URL.
        val url: String = feedItem.largestUrl!!
        showSavingDialog(act)
        // The map step wraps the nullable URI in Optional because RxJava 3 streams cannot emit
        // null. The write runs before observeOn, and only the UI steps after it move to the main
        // thread.
        return ImageManager.create(act).loadUrl(url).fetchResponseBody()
            .map { response -> Optional(saveImageToMediaStore(feedItem, act, response)) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { uri -> showSavedNotification(act, uri.value) }
            .doOnNext { uri -> finishSaving(act, uri.value) }
            .doOnError { throwable -> showSaveFailed(act, feedItem, section, throwable) }
            .subscribe(EmptyObserver())
    }

    /**
     * The dialog is tagged saving_image so finishSaving and showSaveFailed can find and dismiss
     * it. It cannot be cancelled, so it stays up until one of them runs. Nothing is shown once the
     * activity is no longer alive.
     */
    private fun showSavingDialog(act: FlipboardActivity) {
        if (act.isAlive()) {
            val saveDialog = ProgressDialog()
            saveDialog.setMessage(R.string.saving_image)
            saveDialog.setIndeterminate(true)
            saveDialog.setCancelable(false)
            saveDialog.show(act.getSupportFragmentManager(), "saving_image")
        }
    }

    /**
     * Dismisses the progress dialog, then shows a dialog that cannot be cancelled and whose
     * positive button reruns saveImage with the same item and section. Only the positive button is
     * handled here.
     */
    private fun showSaveFailed(
        act: FlipboardActivity,
        feedItem: FeedItem,
        section: Section?,
        throwable: Throwable
    ) {
        if (act.isAlive()) {
            val fragment: AlertDialogFragment? =
                act.getSupportFragmentManager().findFragmentByTag("saving_image") as AlertDialogFragment?
            fragment?.dismiss()
            val alertDialog = AlertDialogBuilder()
            alertDialog.setTitle(R.string.image_save_issue)
            alertDialog.setCancelable(false)
            alertDialog.setPositiveButton(R.string.retry)
            alertDialog.setNegativeButton(R.string.cancel_caps)
            alertDialog.setListener(object : AlertDialogListener() {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    saveImage(act, feedItem, section)
                }
            })
            alertDialog.show(act.getSupportFragmentManager(), "save_failed")
        }
    }

    /**
     * Runs on the main thread after the notification step. It receives the URI from
     * saveImageToMediaStore, which is null when the store created no entry.
     */
    private fun finishSaving(act: FlipboardActivity, uri: Uri?) {
        if (act.isAlive()) {
            val fragment: DialogFragment? =
                act.getSupportFragmentManager()
                    .findFragmentByTag("saving_image") as DialogFragment?
            if (fragment != null) {
                fragment.dismiss()
            }
        }
        // The toast is shown even when the activity is not alive. A null URI reports the save
        // issue instead of success.
        if (uri != null) {
            act.getToaster().show(act.getString(R.string.save_image_success))
        } else {
            act.getToaster().show(act.getString(R.string.image_save_issue))
        }
    }

    /**
     * Posts nothing for a null URI, so a failed insert produces only the failure toast from
     * finishSaving.
     */
    private fun showSavedNotification(act: FlipboardActivity, imageUri: Uri?) {
        if (imageUri != null) {
            SaveImageNotification(5, imageUri).show(
                act,
                "general_flipboard"
            )
        }
    }

    /**
     * Writes the downloaded body into a new image entry and returns its URI. It returns null, and
     * writes nothing, when the insert gives no URI. The title, used as both title and display
     * name, is the item's title or a default string followed by the current milliseconds, so
     * repeated saves of one item get distinct names.
     */
    private fun saveImageToMediaStore(
        feedItem: FeedItem,
        act: FlipboardActivity,
        response: ResponseBody
    ): Uri? {
        val title: String =
            (ItemTextFormatter.getTitle(feedItem) ?: act.getString(R.string.default_magazine_title)) +
                    "-" + System.currentTimeMillis()
        try {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, title)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title)
            values.put(MediaStore.Images.Media.MIME_TYPE, response.contentType().toString())
            // From Android Q on, the entry is marked pending while the bytes are written, so other
            // apps do not see a half-written file; the flag is cleared below once the copy
            // finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
            }
            val contentResolver = FlipboardManager.instance.context.contentResolver
            // Android Q and later insert into the primary external volume; older releases use the
            // external images table.
            val uri: Uri? = contentResolver.insert(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                ) else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            if (uri != null) {
                // use closes the stream even when the copy throws. A null stream is turned into an
                // IOException so it takes the same failure path.
                contentResolver.openOutputStream(uri).use { stream ->
                    if (stream == null) throw IOException("Failed to open output stream to save image")
                    response.source().readAll(Okio.sink(stream))
                }
                // This update sends only the pending flag, so the other columns set at insert keep
                // their values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                }
                val log = logger
                if (log.isEnabled) {
                    Log.i(
                        if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Image saved to $uri"
                    )
                }
            }
            return uri
        } catch (e: IOException) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "image save failed", e)
            }
            throw RuntimeException(e)
        } finally {
            // The body is closed on every path, including success and a null URI. An error while
            // closing is only logged, so it cannot replace the result or the original exception.
            try {
                response.close()
            } catch (e: Exception) {
                val log = Logger.main
                if (log.isEnabled) {
                    Log.w(
                        if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "couldn't close response body",
                        e
                    )
                }
            }
        }
    }

    /**
     * Notification shown after a successful save: tapping it views the image, and its share action
     * sends the image to another app. buildNotification decodes the saved image from its URI and
     * uses it as the big picture and, cropped square by createSquareBitmap, as the large icon.
     */
    class SaveImageNotification(id: Int, imageUri: Uri) :
        BaseNotification(id) {
        private val imageUri: Uri

        override fun buildNotification(
            context: Context,
            channelId: String
        ): Observable<Notification> {
            // The read grant lets the viewer app open the content URI. Both pending intents use
            // request code 0 but differ in action, so they stay distinct.
            val imageIntent = Intent(Intent.ACTION_VIEW).setDataAndType(imageUri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            var pendingViewIntent: PendingIntent =
                PendingIntent.getActivity(context, 0, imageIntent, PendingIntent.FLAG_IMMUTABLE)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            val pendingShareIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE)
            val cr: ContentResolver = FlipboardManager.instance.context.contentResolver
            // ImageDecoder is used from Android P on; earlier releases use the older MediaStore
            // loader.
            val imageBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, imageUri))
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(cr, imageUri)
            }
            val styleBuilder = NotificationCompat.BigPictureStyle()
                .bigLargeIcon(createSquareBitmap(imageBitmap))
                .bigPicture(imageBitmap)
            val notification: Notification = NotificationCompat.Builder(
                context,
                "general_flipboard"
            )
                .setContentIntent(pendingViewIntent)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.save_image_success))
                .addAction(
                    R.drawable.material_share_white_24dp,
                    context.getString(R.string.share_button),
                    pendingShareIntent
                )
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(context.getColorCompat(R.color.brand_red))
                .setStyle(styleBuilder)
                .build()
            // All decoding and building above runs when buildNotification is called, not when this
            // Observable is subscribed.
            return Observable.just(notification)
        }

        init {
            this.imageUri = imageUri
        }
    }
}
