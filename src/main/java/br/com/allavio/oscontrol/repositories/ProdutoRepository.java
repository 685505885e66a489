/*
 * Declares data access for Produto records, combining ProdutoTipo and ProdutoTipoDestino filters
 * with prefix searches on codigo or descricao, some of them narrowed to one Contrato. The
 * StartsWith finders support incremental lookup as a user types, and the OrderBy finders return
 * description-sorted lists.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.enums.ProdutoTipo;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ProdutoRepository extends RepositoryModel<Produto>, RestRepository<Produto> {

	/**
	 * Takes the whole description and returns a list, since several products may share it.
	 */
	List<Produto> findAllByDescricao(String descricao);

	/**
	 * Filters on both enums at once, sorted by description.
	 */
	List<Produto> findAllByTipoAndTipoDestinoOrderByDescricao(ProdutoTipo tipo, ProdutoTipoDestino tipoDestino);

	/**
	 * Prefix match on codigo within one destination type, across all contracts.
	 */
	List<Produto> findAllByTipoDestinoAndCodigoStartsWith(ProdutoTipoDestino tipoDestino, String codigo);

	/**
	 * Same prefix search as the previous finder but limited to products of the given Contrato.
	 */
	List<Produto> findAllByTipoDestinoAndContratoAndCodigoStartsWith(ProdutoTipoDestino tipoDestino, Contrato contrato,
			String codigo);

	/**
	 * Prefix match on descricao within one destination type and one Contrato.
	 */
	List<Produto> findAllByTipoDestinoAndContratoAndDescricaoStartsWith(ProdutoTipoDestino tipoDestino,
			Contrato contrato, String descricao);

	/**
	 * Prefix match on descricao within one destination type, across all contracts.
	 */
	List<Produto> findAllByTipoDestinoAndDescricaoStartsWith(ProdutoTipoDestino tipoDestino, String descricao);

	/**
	 * Lists every product of one destination type, sorted by description.
	 */
	List<Produto> findAllByTipoDestinoOrderByDescricao(ProdutoTipoDestino tipoDestino);

	/**
	 * Lists every product of one ProdutoTipo regardless of destination, sorted by description.
	 */
	List<Produto> findAllByTipoOrderByDescricao(ProdutoTipo tipo);

}
