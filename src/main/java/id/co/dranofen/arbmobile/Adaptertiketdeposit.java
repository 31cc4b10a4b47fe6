/*
 * Lists deposit tickets, each row showing an amount, a time, a colored status and a bank logo
 * picked by bank name. Four parallel arrays are read at the same index; the base adapter counts
 * bank, so jmltiket, waktu and status need at least that many entries.
 */
package id.co.dranofen.arbmobile;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class Adaptertiketdeposit extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] jmltiket;
    private final String[] waktu;
    private final String[] status;
    private final String[] bank;

    /**
     * Parameters come as amount, time, status, then bank.
     */
    public Adaptertiketdeposit(Activity context, String[] jmltiket, String[] waktu, String[] status, String[] bank) {
        super(context, R.layout.layout_tiketdeposit, bank);
        this.context = context;
        this.jmltiket = jmltiket;
        this.waktu = waktu;
        this.status = status;
        this.bank = bank;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater Inflater = context.getLayoutInflater();
        View rowView= Inflater.inflate(R.layout.list_tiket_deposit_adapter, null, true);
        TextView txtjml = rowView.findViewById(R.id.txt_tiket_adapter_jmltiket);
        TextView txtwaktu = rowView.findViewById(R.id.txt_tiket_adapter_waktu);
        TextView txtstatus = rowView.findViewById(R.id.txt_tiket_adapter_status);
        ImageView imageView = rowView.findViewById(R.id.img_tiket_bank);

        // Only the exact names BCA, MANDIRI, BNI and BRI get a logo; any other name leaves the
        // layout's image, and since each row is newly inflated no logo from another row remains.
        switch (bank[position]) {
            case "BCA":
                imageView.setImageResource(R.drawable.bca);
                break;

            case "MANDIRI":
                imageView.setImageResource(R.drawable.mandiri);
                break;
            case "BNI":

                imageView.setImageResource(R.drawable.bni);
                break;
            case "BRI":
                imageView.setImageResource(R.drawable.bri);
                break;
            default:
                break;
        }

        // Matching is case-sensitive with mixed cases: "Waiting" and "VALID" get colors parsed
        // from hex strings and "Cancel" turns red, while "WAITING" or other text keeps the default
        // color. Neither bank nor status may be null, as a String switch on null throws.
        switch (status[position]) {
            case "Waiting":
                txtstatus.setTextColor(Color.parseColor("#FFC107"));
                break;
            case "VALID":
                txtstatus.setTextColor(Color.parseColor("#33691E"));
                break;
            case "Cancel":
                txtstatus.setTextColor(Color.RED);
                break;
            default:
                break;
        }
        txtstatus.setText(status[position]);
        txtjml.setText(jmltiket[position]);
        txtwaktu.setText(waktu[position]);
        return rowView;

    }
}
