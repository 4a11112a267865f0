/*
 * Builds a tabbed pager of follow-suggestion lists for one user. onCreate reads the user id and
 * navigation source from the arguments that newInstance sets. onCreateView then chooses the tab
 * ids and hands them to an adapter, which creates one FollowListFragment per tab on demand and
 * picks an icon for each tab. It then wires the pager to the sliding tab strip. The tab list and
 * fragment cache are rebuilt on every view creation, while lastShownTime lasts across them and
 * decides whether the usage event is sent.
 */
package flipboard.gui.section;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import account.LifecycleFragment;

import adapters.IconFragmentPagerAdapter;

import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapApi;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class FindFriendsFragment extends LifecycleFragment {
    String userId;
    List<String> tabIds;
    /**
     * Zero until the first view creation. After that it holds the elapsed-realtime timestamp of
     * the latest creation, so only the first creation on this instance submits the show event.
     */
    private long lastShownTime = 0;
    private String navFrom;

    /**
     * Maps a tab position to the fragment already built for it, so the adapter hands back the same
     * instance for a position instead of creating a new one on each request.
     */
    SparseArray<Fragment> fragmentCache;

    /**
     * Both values go into the arguments bundle so that onCreate can read them back, including
     * after the system recreates the fragment.
     */
    public static FindFriendsFragment newInstance(String userid, String navFrom) {
        FindFriendsFragment fragment = new FindFriendsFragment();
        Bundle args = new Bundle();
        args.putString("argument_user_id", userid);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        userId = bundle.getString("argument_user_id");
        navFrom = bundle.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The email-suggestion tab is offered only when contacts access is granted. Otherwise two
        // tabs remain, so getCount returns 3 or 2.
        int permission = getActivity().getPackageManager().checkPermission("android.permission.READ_CONTACTS", getActivity().getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            tabIds = Arrays.asList("flipboard", "twitter", FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
        } else {
            tabIds = Arrays.asList("flipboard", "twitter");
        }
        fragmentCache = new SparseArray<>();
        ViewGroup view = (ViewGroup) inflater.inflate(LayoutRes.find_friends, null);
        ViewPager pager = (ViewPager) view.findViewById(IdRes.find_friends_pager);
        // The adapter reads tabIds and fragmentCache through the enclosing fragment, so both must
        // be assigned before it is created, as they are just above.
        IconFragmentPagerAdapter adapter = new IconFragmentPagerAdapter(getParentFragmentManager()) {

            @Override
            public int getCount() {
                return tabIds.size();
            }

            @Override
            public Fragment getFragment(int position) {
                Fragment fragment = fragmentCache.get(position);
                if (fragment != null) {
                    return fragment;
                }
                // On a cache miss the tab's fragment is built. The email tab gets only its own
                // list type, while every other tab gets the generic suggested list type plus its
                // tab id as serviceId.
                fragment = new FollowListFragment();
                Bundle args = new Bundle();
                args.putString("uid", userId);
                String serviceId = tabIds.get(position);
                if (serviceId.equals(FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                    args.putString("listType", FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                } else {
                    args.putString("listType", FlapApi.FollowListType.SUGGESTED_FOLLOWERS.name());
                    args.putString("serviceId", serviceId);
                }
                fragment.setArguments(args);
                fragmentCache.put(position, fragment);
                return fragment;
            }

            @Override
            public int getPageIcon(int position) {
                // Maps a tab id to its icon. An id with no match yields 0.
                String serviceId = tabIds.get(position);
                if ("flipboard".equals(serviceId)) {
                    return DrawableRes.find_friends_flipboard;
                }
                if ("twitter".equals(serviceId)) {
                    return DrawableRes.find_friends_twitter;
                }
                if (FlapApi.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(serviceId)) {
                    return DrawableRes.find_friends_email;
                }
                if ("weibo".equals(serviceId)) {
                    return DrawableRes.find_friends_weibo;
                }
                return 0;
            }
        };
        pager.setAdapter(adapter);

        SlidingTabLayout slidingTabStrip = (SlidingTabLayout) view.findViewById(IdRes.find_friends_tabs);
        slidingTabStrip.setViewPager(0, pager, adapter);

        // Log the usage event only the first time the view is shown.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }

        // This is set after the check, so the condition above is false on every later view
        // creation of this instance.
        lastShownTime = SystemClock.elapsedRealtime();
        return view;
    }
}
