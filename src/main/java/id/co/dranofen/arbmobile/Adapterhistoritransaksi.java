/*
 * Lists transaction history rows with time, product and destination, serial number, price and a
 * status whose text color follows its value. Five parallel arrays are read at the same index; the
 * row count comes from kodetujuan, handed to the base adapter, so the others need at least as many
 * entries.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Adapterhistoritransaksi extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] waktu;
    private final String[] kodetujuan;
    private final String[] sn;
    private final String[] harga;
    private final String[] statustext;

    public Adapterhistoritransaksi(Activity context, String[] waktu, String[] kodetujuan, String[] sn, String[] harga, String[] statustext) {
        super(context, R.layout.layout_histori_transaksi, kodetujuan);
        this.context = context;
        this.waktu = waktu;
        this.kodetujuan = kodetujuan;
        this.sn = sn;
        this.harga = harga;
        this.statustext = statustext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.listtransaksi, null, true);
        TextView txtwaktu = rowView.findViewById(R.id.txthistoritrx_waktu);
        TextView txtkodetujuan = rowView.findViewById(R.id.txthistoritrx_produk_tujuan);
        TextView txtsn = rowView.findViewById(R.id.txthistoritrx_sn);
        TextView txtharga = rowView.findViewById(R.id.txthistoritrx_harga);
        TextView txtstatus = rowView.findViewById(R.id.txthistoritrx_status);


        txtwaktu.setText(waktu[position]);
        txtkodetujuan.setText(kodetujuan[position]);
        txtsn.setText(sn[position]);
        txtharga.setText(harga[position]);

        // The status must not be null, since switching on a null String throws
        // NullPointerException.
        switch (statustext[position]) {
            case "GAGAL":
                txtstatus.setTextColor(Color.RED);
                break;
            // "SUKSES" and any unknown status keep the layout's default color; only "GAGAL" turns
            // red and "PROSES" blue.
            case "SUKSES":

                break;
            case "PROSES":
                txtstatus.setTextColor(Color.BLUE);
                break;
            default:
                break;
        }
        txtstatus.setText(statustext[position]);
        return rowView;

    }
}
