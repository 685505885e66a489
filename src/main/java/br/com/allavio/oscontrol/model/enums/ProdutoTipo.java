package br.com.allavio.oscontrol.model.enums;

/**
 * Kind of a product. Stored by ordinal and sent as ordinal + 1 (= id).
 */
public enum ProdutoTipo {

	PRODUTO(1, "Produto"),
	SERVICO(2, "Serviço");

	private String description;
	
	private int id;
	
	private ProdutoTipo (int id, String description) {
		this.description = description;
		this.id = id;
	}


	public String getDescription() {
		return description;
	}


	public int getId() {
		return id;
	}
	
	
	public String toString() {
		return this.description;
	}
	
}
