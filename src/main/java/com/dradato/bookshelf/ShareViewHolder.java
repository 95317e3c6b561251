package com.dradato.bookshelf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradato.mmrbookshelf.R;

public class ShareViewHolder extends RecyclerView.ViewHolder {

    public static ShareViewHolder newInstance(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity, parent, false);
        return new ShareViewHolder(itemView);
    }

    public ImageView iconView;
    public TextView labelView;

    public ShareViewHolder(View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.mac_item_activity_icon);
        labelView = itemView.findViewById(R.id.mac_item_activity_label);
    }
}
