/*
 * Rebuilds an incoming SMS from its PDUs. If the text splits on '#' into more than two parts, it
 * rebroadcasts the text inside this process as an "SMS_OTP" intent with the text in MSG.
 */
package id.co.dranofen.arbmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A long SMS arrives as several PDUs in order; joining their bodies rebuilds the full
        // text.
        Object[] pdus = (Object[]) bundle.get("pdus");
        String format = bundle.getString("format");
        String body = "";
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage sms;
            // The overload taking a format exists from API 23. Older devices, or a missing format
            // extra, use the single-argument form.
            if (format != null && Build.VERSION.SDK_INT >= 23) {
                sms = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            } else {
                sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            body = body + sms.getMessageBody();
        }
        Log.v("SmsReceiver", body);
        // The centre's reply is OTP#nama#SIGN
        if (body.split("#").length > 2) {
            // Only receivers registered with LocalBroadcastManager for "SMS_OTP" get this intent;
            // a manifest receiver for that action would not.
            Intent xintent = new Intent("SMS_OTP");
            xintent.putExtra("MSG", body);
            LocalBroadcastManager.getInstance(context).sendBroadcast(xintent);   // to this app only
        }
    }
}
