package br.com.allavio.oscontrol.model.enums;

/**
 * Kind of a service order. JSON sends ordinal + 1 (= id), which matches the tipoOrdem the sync
 * posts (1, 2, 3 for pavimentação, 4).
 */
public enum OsTipo {

	MANUTENCAO_HIDRAULICA(1, "Manutenção Hidráulica"),
	LIGACAO_AGUA(2, "Ligação de Água"),
	PAVIMENTACAO(3, "Pavimentação"),
	LIGACAO_ESGOTO(4, "Ligação de Esgoto");

	private String description;
	
	private int id;
	
	private OsTipo (int id, String description) {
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
