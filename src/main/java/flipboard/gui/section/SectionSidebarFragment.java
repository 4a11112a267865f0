/*
 * Shows a grid of magazines taken from a section's sidebar. onCreate resolves the section through
 * the current user, using the id in the arguments. onCreateView builds a RecyclerView and attaches
 * a grid controller that opens a tapped magazine. It then subscribes to the section's sidebar
 * groups to fill that controller.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import account.LifecycleFragment;

import app.toc.MagazineGridController;
import app.toc.MagazineListItem;

import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

import java.util.List;

public class SectionSidebarFragment extends LifecycleFragment {
    private Section section;

    String navFrom;

    public static SectionSidebarFragment newInstance(String sectionId, String navFrom) {
        SectionSidebarFragment fragment = new SectionSidebarFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_section_id", sectionId);
        bundle.putString("argument_nav_from", navFrom);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            navFrom = bundle.getString("argument_nav_from");
            String sectionId = bundle.getString("argument_section_id");
            // onCreateView dereferences section, which stays null without arguments, so the
            // fragment needs the arguments that newInstance provides.
            section = FlipboardManager.getInstance2().getCurrentUser().getSection(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        final MagazineGridController controller = new MagazineGridController(recyclerView, false, false, null);
        controller.setActionListener(new MagazineGridController.ActionListener() {
            @Override
            public void onAction(MagazineListItem item) {
                // The item is cast to a magazine entry, so the controller is expected to pass only
                // magazine items here. navFrom is passed on to the opened magazine.
                ActivityUtil.openMagazine(getActivity(), ((MagazineListItem.MagazineItem) item).getMagazine(), navFrom);
            }
        });
        // The controller is filled each time the observable emits. A null list leaves the
        // controller unchanged.
        section.getSidebarGroups().subscribe(new io.reactivex.rxjava3.functions.Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    // Show the magazines of the first magazine group that has items.
                    for (SidebarGroup group : sidebarGroups) {
                        // A group qualifies when its item list is not null, even if it is empty,
                        // and it has the magazine usage type. Groups after the first match are
                        // ignored.
                        if (group.items != null && group.isMagazineUsageType()) {
                            controller.setMagazines(ConversionHelper.feedItemListToMagazineList(group.items));
                            break;
                        }
                    }
                }
            }
        });

        return recyclerView;
    }
}
