/*
 * Holds one message as three strings (its text, a time value and an id) through plain getters and
 * setters with no checks.
 */
package id.co.dranofen.arbmobile;

public class pesan_class {
    private String Message, Waktu, Id;

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getWaktu() {
        return Waktu;
    }

    public void setWaktu(String waktu) {
        Waktu = waktu;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }
}
