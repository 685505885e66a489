package br.com.allavio.api.utils;

public class AllaVioUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
