/*
 * Upserts server entities into a local repository by matching on server id: an unmatched entity is
 * persisted as a new row, and a matched one takes the local row's id and is merged.
 */
package br.com.allavio.oscontrol.rest;

import br.com.allavio.oscontrol.model.EntityImpl;
import br.com.allavio.oscontrol.repositories.RestRepository;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public class RestDataManager<T extends EntityImpl> {
	
	public void onResolver(RepositoryModel<T> repository, T entity) {
		// The cast requires a RestRepository at runtime; any other RepositoryModel throws
		// ClassCastException here.
		T entityLocal = ((RestRepository<T>) repository).findByServerId(entity.getServerId());
		if(entityLocal == null) {			
			repository.persist(entity);
		} else {			
			entity.setId(entityLocal.getId());
			repository.merge(entity);
		}		
	}
	
	public void onResolver(RepositoryModel<T> repository, List<T> entities) {	
	  
		// A null list is ignored; an empty list loops zero times.
		if(entities == null)
			return;
		
		for (T entity : entities) {
			onResolver(repository, entity);
		}
		
	}

}
