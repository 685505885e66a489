package br.com.allavio.oscontrol.model.enums;

/**
 * Paving crew status: ABERTO, then TRECHO once received, then FECHADO. Stored, bound in SQL and
 * sent by ordinal (no shift), so the order is data.
 */
public enum CalceteiroStatus {

	ABERTO(1, "Aberto"),
	TRECHO(2, "Trecho"),
	FECHADO(3, "Fechado");

	private String description;
	
	private int id;
	
	private CalceteiroStatus (int id, String description) {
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
