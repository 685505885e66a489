/*
 * Declares data access for Equipe records through several finders that combine the allow and
 * equipe flags, the enabled flag, and description ordering or matching.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface EquipeRepository extends RepositoryModel<Equipe>, RestRepository<Equipe> {

	List<Equipe> findAllByAllow(boolean allow);

	/**
	 * Narrows findAllByAllow by also requiring the given equipe flag value.
	 */
	List<Equipe> findAllByAllowAndEquipe(boolean allow, boolean equipe);

	List<Equipe> findAllByEnabledOrderByDescricao(boolean enabled);

	List<Equipe> findAllByEquipe(boolean equipe);

	/**
	 * Takes no arguments and sorts by description without any flag filter.
	 */
	List<Equipe> findAllOrderByDescricao();

	/**
	 * Returns one Equipe whose description matches regardless of letter case, among those with the
	 * given allow value.
	 */
	Equipe findByAllowAndDescricaoIgnoreCase(boolean allow, String descricao);

	/**
	 * Returns a single Equipe for the flag pair, unlike the list-returning finder with the same
	 * filter above.
	 */
	Equipe findByAllowAndEquipe(boolean allow, boolean equipe);

}
