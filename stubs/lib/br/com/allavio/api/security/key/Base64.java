/* Stand-in for the maker's security library, written from the app's calls. */
package br.com.allavio.api.security.key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 without line breaks. The option GZIP compresses the bytes with gzip before
 * encoding, so a reader decodes the Base64 and then gunzips it (the data starts with 1f 8b).
 */
public class Base64 {
    public static final int GZIP = 2;

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static String encodeBytes(byte[] source, int options) throws IOException {
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(source);
            }
            source = out.toByteArray();
        }
        return encodeBytes(source);
    }
}
