package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import res.R
import rx.EmptyObserver
import app.text.events.textChanges

/**
 * 'FLEditText' which validates input as containing only allowed username characters, with the
 *  *asynchronous* validation against the server, reporting success status and error messages
 *  accordingly.
 *
 *  Server checks are debounced, and results that no longer match the current text are dropped.
 */
class UsernameEditText(context: Context, attrs: AttributeSet) : FLEditText(context, attrs) {
    /**
     * Holds only successful responses, possibly for older text; validate() compares its username
     * with the current text.
     */
    private var lastResponse: CheckUsernameResponse? = null
    private val colorGray: Int by lazyViewColor(this, R.color.gray_dark)
    private val colorRed: Int by lazyViewColor(this, R.color.red)

    /**
     * Hook for observing if state properties that might affect whether or not this is in a valid
     * completed state for submission was modified.
     */
    var onStateChanged: () -> Unit = {}

    private var valid = true

    /**
     * Whether to accept empty string (rather than failed validation) as input.
     */
    var allowEmptyInput = false
        set(value) {
            // Revalidates at once so the helper text matches the new setting.
            field = value;
            validate()
            onStateChanged()
        }

    init {
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII

        // Every change is validated immediately; only text passing matchesFormat goes on to the
        // server check, after a 500 ms wait.
        this.textChanges().doOnNext {
            validate()
            onStateChanged()
        }
        .filter { matchesFormat(it) }
        .debounce(500, TimeUnit.MILLISECONDS)
        .flatMap { input ->
            FlipboardManager.instance.flapClient.client.checkUsernameAvailability(input.toString())
                .subscribeOnIo()
                // a failed check ends only this check, so later text is still checked
                .onErrorComplete()
                // drop results for a username that no longer matches the current text
                .filter { text.toString() == it.username }
                .observeOnMain()
                .doOnNext { response ->
                    if (response.success) {
                        lastResponse = response
                    }
                    validate()
                    onStateChanged()
                }
        }
        .subscribe(EmptyObserver())
    }

    override fun validate(): Boolean {
        val current = text.toString()
        var isValid = false

        // The user's own current username is accepted before any length, format or availability
        // check.
        if (current == FlipboardManager.instance.currentUser.getAccount("flipboard")?.screenName) {
            isValid = true
            showHelper(true, R.string.username_change_current)
        } else if (current.length == 0) {
            if (!allowEmptyInput) {
                showHelper(false, R.string.username_too_short)
            } else {
                isValid = true
                showHelper(true, R.string.username_is_optional)
            }
        } else if (current.length < 3) {
            showHelper(false, R.string.username_length_too_short)
        } else if (current.length > 15) {
            showHelper(false, R.string.username_length_too_long)
        } else if (!matchesFormat(current)) {
            showHelper(false, R.string.username_invalid_chars_mild)
        } else if (current != lastResponse?.username) {    // race condition: text does not yet match check
            showHelper(false, R.string.username_checking_availability, colorGray)
        } else {
            // Non-null here: a null lastResponse makes the previous comparison true, so that
            // branch is taken first.
            if (!lastResponse!!.available) {
                showHelper(false, R.string.username_unavailable)
            } else {
                isValid = true
                showHelper(true, R.string.username_available)
            }
        }

        valid = isValid
        return valid
    }

    override fun isValid(): Boolean = valid

    private fun showHelper(green: Boolean, @StringRes res: Int, color: Int? = null) {
        helperText = context.getString(res)
        // An explicit color wins; otherwise success is gray and failure red. The checking state
        // passes gray with green set to false.
        helperTextColor = color ?: if (green) colorGray else colorRed
    }

    companion object {
        /**
         * Strict allows 3 to 15 characters; lenient allows 1 to 15 and is exposed to callers
         * through lenientPattern.
         */
        private val strictUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val lenientUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun matchesFormat(s: CharSequence): Boolean {
            return !s.isBlank() && strictUsernamePattern.matcher(s).matches()
        }

        val lenientPattern get() = lenientUsernamePattern
    }
}
