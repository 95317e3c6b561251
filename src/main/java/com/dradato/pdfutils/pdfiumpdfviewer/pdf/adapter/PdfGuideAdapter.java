/*
 * Binds one row per page of the PDFManager's document. A row's bookmark mark and highlight are
 * read from the shared bookmark map and statePosition at bind time. Changes made elsewhere to the
 * map show only after the affected rows are rebound.
 */
package com.dradato.pdfutils.pdfiumpdfviewer.pdf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradato.components.freeflowcontent.R;
import com.dradato.pdfutils.BookmarkData;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.PDFManager;

import java.util.HashMap;

/**
 * PDFActivity's page list: one row per page with its number, a bookmark mark on the pages in the
 * bookmark map (shared with the activity, which edits it) and the current page highlighted. A
 * row's tag is its zero-based page index, for the click listener.
 */
public class PdfGuideAdapter extends RecyclerView.Adapter<PdfGuideAdapter.GuideHolder> {

    private Context mContext;
    private PDFManager pdfManager;
    /**
     * Keys are zero-based page indexes, the same as adapter positions.
     */
    private HashMap<Integer, BookmarkData> mapBookmark;
    private View.OnClickListener onItemClickListener;
    /**
     * Starts at 0, so the first page is highlighted until setStatePosition is called.
     */
    private int statePosition;

    public PdfGuideAdapter(Context context, PDFManager pdfManager, HashMap<Integer, BookmarkData> mapBookmark) {
        mContext = context;
        this.pdfManager = pdfManager;
        this.mapBookmark = mapBookmark;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Rebinds both the old and the new row so the old one loses its highlight. When both are the
     * same page, that row is simply rebound twice.
     */
    public void setStatePosition(int position) {
        int previous = statePosition;
        statePosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    @Override
    public GuideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GuideHolder(LayoutInflater.from(mContext).inflate(R.layout.item_pdf_guide, parent, false));
    }

    @Override
    public void onBindViewHolder(GuideHolder holder, int position) {
        // Positions are zero-based, so position 0 is shown as page 1.
        holder.tvPage.setText(mContext.getString(R.string.pdf_guide_page, position + 1));
        // INVISIBLE, unlike GONE, keeps the mark's space, so page numbers stay aligned across
        // rows.
        holder.ivMark.setVisibility(mapBookmark.containsKey(position) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setBackgroundColor(mContext.getResources().getColor(position == statePosition
                ? R.color.pdf_guide_current : android.R.color.transparent));
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    @Override
    public int getItemCount() {
        // Read on each call, so the list always has exactly as many rows as the open document has
        // pages.
        return pdfManager.pageCount();
    }

    static class GuideHolder extends RecyclerView.ViewHolder {

        TextView tvPage;
        ImageView ivMark;

        GuideHolder(View itemView) {
            super(itemView);
            tvPage = (TextView) itemView.findViewById(R.id.tvGuidePage);
            ivMark = (ImageView) itemView.findViewById(R.id.ivGuideMark);
        }
    }
}
