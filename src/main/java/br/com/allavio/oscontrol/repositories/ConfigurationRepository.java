/*
 * Declares data access for Configuration entries, which are looked up by a string key and have no
 * REST contract here.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface ConfigurationRepository extends RepositoryModel<Configuration> {
	
	/**
	 * Returns a single entry, not a list, for the given key.
	 */
	Configuration findByKey(String key);
	
}
