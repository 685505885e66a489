/*
 * Records a maintenance entry: a user, an EquipamentoManutencao, when it happened, a meter
 * reading, the kind of maintenance, optional details and a realizado flag. Each entry is stored in
 * a table and mapped to JSON. The two related entities are fetched on demand through lazy in their
 * getters. syncStatus is a local-only column that starts at NONE.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.TipoManutencao;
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
public class ControleManutencao extends EntityImpl<ControleManutencao> {

    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    @Column
    private User user;

    /**
     * The JSON key is equipamento_manutencao, while the getter's lazy call uses the Java field
     * name equipamentoManutencao; each name belongs to its own mapping.
     */
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true, name = "equipamento_manutencao")
    @Column
    private EquipamentoManutencao equipamentoManutencao;

    @Column
    @NotNull
    @JsonColumn(name = "data_hora", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataHora;

    @Length(min = 0)
    @Column(length = 50, nullable = true)
    @NotNull
    @JsonColumn(name = "ordem_servico")
    private String ordemServico;

    /**
     * min = 1 rejects an empty reading here, whereas the fuel entry accepts a zero-length one.
     */
    @Column(length = 100, nullable = false)
    @Length(min = 1, max = 100)
    @NotNull
    @JsonColumn
    private String horimetro;

    /**
     * Both the table and the JSON use ordinals, with the JSON offset by enumOrdinalDiff of 1, so
     * the TipoManutencao constants must keep their order.
     */
    @Column(nullable = false)
    @Enumerated(enumType = EnumType.ORDINAL)
    @JsonColumn(name = "tipo_manutencao", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private TipoManutencao tipoManutencao;

    /**
     * Optional free text, capped at 250 by both the column and the validator.
     */
    @Length(min = 0, max = 250)
    @Column(length = 250, nullable = true)
    @JsonColumn
    private String detalhes;

    /**
     * Primitive, so a new entry stays false until setRealizado(true) is called.
     */
    @JsonColumn
    @Column
    private boolean realizado;

    /**
     * Local-only sync state stored by constant name, starting at NONE.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus = SyncStatus.NONE;

    public User getUser() {
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public EquipamentoManutencao getEquipamentoManutencao() {
        // The string is the field's name, which is not the JSON key; keep it matching the field on
        // a rename.
        lazy("equipamentoManutencao");
        return equipamentoManutencao;
    }

    public void setEquipamentoManutencao(EquipamentoManutencao equipamentoManutencao) {
        this.equipamentoManutencao = equipamentoManutencao;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public String getOrdemServico() {
        return ordemServico;
    }

    public void setOrdemServico(String ordemServico) {
        this.ordemServico = ordemServico;
    }

    public String getHorimetro() {
        return horimetro;
    }

    public void setHorimetro(String horimetro) {
        this.horimetro = horimetro;
    }

    public TipoManutencao getTipoManutencao() {
        return tipoManutencao;
    }

    public void setTipoManutencao(TipoManutencao tipoManutencao) {
        this.tipoManutencao = tipoManutencao;
    }

    public String getDetalhes() {
        return detalhes;
    }

    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public boolean isRealizado() {
        return realizado;
    }

    public void setRealizado(boolean realizado) {
        this.realizado = realizado;
    }
}
