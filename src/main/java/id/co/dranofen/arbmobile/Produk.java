/*
 * Holds one product's code, name and price as strings, readable only through its getters.
 */
package id.co.dranofen.arbmobile;

public class Produk {
    private String kodeproduk, namaproduk, harga;

    public String getKodeProduk() {
        return kodeproduk;
    }

    public String getNamaProduk() {
        return namaproduk;
    }

    public String getHarga() {
        return harga;
    }
}
