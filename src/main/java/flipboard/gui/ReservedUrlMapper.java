/*
 * Pairs a successful URL reservation with the local source resolved through ShareUrlResolver:
 * first holds the reserved URL and second holds the resolved source. An unsuccessful reservation
 * is thrown with the server's error message, so the upload chain fails.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;

import app.feed.ShareUrlResolver;
import app.feed.StringPair;

import io.reactivex.rxjava3.functions.Function;

class ReservedUrlMapper implements Function<FlapObjectResult<String>, StringPair> {
    final PermissionUrlReserver permissionUrlReserver;

    ReservedUrlMapper(PermissionUrlReserver permissionUrlReserver) {
        this.permissionUrlReserver = permissionUrlReserver;
    }

    @Override
    public StringPair apply(FlapObjectResult<String> reserved) {
        if (reserved.success) {
            PermissionUrlReserver reserver = this.permissionUrlReserver;
            return new StringPair(reserved.result, ShareUrlResolver.resolve(reserver.magazinePickerSheet.activity, reserver.sourceUrl));
        }
        throw new RuntimeException(reserved.errormessage);
    }
}
