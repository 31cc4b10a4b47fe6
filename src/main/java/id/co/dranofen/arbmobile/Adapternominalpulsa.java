/*
 * Shows credit product codes as single-text rows, one per entry of kodeproduk, which is also the
 * array the base adapter counts.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Adapternominalpulsa extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] kodeproduk;

    public Adapternominalpulsa(Activity context, String[] kodeproduk) {
        super(context, R.layout.layout_belipulsa,  kodeproduk);
        this.context = context;
        this.kodeproduk = kodeproduk;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.items_nominal_pulsa, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txtnominal_pulsa);

        txtTitle.setText(kodeproduk[position]);
        return rowView;

    }
}
