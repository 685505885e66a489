/*
 * Four photo kinds, ids 1 to 4 in declaration order. toString returns the label, and a constant
 * added anywhere but the end would shift the ordinals after it.
 */
package br.com.allavio.oscontrol.model.enums;

/**
 * Kind of a work photo. JSON sends ordinal + 1 (= id).
 */
public enum ObraFotoTipo {

	NORMAL(1, "Normal"),
	ABERTURA(2, "Abertura"),
	FECHAMENTO(3, "Fechamento"),
	LIMPEZA(4, "Limpeza");

	private String description;
	
	private int id;
	
	private ObraFotoTipo (int id, String description) {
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
