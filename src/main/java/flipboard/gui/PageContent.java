package flipboard.gui;

import android.os.Bundle;
import android.view.View;

/** Content shown as a page (of the bottom navigation): its view and the calls made as it is shown and left. */
public interface PageContent {
    View getView();

    /** The page is now shown; the bundle carries what it should open to, if anything. */
    void onPageEnter(Bundle savedState, String navFrom);

    void onPageExit();
}
