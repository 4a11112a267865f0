package flipboard.gui

import android.net.Uri
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import rx.EmptyObserver

/**
 * Lets the user pick a profile picture by tapping [imageView]: the picked image is uploaded as the
 * user's avatar, shown in the view, and its url kept as the chosen avatar. It starts with the
 * user's current picture. [onAvatarChanged] runs after each successful choice.
 */
class AvatarChooserComponent(
    private val activity: ComponentActivity,
    private val imageView: ImageView,
    private val onAvatarChanged: () -> Unit = {}
) {
    /** The url of the chosen (or current) picture; null when the user has none. */
    var imageUrl: String? = FlipboardManager.instance.currentUser.getAccount()?.imageUrl
        private set

    val selectedAvatar: String?
        get() = imageUrl

    fun getPictureUrl(): String? = imageUrl

    private val pickImage: ActivityResultLauncher<String> =
        activity.activityResultRegistry.register(
            "avatar_chooser_${System.identityHashCode(this)}",
            ActivityResultContracts.GetContent()
        ) { uri -> if (uri != null) upload(uri) }

    init {
        imageUrl?.let { showImage(it) }
        imageView.setOnClickListener { pickImage.launch(IMAGE_TYPE) }
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                pickImage.unregister()
            }
        })
    }

    private fun upload(uri: Uri) {
        val resolver = activity.contentResolver
        // The picture is read off the main thread; a picture that can't be read is not uploaded.
        Observable.fromCallable { resolver.openInputStream(uri)!!.use { it.readBytes() } }
            .flatMap { bytes -> FlipboardManager.instance.flapClient.client.uploadAvatarImage(RequestBody.create(MediaType.parse(resolver.getType(uri) ?: IMAGE_TYPE), bytes)) }
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : EmptyObserver<FlapObjectResult<String>>() {
                override fun onNext(t: FlapObjectResult<String>) {
                    val url = t.result
                    if (t.isSuccessful && url != null) {
                        imageUrl = url
                        showImage(url)
                        onAvatarChanged()
                    }
                }
            })
    }

    private fun showImage(url: String) {
        ImageManager.create(activity).circleCrop().loadUrl(url).into(imageView)
    }

    companion object {
        private const val IMAGE_TYPE = "image/*"
    }
}

/** The same chooser, under the name the community join screen uses. */
typealias ProfileImagePicker = AvatarChooserComponent

/** The same chooser, under the name the account update screen uses. */
typealias LayoutNewUserName = AvatarChooserComponent
