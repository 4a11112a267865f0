/*
 * Gathers the feed's social actions (liking, sharing, flipping into magazines, reporting,
 * blocking, muting, and opening items, comments, profiles and links) as entry points on one
 * singleton object that screens call with an activity, a Section and a FeedItem. Most actions
 * first check connectivity or login. When the user must decide, they show an AlertDialogBuilder
 * dialog or a bottom sheet. They then send a request through the manager's flap or flapClient and
 * report failure with a toast, undoing any liked flag set in advance. Sharing goes from
 * shareFromView to showShareSheet, then to ShareActivity or animateShareSheet. startIntentShare
 * builds an intent picker whose choice ends in shareItemAfterLogin. State that outlives a call is
 * kept outside the object: the primary item's liked flag, per-target pick counts in shared
 * preferences that order the picker, and listeners added to the activity's bottom sheet layout.
 */
package app.feed

import ads.MagazineActions
import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import com.google.android.material.snackbar.Snackbar
import app.community.JoinGroupPrompt
import app.experiments.ExperimentFlags
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlippingBitmapPool
import flipboard.gui.section.SectionNavigator
import flipboard.gui.MagazinePickerSheet
import flipboard.gui.SocialStrings
import flipboard.gui.ToastHelper
import serialization.JsonSerializer
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.Section
import flipboard.service.AdManager
import flipboard.service.FlapCallback
import flipboard.service.FlipboardManager
import flipboard.service.User2
import flipboard.sharepackages.SharePackages
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.InviteContributorReceiver
import flipboard.util.LinkOpener
import flipboard.util.FlipboardLog
import flipboard.util.Logger
import flipboard.util.LoginLauncher
import flipboard.util.saveBitmap
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import util.bindTo
import login.LoginOrigin
import res.ColorRes
import res.ColorRes2
import res.DimenRes
import res.StringRes
import rx.FlapErrorObserver
import rx.ViewLifecycleTransformer
import toolkit.StringFormatter
import toolkit.ViewUtils
import toolkit.getColorCompat
import toolkit.getThemeColor
import toolkit.observeOnMain
import toolkit.subscribeOnIo
import app.usage.UsageEvents
import kotlin.jvm.internal.Ref
import kotlin.math.min

object SocialHelper {
    /**
     * Used only by setLikeState's logging callback, which checks isEnabled before writing and
     * builds its tag from this logger's name unless it is Logger.main.
     */
    val logger = Logger.create("SocialHelper")
    /**
     * Captured once when the object is first used; other methods read FlipboardManager.instance
     * directly, and both refer to the same instance field.
     */
    val manager = FlipboardManager.instance
    /**
     * Given to the intent picker as its sort method, so targets with the highest stored pick
     * counts come first and never-used targets fall back to label order.
     */
    private val usageComparator = Comparator<IntentPickerSheetView.ActivityInfo> { left, right -> compareByUsage(left, right) }

    /**
     * Runs when composeMagazinePost's request completes, so the screen that started the compose
     * gets RESULT_OK and closes.
     */
    private fun finishWithOk(activity: FlipboardActivity) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    private fun showErrorToast(activity: FlipboardActivity, e: Throwable) {
        // The throwable is not inspected; only connectivity chooses between the offline message
        // and the generic flip error.
        val res = if (!FlipboardManager.instance.networkManager.isConnected) StringRes.flip_error_offline else StringRes.flip_error_generic
        activity.toaster.showError(activity.getString(res))
    }

    /**
     * Returns null when the bitmap is null or when ViewUtils gives no cache file. Otherwise it
     * writes a JPEG-named file under share_images, named by the current time, and returns a
     * FileProvider uri built from the authority string resource, so the receiving app can read the
     * file through a content uri rather than a file path.
     */
    private fun saveBitmapToUri(activity: FlipboardActivity, bitmap: Bitmap?): Uri? {
        if (bitmap == null) return null
        val file = ViewUtils.getCacheFile(activity, "share_images", "${System.currentTimeMillis()}.jpg")
        return file?.let {
            if (bitmap.width > 600) {
                // Keeps the aspect ratio in integer math, multiplying before dividing: a 1200x900
                // bitmap becomes 600x450, and 1000x333 becomes 600x199 because 199800/1000
                // truncates. Only this scaled copy is recycled after saving; the caller's bitmap
                // is left alone.
                val scaled = Bitmap.createScaledBitmap(bitmap, 600, 600 * bitmap.height / bitmap.width, true)
                saveBitmap(scaled, file)
                scaled.recycle()
            } else {
                saveBitmap(bitmap, file)
            }
            FileProvider.getUriForFile(activity, activity.resources.getString(StringRes.file_provider_authority), file)
        }
    }

    /**
     * The pair comes from shortenSection, and its second value becomes the source URL of a feed
     * section link built from the section. The link is then shared through shareFromView using the
     * activity's content view as the item view and the caller's color.
     */
    private fun shareSectionLink(section: Section, activity: FlipboardActivity, navFrom: String, color: Int, pair: Pair<String, String>) {
        val sectionURL = pair.second
        val link = ConversionHelper.sectionToFeedSectionLink(section, section.feedType)
        link.sourceURL = sectionURL
        shareFromView(activity, activity.contentView, section, FeedItem(link), navFrom, null, color = color)
    }

    @JvmStatic
    fun shareContributorInvite(callingActivity: FlipboardActivity, authorDisplayName: String?, title: String, inviteLink: String, magazineLink: String, saveBitmapToUri: Uri?, contributorName: String, coverImageURL: String?, navFrom: String) {
        // The subject is filled with the author name and magazine title. The body gets the invite
        // link and the magazine link each twice, in the order the format resource expects.
        val subject = StringFormatter.format(callingActivity.getString(StringRes.invite_contributor_subject_format), authorDisplayName, title)
        val appDownloadText = StringFormatter.format(callingActivity.getString(StringRes.invite_contributor_download_format), "https://app-link.example/now")
        val shareText = StringFormatter.format(callingActivity.getString(StringRes.invite_contributor_body_format), authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink)
        // The HTML line breaks survive because startShareChooser passes the text through
        // ViewUtils.fromHtml before putting it in the intent.
        val messageText = StringFormatter.format("%s<BR/><BR/><BR/>%s", shareText, appDownloadText)

        // Tracked when the user taps, before the chooser opens, so the event is sent even if the
        // user dismisses the chooser without picking a target.
        MagazineActions.trackInviteContributor(UsageEvent.EventAction.tap_invite_contributor, contributorName, coverImageURL, inviteLink, navFrom)
        // The broadcast is sent when a chooser target is picked, which only happens on API 22 and
        // up. With request code 0 and FLAG_UPDATE_CURRENT, a newer invite replaces the extras of
        // an older one. The intent is mutable so the chooser can add the picked target to it.
        startShareChooser(callingActivity, subject, messageText, saveBitmapToUri, PendingIntent.getBroadcast(callingActivity, 0, InviteContributorReceiver.createIntent(callingActivity, contributorName, coverImageURL, inviteLink, navFrom), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
    }

    /**
     * Builds the preference key that counts how often a share target was picked.
     */
    private fun usageKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        // For an Account tag with serviceId x the key is times_used_compose_x; any other target
        // uses its component class name. In-app compose targets and system activities therefore
        // keep separate counters, and compareByUsage reads the same keys.
        return "times_used_${when (val tag = activityInfo.tag) {
            is Account -> "compose_${tag.serviceId}"
            else -> activityInfo.componentName.className
        }}"
    }

    /**
     * Records that the user has selected some item from the share sheet
     */
    private fun recordUsage(activityInfo: IntentPickerSheetView.ActivityInfo) {
        val key = usageKey(activityInfo)
        // Read-modify-write of the counter: a missing key counts as 0, so the first pick stores 1.
        // apply() writes asynchronously, but the in-memory preferences already hold the new value
        // for the next sort.
        FlipboardManager.instance.sharedPreferences.edit().putInt(key, FlipboardManager.instance.sharedPreferences.getInt(key, 0) + 1).apply()
    }

    /**
     * Needs item.sourceURL; without it only a generic error toast shows and no sheet or listener
     * is installed. Otherwise it shrinks the tapped item view into a box in the top third of the
     * screen while a MagazinePickerSheet slides up. It also registers listeners that put the
     * item's background and the surrounding views back afterwards.
     */
    private fun animateShareSheet(activity: FlipboardActivity, v: View, section: Section?, item: FeedItem, navFrom: String, bgView: View, simpleBgColor: Int, showGrid: Boolean, filter: UsageEvent.Filter?) {
        if (item.sourceURL == null) {
            activity.toaster.showError(activity.getString(StringRes.flip_error_generic))
        } else {
            // The lambda passed as the expand callback runs expandSheet, which dismisses the
            // bottom sheet; the listener set next peeks the sheet through collapseSheet.
            val pickerSheet = MagazinePickerSheet(activity, section, item, null, navFrom, { expandSheet(activity) }, showGrid, filter)
            pickerSheet.setListener { collapseSheet(activity) }
            // The item's own background is kept and handed to BottomSheetHideListener before it is
            // swapped for the flat share color.
            val itemBackground = v.background
            v.background = ColorDrawable(simpleBgColor)
            activity.bottomSheetLayout.addOnSheetStateChangeListener(BottomSheetHideListener(activity, v, itemBackground))

            // The target box is the top third of the content view, inset by the padding on each
            // side. For a 1080x1920 content view with 16px padding, maxHeight is 640-32=608 and
            // maxWidth is 1080-32=1048.
            val offset = activity.resources.getDimension(DimenRes.share_sheet_padding)
            val maxHeight = (activity.contentView.height / 3).toFloat() - offset * 2
            val maxWidth = activity.contentView.width - offset * 2
            // Int divided by Float gives a float ratio, and the larger ratio marks the side that
            // limits the fit. A 1000x800 view gives 0.954 for width against 1.316 for height, so
            // scale is min(1, 608/800)=0.76. min(1, …) means a small view is never enlarged.
            val scale = if (v.width / maxWidth > v.height / maxHeight) {
                min(1f, maxWidth / v.width)
            } else {
                min(1f, maxHeight / v.height)
            }
            val contentParent = activity.contentView
            val viewCoords = ViewUtils.getLocationInAncestor(v, contentParent, null)
            // Moves the view's centre onto the box's centre in content coordinates. With offset 16
            // and maxWidth 1048, the box centre is 540, so a 1000-wide view whose left edge is at
            // 40 (centre 540) gets shiftX 0.
            val shiftX = offset + maxWidth / 2 - viewCoords[0] - (v.width / 2f)
            val shiftY = offset + maxHeight / 2 - viewCoords[1] - (v.height / 2f)
            // Views around the item are faded out while the sheet slides in
            val changed: List<View> = if (activity.contentView != v) {
                // When the item view is the content view itself, nothing surrounds it. Otherwise
                // the views that do not contain it are collected, and clipping is turned off up to
                // the content view so the moved and scaled item can draw outside its parents.
                ViewUtils.viewsNotContainingView(v, activity.contentView).also { ViewUtils.setClipChildrenUpTo(v, activity.contentView, false) }
            } else {
                ArrayList<View>()
            }
            // Hardware layers let the surrounding views be faded during the slide; the same list
            // goes to BottomSheetRestoreListener when the sheet is dismissed.
            changed.forEach { it.setLayerType(View.LAYER_TYPE_HARDWARE, null) }

            // Zero peek translation here differs from startIntentShare, which peeks at half the
            // layout height.
            activity.bottomSheetLayout.setPeekSheetTranslation(0f)
            activity.bottomSheetLayout.addOnSheetDismissedListener(BottomSheetRestoreListener(activity, v, changed))
            // The start color is bgView's flat color, or 0 when its background is not a
            // ColorDrawable. The end color blends the theme overlay with the image's first
            // dominant color, or uses the theme menu background when the item has no image colors.
            val dominantColor = (bgView.background as? ColorDrawable)?.color ?: 0
            val menuColor = item.availableImage?.dominantColors?.getOrNull(0)?.let { bg ->
                ViewUtils.blendColors(activity.getThemeColor(ColorRes2.menu_overlay), bg)
            } ?: activity.getThemeColor(ColorRes2.menu_background)
            val bgDrawable = ColorDrawable(dominantColor)
            // bgView gets a fresh ColorDrawable, and this same instance goes to
            // BottomSheetSlideCallback together with the ArgbEvaluator and both colors, so the
            // callback can change the color drawn behind the item.
            bgView.background = bgDrawable
            val argbEvaluator = ArgbEvaluator()
            activity.bottomSheetLayout.showWithSheetView(pickerSheet.view, BottomSheetSlideCallback(v, shiftX, shiftY, scale, changed, bgDrawable, argbEvaluator, dominantColor, menuColor))
        }
    }

    /**
     * Dismisses the activity's bottom sheet; this is what the MagazinePickerSheet's expand
     * callback invokes.
     */
    private fun expandSheet(act: FlipboardActivity) {
        val sheetLayout = act.bottomSheetLayout
        sheetLayout.dismissSheet()
    }

    /**
     * Returns the bottom sheet to its peek state; set as the MagazinePickerSheet's listener.
     */
    private fun collapseSheet(act: FlipboardActivity) {
        val sheetLayout = act.bottomSheetLayout
        sheetLayout.peekSheet()
    }

    /**
     * Submit a request to like `item`.
     */
    @JvmStatic
    fun likeItem(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        // Works on the primary item, and the requested state is the opposite of its current liked
        // flag.
        val primaryItem = contentItem.primaryItem
        val like = !primaryItem.isLiked
        val service = manager.getConfigService(primaryItem.socialServiceName())
        // Offline, no request is sent: the offline toast shows and the liked flag is set to !like,
        // the state the item had before the tap.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            primaryItem.setLiked(!like)
            ToastHelper.showErrorToast(activity, activity.resources.getString(StringRes.network_offline_message))
        } else if (like || primaryItem.canUnlike(service)) {
            val account = manager.user.getAccount(service.id)
            // Without an account, an unlike just clears the flag locally, while a like asks the
            // user to log in first.
            if (account == null) {
                if (!like) {
                    primaryItem.setLiked(false)
                } else {
                    AlertDialogBuilder().apply {
                        setTitleRes(StringRes.login_required_title)
                        setMessage(SocialStrings.likeLoginMessage(activity, service))
                        setNegativeButtonRes(StringRes.cancel_button)
                        setPositiveButtonRes(StringRes.ok_button)
                        setCallback(object : AlertDialogListener() {
                            override fun onPositiveClicked(dialog: DialogFragment) {
                                // The service id compared here uses LoginLauncher. Any other
                                // service opens ServiceLoginActivity with request code 201, and
                                // onLikeLoginResult then either sends the like or reverts the
                                // flag.
                                if (service.id == "flipboard") {
                                    LoginLauncher.launchFlipboardLogin(activity, navFrom)
                                } else {
                                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                                    intent.putExtra("service", service.id)
                                    intent.putExtra("viewSectionAfterSuccess", false)
                                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                                    activity.launchForResult(intent, 201) { requestCode, resultCode, resultData ->
                                        onLikeLoginResult(service, contentItem, like, activity, section, navFrom, primaryItem, requestCode, resultCode, resultData)
                                    }
                                }
                            }

                            // Cancelling or pressing the negative button puts the liked flag back
                            // to its state before the tap.
                            override fun onCanceled(dialog: DialogFragment) {
                                primaryItem.setLiked(!like)
                            }

                            override fun onNegativeClicked(dialog: DialogFragment) {
                                primaryItem.setLiked(!like)
                            }
                        })
                        show(activity.supportFragmentManager, "login")
                    }
                }
            } else {
                // With an account, setLikeState sets the flag at once and sends the request,
                // reverting on failure.
                setLikeState(service, contentItem, like, activity, section, navFrom)
            }
        } else {
            AlertDialogBuilder().apply {
                setTitleRes(StringRes.unlike_error_title)
                setMessage(StringFormatter.format(activity.getString(StringRes.unlike_error_message_format), service.name))
                setPositiveButtonRes(StringRes.ok_button)
                show(activity.supportFragmentManager, "error_like")
            }
            // The service refuses unlikes, so the flag is forced back to liked to match the
            // server.
            primaryItem.setLiked(true)
        }
    }

    /**
     * Only RESULT_OK sends the pending like through setLikeState; any other result, including a
     * cancelled login, reverts the liked flag. The request code and result data are not read.
     */
    private fun onLikeLoginResult(service: ConfigService, contentItem: FeedItem, isLiked: Boolean, activity: FlipboardActivity, section: Section, navFrom: String, primaryItem: FeedItem, requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            setLikeState(service, contentItem, isLiked, activity, section, navFrom)
        } else {
            // revert
            primaryItem.setLiked(!isLiked)
        }
    }

    /**
     * Submit a request to like or unlike `contentItem`.
     */
    @JvmStatic
    fun toggleLikeItem(activity: FlipboardActivity, section: Section, rootItem: FeedItem, contentItem: FeedItem, navFrom: String, view: View, isFullScreenFlip: Boolean = false, filter: UsageEvent.Filter? = null) {
        // After a successful login the call repeats with the first six arguments only, so
        // isFullScreenFlip and filter fall back to false and null.
        if (AccountHelper.needsLogin()) {
            AccountLoginActivity.startLogin(activity, navFrom, LoginOrigin(null)) { result ->
                if (result.isSuccessful) {
                    toggleLikeItem(activity, section, rootItem, contentItem, navFrom, view)
                }
            }
        } else if (section.isCommunityGroup && !section.meta.isMember) {
            JoinGroupPrompt.showJoinPrompt(activity, section, navFrom)
        } else {
            val oid: String? = contentItem.flipboardSocialActivityId
            // Without a social activity id there is nothing to send. The case is reported with the
            // section's remote id and the item as JSON, and the like state is not touched.
            if (oid == null) {
                CrashReporter.report(IllegalStateException("Cannot like/unlike an item without oid"), "section: ${section.remoteId}, item: ${JsonSerializer.toJson(contentItem)}")
            } else {
                // The new state is taken from contentItem here, unlike likeItem, which uses the
                // primary item. The feedback snackbar shows only when liking.
                val like = !contentItem.isLiked
                if (like) {
                    showLikeFeedbackSnackbar(activity, contentItem, view)
                }
                // Failures show a like error toast through submitLikeResult; FlapErrorObserver
                // only subscribes and handles the terminal error.
                FlipboardManager.instance.flapClient.likeItem(rootItem, contentItem, section, oid, like, navFrom, isFullScreenFlip, filter).doOnError { e ->
                    submitLikeResult(activity, like, e)
                }.subscribe(FlapErrorObserver())
                // The ad's like metric is logged only when the root item carries both a flint ad
                // and a like metric value.
                if (contentItem.isLiked) {
                    val flintAd = rootItem.flintAd
                    val metricValues = rootItem.metricValues
                    if (flintAd != null && metricValues != null && metricValues.like != null) {
                        AdManager.logAdMetricSimple(metricValues.like, flintAd, true, false)
                    }
                }
            }
        }
    }

    /**
     * The message is always built from the config of the service id given here; only the like flag
     * changes the wording, and the throwable is not read.
     */
    private fun submitLikeResult(flipboardActivity: FlipboardActivity, like: Boolean, e: Throwable) {
        ToastHelper.showErrorToast(flipboardActivity, SocialStrings.likeErrorMessage(flipboardActivity, FlipboardManager.instance.getConfigService("flipboard"), like))
    }

    /**
     * Copies the comment's author fields into a MutedAuthor and mutes it through the user;
     * reportComment calls this right after sending its flag request.
     */
    private fun muteCommentAuthor(commentary: Commentary) {
        val author = UserState.MutedAuthor()
        author.authorUsername = commentary.authorUsername
        author.authorDisplayName = commentary.authorDisplayName
        author.authorID = commentary.userid
        author.serviceName = commentary.service
        FlipboardManager.instance.user.muteAuthors(listOf(author))
    }

    /**
     * Opens item detail view for given item.
     */
    @JvmStatic
    fun openItemDetail(item: FeedItem, act: FlipboardActivity, from: String) {
        // A detail section link, when present, is opened directly; otherwise a Section is built
        // from the item and its primary item.
        val originalItem = item.primaryItem
        val link = originalItem.detailSectionLink
        if (link == null) {
            if (originalItem.isStatus) {
                // For status items, the first child without referrers gets the primary item as its
                // only referrer. Children that already have referrers are left as they are, and no
                // children means nothing changes.
                item.items?.firstOrNull { it.referredByItems == null }?.referredByItems = listOf(originalItem)
            }
            val section = Section(item, originalItem)
            SectionNavigator.fromSection(section).openSection(act, from)
        } else {
            SectionNavigator.fromFeedLink(link).openSection(act, from)
        }
    }

    /**
     * Opens the system share sheet for a given image and text.
     */
    @JvmStatic
    fun startShareChooser(context: Context, subject: String?, text: String?, captureShareImage: Uri?, pendingIntent: IntentSender? = null) {
        // Every extra is optional and is added only when its argument is non-null. The
        // message/rfc822 type limits targets to apps that accept that type.
        val share = Intent(Intent.ACTION_SEND)
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the chosen target as its own document in the recents
        // list rather than inside this task.
        share.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT

        share.type = "message/rfc822"

        if (subject != null) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        if (captureShareImage != null) {
            share.putExtra(Intent.EXTRA_STREAM, captureShareImage)
        }

        if (text != null) {
            share.putExtra(Intent.EXTRA_TEXT, ViewUtils.fromHtml(text))
        }

        // The createChooser overload that takes an IntentSender exists from API 22 (LOLLIPOP_MR1).
        // Older devices get the plain chooser, and the pendingIntent is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.startActivity(Intent.createChooser(share, context.resources.getString(StringRes.share_chooser_title), pendingIntent))
        } else context.startActivity(Intent.createChooser(share, context.resources.getString(StringRes.share_chooser_title)))
    }

    /**
     * The dialog and position arguments are not read; the share goes to the manager's flap with
     * ShareResultCallback reporting the outcome.
     */
    private fun onSharePicked(section: Section, item: FeedItem, observer: ShareResultCallback, di: DialogInterface?, which: Int) {
        manager.flap.shareItem(FlipboardManager.instance.user, section, item, observer)
    }

    /**
     * Starts login activity for the relevant service if the user has not enabled this
     * source.
     */
    @JvmStatic
    fun shareWithLogin(activity: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        if (!FlipboardManager.instance.networkManager.isConnected) {
            ToastHelper.showErrorToast(activity!!, activity.resources.getString(StringRes.network_offline_message))
        } else if (activity != null && activity.isAlive) {
            val primaryItem = feedItem.primaryItem
            val service = manager.getConfigService(primaryItem.service)
            val account = manager.user.getAccount(service.id)
            if (account == null) {
                AlertDialogBuilder().apply {
                    setTitleRes(StringRes.login_required_title)
                    setMessage(SocialStrings.shareLoginMessage(activity, service))
                    setNegativeButtonRes(StringRes.cancel_button)
                    setPositiveButtonRes(StringRes.ok_button)
                    setCallback(object : AlertDialogListener() {
                        override fun onPositiveClicked(dialog: DialogFragment) {
                            val intent = Intent(activity, ServiceLoginActivity::class.java)
                            intent.putExtra("service", service.id)
                            intent.putExtra("viewSectionAfterSuccess", false)
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                            // Request code 201 matches the one used by likeItem's login flow. Only
                            // RESULT_OK continues to shareWithService; a cancelled login does
                            // nothing.
                            activity.launchForResult(intent, 201) { _, resultCode, _ ->
                                if (resultCode == Activity.RESULT_OK) {
                                    shareWithService(activity, section, primaryItem, navFrom)
                                }
                            }
                        }
                    })
                    show(activity.supportFragmentManager, "login")
                }
            } else {
                shareWithService(activity, section, primaryItem, navFrom)
            }
        }
    }

    /**
     * Asks the user to log in to [cService] and reports whether an account exists afterwards.
     */
    @JvmStatic
    fun showServiceLoginDialog(activity: FlipboardActivity, cService: ConfigService, loginObserver: OnClickListener2) {
        // The observer is told whether an account now exists only after RESULT_OK. Cancelling the
        // dialog or a failed login never calls it.
        AlertDialogBuilder().apply {
            setTitleRes(StringRes.login_required_title)
            setMessage(StringFormatter.format(activity.getString(StringRes.service_login_message_format), cService.name))
            setNegativeButtonRes(StringRes.cancel_button)
            setPositiveButtonRes(StringRes.ok_button)
            setCallback(object : AlertDialogListener() {
                override fun onPositiveClicked(dialog: DialogFragment) {
                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                    intent.putExtra("service", cService.id)
                    intent.putExtra("viewSectionAfterSuccess", false)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                    activity.launchForResult(intent, 0) { _, resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            loginObserver.onLoginResult(manager.user.getAccount(cService.id) != null, cService)
                        }
                    }
                }
            })
            showFrom(activity, "login")
        }
    }

    /**
     * Opens the profile [profileSectionLink] leads to. A profile on another service needs the
     * user's account there: without one, the user is asked to log in first, and the profile opens
     * once the account exists.
     */
    @JvmStatic
    fun promptServiceLogin(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        // A null service, the service id compared below, or a service the user is already logged
        // into opens the profile straight away with nav-from "layout".
        val service = profileSectionLink.service
        if (service == null || service == "flipboard" || manager.user.isLoggedIn(service)) {
            SectionNavigator.fromFeedLink(profileSectionLink).openSection(activity, "layout")
            return
        }
        // Otherwise the profile opens after a login result only when the account then exists.
        showServiceLoginDialog(activity, manager.getConfigService(service), object : OnClickListener2 {
            override fun onLoginResult(loggedIn: Boolean, service: ConfigService) {
                if (loggedIn) {
                    SectionNavigator.fromFeedLink(profileSectionLink).openSection(activity, "layout")
                }
            }
        })
    }

    /**
     * Shares selected [FeedItem] after user has selected how they want to share it.
     */
    private fun shareItemAfterLogin(item: FeedItem, section: Section?, intent: Intent, activity: FlipboardActivity, navFrom: String, isFullScreenFlip: Boolean, filter: UsageEvent.Filter?, onIntentPicked: IntentPickerSheetView.OnIntentPickedListener?, activityInfo: IntentPickerSheetView.ActivityInfo) {
        // The pick is counted before the URL is checked, so the target's sort rank rises even when
        // the share fails for lack of a URL.
        recordUsage(activityInfo)
        var sourceUrl = item.sourceURL
        if (!TextUtils.isEmpty(sourceUrl)) {
            // Only section items whose URL contains the host checked here are tagged. They get
            // from=share, a utm_source, and utm_medium set to curator_share when the section's
            // remote id starts with auth/ (case ignored), or share otherwise.
            if (item.isSection && sourceUrl?.contains("newsreader.example") == true) {
                // Tag shared section links with their origin
                val uri = okhttp3.HttpUrl.parse(sourceUrl)
                val isCuratorShare = section?.remoteId?.startsWith("auth/", true) == true
                uri?.newBuilder()?.setQueryParameter("from", "share")?.setQueryParameter(
                    "utm_source",
                    "newsreader"
                )
                    ?.setQueryParameter(
                        "utm_medium",
                        if (isCuratorShare) "curator_share" else "share"
                    )?.let {
                        sourceUrl = it.toString()
                    }
                // Written back to the item so that SharePackages shares the tagged URL.
                item.sourceURL = sourceUrl
            }

            // getConcreteIntent points the shared send intent at the picked target. The loading
            // indicator blocks input and cannot be cancelled until the share finishes, and errors
            // show the share error toast.
            SharePackages.shareWith(activity, section, item, activityInfo.getConcreteIntent(intent), navFrom, isFullScreenFlip, filter)
                .compose(activity.loadingIndicator().blocking(true).cancelable(false).build()).doOnError { e -> showShareError(activity, e) }.subscribe(FlapErrorObserver())
        } else {
            // An empty or null URL shows an error and is reported with the nav source and the item
            // as JSON. The listener, ad metric and dismiss below still run.
            ToastHelper.showErrorToast(activity, activity.getString(StringRes.share_error_message))
            CrashReporter.report(IllegalArgumentException("Source URL is null when trying to share"), "Opened from $navFrom" + "\n\n" + JsonSerializer.toJson(item))
        }
        // The caller's listener is told about the pick whether or not a share was started.
        onIntentPicked?.onIntentPicked(activityInfo)

        val flintAd = item.flintAd
        val metricValues = item.metricValues
        if (flintAd != null && metricValues?.share != null) {
            AdManager.logAdMetricSimple(metricValues.share, flintAd, true, false)
        }
        // Dismissed last, after the share has been started or refused.
        activity.bottomSheetLayout.dismissSheet()
    }

    private fun showShareError(activity: FlipboardActivity, e: Throwable) {
        ToastHelper.showErrorToast(activity, activity.getString(StringRes.share_error_message))
    }

    /**
     * Filter to exclude certain apps from being shared to.
     */
    private fun isNotHiddenPackage(packagesToHide: ArrayList<String>, activityInfo: IntentPickerSheetView.ActivityInfo): Boolean {
        // Matches the whole package name exactly, so any other package with a similar name is not
        // hidden.
        val packageName = activityInfo.componentName.packageName
        return !packagesToHide.contains(packageName)
    }

    /**
     * Compare items based on their usage (respecting missing counts as zero usages)
     */
    private fun compareByUsage(left: IntentPickerSheetView.ActivityInfo, right: IntentPickerSheetView.ActivityInfo): Int {
        // Counts are read from preferences on every comparison. When both are zero, the labels
        // decide alphabetically. Otherwise the higher count sorts first: left 3 and right 5 gives
        // 5.compareTo(3)=1, putting right first; left 2 and right 0 gives -1, putting left first.
        val leftCount = FlipboardManager.instance.sharedPreferences.getInt(usageKey(left), 0).toLong()
        val rightCount = FlipboardManager.instance.sharedPreferences.getInt(usageKey(right), 0).toLong()

        return if (leftCount <= 0 && rightCount <= 0) {
            // Nobody has *ever* used these, just compare them by name
            left.label.compareTo(right.label)
        } else rightCount.compareTo(leftCount)
    }

    /**
     * A comment can be reported only when the user is not read-only, the comment's service equals
     * the id below ignoring case, it has an id, and it is not the user's own. A null userid never
     * counts as the user's own.
     */
    @JvmStatic
    fun isReportable(commentary: Commentary): Boolean {
        val service = commentary.service
        val isFlipboardComment = service?.equals("flipboard", true) == true
        val ownComment = commentary.userid != null && commentary.userid == FlipboardManager.instance.user.uid

        return !FlipboardManager.instance.user.isReadOnly() &&
            isFlipboardComment &&
            commentary.id != null &&
            !ownComment
    }

    /**
     * Starts flipping `rootItem`, asking the user to log in first when needed.
     */
    @JvmStatic
    @JvmOverloads
    fun shareFromView(activity: FlipboardActivity, itemView: View?, section: Section?, rootItem: FeedItem, navFrom: String, loginOrigin: String?, view: View? = null, color: Int = 0, isFullScreenFlip: Boolean = false, showGrid: Boolean = true, filter: UsageEvent.Filter? = null) {
        // The magazine usage event is sent only when showGrid is true. The retry after login
        // passes false, so one share attempt sends it once. Briefing users go to
        // FlipboardLauncher.shareItem instead of the sheet.
        if (showGrid) {
            UsageEvents.createMagazineEvent(section?.feedType, navFrom).submit()
        }
        if (FlipboardManager.instance.user.isBriefingUser) {
            FlipboardLauncher.shareItem(activity, rootItem, itemView, view, navFrom, "briefing_plus_flip")
        } else {
            showShareSheet(activity, itemView, section, rootItem, navFrom, loginOrigin, view, color, isFullScreenFlip, filter)
        }
    }

    /**
     * Opens the share sheet for `rootItem` (ShareActivity when there is no sheet), asking the user
     * to log in first when needed.
     */
    fun showShareSheet(activity: FlipboardActivity, itemView: View?, section: Section?, rootItem: FeedItem, navFrom: String, loginOrigin: String?, view: View? = null, color: Int = 0, isFullScreenFlip: Boolean = false, filter: UsageEvent.Filter? = null) {
        // When a login is needed, the share restarts through shareFromView after success, without
        // the original view, color, full-screen flag or filter, so those take their defaults.
        if (AccountHelper.needsLogin()) {
            AccountLoginActivity.startLogin(activity, navFrom, LoginOrigin(loginOrigin)) { result ->
                if (result.isSuccessful) {
                    shareFromView(activity, itemView, section, rootItem, navFrom, loginOrigin, showGrid = false)
                }
            }
        } else {
            // The item view's parent is used only when it is a View. Without a bottom sheet or
            // such a parent, ShareActivity opens with the primary item's URL, and nothing happens
            // when that URL is null.
            val viewParent = itemView?.parent
            val parent = if (viewParent is View) viewParent else null

            if (!activity.isBottomSheetAvailable || parent == null) {
                rootItem.primaryItem.sourceURL?.let {
                    openShareActivity(activity, it, section, navFrom)
                }
            } else {
                // A color of 0 selects the default share background resource; any other value is
                // passed to getColorCompat as a color resource. The given view, or else the
                // parent, becomes the background view whose color is animated.
                animateShareSheet(activity, itemView!!, section, rootItem, navFrom, view ?: parent, activity.getColorCompat(if (color == 0) ColorRes.share_item_background else color), isFullScreenFlip, filter)
            }
        }
    }

    /**
     * A toast shows only when liking and the service has a past-tense title. It is posted to the
     * UI thread and placed at the top, a sixth of the content height down. The flag is set before
     * the request, and the request's callbacks undo it on failure.
     */
    @JvmStatic
    fun setLikeState(service: ConfigService, contentItem: FeedItem, isLiked: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        service.pastTenseLikeAlertTitle()?.let { title ->
            if (isLiked) {
                FlipboardManager.instance.runOnUiThread {
                    // Notify user
                    with(android.widget.Toast.makeText(activity, title, android.widget.Toast.LENGTH_SHORT)) {
                        activity.contentView?.let { setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, it.height / 6) }
                        show()
                    }
                }
            }
        }

        // Shared by the like callback for logging and the failure toast, so the message text lives
        // in one place.
        val logCallback = object : FlapCallback() {
            override fun getActivity(): FlipboardActivity {
                return activity
            }

            override fun notifyFailure(msg: String) {
                if (logger.isEnabled) {
                    Log.w(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "failed to ${if (isLiked) "like" else "unlike"} item: $msg")
                }
                ToastHelper.showErrorToast(activity, SocialStrings.likeErrorMessage(activity, service, isLiked))
            }

            override fun notifySuccess(obj: Map<String, Any>) {
                if (logger.isEnabled) {
                    Log.i(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "successful ${if (isLiked) "like" else "unlike"}, obj: $obj")
                }
            }
        }
        // Set in advance so the UI shows the new state at once; likeCallback puts back !isLiked on
        // a failure or a service error.
        val primaryItem = contentItem.primaryItem
        primaryItem.isLiked = isLiked
        val likeCallback = object : FlapCallback() {
            override fun getActivity(): FlipboardActivity {
                return activity
            }

            override fun notifyFailure(msg: String) {
                primaryItem.isLiked = !isLiked
                logCallback.notifyFailure(msg)
            }

            override fun notifyServiceError(serviceId: String, errorMessage: String) {
                primaryItem.isLiked = !isLiked
                logCallback.notifyServiceError(serviceId, errorMessage)
            }

            // On success a usage event is sent with the section's remote id as method for section
            // items and the nav source. For likes the ad metric is logged, and the user is marked
            // as having liked (or not) an item.
            override fun notifySuccess(obj: Map<String, Any>) {
                val action = if (isLiked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike
                val event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, action, section, contentItem, contentItem.service)
                if (contentItem.isSection) {
                    event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit(true)
                val adMetricValues = contentItem.adMetricValues
                if (isLiked && adMetricValues != null) {
                    AdManager.logAdMetricSimple(adMetricValues.like, contentItem.flintAd, true, false)
                }
                FlipboardManager.instance.user.setHasLikedItem(isLiked)
                logCallback.notifySuccess(obj)
            }
        }

        val user = FlipboardManager.instance.user
        FlipboardManager.instance.flap.likeItem(user, isLiked, section, primaryItem, likeCallback)
    }

    /**
     * The URL travels as EXTRA_TEXT. The section id extra is added only when a section is given,
     * and the nav source is always added.
     */
    @JvmStatic
    fun openShareActivity(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        intent.putExtra("flipboard.extra.navigating.from", navFrom)
        activity.startActivity(intent)
    }

    /**
     * Throwing here turns an unsuccessful result into an error inside the Rx chain, so the success
     * toast and finish are skipped and the error toast shows instead.
     */
    private fun requireSuccess(result: FlapObjectResult<*>): FlapObjectResult<*> {
        if (!result.success) {
            throw RuntimeException("Flap returned false")
        }
        return result
    }

    private fun showMagazineSuccess(activity: FlipboardActivity, magazine: Magazine, result: FlapObjectResult<*>) {
        activity.toaster.showSuccess(StringFormatter.format(activity.getString(StringRes.flipped_into_magazine_format), magazine.title))
        FlipboardManager.instance.user.setHasFlippedItem(true)
    }

    /**
     * Posts a status update to a magazine
     *
     * @param update the states to post
     */
    @JvmStatic
    fun composeMagazinePost(activity: FlipboardActivity, magazine: Magazine, sourceURL: String, update: String) {
        // The request runs on the IO scheduler and is checked by requireSuccess. It is bound to
        // the activity and observed on the main thread behind a blocking indicator. Then it shows
        // the success toast, finishes with RESULT_OK on completion, or shows an error toast.
        FlipboardManager.instance.flapClient.client.compose(update, magazine.service, sourceURL, magazine.remoteid,
            listOf(magazine.magazineTarget), null)
            .subscribeOnIo()
            .map { result -> requireSuccess(result) }
            .bindTo(activity)
            .observeOnMain()
            .compose(activity.loadingIndicator().message(StringRes.flipping_progress_message).blocking(true).build())
            .doOnNext { result -> showMagazineSuccess(activity, magazine, result) }
            .doOnComplete { finishWithOk(activity) }
            .doOnError { e -> showErrorToast(activity, e) }
            .subscribe(FlapErrorObserver())
    }

    /**
     * Shows a like feedback Snackbar whose content depends on which experiment the user is in.
     */
    @SuppressLint("ShowToast", "WrongConstant")
    private fun showLikeFeedbackSnackbar(activity: FlipboardActivity, item: FeedItem, view: View) {
        // Nothing shows unless at least one of the three feedback flags is on. The follow-author
        // variant wins whenever its flag is on and the item has an author link. If that author's
        // section cannot be added, no snackbar shows at all, even when the other flags are on.
        if (!ExperimentFlags.showLikeFeedbackAction() && !ExperimentFlags.showFollowAuthorFeedback() && !ExperimentFlags.showLikeFeedbackLink()) {
            return
        }
        // One flag is shared by the click handlers and LikeFeedbackSnackbarCallback, so the
        // callback can tell whether the user acted on the snackbar; the follow path sets it in
        // followAuthorSection.
        val actionTaken = Ref.BooleanRef()
        val openLikes: (View) -> Unit = SnackbarActionClick(activity, actionTaken)
        var snackbar: Snackbar? = null
        val authorSectionLink = item.authorSectionLink
        if (ExperimentFlags.showFollowAuthorFeedback() && authorSectionLink != null) {
            val user = FlipboardManager.instance.user
            val section = user.getSectionById(authorSectionLink.remoteid)
            if (section.canAddToFlipboard(user)) {
                // 4500 is a custom duration in milliseconds, longer than the standard short and
                // long lengths.
                snackbar = Snackbar.make(view, activity.getString(StringRes.like_feedback_follow_author_format, authorSectionLink.authorDisplayName), 4500)
                snackbar.setAction(activity.getString(StringRes.follow_button)) { followAuthorSection(user, section, activity, authorSectionLink, actionTaken, it) }
            }
        } else if (ExperimentFlags.showLikeFeedbackAction()) {
            snackbar = Snackbar.make(view, StringRes.like_feedback_added_to_your_likes, 4500)
            snackbar.setAction(StringRes.like_feedback_view_likes) {
                openLikes.invoke(it)
            }
        } else if (ExperimentFlags.showLikeFeedbackLink()) {
            snackbar = Snackbar.make(view, StringRes.like_feedback_added_to_your_likes, 4500)
            val textView = snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
            val snackbarText = activity.getString(StringRes.like_feedback_added_to_your_likes)
            val styledText = SpannableString(snackbarText)
            // Everything after the first word becomes a link
            styledText.setSpan(LambdaClickableSpan(openLikes), snackbarText.indexOf(' ') + 1, snackbarText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.text = styledText
            // LinkMovementMethod is needed for ClickableSpan clicks to reach the span, and the
            // transparent highlight hides the pressed background.
            textView.movementMethod = LinkMovementMethod.getInstance()
            textView.highlightColor = Color.TRANSPARENT
            textView.setLinkTextColor(activity.getColorCompat(ColorRes.like_feedback_link))
        }

        // The callback gets the time the snackbar was shown.
        val currentTime = System.currentTimeMillis()
        snackbar?.addCallback(LikeFeedbackSnackbarCallback(currentTime, actionTaken))
        if (snackbar != null) {
            snackbar.show()
            // The display event is sent only when a snackbar was actually built and shown.
            val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
            event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
            event.submit()
        }
    }

    /**
     * Follows the author's section as if the user clicked 'Follow'.
     */
    private fun followAuthorSection(user: User2, authorSection: Section, activity: FlipboardActivity, link: FeedSectionLink, actionTaken: Ref.BooleanRef, view: View) {
        // Follows the section, confirms with a short snackbar titled by the link, and marks the
        // feedback as acted on for LikeFeedbackSnackbarCallback.
        user.followSection(authorSection, true, true, "snackbar", null, null, null, null)
        FlipboardLog.showSnackbar(view, activity.getString(StringRes.followed_section_format, link.title), Snackbar.LENGTH_SHORT)
        actionTaken.element = true
    }

    /**
     * Opens the url associated with the item, through the user's account when it has one.
     */
    fun openUrl(activity: FlipboardActivity, item: FeedItem?) {
        // When sourceURL is non-null, the first entry of urls is preferred over it; a null item or
        // a null sourceURL opens nothing.
        var url: String? = item?.sourceURL?.let { item.urls?.firstOrNull() ?: item.sourceURL }
        if (url != null) {
            // When the content service has an account with an auth token, LinkOpener opens the URL
            // with that account and no browser intent is sent.
            if (item!!.contentService != null) {
                val account = manager.user.getAccount(item.contentService)
                if (account?.authToken != null) {
                    LinkOpener.openUrlWithAccount(activity, url, item.sectionID)
                    return
                }
            }
            var uri = Uri.parse(url)
            // URLs on the host checked here use the browser selector intent, so a browser app
            // handles them; others get a plain ACTION_VIEW. Both carry the same browser extras
            // asking for a new tab.
            val intent = if (uri.host?.endsWith("newsreader.example") == true) {
                // Links to the app's own site try to resolve with a third party browser
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
            } else {
                Intent(Intent.ACTION_VIEW)
            }

            intent.data = uri
            intent.putExtra("com.android.browser.application_id", "newsreader")
            intent.putExtra("create_new_tab", true)
            activity.startActivity(intent)
        }
    }

    /**
     * The vote's enum name is sent as is; the request runs on IO, and nothing in the UI changes
     * here.
     */
    fun voteComment(comment: Commentary, vote: Commentary.CommentVote) {
        FlipboardManager.instance.flapClient.client.voteComment(comment.id, vote.name).subscribeOn(Schedulers.io()).subscribe(FlapErrorObserver())
    }

    /**
     * The section is shortened first, and its short URL is shared through shareSectionLink, which
     * routes into the sheet flow.
     */
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, color: Int = 0) {
        FlipboardManager.instance.flapClient.shortenSection(activity, section.remoteId, section.title, section.imageUrl, false, null)
            .doOnNext { pair -> shareSectionLink(section, activity, navFrom, color, pair) }.subscribe(FlapErrorObserver())
    }

    /**
     * Reporting helpers for users and items, kept together so their toasts and snackbars stay with
     * the requests they follow.
     */
    object ReportHelper {
        /**
         * The author is muted at once, without waiting for the flag request. Without a username,
         * the section title is stored as the author's username.
         */
        internal fun flagUser(authorID: String, section: Section, activity: FlipboardActivity, username: String?) {
            FlipboardManager.instance.flapClient.client.flagUser(authorID, section.remoteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnNext { response -> checkFlagResponse(response) }
                .doOnComplete { showFlagThanks(activity) }.doOnError { e -> showFlagError(activity, e) }.subscribe(FlapErrorObserver())
            val author: UserState.TargetAuthor = UserState.MutedAuthor()
            author.authorID = authorID
            author.authorUsername = username ?: section.title
            author.serviceName = "flipboard"
            FlipboardManager.instance.user.muteAuthors(listOf(author))
        }

        /**
         * Throwing here stops the chain before completion, so the thanks message is skipped and
         * the error toast shows instead.
         */
        private fun checkFlagResponse(response: FlipboardBaseResponse) {
            if (!response.success) {
                throw RuntimeException("Report user failed!")
            }
        }

        private fun showFlagThanks(activity: FlipboardActivity) {
            FlipboardLog.showMessage(activity.contentView, activity, StringRes.report_user_thanks, Snackbar.LENGTH_SHORT)
        }

        private fun showFlagError(activity: FlipboardActivity, e: Throwable) {
            ToastHelper.showErrorToast(activity, activity.resources.getString(StringRes.report_user_error))
        }

        /**
         * The activity only supplies the fragment manager; FlagItemCallback receives the item,
         * section, type and both click listeners and does the flagging.
         */
        fun showFlagItemDialog(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, heavyOnText: Boolean, negativeClick: View.OnClickListener?, neutralClick: View.OnClickListener?) {
            AlertDialogBuilder().apply {
                setTitleRes(StringRes.flag_item_title)
                setMessageRes(StringRes.flag_item_message)
                setNegativeButtonRes(StringRes.cancel_button)
                setPositiveButtonRes(StringRes.flag_button)
                setCallback(FlagItemCallback(heavyOnText, item, section, type, negativeClick, neutralClick))
                show(activity.supportFragmentManager, "flag")
            }
        }

        /**
         * Flagging and muting happen only on the positive button; cancel does nothing.
         */
        fun showReportUserDialog(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            AlertDialogBuilder().apply {
                setTitleRes(StringRes.report_dialog_title)
                setMessage(activity.resources.getString(StringRes.report_dialog_message))
                setNegativeButtonRes(StringRes.cancel_button)
                setPositiveButtonRes(StringRes.flag_button)
                setCallback(object : AlertDialogListener() {
                    override fun onPositiveClicked(dialog: DialogFragment) {
                        flagUser(userId, section, activity, username)
                    }
                })
                show(activity.supportFragmentManager, "report_user_confirmation_dialog")
            }
        }
    }

    /**
     * The snapshot comes from the activity's flipping bitmap. Pages wider than 600px are scaled
     * uniformly by 600/width, so 1200 wide becomes 0.5. A null snapshot returns null.
     */
    fun captureShareImage(callingActivity: FlipboardActivity): Uri? {
        val snapshot = callingActivity.createFlippingBitmap()
        var uri: Uri? = null
        if (snapshot != null) {
            // Large pages are scaled down to at most 600 pixels wide
            val bitmap = if (snapshot.width > 600) {
                val matrix = Matrix().apply {
                    setScale(600f / snapshot.width, 600f / snapshot.width)
                }
                snapshot.createBitmap(matrix)
            } else {
                snapshot.createBitmap(null)
            }
            uri = saveBitmapToUri(callingActivity, bitmap)
            // The snapshot goes back to the pool after its bitmap has been saved, so it must not
            // be used past this line.
            FlippingBitmapPool.release(snapshot)
        }
        return uri
    }

    /**
     * Only the service's primary share button title adds an action. With exactly one action it
     * runs at once, with a null dialog and position 0. A service without that title shares
     * nothing.
     */
    fun shareWithService(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        val service = manager.getConfigService(item.service)
        val visibleShareActions = mutableListOf<CharSequence>()
        val actions = mutableListOf<DialogInterface.OnClickListener>()
        val observer = ShareResultCallback(item, section, service, navFrom, act)

        val shareItem = service.primaryShareButtonTitle()
        if (shareItem != null) {
            visibleShareActions.add(shareItem)
            actions.add(DialogInterface.OnClickListener { di, which -> onSharePicked(section, item, observer, di, which) })
        }
        if (actions.size == 1) {
            actions[0].onClick(null, 0)
        } else if (visibleShareActions.size > 1) {
            AlertDialogBuilder().apply {
                setItems(visibleShareActions.toTypedArray())
                setCallback(DialogItemClickListener(actions))
                show(act.supportFragmentManager, "choose")
            }
        }
    }

    /**
     * The item is taken out of the section locally at once, without waiting for the server removal
     * reported to ShareUrlObserver.
     */
    fun removeItem(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        ItemActions.remove(section, item, ShareUrlObserver(section, navMethod, navFrom))
        section.removeItem(item)
    }

    /**
     * Unlike removeItem, the local list is not changed here; RemoveSectionLinkCallbackObserver
     * receives the section, item and activity.
     */
    fun hideItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        ItemActions.hide(section, item, RemoveSectionLinkCallbackObserver(section, item, activity))
    }

    /**
     * Builds a synthetic section item. Its feed type is bundle when the section has an ngl feed
     * config, and its description is the header description or else the section's. It shares right
     * away when the section already has a source URL; otherwise it first shortens the section,
     * bound to the activity's lifecycle.
     */
    fun shareSectionWithIntent(activity: FlipboardActivity, section: Section, navFrom: String, filter: UsageEvent.Filter? = null, titleRes: Int = StringRes.share_sheet_title) {
        val sectionTitle = section.title
        val item = FeedItem()
        item.type = "section"
        item.feedType = section.nglFeedConfig?.let { "bundle" } ?: section.feedType
        item.title = sectionTitle
        val headerDesc = section.nglFeedConfig?.headerDescription
        item.description = headerDesc ?: section.description
        val sourceURL = section.meta.sourceURL
        if (sourceURL != null) {
            item.sourceURL = sourceURL
            startIntentShare(activity, item, section, navFrom, filter, titleRes)
        } else {
            FlipboardManager.instance.flapClient.shortenSection(activity, section.remoteId, sectionTitle, section.imageUrl, false, null).doOnNext { (shortUrl, _) ->
                item.sourceURL = shortUrl
                startIntentShare(activity, item, section, navFrom, filter, titleRes)
            }.bindTo(activity).subscribe(FlapErrorObserver())
        }
    }

    /**
     * RemoveSectionLinkCallback does the muting for the profile link when the user confirms.
     */
    fun showMuteProfileDialog(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        AlertDialogBuilder().apply {
            setTitleRes(StringRes.mute_profile_title)
            setMessage(StringFormatter.format(activity.resources.getString(StringRes.mute_profile_message_format), profileSectionLink.title))
            setNegativeButtonRes(StringRes.cancel_button)
            setPositiveButtonRes(StringRes.mute_button)
            setCallback(RemoveSectionLinkCallback(profileSectionLink))
            showFrom(activity, "mute_profile")
        }
    }

    /**
     * Bring up Intent sheet
     */
    fun startIntentShare(activity: FlipboardActivity?, item: FeedItem?, section: Section?, navFrom: String, filter: UsageEvent.Filter? = null, titleRes: Int = StringRes.share_sheet_title, isFullScreenFlip: Boolean = true, onIntentPicked: IntentPickerSheetView.OnIntentPickedListener? = null, showSystemShareOnly: Boolean = false) {
        // Nothing happens for a null or no longer alive activity. A null item is only reported,
        // with no sheet shown.
        if (activity != null && activity.isAlive) {
            if (item != null) {
                val event = UsageEvents.createItemEvent(
                        if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_share, section, item, null
                )
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.set(UsageEvent.CommonEventData.filter, filter)
                event.submit()

                // Exact package names hidden from the picker: the app's own builds plus the system
                // Bluetooth and NFC sharing components.
                val packagesToFilter = arrayListOf(
                    "flipboard.app",
                    "flipboard.internal",
                    "flipboard.app.debug",
                    "flipboard.cn",
                    "flipboard.cn.internal"
                        + "",
                    "flipboard.cn.internal.debug",
                    "com.android.bluetooth", // Bluetooth file sharing
                    "com.android.nfc"
                )
                val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(manager.shareTargets.size)
                // A plain text send intent that getConcreteIntent later points at the picked
                // target. It opens as a new document, like startShareChooser's.
                val sendIntent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"
                    flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT }

                val listener = IntentPickerSheetView.OnIntentPickedListener { activityInfo ->
                    shareItemAfterLogin(item, section, sendIntent, activity, navFrom, isFullScreenFlip, filter, onIntentPicked, activityInfo)
                }

                val bsl = IntentPickerSheetView(activity, sendIntent, titleRes, listener)
                bsl.setFilter { isNotHiddenPackage(packagesToFilter, it) }
                bsl.setMixins(mixins)
                bsl.setSortMethod(usageComparator)
                // Tablets get a sheet only as wide as its content; phones get a full-width sheet.
                val widthMode = if (FlipboardManager.instance.isTablet) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT

                bsl.setLayoutParams(FrameLayout.LayoutParams(widthMode, ViewGroup.LayoutParams.WRAP_CONTENT))
                val layout = activity.bottomSheetLayout
                // Peeks at half the layout's height, unlike the magazine sheet, which uses zero.
                layout.setPeekSheetTranslation((layout.height / 2).toFloat())
                activity.bottomSheetLayout.showWithSheetView(bsl)
                // The original background is saved before the full-screen color replaces it and is
                // handed to BottomSheetBackgroundListener.
                val colorDrawable = activity.contentView.background
                // The share background covers the content only in full-screen mode.
                // BottomSheetBackgroundListener still gets the saved background and the mode in
                // every case.
                if (isFullScreenFlip) {
                    activity.contentView.background = ColorDrawable(activity.getColorCompat(ColorRes.share_sheet_background))
                }
                activity.bottomSheetLayout.addOnSheetStateChangeListener(BottomSheetBackgroundListener(isFullScreenFlip, activity, colorDrawable))
            } else {
                val e = IllegalArgumentException("Item is null when trying to share using intent")
                CrashReporter.report(e)
            }
        }
    }

    fun toggleBlockAuthor(section: Section, activity: FlipboardActivity) {
        // Needs a non-null author user id. The section's blocked flag decides whether this request
        // unblocks or blocks.
        val unblock = section.isBlocked
        val result = if (unblock) FlipboardManager.instance.flapClient.client.unblock(
            listOf(section.authorUserId!!),
            "flipboard"
        ) else FlipboardManager.instance.flapClient.client.block(
            listOf(
                section.authorUserId!!
            ), "flipboard"
        )
        // The chain is only built here. On completion reverseBlock flips the local flag and tells
        // the account service; errors show a toast.
        val request = result.subscribeOn(Schedulers.io()).bindTo(activity).observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { reverseBlock(section) }
            .doOnError { e -> showBlockError(activity, e) }
        // Unblocking runs at once. Blocking waits for confirmation in FlapResultDialogCallback.
        if (unblock) {
            request.subscribe(FlapErrorObserver())
        } else {
            AlertDialogBuilder().apply {
                setTitle(activity.getString(StringRes.block_user_title_format, section.authorDisplayName))
                setMessage(activity.resources.getString(StringRes.block_user_message))
                setNegativeButtonRes(StringRes.block_user_cancel_button)
                setPositiveButtonRes(StringRes.block_user_confirm_button)
                setCallback(FlapResultDialogCallback(request))
                showFrom(activity, "block")
            }
        }
    }

    /**
     * Toggles rather than sets, so it must run exactly once per successful request to stay in step
     * with the server.
     */
    private fun reverseBlock(section: Section) {
        section.isBlocked = !section.isBlocked
        FlipboardManager.instance.accountService.setUserBlocked(section.authorUserId, section.isBlocked)
    }

    private fun showBlockError(activity: FlipboardActivity, e: Throwable) {
        ToastHelper.showErrorToast(activity, activity.getString(StringRes.block_error_message))
    }

    /**
     * Callback for showServiceLoginDialog, called only after the login screen returns RESULT_OK.
     */
    interface OnClickListener2 {
        fun onLoginResult(loggedIn: Boolean, service: ConfigService)
    }

    /**
     * Passed to DeleteCommentaryCallback, which receives it together with the comment, section,
     * item and view.
     */
    interface OnFlagCommentListener {
        fun onFlagComment()
    }

    /**
     * Shows a dialog that asks the user if they really want to flag the comment as inappropriate,
     * and if so, flags it.
     *
     * @param comment the comment to be flagged
     * @param section the section the comment was from
     * @param item the item the comment was attached to
     * @param view provided to the flap call so that it can show a snackbar attached to it
     */
    fun showFlagCommentDialog(comment: Commentary, section: Section, item: FeedItem, supportFragmentManager: FragmentManager, onFlagCommentListener: OnFlagCommentListener, view: View) {
        // All flagging work is in DeleteCommentaryCallback, which runs only when the user
        // confirms.
        AlertDialogBuilder().apply {
            setTitleRes(StringRes.report_dialog_title)
            setMessageRes(StringRes.report_dialog_message)
            setNegativeButtonRes(StringRes.cancel_button)
            setPositiveButtonRes(StringRes.flag_button)
            setCallback(DeleteCommentaryCallback(comment, section, item, view, onFlagCommentListener))
            show(supportFragmentManager, "flag_comment")
        }
    }

    /**
     * The flag request is tied to the view's lifecycle, but the author is muted at once, whatever
     * the request's outcome.
     */
    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        FlipboardManager.instance.flapClient.flagComment(section, item, comment.id, comment.userid, "reportComment").subscribeOn(Schedulers.io())
            .compose(ViewLifecycleTransformer.of(view)).subscribe(FlapErrorObserver())
        muteCommentAuthor(comment)
    }

    @JvmStatic
    @JvmOverloads
    fun openComments(item: FeedItem, section: Section, activity: Activity, socialCardNavFrom: String, isFullScreenFlip: Boolean, filter: UsageEvent.Filter? = null) {
        // Passing 0 and 0 turns off the transition animation when the comments screen opens.
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, socialCardNavFrom, isFullScreenFlip, filter))
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Same as startIntentShare with no usage filter; all other arguments are passed through
     * unchanged.
     */
    @JvmStatic
    fun openShareSheet(activity: FlipboardActivity?, item: FeedItem?, section: Section?, navFrom: String, titleRes: Int = StringRes.share_sheet_title, isFullScreenFlip: Boolean = true, onIntentPicked: IntentPickerSheetView.OnIntentPickedListener? = null, showSystemShareOnly: Boolean = false) {
        startIntentShare(activity, item, section, navFrom, null, titleRes, isFullScreenFlip, onIntentPicked, showSystemShareOnly)
    }
}
