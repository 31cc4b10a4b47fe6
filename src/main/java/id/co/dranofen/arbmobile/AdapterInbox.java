/*
 * Shows inbox messages as rows holding the message text, its time and a fixed message icon. The
 * row count comes from msg, which the base adapter receives, and waktu is read at the same
 * position, so it needs at least as many entries.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterInbox extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] msg;
    private final String[] waktu;

    /**
     * The time array comes first and the messages second.
     */
    public AdapterInbox(Activity context, String[] waktu, String[] msg) {
        super(context, R.layout.activity_inbox, msg);
        this.context = context;
        this.msg = msg;
        this.waktu = waktu;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.listinbox, null, true);
        TextView txtmsg = rowView.findViewById(R.id.txt_msg);
        TextView txtwaktu = rowView.findViewById(R.id.txt_waktu_inbox);
        ImageView imageView = rowView.findViewById(R.id.imag_inbox);

        txtmsg.setText(msg[position]);
        txtwaktu.setText(waktu[position]);
        // Every row gets the same icon; only the two texts vary.
        imageView.setImageResource(R.drawable.ic_message_black_48dp);
        return rowView;

    }
}
