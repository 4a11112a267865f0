/*
 * Turns the result of the storage permission request into a reserved upload URL. When permission
 * is granted, it asks the Flap client for a reservation on the io scheduler and maps the result
 * through ReservedUrlMapper. When permission is denied, it throws, so the stream fails.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;

import app.feed.StringPair;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Function;

class PermissionUrlReserver implements Function<Boolean, Observable<StringPair>> {
    final MagazinePickerSheet magazinePickerSheet;
    final String sourceUrl;

    PermissionUrlReserver(MagazinePickerSheet magazinePickerSheet, String sourceUrl) {
        this.magazinePickerSheet = magazinePickerSheet;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public Observable<StringPair> apply(Boolean granted) {
        if (granted) {
            return FlipboardManager.getInstance().getFlapClient().getClient().reserveUrl().subscribeOn(Schedulers.io()).map(new ReservedUrlMapper(this));
        }
        throw new RuntimeException("User denied permission!");
    }
}
