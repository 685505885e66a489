/*
 * Declares data access for OrdemServico records through the shared repository contract alone,
 * without the REST contract most sibling repositories add. It offers finders by image flag, client
 * number prefix, status, synchronisation state and server id, and a typed criteria listing.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;
import br.com.allavio.veloster.sql.type.Criteria;

import java.util.List;

public interface OrdemServicoRepository extends RepositoryModel<OrdemServico> {

	List<OrdemServico> findAllByImageUpdated(boolean imageUpdated);

	/**
	 * Matches by prefix, so a partial osCliente value returns every order whose number begins with
	 * it.
	 */
	List<OrdemServico> findAllByOsClienteStartsWith(String osCliente);

	List<OrdemServico> findAllByStatus(OrdemServicoStatus status);

	List<OrdemServico> findAllBySyncStatus(SyncStatus syncStatus);

	/**
	 * Looks up by the serverId value, a Long distinct from the local entity id, and returns a
	 * single order.
	 */
	OrdemServico findByServerId(Long serverId);

	/**
	 * Redeclares the inherited criteria listing with the OrdemServico element type; offset and
	 * limit let callers fetch results page by page.
	 */
	@Override
	List<OrdemServico> listByCriteria(Criteria<OrdemServico> criteria, int offset, int limit);

}
