/*
 * Records one worker's attendance on a diary day: the worker and the user who logged it, the
 * shift, start and end times as text, an optional note and an absence flag. The links are filled
 * on demand by their getters through lazy, and getObra walks day, diary and the repository lookup
 * in ObraDiario.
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
public class ObraDiarioDiaFuncionario extends EntityImpl<ObraDiarioDiaFuncionario>
		implements ObraComponente<ObraDiarioDiaFuncionario> {

	@Column(nullable = true)
	@NotNull
	@JoinColumn
	@JsonColumn(name = "obra_diario_dia", isComplexType = true, useJavaBean = true)
	private ObraDiarioDia obraDiarioDia;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User user;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(isComplexType = true, useJavaBean = true)
	private User funcionario;

	@Column
	@NotNull
	@JoinColumn
	@JsonColumn(name = "obra_turno", isComplexType = true, useJavaBean = true)
	private ObraTurno obraTurno;

	/**
	 * Times are strings of at most 50 characters; neither their format nor the order between start
	 * and end is enforced here.
	 */
	@Column
	@Length(min = 0, max = 50)
	@JsonColumn(name = "hora_inicio")
	private String horaInicio;

	@Column(nullable = true)
	@Length(min = 0, max = 50)
	@JsonColumn(name = "hora_fim")
	private String horaFim;

	@Column(nullable = true)
	@Length(min = 0, max = 200)
	@JsonColumn
	private String observacao;

	/**
	 * A Boolean, so besides true and false the field can hold null until it is set.
	 */
	@Column
	@JsonColumn
	private Boolean falta;

	/**
	 * Sync state is persisted but has no JSON mapping, so it is not exchanged in JSON.
	 */
	@Column
	@Enumerated(enumType = EnumType.STRING)
	private SyncStatus syncStatus;

	@Column(nullable = true)
	@JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
	private Date lastUpdate;

	@Override
	public ObraDiarioDia getObraDiarioDia() {
		lazy("obraDiarioDia");
		return obraDiarioDia;
	}

	public void setObraDiarioDia(ObraDiarioDia obraDiarioDia) {
		this.obraDiarioDia = obraDiarioDia;
	}

	public User getUser() {
		lazy("user");
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getFuncionario() {
		lazy("funcionario");
		return funcionario;
	}

	public void setFuncionario(User funcionario) {
		this.funcionario = funcionario;
	}

	public ObraTurno getObraTurno() {
		// lazy takes the field name as a string; renaming obraTurno requires updating it here.
		lazy("obraTurno");
		return obraTurno;
	}

	public void setObraTurno(ObraTurno obraTurno) {
		this.obraTurno = obraTurno;
	}

	public String getHoraInicio() {
		return horaInicio;
	}

	public void setHoraInicio(String horaInicio) {
		this.horaInicio = horaInicio;
	}

	public String getHoraFim() {
		return horaFim;
	}

	public void setHoraFim(String horaFim) {
		this.horaFim = horaFim;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public Boolean getFalta() {
		return falta;
	}

	public void setFalta(Boolean falta) {
		this.falta = falta;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public Obra getObra() {
		// Each getter in the chain lazy-loads its link; a null day or diary ends in a
		// NullPointerException, and the last step runs a query.
		return getObraDiarioDia().getObraDiario().getObra();
	}
}
