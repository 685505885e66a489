/*
 * Five fuel types with ids 1 to 5 in declaration order, and toString yields the label. For
 * example, DIESEL_S10 prints Diesel S10 and has ordinal 3, so id 4.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Fuel type. Stored by ordinal and sent as ordinal + 1 (= id).
 */
public enum TipoCombustivel {

	GASOLINA_COMUN(1, "Gasolina comum"),
	GASOLINA_ADITIVADA(2, "Gasolina aditivada"),
	DIESEL_ADITIVADO(3, "Diesel aditivado"),
	DIESEL_S10(4, "Diesel S10"),
	ALCOOL(5, "Álcool");

	private String description;
	
	private int id;
	
	private TipoCombustivel (int id, String description) {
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
