/*
 * Shows token product codes as single-text rows, one per entry of kodeproduk, which also backs the
 * base adapter's count and items.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Adapternominaltoken extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] kodeproduk;

    public Adapternominaltoken(Activity context, String[] kodeproduk) {
        super(context, R.layout.activity_belitokenpln, kodeproduk);
        this.context = context;
        this.kodeproduk = kodeproduk;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.item_nominal_token, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txtkodeproduktoken);

        txtTitle.setText(kodeproduk[position]);
        return rowView;

    }
}
