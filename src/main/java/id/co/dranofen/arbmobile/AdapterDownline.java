/*
 * Shows Downline entries as name and balance rows and lets them be narrowed by name through a
 * Filter. The constructor copies the given items into two lists: an unfiltered master and the list
 * of rows currently shown. performFiltering matches against the master, then publishResults swaps
 * in the matches and rebuilds the base adapter's items so its count agrees with the list getView
 * reads.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDownline extends ArrayAdapter<Downline> implements Filterable {
    private final Activity context;
    /**
     * Rows currently shown; getView indexes into this, so it must stay as long as the base
     * adapter's item list.
     */
    private ArrayList<Downline> downlineArrayList;
    /**
     * Unfiltered master list; every search starts from here, so an empty search brings all rows
     * back.
     */
    private ArrayList<Downline> origdownlineArrayList;

    public AdapterDownline(Activity context, ArrayList<Downline> downlineArrayList) {
        super(context, R.layout.activity_listdownline, downlineArrayList);
        this.context = context;
        this.downlineArrayList = new ArrayList<Downline>();
        this.downlineArrayList.addAll(downlineArrayList);
        this.origdownlineArrayList = new ArrayList<Downline>();
        this.origdownlineArrayList.addAll(downlineArrayList);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView = Inflater.inflate(R.layout.listdownline, null, true);
        TextView txtnama = rowView.findViewById(R.id.txtnamadownline);
        TextView txtsaldo = rowView.findViewById(R.id.txtsaldodownline);
        Downline downline = downlineArrayList.get(position);
        txtnama.setText(downline.getNamaDownline());
        txtsaldo.setText(downline.getSaldo());
        return rowView;

    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After an empty search this becomes the very same list object as the master list.
                downlineArrayList = (ArrayList<Downline>)results.values;
                AdapterDownline.this.notifyDataSetChanged();
                // Clearing and re-adding the matches keeps the base adapter's count in step with
                // downlineArrayList.
                clear();
                for (int i = 0, l = downlineArrayList.size(); i < l; i++)
                    add(downlineArrayList.get(i));
                AdapterDownline.this.notifyDataSetInvalidated();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if(constraint != null && constraint.toString().length() > 0) {
                    ArrayList<Downline> filteredItems = new ArrayList<Downline>();
                    for (int i = 0, l = origdownlineArrayList.size(); i < l; i++) {
                        Downline downline = origdownlineArrayList.get(i);
                        // Case-insensitive substring test: search "an" becomes "AN", which is
                        // found in "ANDI" for a name "Andi".
                        if (downline.getNamaDownline().toString().toUpperCase().contains(constraint.toString().toUpperCase()))
                            filteredItems.add(downline);
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                } else {
                    synchronized(this) {
                        result.values = origdownlineArrayList;
                        result.count = origdownlineArrayList.size();
                    }
                }
                return result;
            }
        };
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }
}
