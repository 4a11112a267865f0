package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import flipboard.util.MeteringHelper
import flipboard.util.MeteringView
import res.R

/**
 * Shown in place of an article that a subscription service holds back: the service's logo and
 * sign-in text, a button to subscribe and one to sign in to an existing account.
 */
class RoadBlock @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), MeteringView {

    private val logoView = ImageView(context)
    private val messageView = TextView(context).apply { gravity = Gravity.CENTER }
    private val subscribeButton = Button(context).apply { setText(R.string.roadblock_subscribe) }
    private val signInButton = Button(context).apply { setText(R.string.sign_in) }

    /** How the reader left this roadblock, once they did. */
    private var exitPath: MeteringHelper.ExitPath? = null

    /** The id of the service whose content is blocked. */
    var serviceId: String? = null
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val wrap = LayoutParams.WRAP_CONTENT
        addView(logoView, LayoutParams(wrap, wrap))
        addView(messageView, LayoutParams(wrap, wrap))
        addView(subscribeButton, LayoutParams(wrap, wrap))
        addView(signInButton, LayoutParams(wrap, wrap))
    }

    fun setService(serviceId: String?) {
        this.serviceId = serviceId
        val configService = FlipboardManager.instance.getConfigService(serviceId)
        messageView.text = configService.tocSignInText() ?: configService.getName()
        val logoUrl = configService.getIcon() ?: configService.getIcon32URL()
        if (logoUrl != null) {
            ImageManager.create(context).loadUrl(logoUrl).fitInsideBounds().into(logoView)
        }
    }

    override fun getViewType(): MeteringHelper.ViewType = MeteringHelper.ViewType.roadblock

    override fun setExitPath(exitPath: MeteringHelper.ExitPath) {
        this.exitPath = exitPath
    }

    fun setLogoClickListener(listener: OnClickListener?) {
        logoView.setOnClickListener(listener)
    }

    fun setSubscribeClickListener(listener: OnClickListener?) {
        subscribeButton.setOnClickListener(listener)
    }

    fun setSignInClickListener(listener: OnClickListener?) {
        signInButton.setOnClickListener(listener)
    }
}
