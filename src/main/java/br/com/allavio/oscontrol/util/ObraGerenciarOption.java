/*
 * Eleven manageable parts of a work, each with an id and the label that toString returns. The
 * fields are final, set once by the constructor.
 */
package br.com.allavio.oscontrol.util;

/**
 * The parts of a work that its screen manages; listed sorted by description.
 */
public enum ObraGerenciarOption {
	/**
	 * Ids equal ordinal + 1, but the labels are not in alphabetical order, so a sorted list does
	 * not follow the ids.
	 */
	DIA(1, "Dia"),
	PREVISA_DE_MATERIAL(2, "Previsão de Material"),
	TURNO(3, "Turno"),
	MATERIAL(4, "Material"),
	SERVICO(5, "Serviço"),
	CARGA(6, "Carga"),
	EQUIPAMENTO(7, "Equipamento"),
	FOTO(8, "Foto"),
	OBSERVACAO(9, "Observação"),
	FUNCIONARIO(10, "Funcionário"),
	LEMBRETE(11, "Lembrete");

	private final int id;
	private final String description;

	ObraGerenciarOption(int id, String description) {
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
