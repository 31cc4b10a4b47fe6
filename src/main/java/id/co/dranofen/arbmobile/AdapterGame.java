/*
 * Lists games as rows with a title and a logo, taking both from two parallel arrays at the same
 * position. The base adapter gets the title array, so the row count is the number of titles and
 * imageId needs at least that many drawable resource ids.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterGame extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] web;
    private final Integer[] imageId;

    public AdapterGame(Activity context, String[] web, Integer[] imageId) {
        super(context, R.layout.listgame, web);
        this.context = context;
        this.web = web;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.listpembelian_table, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txt_nama_game);
        ImageView imageView = rowView.findViewById(R.id.img_logo_game);

        txtTitle.setText(web[position]);
        imageView.setImageResource(imageId[position]);
        return rowView;

    }
}
