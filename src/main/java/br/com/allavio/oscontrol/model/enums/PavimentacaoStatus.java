package br.com.allavio.oscontrol.model.enums;

/**
 * Status of a paving item. Stored by ordinal; JSON sends the upper-case name.
 */
public enum PavimentacaoStatus {

	ABERTO(1, "Aberto"),
	FECHADO(2, "Fechado");

	private String description;
	
	private int id;
	
	private PavimentacaoStatus (int id, String description) {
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
