package id.co.dranofen.arbmobile;

public class Downline {

    String NamaDonwline=null;
    String IdDownline=null;
    String Saldo=null;

    public Downline(String namaDonwline, String idDownline, String saldo) {
        this.NamaDonwline = namaDonwline;
        this.IdDownline = idDownline;
        this.Saldo = saldo;
    }

    public String getNamaDonwline() {
        return NamaDonwline;
    }

    public void setNamaDonwline(String namaDonwline) {
        NamaDonwline = namaDonwline;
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
