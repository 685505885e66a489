/*
 * Holds a work diary's header: a required last-update time, an optional status and a list of
 * reminders, mapped to a table and to JSON through annotations. The owning Obra is not stored
 * here; getObra looks it up through a repository query each time it is called.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.ObraDiarioStatus;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@Table
@JsonEntity
public class ObraDiario extends EntityImpl<ObraDiario> {

	/**
	 * Required in the table; in JSON it is formatted as day/month/year hours:minutes, so seconds
	 * are dropped on conversion.
	 */
	@Column
	@NotNull
	@JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
	private Date lastUpdate;

	@Column(nullable = true)
	@Enumerated(enumType = EnumType.STRING)
	@JsonColumn(name = "status", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
	private ObraDiarioStatus status;

	/**
	 * Not a table column, only serialized; there is no setter, so callers change reminders through
	 * the live list returned by getLembretes.
	 */
	@JsonColumn(name = "lembretes", genericListType = ObraDiarioLembrete.class, useJavaBean = true)
	private List<ObraDiarioLembrete> lembretes = new LinkedList<>();

	public List<ObraDiarioLembrete> getLembretes() {
		return lembretes;
	}

	public ObraDiarioStatus getStatus() {
		return status;
	}

	public void setStatus(ObraDiarioStatus status) {
		this.status = status;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Builds a dynamic finder and queries by this diary on every call, with no caching; the day
	 * components reach their Obra through here.
	 */
	public Obra getObra() {
		final ObraRepository repository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		return repository.findByObraDiario(this);
	}

}
