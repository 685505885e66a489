/*
 * Holds application settings as string key/value rows, with the KEY_ constants and ENVIAR_FOTOS
 * naming the known keys. The value of each constant equals its own name, so a renamed constant
 * must keep its string to match rows that are already stored.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;

/**
 * Carries no JSON annotations, unlike the other models, so these rows stay out of the JSON
 * mapping.
 */
@Table
public class Configuration extends EntityImpl<Configuration> {

    public static final String KEY_SERVER = "KEY_SERVER";
    public static final String KEY_USERNAME = "KEY_USERNAME";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";

    public static final String KEY_OS_LASTUPDATE = "KEY_OS_LASTUPDATE";

    public static final String KEY_OBRA_LASTUPDATE = "KEY_OBRA_LASTUPDATE";
    public static final String KEY_OBRA_REPAVIMENTACAO_LASTUPDATE = "KEY_OBRA_REPAVIMENTACAO_LASTUPDATE";
    public static final String KEY_OBRA_TURNO = "KEY_OBRA_TURNO";

    public static final String KEY_OBRA_DIARIO_LEMBRETE_LASTUPDATE = "KEY_OBRA_DIARIO_LEMBRETE_LASTUPDATE";
    public static final String KEY_OBRA_DIARIO_DIAS_LASTUPDATE = "KEY_OBRA_DIARIO_DIAS_LASTUPDATE";
    public static final String KEY_OBRA_DIARIO_DIAS_COMPONENTS_LASTUPDATE = "KEY_OBRA_DIARIO_DIAS_COMPONENTS_LASTUPDATE";
    public static final String KEY_NOTIFICATION = "KEY_NOTIFICATION";
    public static final String KEY_MANUTENCAO_ALERT_LASTUPDATE = "KEY_MANUTENCAO_ALERT_LASTUPDATE";
    public static final String KEY_SERVICOS_TOTAL_PAGAR = "KEY_SERVICOS_TOTAL_PAGAR";

    public static final String ENVIAR_FOTOS = "ENVIAR_FOTOS";

    /**
     * Mapped to a column named __key, not key, so any hand-written SQL must use the prefixed
     * names.
     */
    @Column(length = 200, name = "__key")
    private String key;

    /**
     * Values are plain text up to the declared 200 characters, so callers convert numbers, flags
     * and times to and from String themselves.
     */
    @Column(length = 200, name = "__value")
    private String value;

    public Configuration() {
    }

    public Configuration(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
