// Stand-in for the app maker's bottomsheet library, which no registry serves: the listener told
// when a sheet has been dismissed (OnSheetDismissedListener), under the name the app calls it by.
package x3;

import com.flipboard.bottomsheet.BottomSheetLayout;

public interface b_2 {
    void a(BottomSheetLayout bottomSheetLayout);
}
