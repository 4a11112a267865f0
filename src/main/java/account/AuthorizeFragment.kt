/*
 * Authorizes a token URI for the signed-in user. The URI arrives in one of two ways. It can come
 * as a fragment argument, which onCreate reads and onCreateView handles once. It can also come
 * from a ZXing QR scan, which the scan button starts and onActivityResult receives. Both paths go
 * through handleAuthorizeUri. That method checks the URI's scheme and host and requires a
 * logged-in user. It then sends the token through the flap client off the main thread and shows
 * the outcome in a Material dialog.
 */
package account

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.feed.setTitleFromResource
import extensions.ioToMain
import extensions.toObservable
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import resources.R
import com.google.zxing.integration.android.IntentIntegrator

class AuthorizeFragment : LifecycleFragment() {
    /**
     * URI from the arguments that is still waiting to be handled. It is set to null once handled,
     * so it runs only once.
     */
    private var pendingTokenUri: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // Cancelled or blank scans, meaning a null result, null contents or blank text, are
        // ignored.
        scanResult?.contents?.takeIf { it.isNotBlank() }?.let {
            handleAuthorizeUri(activity, Uri.parse(it))
            pendingTokenUri = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        pendingTokenUri = args?.get(EXTRA_TOKEN_URI) as? Uri
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        pendingTokenUri?.let {
            handleAuthorizeUri(activity, it)
            pendingTokenUri = null
            // Clearing the arguments stops a recreated fragment, whose onCreate would read them
            // again, from authorizing the same token twice.
            arguments?.clear()
        }
        val view = inflater.inflate(R.layout.authorize_layout, container, false)
        view.findViewById<View>(R.id.scan_button).setOnClickListener(::onScanButtonClick)
        return view
    }

    private fun onScanButtonClick(view: View) {
        val integrator = IntentIntegrator(activity)
        integrator.initiateScan()
    }

    companion object {
        private const val EXTRA_TOKEN_URI = "extra_token_uri"

        @JvmStatic
        fun newInstance(uri: Uri): AuthorizeFragment = AuthorizeFragment().apply {
            val args = Bundle()
            args.putParcelable(EXTRA_TOKEN_URI, uri)
            arguments = args
        }

        /**
         * Does nothing when the fragment has no activity. Any URI whose scheme or host does not
         * match the authorize link gets an unsupported-action dialog instead.
         */
        private fun handleAuthorizeUri(context: Context?, uri: Uri) {
            context ?: return
            if (uri.scheme == "flipboard" && uri.host == "authorize") {
                if (!FlipboardManager.instance.currentUser.isLoggedIn) {
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(context).run {
                        setTitleFromResource(R.string.flipboard_sign_in)
                        setMessage(R.string.sign_in_required)
                        setPositiveButton(R.string.ok, null)
                        show()
                    }
                } else {
                    // A URI without a token query parameter passes null on to authorizeToken.
                    val userToken = uri.getQueryParameter("token")
                    FlipboardManager.instance.flapClient.client.authorizeToken(userToken)
                            .toObservable()
                            .ioToMain()
                            .onErrorReturn { errorResult(it) }
                            .subscribe { showAuthorizeResult(context, it) }
                }
            } else {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(context).run {
                    setTitleFromResource(R.string.process_failed)
                    setMessage(R.string.unsupported_action)
                    setPositiveButton(R.string.ok, null)
                    show()
                }
            }
        }

        private fun errorResult(it: Throwable?) = FlapObjectResult<Any>()

        private fun showAuthorizeResult(context: Context, it: FlapObjectResult<Any>) {
            // Success shows only a title. Failure shows the sign-in title with a failure message.
            if (it.success) {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(context).run {
                    setTitleFromResource(R.string.web_authorization)
                    setPositiveButton(R.string.ok, null)
                    show()
                }
            } else {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(context).run {
                    setTitleFromResource(R.string.flipboard_sign_in)
                    setMessage(R.string.web_authorization_failed)
                    setPositiveButton(R.string.ok, null)
                    show()
                }
            }
        }
    }
}
