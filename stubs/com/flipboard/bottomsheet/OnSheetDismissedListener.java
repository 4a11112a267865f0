// Stand-in for the app maker's bottomsheet library, which no registry serves: the listener told
// when a sheet has been dismissed (OnSheetDismissedListener).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
