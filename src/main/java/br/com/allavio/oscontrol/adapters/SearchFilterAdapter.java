/*
 * Turns typed text into service orders, asking a different repository for each search kind.
 * Streets or districts are matched first, and each one's orders are fetched with an equality
 * criteria. The default path matches order numbers directly. The kind is read from the spinner on
 * every search, so changing it takes effect on the next filtering.
 */
package br.com.allavio.oscontrol.adapters;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.tools.VelosterRepository;

/**
 * Suggests service orders by the kind picked in searchType ("O.S", "Rua" or "Bairro"): an O.S
 * number that starts with the typed text, or the orders of every street or district whose name
 * contains it.
 */
public class SearchFilterAdapter extends AbstractFilterAdapter<OrdemServico> {

	private final Spinner searchType;
	private final OrdemServicoRepository ordemServicoRepository;
	private final RuaRepository ruaRepository;
	private final BairroRepository bairroRepository;

	public SearchFilterAdapter(Context context, int resource, int textViewResourceId, Spinner searchType) {
		super(context, resource, textViewResourceId);
		this.searchType = searchType;
		this.ordemServicoRepository = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
		this.ruaRepository = VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class);
		this.bairroRepository = VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class);
	}

	@Override
	protected List<OrdemServico> search(String text) {
		// Compared as strings, so this relies on the spinner holding plain strings; any other
		// selection, null included, falls to the order-number search.
		Object tipo = searchType.getSelectedItem();
		List<OrdemServico> ordens = new ArrayList<OrdemServico>();
		if ("Rua".equals(tipo)) {
			for (Rua rua : ruaRepository.findAllByDescricaoAnyWhere(text)) {
				// Costs one extra query per matching street, and results are appended in the order
				// the streets came back.
				ordens.addAll(findAllBy("rua", rua));
			}
		} else if ("Bairro".equals(tipo)) {
			for (Bairro bairro : bairroRepository.findAllByDescricaoAnyWhere(text)) {
				ordens.addAll(findAllBy("bairro", bairro));
			}
		} else {
			ordens.addAll(ordemServicoRepository.findAllByOsClienteStartsWith(text));
		}
		return ordens;
	}

	/**
	 * Builds a criteria on the given OrdemServico property name, which must match a mapped field,
	 * and returns every order whose property equals value.
	 */
	private List<OrdemServico> findAllBy(String property, Object value) {
		Criteria<OrdemServico> criteria = ordemServicoRepository.createCriteria();
		criteria.add(property, new Eq<Object>(value));
		return criteria.list();
	}

}
