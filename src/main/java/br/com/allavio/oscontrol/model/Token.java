/*
 * JSON-only value object with no Table annotation, so it is not persisted by the ORM. It carries a
 * token string, its expiry, an object id and a resource name.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;

import java.util.Date;

@JsonEntity
public class Token {    
    
    @JsonColumn public String token;
    /**
     * The only private annotated field. Its JSON key is valido_ate, with minute precision.
     */
    @JsonColumn(name = "valido_ate", patternToDateConverter = "dd/MM/yyyy HH:mm") private Date validoAte;
    @JsonColumn public Long objectId;
    @JsonColumn public String recurso;

    public String getToken() {
        return token;
    }
    
    /**
     * Returns the same field as getToken.
     */
    public String getTokenValue() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getValidoAte() {
        return validoAte;
    }

    public void setValidoAte(Date validoAte) {
        this.validoAte = validoAte;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getRecurso() {
        return recurso;
    }

    public void setRecurso(String recurso) {
        this.recurso = recurso;
    }
}
