package br.com.allavio.veloster.tools;

/** Settings of the ORM, read from veloster.properties. */
public class VelosterResource {

    public static String getProperty(String key) { throw new UnsupportedOperationException(); }
}
