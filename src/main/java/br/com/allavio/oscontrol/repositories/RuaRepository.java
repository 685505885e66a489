/*
 * Repository for Rua records that adds the server-id lookup, a description search and a lookup by
 * local id.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

/**
 * The server-id lookup comes from RestRepository and the storage operations from RepositoryModel.
 */
public interface RuaRepository extends RepositoryModel<Rua>, RestRepository<Rua> {
    List<Rua> findAllByDescricaoAnyWhere(String descricao);

    Rua findById(Long id);
}
