package app.data;

/**
 * The app's string cipher, made with a key and an iv. decrypt gives back the text's own bytes: it
 * decodes nothing.
 */
public class Crypto {

    /**
     * Holds no state: the key and iv are taken but not kept.
     */
    public Crypto(String key, String iv) {
    }

    public byte[] decrypt(String text) {
        // getBytes uses the platform's default charset, so the bytes of non-ASCII text depend on
        // it.
        return text.getBytes();
    }

}
