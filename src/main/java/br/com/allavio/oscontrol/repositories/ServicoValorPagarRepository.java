/*
 * Repository for ServicoValorPagar that adds only the server-id lookup to the ORM repository type.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ServicoValorPagar;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface ServicoValorPagarRepository extends RepositoryModel<ServicoValorPagar>, RestRepository<ServicoValorPagar> {

}
