package br.com.allavio.oscontrol.model.enums;

/**
 * Yes / no / not informed. Stored by ordinal and sent as ordinal + 1 (= id).
 */
public enum YesNotNi {

	YES(1, "Sim"),
	NOT(2, "Não"),
	NI(3, "N/I");

	private String description;
	
	private int id;
	
	private YesNotNi (int id, String description) {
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
