/*
 * Shows a full-screen translucent dialog listing the app's required and optional permissions as
 * images in a sectioned RecyclerView, followed by a notice, with one confirm button whose click
 * handler the caller supplies. onCreate reads the lists from PermissionManager, so loadPermissions
 * must have run first. Each permission reaches its image in two steps: a string resource named
 * after the permission plus "_IMAGE" holds a drawable name, resolved at bind time. After the
 * sections are added, the list container's height is set from fixed dp sizes, capped to fit the
 * screen.
 */
package kr.co.sysavan.sspermission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PermissionDialog extends Dialog {
    private Activity activity;

    private ImageButton confirmButton;
    private View.OnClickListener confirmListener;

    private SectionAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout mainLayout;

    private List<String> requiredItems;
    private List<String> optionalItems;

    /**
     * One titled group of permissions: the header shows titleImageRes and each row shows one
     * drawable named in items.
     */
    private class PermissionSection extends BasicSection {
        int titleImageRes;
        List<String> items;

        PermissionSection(int titleImageRes, List<String> items) {
            super(new SectionParams.Builder(R.layout.sspermission_item)
                    .setHeader(R.layout.sspermission_header).build());

            this.titleImageRes = titleImageRes;
            this.items = new ArrayList<String>();
            Resources resources = activity.getResources();
            for (String s : items) {
                // The permission string is used as a resource name; a permission with no matching
                // string resource gets no row.
                int imageIdentifier = resources.getIdentifier(s + "_IMAGE", "string", activity.getPackageName());
                if (imageIdentifier != 0) {
                    this.items.add(activity.getString(imageIdentifier));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        /**
         * onBindHeader casts its holder to TitleViewHolder, so this factory and that cast must
         * change together.
         */
        @Override
        public RecyclerView.ViewHolder createDefaultHolder(View view) {
            return new TitleViewHolder(view);
        }

        @Override
        public void onBindHeader(RecyclerView.ViewHolder holder) {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.titleImage.setImageResource(titleImageRes);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            Resources resources = activity.getResources();
            // The row's drawable is looked up by the name stored in the constructor, once per
            // bind.
            int id = resources.getIdentifier(items.get(position), "drawable", activity.getPackageName());
            itemHolder.itemImage.setImageResource(id);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class NoticeSection extends BasicSection {
        NoticeSection() {
            super(new SectionParams.Builder(R.layout.sspermission_notice)
                    .build());
        }

        @Override
        public int getItemCount() {
            // The notice is always exactly one row with static content from its layout; bindItem
            // sets nothing.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view) {
            return new NoticeViewHolder(view);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position) {
            NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
        }
    }

    private class NoticeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView noticeImage;

        NoticeViewHolder(View v) {
            super(v);

            noticeImage = v.findViewById(R.id.ivNotice);
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private final ImageView titleImage;

        TitleViewHolder(View v) {
            super(v);

            titleImage = v.findViewById(R.id.ivTitle);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final ImageView itemImage;

        ItemViewHolder(View v) {
            super(v);

            itemView = v;
            itemImage = v.findViewById(R.id.imgItem);
        }
    }

    public float getDisplayHeight() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int windowHeight;
        // Display.getSize is used above HONEYCOMB and the deprecated getHeight below; the result
        // is raw pixels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Point p = new Point();
            display.getSize(p);
            windowHeight = p.y;
        } else {
            windowHeight = display.getHeight();
        }

        return windowHeight;
    }

    /**
     * Example: dpToPx(46) on a density-3 screen gives 138 pixels.
     */
    public float dpToPx(float dp) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    // Height of the permission list, capped at 90% of the display height minus title and footer
    public float computeListHeight() {
        // The result of this first call is discarded; the next line calls it again.
        getDisplayHeight();

        float maxHeight = getDisplayHeight() * 0.9f;
        float titleHeight = dpToPx(68);
        float footerHeight = dpToPx(70);
        float permItemHeight = dpToPx(46);
        float permTitleHeight = dpToPx(32);
        float notiHeight = dpToPx(97);

        // Example on a 1920-pixel, density-3 screen: cap 1728, title 204, footer 210. Two required
        // and one optional give 96+276+291+96+138 = 897, plus 414 is 1311, under the cap, so the
        // list gets 897. Ten required give 2181, over the cap, so the list gets 1728-414 = 1314.
        float totalHeight = 0;

        if (requiredItems.size() > 0) {
            totalHeight += (permTitleHeight + permItemHeight * requiredItems.size());
            // The notice height is counted only when required items exist, although NoticeSection
            // is always added.
            totalHeight += notiHeight;
        }

        if (optionalItems.size() > 0) {
            totalHeight = totalHeight + permTitleHeight + permItemHeight * optionalItems.size();
        }

        totalHeight += titleHeight;
        totalHeight += footerHeight;

        if (totalHeight > maxHeight)
            totalHeight = maxHeight - titleHeight - footerHeight;
        else
            totalHeight = totalHeight - titleHeight - footerHeight;

        return totalHeight;
    }

    public void updateLayoutHeight() {
        int listHeight = (int) computeListHeight();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        mainLayout.setLayoutParams(params);
    }

    public PermissionDialog(Activity activity, View.OnClickListener confirmListener) {
        // Uses a translucent, full-screen theme with no title bar.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_dialog);

        mainLayout = findViewById(R.id.permisison_main);

        confirmButton = findViewById(R.id.confirm);
        // The dialog does not close itself on confirm; the caller's listener decides what happens.
        confirmButton.setOnClickListener(this.confirmListener);

        adapter = new SectionAdapter();

        requiredItems = PermissionManager.getInstance().getRequiredPermissions();
        optionalItems = PermissionManager.getInstance().getOptionalPermissions();

        // Sections go in the order required, optional, notice; an empty list gets no section.
        if (requiredItems.size() > 0) {
            adapter.addSection(new PermissionSection(R.drawable.sspermission_required_title, requiredItems));
        }

        if (optionalItems.size() > 0) {
            adapter.addSection(new PermissionSection(R.drawable.sspermission_optional_title, optionalItems));
        }

        adapter.addSection(new NoticeSection());

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Runs after the lists are read, since the height depends on their sizes.
        updateLayoutHeight();
    }
}
