/*
 * Persistent record of one movement event of a service order: the order it belongs to, an optional
 * team, user and equipment, hour-meter readings at start and end, a note, a timestamp and the
 * status reached. Every association getter calls the inherited lazy hook with the field name
 * before returning, and setters only assign. The order link is stored but has no JSON mapping, so
 * the JSON form carries only the team, user, equipment and scalar fields.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@Table
@JsonEntity
public class DeslocamentoOrdemServico extends EntityImpl<DeslocamentoOrdemServico> {

    /**
     * Required in the table but not exchanged in JSON, so it must be set locally before the row is
     * saved.
     */
    @Column
    @JoinColumn
    @NotNull
    private OrdemServico ordemServico;

    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private Equipe equipe;

    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private User user;

    @Column(length = 500, nullable = true)
    @JsonColumn(name = "observacao")
    private String observacao;

    /**
     * Both hour-meter readings are free-text columns of up to 500 characters, so a reading is kept
     * as typed, not as a number.
     */
    @Column(length = 500, nullable = true)
    @JsonColumn(name = "horimetro_inicio")
    private String horimetroInicio;

    /**
     * Required. Its JSON text is day/month/year hours:minutes, so any seconds are not carried in
     * that form.
     */
    @Column
    @NotNull
    @JsonColumn(name = "data_hora", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataHora;

    @Column(length = 500, nullable = true)
    @JsonColumn(name = "horimetro_fim")
    private String horimetroFim;

    /**
     * Required and stored by ordinal in both the column and JSON, so the order of
     * OrdemServicoStatus constants must stay fixed.
     */
    @Column
    @NotNull
    @Enumerated(enumType = EnumType.ORDINAL)
    @JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private OrdemServicoStatus status;

    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private Equipamento equipamento;

    public OrdemServico getOrdemServico() {
        // Runs the inherited lazy hook for this association before the field is read. The equipe,
        // user and equipamento getters follow the same pattern.
        lazy("ordemServico");
        return ordemServico;
    }

    public void setOrdemServico(OrdemServico ordemServico) {
        this.ordemServico = ordemServico;
    }

    public Equipe getEquipe() {
        lazy("equipe");
        return equipe;
    }

    public void setEquipe(Equipe equipe) {
        this.equipe = equipe;
    }

    public User getUser() {
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getHorimetroInicio() {
        return horimetroInicio;
    }

    public void setHorimetroInicio(String horimetroInicio) {
        this.horimetroInicio = horimetroInicio;
    }

    public String getHorimetroFim() {
        return horimetroFim;
    }

    public void setHorimetroFim(String horimetroFim) {
        this.horimetroFim = horimetroFim;
    }

    public OrdemServicoStatus getStatus() {
        return status;
    }

    public void setStatus(OrdemServicoStatus status) {
        this.status = status;
    }

    public Equipamento getEquipamento() {
        lazy("equipamento");
        return equipamento;
    }

    public void setEquipamento(Equipamento equipamento) {
        this.equipamento = equipamento;
    }
}
