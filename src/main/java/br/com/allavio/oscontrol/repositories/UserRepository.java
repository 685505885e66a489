/*
 * Repository for User records: case-insensitive username lookup, and users filtered by enabled,
 * and optionally by motorista, ordered by name.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.User;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface UserRepository extends RepositoryModel<User>, RestRepository<User> {
    User findByUsernameIgnoreCase(String username);
    List<User> findAllByEnabledOrderByName(boolean enabled);

    List<User> findAllByMotoristaAndEnabledOrderByName(Boolean motorista, boolean enabled);

    /**
     * Redeclares the RestRepository lookup with User as its return type.
     */
    @Override
    User findByServerId(Long userId);
}
