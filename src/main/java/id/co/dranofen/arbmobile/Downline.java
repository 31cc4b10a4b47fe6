/*
 * Holds a downline's name, id and balance, all as strings set by the constructor or the setters;
 * nothing here checks or parses them.
 */
package id.co.dranofen.arbmobile;

public class Downline {

    /**
     * The fields have package access, so code in this package can read them without the getters.
     */
    String NamaDownline=null;
    String IdDownline=null;
    String Saldo=null;

    public Downline(String namaDownline, String idDownline, String saldo) {
        this.NamaDownline = namaDownline;
        this.IdDownline = idDownline;
        this.Saldo = saldo;
    }

    public String getNamaDownline() {
        return NamaDownline;
    }

    public void setNamaDownline(String namaDownline) {
        NamaDownline = namaDownline;
    }

    public String getIdDownline() {
        return IdDownline;
    }

    public void setIdDownline(String idDownline) {
        IdDownline = idDownline;
    }

    public String getSaldo() {
        return Saldo;
    }

    public void setSaldo(String saldo) {
        Saldo = saldo;
    }
}
