package br.com.allavio.oscontrol.model.enums;

/**
 * Paving crew priority. Stored and sent by ordinal (no shift), so the order is data.
 */
public enum CalceteiroPrioridade {

	NORMAL(1, "Normal"),
	CANCHA(2, "Cancha");

	private String description;
	
	private int id;
	
	private CalceteiroPrioridade (int id, String description) {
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
