package br.com.allavio.oscontrol.model.enums;

/**
 * Processing status of a work. JSON sends ordinal + 1, and the status change sends getId(), so id =
 * ordinal + 1. The filter dialog needs NENHUM first and AGUARDANDO_LIMPEZA last.
 */
public enum ObraStatusProcessamento {

	NENHUM(1, "Nenhum"),
	LIBERADO(2, "Liberado"),
	RECEBIDO(3, "Recebido"),
	FINALIZADO(4, "Finalizado"),
	AGUARDANDO_LIMPEZA(5, "Aguardando limpeza");

	private String description;
	
	private int id;
	
	private ObraStatusProcessamento (int id, String description) {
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
