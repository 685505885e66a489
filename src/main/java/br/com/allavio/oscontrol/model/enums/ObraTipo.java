package br.com.allavio.oscontrol.model.enums;

/**
 * Kind of a work. JSON sends ordinal + 1 and the list request sends getId(), so id = ordinal + 1.
 */
public enum ObraTipo {

	NORMAL(1, "Normal"),
	REPAVIMENTACAO(2, "Repavimentação");

	private String description;
	
	private int id;
	
	private ObraTipo (int id, String description) {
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
