/*
 * List adapter for search history suggestions. It holds the full history list and a separate
 * displayed list, and only the displayed list drives the row count and text. The displayed list is
 * filled in one of two ways: from the first five distinct entries, at construction or on update
 * when asked, or by the attached Filter. The Filter matches a case-insensitive prefix and falls
 * back to the first five distinct entries for an empty query.
 */
package com.dradato.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dradato.mmrbookshelf.R;
import com.dradato.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter implements Filterable
{
    Context mContext;
    ArrayList<String> arrayList;
    boolean showLastFive = false;
    /**
     * Displayed rows; this list stays empty, so getCount returns 0, until addFilterData or a
     * filter pass fills it.
     */
    ArrayList<String> arrayListFilter = new ArrayList<>();
    public HistoryAdapter(Context c, ArrayList<String> arr, boolean show_last_five)
    {
        this.mContext = c;
        arrayList = arr;
        showLastFive = show_last_five;
        if (showLastFive){
            addFilterData();
        }

    }
    /**
     * Walks the history in order and keeps up to five distinct entries, e.g. [a, b, a, c] gives
     * [a, b, c].
     */
    private void addFilterData(){
        if (arrayListFilter.size()>0){
            arrayListFilter.clear();
        }
        for (int k=0;k<arrayList.size() && arrayListFilter.size() <5;k++){
            if (!arrayListFilter.contains(arrayList.get(k)))
                arrayListFilter.add(arrayList.get(k));
        }
    }
    @Override
    public int getCount() {
        return arrayListFilter.size();
    }
    /**
     * Returns the position, not the history string.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }
    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.autocomplete_adapter,viewGroup, false);
        }
        TextView tv = (TextView) view.findViewById(R.id.tvsuggestion);
        tv.setText(arrayListFilter.get(i));
        return view;
    }
    /**
     * Replaces the history list; without showLastFive, the displayed rows stay as they were until
     * the next filter pass.
     */
    public void update(ArrayList arrayList, boolean showLastFive)
    {
        this.arrayList = arrayList;
        if (showLastFive)
            addFilterData();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return (filter);
    }

    Filter filter=new Filter() {
        // A non-empty query keeps every distinct entry whose lowercase form starts with the
        // lowercase query, with no five-item cap, e.g. "ha" matches both harry and HAMLET. A null
        // history list gives empty results.
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            Utils.Logv("FilterResults",""+charSequence);
            if (arrayList!=null){
                List<String> tempList=new ArrayList<String>();
                FilterResults filterResults=new FilterResults();
                if (charSequence!=null && charSequence.toString().length()>0) {
                    for (String entry : arrayList) {
                        if (entry.toLowerCase().startsWith(charSequence.toString().toLowerCase())
                                && !tempList.contains(entry)) {
                            tempList.add(entry);
                        }
                    }
                }
                else {

                    int k=0;
                    for (;k<arrayList.size() && tempList.size() <5 ;k++ ){

                        if (!tempList.contains(arrayList.get(k))){
                            tempList.add(arrayList.get(k));
                        }
                    }
                }
                filterResults.values=tempList;
                filterResults.count=tempList.size();
                return filterResults;
            }

            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            arrayListFilter.clear();
            if(filterResults!=null && filterResults.count>0){
                for (String entry:(List<String>)filterResults.values){
                    if (!arrayListFilter.contains(entry)){
                        arrayListFilter.add(entry);
                    }
                }
            }
              notifyDataSetChanged();
        }
    };
}
