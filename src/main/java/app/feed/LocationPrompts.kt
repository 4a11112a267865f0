/*
 * Drives the local-topics prompt: it keeps a cached device location fed by periodic fused-location
 * updates, turns a location into nearby topic suggestions from the server, and walks the user
 * through dialogs to grant permission, follow topics and add them to home. The entry points
 * showLocationPrompt and showLocationPromptIfNeeded use global shared-preference flags and
 * permission state to choose between a soft permission prompt and going straight to
 * showLocationPromptFlow. That flow opens the topic picker at once, then gets a location (cache,
 * last known fix, or a fresh fix after a settings check) under a ten-second timeout, asks the
 * server for nearby locations and fills the picker on the main thread. Failures either send the
 * user to the system location-settings screen, whose result comes back through onActivityResult,
 * or show a retry or error dialog. Most steps report usage events tagged with navFrom.
 */
package app.feed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task

import flipboard.activities.FlipboardActivity
import flipboard.app.AppState
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.getGlobalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

import dialogs.TopicPickerDialog

import extensions.format
import extensions.observeOnMain
import extensions.subscribeOnIo
import extensions.subscribeOnMain

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import observers.EmptyObserver

import app.experiments.ExperimentFlags
import app.support.LocaleOverride
import flipboard.io.FavoritesManager
import resources.StringRes
import flipboard.util.LocationException
import flipboard.gui.ActionDialog

object LocationPrompts {
  /**
   * Passed to startResolutionForResult in handleFollowError; onActivityResult reacts only to this
   * code and ignores every other request code.
   */
  private const val REQUEST_CODE_CHECK_SETTINGS = 120
  /**
   * Read with a default of true, so the soft prompt is due on the first eligible call until
   * something writes false.
   */
  private const val PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG = "pref_key_should_show_location_dialog"
  /**
   * Read with a default of false, so the re-prompt branch of showLocationPromptIfNeeded stays off
   * until suppressLocalTopicDialog sets it.
   */
  private const val PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG = "pref_key_should_show_local_topic_dialog"
  /**
   * Set when the follow flow runs and cleared by onLocationPermissionRevoked, so a revocation is
   * reported once per grant.
   */
  private const val PREF_KEY_LOCATION_PERMISSION_GRANTED = "pref_key_location_permission_granted"

  private val maxWaitMillis = TimeUnit.MINUTES.toMillis(1)
  /**
   * Shared by the periodic updates in startLocationUpdates and by the settings check in
   * onLastLocationResult, so both use the same interval and balanced-power priority; batched fixes
   * may be held back up to one minute.
   */
  private val periodicLocationRequest = LocationRequest.create()
      .setInterval(AppConfig.instance.locationIntervalMs)
      .setMaxWaitTime(maxWaitMillis)
      .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
  /**
   * Process-wide cached fix, written by the periodic callback, by startLocationUpdates and by the
   * one-shot lookup; emitLocation reads it first, so a cached value skips every system lookup.
   */
  private var lastKnownLocation: Location? = null
  /**
   * A single instance is kept so stopLocationUpdates can remove the same callback that
   * startLocationUpdates registered.
   */
  private val locationCallback: LocationCallback = object : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
      val location: Location? = result.lastLocation
      // A batch with no last location leaves the cache unchanged.
      if (location != null) {
        setLastKnownLocation(location)
      }
    }
  }

  fun getLastKnownLocation() = lastKnownLocation

  /**
   * Shows the dialog for following local sections and fills it with topics near the current location.
   */
  fun showLocationPromptFlow(activity: FlipboardActivity, navFrom: String) {
    // Registers periodic updates before the lookup below so later flows can find a cached fix; it
    // does nothing without permission.
    startLocationUpdates(activity)
    // Callers in this object reach the flow only after a permission check, so the grant is
    // recorded here for onLocationPermissionRevoked to compare against.
    markPermissionGranted()
    // Captured by the selection listener and written later by handleNearbyLocations, so the exit
    // event reports the count from the most recent response.
    var numberOfChoicesFilteredOut = 0
    val followLocalFeedsDialog =
        TopicPickerDialog.Builder(activity, true,
            StringRes.follow_local_prompt_title,
            StringRes.follow_local_prompt_message,
            StringRes.follow_button,
            StringRes.cancel_button,
            positiveCallback = ::onFollowClick,
            negativeCallback = ::onFollowCancelClick,
            selectionListener = object : TopicPickerDialog.SelectionListener {
              // Reports the exit event: number_items is the offered list size, page_num the count
              // of topics hidden because they are already followed, and view_count the lowest
              // position among the chosen topics; for example, offering [A, B, C, D] and choosing
              // C and B gives indices 2 and 1, so view_count is 1.
              override fun onSelectionResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, accepted: Boolean,
                  shown: Boolean) {
                // Nothing is logged when the dialog never showed.
                if (shown) {
                  UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, navFrom)
                      .set(CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
                      .set(CommonEventData.number_items, topicList.size)
                      .set(CommonEventData.page_num, numberOfChoicesFilteredOut)
                      .apply {
                        if (!accepted) {
                          set(CommonEventData.success, 0)
                        } else {
                          set(CommonEventData.tap_count, userChoices.size)
                          userChoices
                              .map { topicList.indexOf(it) }
                              .minOrNull()
                              ?.let {
                                set(CommonEventData.view_count, it)
                              }
                          set(CommonEventData.success, 1)
                        }
                      }.submit(true)
                }
              }
            })
            .build()
    // Not cancelable, so the user must leave through a button; the dialog is dismissed only by the
    // buttons or by the code below when there is nothing to offer or an error occurs.
    followLocalFeedsDialog.setCancelable(false)
    // Shown before any data arrives; handleNearbyLocations later fills in topics and message, and
    // handleFollowError dismisses it on failure.
    followLocalFeedsDialog.show()

    // The location lookup and server request run on the IO scheduler, and results are moved to the
    // main thread because they update dialogs; errors from any stage, including the location
    // timeout, end up in handleFollowError.
    getLocationOnce(activity).subscribeOnIo().flatMap { fetchNearbyLocations(it) }.observeOnMain()
        .doOnNext { response ->
          handleNearbyLocations(followLocalFeedsDialog, activity, navFrom,
              { numberOfChoicesFilteredOut = it }, response)
        }.doOnError { error ->
          handleFollowError(followLocalFeedsDialog, navFrom, activity, error)
        }.subscribe(EmptyObserver())
  }

  /**
   * Needs monitoring enabled for this locale; after that it returns false only when both the
   * general and the location restriction are set.
   */
  fun isLocationPromptEligible(): Boolean {
    if (!isLocationMonitoringEnabled()) return false
    return !AppState.isRestricted() || !AppState.isLocationRestricted()
  }

  /**
   * Both the remote kill switch and the locale allow-list must pass.
   */
  fun isLocationMonitoringEnabled(): Boolean {
    return !AppConfig.instance.disableLocationMonitoring
        && AppConfig.instance.locationAvailableLocales.contains(LocaleOverride.getEffectiveLocale())
  }

  /**
   * Starts periodic location updates if location permission has already been granted.
   */
  fun startLocationUpdates(context: Context) {
    // Without permission no updates are registered and the cache keeps its current value.
    if (!hasLocationPermission(context)) return
    val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    fusedLocationClient.requestLocationUpdates(periodicLocationRequest, locationCallback, Looper.getMainLooper())
    // Suppression is sound only because the permission check above has already returned for the
    // denied case.
    @Suppress("MissingPermission")
    fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? -> cacheLocation(location) }
  }

  /**
   * Meant to run when the app resumes: it reports only a real change, with the stored flag set and
   * coarse permission now missing, and removes the flag so the event is not sent again.
   */
  fun onLocationPermissionRevoked(context: Context) {
    if (getGlobalSharedPrefs().getBoolean(PREF_KEY_LOCATION_PERMISSION_GRANTED, false)
        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      getGlobalSharedPrefs().edit().remove(PREF_KEY_LOCATION_PERMISSION_GRANTED).apply()
      UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.general)
          .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
          .submit(true)
    }
  }

  /**
   * Safe to call when updates were never started, since it only removes the shared callback.
   */
  fun stopLocationUpdates(context: Context) {
    val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    fusedLocationClient.removeLocationUpdates(locationCallback)
  }

  /**
   * Handles the result of the location-settings resolution started in handleFollowError; after the
   * user turns settings on, the follow flow is restarted, provided permission still holds.
   */
  fun onActivityResult(flipboardActivity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String) {
    when (requestCode) {
      REQUEST_CODE_CHECK_SETTINGS -> {
        when (resultCode) {
          Activity.RESULT_OK -> {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom)
                .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_location_services)
                .set(CommonEventData.success, 1)
                .submit(true)
            if (hasLocationPermission(flipboardActivity)) {
              showLocationPromptFlow(flipboardActivity, navFrom)
            }
          }
          else -> {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom)
                .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_location_services)
                .set(CommonEventData.success, 0)
                .submit(true)
          }
        }
      }
    }
  }

  /**
   * With permission it skips the soft prompt; otherwise it forces the soft-prompt flag to true so
   * the dialog shows even if it was shown before, subject to isLocationPromptEligible.
   */
  fun showLocationPrompt(activity: FlipboardActivity, navFrom: String) {
    if (hasLocationPermission(activity)) {
      showLocationPromptFlow(activity, navFrom)
    } else {
      getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, true).apply()
      showLocationPromptIfNeeded(activity, navFrom)
    }
  }

  /**
   * Returns true when it started a dialog flow; the soft permission prompt has priority over the
   * local-topic re-prompt, and each branch clears its own flag so it fires once per setting.
   */
  fun showLocationPromptIfNeeded(activity: FlipboardActivity, navFrom: String): Boolean {
    return when {
      shouldShowLocationDialog() -> {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
            .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
            .submit(true)
        val dialog = TopicPickerDialog.Builder(activity, false, StringRes.local_location_prompt_title,
            StringRes.local_location_prompt_message, StringRes.follow_local_prompt_continue_button,
            StringRes.cancel_button,
            positiveCallback = { onLocationPromptAccept(activity, navFrom, it) },
            negativeCallback = ::onLocationPromptCancel,
            selectionListener = object : TopicPickerDialog.SelectionListener {
              override fun onSelectionResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, accepted: Boolean, shown: Boolean) {
                if (shown) {
                  UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom)
                      .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
                      .set(CommonEventData.success, if (accepted) 1 else 0)
                      .submit(true)
                }
              }
            }).build()
        dialog.setCancelable(false)
        dialog.show()
        // Cleared right after showing, so the soft prompt is not repeated whatever the user
        // chooses.
        getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, false).apply()
        true
      }
      // The re-prompt needs granted permission because it goes straight into the follow flow.
      shouldShowLocalTopicDialog() && hasLocationPermission(activity) -> {
        showLocationPromptFlow(activity, navFrom)
        getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG, false).apply()
        true
      }
      else -> false
    }
  }

  /**
   * Accepts null, which empties the cache so the next lookup goes to the system.
   */
  fun setLastKnownLocation(location: Location?) {
    lastKnownLocation = location
  }

  /**
   * If required, this flow asks for location permission. Otherwise, it simply shows UI that leads to following
   * location-based feeds.
   */
  private fun onLocationPromptAccept(activity: FlipboardActivity, navFrom: String, view: View) {
    requestLocationPermission(activity, navFrom)
  }

  /**
   * Logs enter and exit events around the system permission dialog; on a grant or existing
   * permission it continues into the follow flow, while a denial ends the flow after logging.
   */
  private fun requestLocationPermission(activity: FlipboardActivity, navFrom: String) {
    if (!hasLocationPermission(activity)) {
      UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
          .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
          .submit(true)
      activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION).subscribeOnMain().doOnNext { granted: Boolean ->
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom)
            .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
            .set(CommonEventData.success, if (granted) 1 else 0)
            .submit(true)
        if (granted) {
          showLocationPromptFlow(activity, navFrom)
        }
      }.subscribe()
    } else {
      showLocationPromptFlow(activity, navFrom)
    }
  }

  private fun onLocationPromptCancel(view: View) {
  }

  private fun onNoResultsClick(view: View) {
  }

  private fun onNoResultsCancelClick(view: View) {
  }

  private fun onNoTopicsClick(view: View) {
  }

  private fun onNoTopicsCancelClick(view: View) {
  }

  private fun onAddToHomeClick(view: View) {
  }

  private fun onAddToHomeCancelClick(view: View) {
  }

  private fun onConfirmClick(view: View) {
  }

  private fun onConfirmCancelClick(view: View) {
  }

  private fun onFollowClick(view: View) {
  }

  private fun onFollowCancelClick(view: View) {
  }

  /**
   * Wraps the callback-based lookup in an Observable that emits one location and completes; if
   * nothing arrives within ten seconds, the stream switches to a LOCATION_RETRIEVAL_TIMEOUT error
   * wrapping a TimeoutException.
   */
  private fun getLocationOnce(activity: Activity): Observable<Location> {
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
    val cancelToken = CancellationTokenSource().token
    return Observable.create<Location> { emitter ->
      emitLocation(fusedLocationClient, activity, cancelToken, emitter)
    }.timeout(10L, TimeUnit.SECONDS, Observable.error(LocationException(LocationException.ExceptionType.LOCATION_RETRIEVAL_TIMEOUT, TimeoutException())))
  }

  /**
   * Tries the cheapest source first: the cached fix is emitted at once, otherwise the system's
   * last known location is queried asynchronously.
   */
  @SuppressLint("MissingPermission")
  private fun emitLocation(fusedLocationClient: FusedLocationProviderClient, activity: Activity,
      cancelToken: CancellationToken, emitter: ObservableEmitter<Location>) {
    val lastKnowLocation = lastKnownLocation
    if (lastKnowLocation != null) {
      emitter.onNext(lastKnowLocation)
      emitter.onComplete()
    } else {
      fusedLocationClient.lastLocation.addOnCompleteListener { task ->
        onLastLocationResult(emitter, activity, fusedLocationClient, cancelToken, task)
      }
    }
  }

  /**
   * A non-null last fix is cached and emitted; a null one means no recent fix exists, so location
   * settings are checked against the periodic request before a fresh fix is requested.
   */
  private fun onLastLocationResult(emitter: ObservableEmitter<Location>, activity: Activity,
      fusedLocationClient: FusedLocationProviderClient, cancelToken: CancellationToken, task: Task<Location>) {
    // A failed lookup (no location service on the device) ends the flow in its location error.
    task.exception?.let { return onLocationError(emitter, it) }
    val lastKnowLocation = task.result
    if (lastKnowLocation != null) {
      setLastKnownLocation(lastKnowLocation)
      emitter.onNext(lastKnowLocation)
      emitter.onComplete()
    } else {
      val builder = LocationSettingsRequest.Builder().addLocationRequest(periodicLocationRequest)
      val client = LocationServices.getSettingsClient(activity)
      // Settings problems that the user can fix arrive as ResolvableApiException in the failure
      // listener and are routed by onSettingsError.
      val task = client.checkLocationSettings(builder.build())

      task.addOnSuccessListener { locationSettingsResponse: LocationSettingsResponse ->
        onLocationSettingsSuccess(fusedLocationClient, cancelToken, emitter, locationSettingsResponse)
      }.addOnFailureListener { exception: Exception ->
        onSettingsError(emitter, exception)
      }
    }
  }

  /**
   * Reached only after settings satisfy the request; asks for one fresh fix at balanced-power
   * priority.
   */
  @SuppressLint("MissingPermission")
  private fun onLocationSettingsSuccess(fusedLocationClient: FusedLocationProviderClient, cancelToken: CancellationToken,
      emitter: ObservableEmitter<Location>, locationSettingsResponse: LocationSettingsResponse) {
    fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, cancelToken)
        .addOnSuccessListener { location ->
          onCurrentLocation(emitter, location)
        }
        .addOnFailureListener { e ->
          onLocationError(emitter, e)
        }
  }

  /**
   * tryOnError is used here and in the other error paths because the timeout may already have
   * disposed the emitter, and tryOnError does not forward the error to the global RxJava handler
   * in that case.
   */
  private fun onCurrentLocation(emitter: ObservableEmitter<Location>, location: Location?) {
    location?.let {
      setLastKnownLocation(it)
      emitter.onNext(it)
      emitter.onComplete()
    } ?: run {
      // A null location means none could be obtained in time
      emitter.tryOnError(
          LocationException(LocationException.ExceptionType.LOCATION_RETRIEVAL_TIMEOUT, NullPointerException()))
    }
  }

  /**
   * Wraps any lookup failure as LOCATION_RETRIEVAL_ERROR, which showLocationError turns into the
   * generic error dialog.
   */
  private fun onLocationError(emitter: ObservableEmitter<Location>, it: Exception) {
    emitter.tryOnError(
        LocationException(LocationException.ExceptionType.LOCATION_RETRIEVAL_ERROR, it))
  }

  /**
   * A resolvable settings failure is passed through unwrapped so handleFollowError can find it as
   * a cause and open the system settings screen.
   */
  private fun onSettingsError(emitter: ObservableEmitter<Location>, exception: Exception) {
    if (exception is ResolvableApiException) {
      emitter.tryOnError(exception)
    } else {
      onLocationError(emitter, exception)
    }
  }

  /**
   * Stores whatever the last-location query returned, so a null result clears the cache.
   */
  private fun cacheLocation(location: Location?) {
    setLastKnownLocation(location)
  }

  /** True when the location dialog should be shown. */
  private fun shouldShowLocationDialog(): Boolean =
      isLocationPromptEligible() && getGlobalSharedPrefs().getBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, true)

  /** True when the local-topic re-prompt dialog should be shown. */
  private fun shouldShowLocalTopicDialog(): Boolean =
      isLocationPromptEligible() && getGlobalSharedPrefs().getBoolean(PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG, false)

  /**
   * Also false when location monitoring is disabled remotely, so every flow that checks permission
   * also respects that switch.
   */
  private fun hasLocationPermission(context: Context): Boolean =
      !AppConfig.instance.disableLocationMonitoring
          && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

  private fun markPermissionGranted() {
    getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_LOCATION_PERMISSION_GRANTED, true).apply()
  }

  /**
   * Requests topics near the given latitude and longitude from the server.
   */
  private fun fetchNearbyLocations(location: Location): Observable<NearbyLocationResponse> {
    return FlipboardManager.instance.flapClient.client
        .getNearbyLocations(location.latitude, location.longitude)
  }

  /**
   * Chooses among three outcomes: no results replaces the picker with a no-results dialog, all
   * results already followed replaces it with an up-to-date dialog, and otherwise the picker gets
   * the unfollowed topics and a message that fits the response.
   */
  private fun handleNearbyLocations(
      followLocalFeedsDialog: TopicPickerDialog,
      activity: FlipboardActivity,
      navFrom: String,
      onChoicesFilteredOut: (Int) -> Unit,
      response: NearbyLocationResponse,
  ) {
    val nearbyLocations = response.results
    when {
      nearbyLocations.isEmpty() -> {
        followLocalFeedsDialog.dismiss()
        val noResultsDialog =
            TopicPickerDialog.Builder(activity, false, StringRes.follow_local_prompt_no_results_title,
                StringRes.follow_local_prompt_no_results_message, StringRes.follow_local_prompt_success_button,
                null, ::onNoResultsClick, ::onNoResultsCancelClick, null).build()
        noResultsDialog.setCancelable(false)
        noResultsDialog.show()
      }
      else -> {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general, navFrom)
            .set(CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
            .submit(true)

        // Matching is by remote id; a nearby location counts as followed when any user section has
        // the same id.
        val sectionIds = FlipboardManager.instance.user.sections.map { it.remoteId }
        val nearbyLocationIds = nearbyLocations.map { it.remoteid }
        val userAlreadyFollowsLocation = when {
          nearbyLocationIds.isEmpty() -> false
          else -> nearbyLocationIds.any { nearbyLocationId ->
            sectionIds.contains(nearbyLocationId)
          }
        }

        when {
          // Server-supplied default locations take priority over the already-following message,
          // which in turn beats the standard message naming the first result.
          response.defaultLocations -> {
            followLocalFeedsDialog.setTitle(activity.getString(StringRes.follow_local_prompt_fallback_title))
            followLocalFeedsDialog.setMessage(activity.getString(StringRes.follow_local_prompt_fallback_message))
          }
          userAlreadyFollowsLocation -> {
            followLocalFeedsDialog.setMessage(
                activity.getString(StringRes.follow_local_prompt_already_following_message, nearbyLocations.first().title))
          }
          else -> {
            followLocalFeedsDialog.setMessage(
                activity.getString(StringRes.follow_local_prompt_message, nearbyLocations.first().title))
          }
        }

        // For example, five nearby results of which the user follows two leave three offered
        // topics and a filtered-out count of two.
        val followLocations =
            nearbyLocations.filter { nearbyLocation -> !sectionIds.contains(nearbyLocation.remoteid) }

        val numberOfChoicesFilteredOut = nearbyLocations.size - followLocations.size
        onChoicesFilteredOut(numberOfChoicesFilteredOut)

        followLocalFeedsDialog.setTopics(followLocations)
        // A confirmed selection follows the chosen topics and moves to the add-to-home step.
        followLocalFeedsDialog.setOnSelection { choices ->
          launchAddToHomeFlow(activity, choices.toSet(), navFrom)
        }
        // Topics are set before this check, so when the list is empty the picker is dismissed and
        // replaced rather than left open with nothing to offer.
        if (followLocations.isEmpty()) {
          followLocalFeedsDialog.dismiss()
          val noTopicsDialog =
              TopicPickerDialog.Builder(activity, false, StringRes.follow_local_prompt_up_to_date_title,
                  StringRes.follow_local_prompt_up_to_date_message, StringRes.follow_local_prompt_success_button,
                  null, ::onNoTopicsClick, ::onNoTopicsCancelClick, null).build()
          noTopicsDialog.setCancelable(false)
          noTopicsDialog.show()
        }
      }
    }
  }

  /**
   * Converts any error into a LocationException: a bare TimeoutException becomes
   * LOCAL_TOPIC_TIMEOUT, an existing LocationException passes through, and anything else becomes
   * LOCAL_TOPIC_ERROR.
   */
  @Throws(IntentSender.SendIntentException::class)
  private fun handleFollowError(
      followLocalFeedsDialog: TopicPickerDialog,
      navFrom: String,
      activity: FlipboardActivity,
      error: Throwable,
  ) {
    val exception = when (error) {
      is TimeoutException -> {
        LocationException(LocationException.ExceptionType.LOCAL_TOPIC_TIMEOUT, error)
      }
      is LocationException -> {
        error
      }
      else -> {
        LocationException(LocationException.ExceptionType.LOCAL_TOPIC_ERROR, error)
      }
    }

    // The picker may already be gone, so it is dismissed only while showing.
    if (followLocalFeedsDialog.isShowing) {
      followLocalFeedsDialog.dismiss()
    }
    // A settings failure arrives here as a bare ResolvableApiException, gets wrapped as
    // LOCAL_TOPIC_ERROR above, and is unwrapped again through cause. This lets the user be sent to
    // the system location-settings screen instead of seeing an error dialog.
    val cause = exception.cause
    if (cause is ResolvableApiException) {
      UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
          .set(CommonEventData.type, UsageEvent.EventDataType.gps_prompt_location_services)
          .submit(true)
      // The settings screen reports back through onActivityResult with
      // REQUEST_CODE_CHECK_SETTINGS.
      cause.startResolutionForResult(activity, REQUEST_CODE_CHECK_SETTINGS)
    } else {
      showLocationError(activity, exception, navFrom)
    }
  }

  /**
   * Follows the chosen local topics and moves on to the add-to-home flow.
   */
  private fun launchAddToHomeFlow(activity: FlipboardActivity, choices: Set<TopicInfo>, navFrom: String) {
    // Following runs in the background while the dialogs below are shown, so the dialogs do not
    // wait for the follows to finish.
    val user: User2 = FlipboardManager.instance.user
    val topicsFollowedCount = choices.size
    FlipboardManager.instance.subscribeInBackground {
      var i = 0
      for (choice in choices) {
        val section = user.getSectionById(choice.remoteid)
        // The third argument is true only for the last choice; with three choices it is false,
        // false, true.
        user.followSection(section, true, i == topicsFollowedCount - 1,
            "local_prompt", null, null)
        i++
      }
    }
    // Free favorite slots: with a limit of 10 and 7 non-dynamic favorites, 3 remain and the
    // selector allows at most 3 picks; zero or fewer free slots, or the experiment being off, skip
    // straight to the confirmation.
    val maxFavorites = AppConfig.instance.maxFavoritesCount - FavoritesManager.countNonDynamicFavorites()
    if (maxFavorites > 0 && ExperimentFlags.isAddToHomeSelectorEnabled()) {
      showAddToHomeSelector(activity, maxFavorites, choices, navFrom)
    } else {
      showAddToHomeConfirmation(activity, choices)
    }
  }

  /**
   * A timeout while permission is granted gets a retry dialog; every other failure gets the
   * generic error dialog. Both cases are logged as non-fatal crashes.
   */
  private fun showLocationError(activity: FlipboardActivity, exception: LocationException, navFrom: String) {
    val locationErrorDialog = if (exception.type == LocationException.ExceptionType.LOCATION_RETRIEVAL_TIMEOUT &&
        hasLocationPermission(activity)) {
      createGpsRepromptDialog(activity, navFrom)
    } else {
      createLocationErrorDialog(activity, exception.type.errorString, navFrom)
    }
    locationErrorDialog.setCancelable(false)
    locationErrorDialog.show()
    CrashReporter.logNonFatal(exception, exception.type.errorString)
  }

  /**
   * Fallback for cases where we can't access the device's GPS - where timeouts or exceptions have occurred
   *
   * @param dialogTitle  the error string reported as the target of the usage event
   * @param navFrom      where the flow was started from
   * @return an unshown dialog instance that can be shown via show().
   */
  private fun createLocationErrorDialog(context: Context, dialogTitle: String, navFrom: String): TopicPickerDialog {
    // Re-arms the soft prompt, so the next showLocationPromptIfNeeded on an eligible device shows
    // it again after the error.
    getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, true).apply()
    UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general, navFrom)
        .set(CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
        .set(CommonEventData.method, UsageEvent.MethodEventData.fetch_topics)
        .set(CommonEventData.target_id, dialogTitle)
        .submit(true)
    return TopicPickerDialog.Builder(context, false, StringRes.location_error_title, StringRes.location_error_message,
        StringRes.location_error_button, null, ::onPromptPositiveClick, ::onPromptNegativeClick, null).build()
  }

  private fun onPromptPositiveClick(view: View) {
  }

  private fun onPromptNegativeClick(view: View) {
  }

  /**
   * Shown when getting the location timed out although permission is granted; lets the user try again.
   */
  private fun createGpsRepromptDialog(activity: FlipboardActivity, navFrom: String): TopicPickerDialog {
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom)
        .set(CommonEventData.type, UsageEvent.EventDataType.gps_reprompt)
        .submit(true)
    return TopicPickerDialog.Builder(activity, false, StringRes.local_gps_reprompt_title,
        StringRes.local_gps_reprompt_message,
        StringRes.try_again_button, StringRes.skip_button,
        positiveCallback = { onGpsRepromptAccept(activity, navFrom, it) },
        negativeCallback = ::suppressLocalTopicDialog,
        selectionListener = object : TopicPickerDialog.SelectionListener {
          override fun onSelectionResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, accepted: Boolean, shown: Boolean) {
            if (shown) {
              UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom)
                  .set(CommonEventData.type, UsageEvent.EventDataType.gps_reprompt)
                  .set(CommonEventData.success, if (accepted) 1 else 0)
                  .submit(true)
            }
          }
        }).build()
  }

  private fun onGpsRepromptAccept(activity: FlipboardActivity, navFrom: String, it: View) {
    showLocationPromptFlow(activity, navFrom)
  }

  /**
   * Writing true arms the second branch of showLocationPromptIfNeeded, which runs the follow flow
   * again once permission is present.
   */
  private fun suppressLocalTopicDialog(it: View) {
    getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG, true).apply()
  }

  /**
   * The user followed at least one suggested local topic. Launches follow-up dialogs to add it to home.
   */
  private fun showAddToHomeSelector(
      activity: FlipboardActivity,
      maxChoices: Int,
      choices: Set<TopicInfo>,
      navFrom: String,
  ) {
    val user: User2 = FlipboardManager.instance.user

    val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, navFrom)
        .set(CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)

    TopicPickerDialog.Builder(activity, false,
        activity.getString(StringRes.follow_local_prompt_add_to_home_title),
        activity.getString(StringRes.follow_local_prompt_add_to_home_description),
        activity.getString(StringRes.add_button),
        activity.getString(StringRes.cancel_button),
        positiveCallback = ::onAddToHomeClick,
        negativeCallback = ::onAddToHomeCancelClick,
        selectionListener = object : TopicPickerDialog.SelectionListener {
          override fun onSelectionResult(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, accepted: Boolean, shown: Boolean) {
            event.set(CommonEventData.number_items, userChoices.size)
            if (!accepted) {
              event.set(CommonEventData.success, 0)
            } else {
              event.set(CommonEventData.success, 1)
              // Only accepted selections lead to the confirmation dialog; a cancel logs the event
              // and stops.
              showAddToHomeConfirmation(activity, userChoices)
            }
            event.submit(false)
          }
        })
        .setMaxChoices(maxChoices)
        .setTopics(choices.toList())
        .setTitleCallback { title ->
          showFavoritesFullAlert(activity, title)
          // Recorded on the shared exit event, so the event submitted later shows that the alert
          // appeared.
          event.set(CommonEventData.method, UsageEvent.MethodEventData.displayed_favorites_full_alert)
        }
        .setAllowMultiple(true)
        .setFollowCallback { addToHomeChoices ->
          val sections: MutableList<Section> =
              addToHomeChoices.mapTo(mutableListOf()) { user.getSectionById(it.remoteid) }
          // Picked topics are mapped to sections by remote id and added to favorites on the IO
          // scheduler.
          FavoritesManager.addFavorites(sections, "local_prompt").subscribeOnIo().observeOnMain().subscribe()
        }
        .show()
    // The enter event is sent after the dialog is shown, while the exit event waits for the
    // selection result.
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general, navFrom)
        .set(CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)
        .submit()
  }

  private fun showAddToHomeConfirmation(activity: FlipboardActivity, choices: Set<TopicInfo>) {
    // One topic uses the singular title; three topics use the plural title with "3" filled in.
    val title = if (choices.size == 1) {
      activity.getString(StringRes.local_add_to_home_confirmation_title)
    } else {
      activity.getString(StringRes.local_add_to_home_confirmation_title_plural, choices.size.toString())
    }
    val addToHomeDialog =
        TopicPickerDialog.Builder(activity, false,
            title,
            activity.getString(StringRes.follow_local_prompt_success_message),
            activity.getString(StringRes.follow_local_prompt_success_button),
            null,
            positiveCallback = ::onConfirmClick,
            negativeCallback = ::onConfirmCancelClick,
            selectionListener = null)
            .build()
    addToHomeDialog.setCancelable(false)
    addToHomeDialog.show()
  }

  private fun showFavoritesFullAlert(activity: FlipboardActivity, title: String) {
    // The favorites-message template is filled with the title of the topic that could not be
    // added.
    val favoritesFullDialog = ActionDialog.createFromText(
        activity,
        activity.getString(StringRes.favorites_full_alert_title),
        activity.getString(StringRes.favorites_full_alert_message).format(title))
    favoritesFullDialog.setPrimaryAction(StringRes.follow_local_prompt_success_button)
    favoritesFullDialog.show()
  }
}
