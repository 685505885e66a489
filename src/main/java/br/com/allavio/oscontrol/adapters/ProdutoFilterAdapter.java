package br.com.allavio.oscontrol.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

/**
 * Suggests the products of one destination whose description or code starts with the typed text,
 * limited to the work's contract when the work has one. The picked product is kept here.
 */
public class ProdutoFilterAdapter extends AbstractFilterAdapter<Produto> {

	private final ProdutoTipoDestino tipoDestino;
	// Read at filter time: callers change this instance after building the adapter.
	private final Obra obra;
	private final ProdutoRepository produtoRepository;
	private Produto selectedItem;

	public ProdutoFilterAdapter(Context context, int resource, int textViewResourceId,
			ProdutoTipoDestino tipoDestino, Obra obra) {
		super(context, resource, textViewResourceId);
		this.tipoDestino = tipoDestino;
		this.obra = obra;
		this.produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);
	}

	public Produto getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(Produto selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	protected List<Produto> search(String text) {
		Contrato contrato = obra == null ? null : obra.getContrato();
		List<Produto> produtos = new ArrayList<Produto>();
		List<Produto> porCodigo;
		if (contrato == null) {
			produtos.addAll(produtoRepository.findAllByTipoDestinoAndDescricaoStartsWith(tipoDestino, text));
			porCodigo = produtoRepository.findAllByTipoDestinoAndCodigoStartsWith(tipoDestino, text);
		} else {
			produtos.addAll(produtoRepository.findAllByTipoDestinoAndContratoAndDescricaoStartsWith(tipoDestino, contrato, text));
			porCodigo = produtoRepository.findAllByTipoDestinoAndContratoAndCodigoStartsWith(tipoDestino, contrato, text);
		}
		for (Produto produto : porCodigo) {
			if (!produtos.contains(produto)) produtos.add(produto);
		}
		return produtos;
	}

}
