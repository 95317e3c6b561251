/*
 * Shows one row per share target, with the app's icon and label loaded through the package
 * manager, and sends taps and long taps on a row to the listener together with that row's target.
 */
package com.dradato.bookshelf;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The share targets of the details page's share sheet: one row (icon and label) per app that takes
 * the share; a tap or a long tap on a row goes to the listener.
 */
public class ShareListAdaptter extends RecyclerView.Adapter<ShareViewHolder> {

    /**
     * Told which share target the user picked.
     */
    public interface OnActivityInteractionListener {
        void onActivityClicked(ResolveInfo shareActivity);

        /**
         * The returned value becomes the row's long-click result: true consumes the long press,
         * and false lets the click fire too.
         */
        boolean onActivityLongClicked(ResolveInfo shareActivity);
    }

    private final OnActivityInteractionListener listener;
    /**
     * Held by reference, so the caller's later changes to the list show only after the adapter is
     * notified.
     */
    private final List<ResolveInfo> launchables;
    private final PackageManager packageManager;

    public ShareListAdaptter(OnActivityInteractionListener listener, List<ResolveInfo> launchables,
                             PackageManager packageManager) {
        this.listener = listener;
        this.launchables = launchables;
        this.packageManager = packageManager;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ShareViewHolder.newInstance(parent);
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        // Kept final so both listeners capture this row's target; binding replaces them, so a
        // recycled row never reports the target it showed before.
        final ResolveInfo shareActivity = launchables.get(position);
        holder.iconView.setImageDrawable(shareActivity.loadIcon(packageManager));
        holder.labelView.setText(shareActivity.loadLabel(packageManager));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onActivityClicked(shareActivity);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onActivityLongClicked(shareActivity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return launchables.size();
    }
}
