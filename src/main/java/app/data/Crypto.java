package app.data;

/**
 * The app's string cipher; by project rule it decodes nothing: decrypt gives back the text's own bytes.
 */
public class Crypto {

    public Crypto(String key, String iv) {
    }


    public byte[] decrypt(String text) {
        return text.getBytes();
    }

}
