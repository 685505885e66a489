/*
 * Logs a piece of equipment used on a diary day, with start and end hour-meter readings, the
 * driver and the recording user. The day, equipment, driver and user links are filled by their
 * getters through lazy, and getObra follows day, diary and then the repository lookup in
 * ObraDiario. Sync status is kept only in the table, while lastUpdate also travels in JSON with
 * minute precision.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@Table
@JsonEntity
public class ObraDiarioDiaEquipamento extends EntityImpl<ObraDiarioDiaEquipamento>
		implements ObraComponente<ObraDiarioDiaEquipamento> {

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(name = "obra_diario_dia", isComplexType = true, useJavaBean = true)
	private ObraDiarioDia obraDiarioDia;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private Equipamento equipamento;

	/**
	 * Readings are free text of up to 100 characters, so any ordering or arithmetic between start
	 * and end is left to callers.
	 */
	@Column(length = 100)
	@Length(max = 100)
	@JsonColumn(name = "horimetro_inicio")
	private String horimetroInicio;

	/**
	 * Nullable with a minimum length of 0, so an entry can be saved without an end reading.
	 */
	@Column(length = 100, nullable = true)
	@Length(min = 0, max = 100)
	@JsonColumn(name = "horimetro_final")
	private String horimetroFinal;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User motorista;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User user;

	/**
	 * Optional; in JSON formatted as day/month/year hours:minutes, dropping seconds.
	 */
	@Column(nullable = true)
	@JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
	private Date lastUpdate;

	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	private SyncStatus syncStatus;

	@Override
	public ObraDiarioDia getObraDiarioDia() {
		lazy("obraDiarioDia");
		return obraDiarioDia;
	}

	public void setObraDiarioDia(ObraDiarioDia obraDiarioDia) {
		this.obraDiarioDia = obraDiarioDia;
	}

	public Equipamento getEquipamento() {
		// The string passed to lazy must match the field name.
		lazy("equipamento");
		return equipamento;
	}

	public void setEquipamento(Equipamento equipamento) {
		this.equipamento = equipamento;
	}

	public String getHorimetroInicio() {
		return horimetroInicio;
	}

	public void setHorimetroInicio(String horimetroInicio) {
		this.horimetroInicio = horimetroInicio;
	}

	public String getHorimetroFinal() {
		return horimetroFinal;
	}

	public void setHorimetroFinal(String horimetroFinal) {
		this.horimetroFinal = horimetroFinal;
	}

	public User getMotorista() {
		lazy("motorista");
		return motorista;
	}

	public void setMotorista(User motorista) {
		this.motorista = motorista;
	}

	public User getUser() {
		lazy("user");
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	@Override
	public Obra getObra() {
		// Throws NullPointerException when the day or its diary is unset; the final step queries
		// the repository on each call.
		return getObraDiarioDia().getObraDiario().getObra();
	}
}
