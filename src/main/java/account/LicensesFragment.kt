/*
 * Shows the bundled licenses.html asset in a WebView that is built in code instead of inflated
 * from a layout, with an argument-free create factory.
 */
package account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : LifecycleFragment() {
    companion object {
        @JvmStatic
        fun create(): LicensesFragment {
            val fragment = LicensesFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The result of the superclass call is ignored; the WebView is always returned.
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }
}
