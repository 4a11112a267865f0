package flipboard.gui;

import flipboard.service.FlipboardManager;

import app.feed.StringPair;

import pk.a_2;

import tj.m_2;

import wj.f_2;

/**
 * Turns the storage permission result into a reserved upload URL paired with the resolved local
 * source.
 */
class PermissionUrlReserver implements f_2<Boolean, m_2<StringPair>> {
    final MagazinePickerSheet magazinePickerSheet;
    final String sourceUrl;

    PermissionUrlReserver(MagazinePickerSheet magazinePickerSheet, String sourceUrl) {
        this.magazinePickerSheet = magazinePickerSheet;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public m_2<StringPair> apply(Boolean granted) {
        if (granted) {
            return FlipboardManager.getInstance().getFlapClient().getService().reserveUrl().v0(a_2.b()).d0(new ReservedUrlMapper(this));
        }
        // Throwing here sends the denial down the stream's error path instead of emitting a value.
        throw new RuntimeException("User denied permission!");
    }
}
