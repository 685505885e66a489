/*
 * Persistent application user with a display name, optional login name, driver flag and enabled
 * flag, plus a static lookup of the configured current user. getCurrentUser reads the username
 * stored under Configuration.KEY_USERNAME, then finds the User with that username, ignoring case.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.tools.VelosterRepository;

@Table
@JsonEntity
public class User extends EntityImpl<User>{

    @Column(length = 100) @JsonColumn(name = "name") private String name;
    @Column(length = 100, nullable = true) @JsonColumn(name = "username") private String username;
    @Column(nullable = true) @JsonColumn(name = "motorista") private Boolean motorista;
    /**
     * New instances start enabled. The wrapper type and nullable column still allow null.
     */
    @Column(nullable = true) @JsonColumn(name = "enabled") private Boolean enabled = true;

    public String getName() {
        return name;
    }

    /**
     * "Maria da Silva" becomes "Maria D. S." and a single word is returned unchanged. name must be
     * non-null with single spaces between words, since an empty piece makes charAt(0) throw.
     */
    public String getShortName() {
        String[] names = name.split(" ");

        if(names.length == 1) {
            return names[0];
        }

        StringBuilder sb = new StringBuilder(names[0]);

        for(int i = 1; i < names.length; i++) {
            sb.append(" ").append(Character.toString(names[i].charAt(0)).toUpperCase()).append(".");
        }

        return sb.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getMotorista() {
        return motorista;
    }

    public void setMotorista(Boolean motorista) {
        this.motorista = motorista;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Two dynamic finders run in sequence: the configuration value supplies the username that the
     * user lookup searches for.
     */
    public static User getCurrentUser() {
        return VelosterRepository.getDynamicFinder(UserRepository.class, User.class).findByUsernameIgnoreCase(
                VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class).findByKey(Configuration.KEY_USERNAME)
                        .getValue());
    }
}
