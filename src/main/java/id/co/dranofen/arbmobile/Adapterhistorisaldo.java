/*
 * Lists balance history entries, each row showing a description, time, change amount and remaining
 * balance read from four parallel arrays at the same index. The count comes from msg, passed to
 * the base adapter, so waktu, mutasi and saldo need at least that many entries.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Adapterhistorisaldo extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] msg;
    private final String[] waktu;
    private final String[] mutasi;
    private final String[] saldo;

    /**
     * Arguments arrive as time, description, change and balance, an order that differs from the
     * fields.
     */
    public Adapterhistorisaldo(Activity context, String[] waktu, String[] msg, String[] mutasi, String[] saldo) {
        super(context, R.layout.layout_historisaldo, msg);
        this.context = context;
        this.msg = msg;
        this.waktu = waktu;
        this.mutasi = mutasi;
        this.saldo = saldo;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.listhistorisaldo, null, true);
        TextView txtmsg = rowView.findViewById(R.id.txthistorisaldo_keterangan);
        TextView txtwaktu = rowView.findViewById(R.id.txthistorisaldo_waktu);
        TextView txtmutasi = rowView.findViewById(R.id.txthistorisaldo_jumlah);
        TextView txtsaldo = rowView.findViewById(R.id.txthistorisaldo_sisasaldo);

        txtmsg.setText(msg[position]);
        txtwaktu.setText(waktu[position]);
        txtmutasi.setText(mutasi[position]);
        txtsaldo.setText(saldo[position]);

        return rowView;

    }
}
