/*
 * Application subclass used as in-memory state shared across screens: it holds the balance text
 * and reseller name with setters, contact fields read through getters, and getters returning fixed
 * operator-id strings and the PLN code prefix.
 */
package id.co.dranofen.arbmobile;

import android.app.Application;

public class GlobalVariable extends Application {
    /**
     * MainActivity shows fsaldo as the action-bar subtitle and uses namareseller as its title when
     * no name arrives in the intent. The values live only as long as the process.
     */
    private String fsaldo;
    private String namareseller;
    private String kontak_alamat;
    private String kontak_website;
    private String kontak_telp;

    public String getFsaldo() {
        return fsaldo;
    }

    public void setFsaldo(String fsaldo) {
        this.fsaldo = fsaldo;
    }

    public String getNamareseller() {
        return namareseller;
    }

    public void setNamareseller(String namareseller) {
        this.namareseller = namareseller;
    }

    /**
     * These getters return fixed literals, so changing an ID means editing the code.
     */
    public String getIdoperatorPPOBPDAM() {
        return "11";
    }

    public String getIdoperatorPPOBTV() {
        return "12";
    }

    public String getIdoperatorPPOBHPPASCA() {
        return "13";
    }

    public String getIdoperatorPPOBFinance() {
        return "14";
    }

    public String getKodeawalanPLN() {
        return "PLN";
    }

    public String getKontak_alamat() {
        return kontak_alamat;
    }

    public String getKontak_website() {
        return kontak_website;
    }

    public String getKontak_telp() {
        return kontak_telp;
    }
}
