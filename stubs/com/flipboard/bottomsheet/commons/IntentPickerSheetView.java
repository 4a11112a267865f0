// Stand-in for the app maker's bottomsheet library (com.flipboard.bottomsheet.commons), which no
// registry serves: the sheet that lists the activities able to handle an intent, under a title,
// and reports the one picked.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list is built when the view is attached, from PackageManager.queryIntentActivities for the
 * intent, kept by the filter, joined by the mixins, and ordered by the sort method (by label when
 * none is set).
 */
public class IntentPickerSheetView extends FrameLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    /** One target: a resolved activity, or a mixin the app adds. */
    public static class ActivityInfo {
        public Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public final ResolveInfo resolveInfo;
        public Object tag;

        public ActivityInfo(ResolveInfo resolveInfo, CharSequence label, ComponentName componentName) {
            this.resolveInfo = resolveInfo;
            this.label = label != null ? label.toString() : "";
            this.componentName = componentName;
        }

        /** A copy of intent aimed at this activity. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concreteIntent = new Intent(intent);
            concreteIntent.setComponent(componentName);
            return concreteIntent;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final GridView gridView;
    private final Adapter adapter = new Adapter();
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;

        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        setBackgroundColor(colors.getColor(0, 0xFFFFFFFF));
        colors.recycle();

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = dp(16);
        title.setPadding(padding, padding, padding, padding);
        column.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        gridView = new GridView(context);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(dp(100));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(dp(8));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IntentPickerSheetView.this.listener.onIntentPicked(adapter.getItem(position));
            }
        });
        column.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = new ArrayList<>(mixins);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PackageManager packageManager = getContext().getPackageManager();
        List<ActivityInfo> infos = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            ActivityInfo info = new ActivityInfo(resolveInfo, resolveInfo.loadLabel(packageManager), componentName);
            if (filter == null || filter.include(info)) {
                infos.add(info);
            }
        }
        infos.addAll(mixins);
        if (sortMethod != null) {
            Collections.sort(infos, sortMethod);
        } else {
            Collections.sort(infos, new Comparator<ActivityInfo>() {
                @Override
                public int compare(ActivityInfo left, ActivityInfo right) {
                    return left.label.compareTo(right.label);
                }
            });
        }
        adapter.setItems(infos);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private class Adapter extends BaseAdapter {
        private List<ActivityInfo> items = new ArrayList<>();

        void setItems(List<ActivityInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell;
            ImageView iconView;
            TextView labelView;
            if (convertView instanceof LinearLayout) {
                cell = (LinearLayout) convertView;
                iconView = (ImageView) cell.getChildAt(0);
                labelView = (TextView) cell.getChildAt(1);
            } else {
                cell = new LinearLayout(parent.getContext());
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(dp(4), dp(8), dp(4), dp(8));
                iconView = new ImageView(parent.getContext());
                cell.addView(iconView, new LinearLayout.LayoutParams(dp(48), dp(48)));
                labelView = new TextView(parent.getContext());
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                labelView.setMaxLines(2);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ActivityInfo info = getItem(position);
            if (info.icon == null && info.resolveInfo != null) {
                // This stub loads the icon synchronously while binding the cell. The library's
                // picker loads icons in a background task and sets them on the cell afterwards.
                info.icon = info.resolveInfo.loadIcon(parent.getContext().getPackageManager());
            }
            iconView.setImageDrawable(info.icon);
            labelView.setText(info.label);
            return cell;
        }
    }
}
