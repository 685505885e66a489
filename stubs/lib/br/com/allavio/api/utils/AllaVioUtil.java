/* Stand-in for the maker's utils library, written from the app's calls. */
package br.com.allavio.api.utils;

public class AllaVioUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
