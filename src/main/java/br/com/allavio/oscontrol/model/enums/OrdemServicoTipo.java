/*
 * Lists service-order types, each pairing an id from 1 to 8 in declaration order with a display
 * label; getId and getDescription expose both.
 */
package br.com.allavio.oscontrol.model.enums;

public enum OrdemServicoTipo {

	RAMAL(1, "Ramal"),
	CAVALETE(2, "Cavalete"),
	REDE(3, "Rede"),
	REG_RUA(4, "Reg_Rua"),
	LIGACAO_ASFALTO(5, "Ligações Asfalto"),
	LIGACAO_COM_CALCAMENTO(6, "Lig. C/ Calç"),
	LIGACAO_SEM_CALCAMENTO(7, "Lig. S/ Calç"),
	SEPARACAO(8, "Separação");
	
	private String description;
	
	private int id;
	
	
	private OrdemServicoTipo (int id, String description) {
		this.description = description;
		this.id = id;
	}


	public String getDescription() {
		return description;
	}


	public int getId() {
		return id;
	}
	
	
	/**
	 * Returning the label means adapters and string joins show text such as Reg_Rua, while valueOf
	 * still needs the constant name REG_RUA.
	 */
	public String toString() {
		return this.description;
	}	
	
}
