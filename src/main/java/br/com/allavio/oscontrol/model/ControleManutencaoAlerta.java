/*
 * Persistent, JSON-mapped alert on one EquipamentoManutencao link, holding the hours left, whether
 * the work was done, the maintenance type and a local sync state. Only the linked
 * EquipamentoManutencao is read through the inherited lazy hook; the scalar fields use plain
 * getters and setters.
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
import br.com.allavio.veloster.orm.validator.NotNull;

@Table
@JsonEntity
public class ControleManutencaoAlerta extends EntityImpl<ControleManutencaoAlerta> {

    /**
     * Required link. The JSON key equipamento_manutencao carries it as a nested object read
     * through JavaBean accessors.
     */
    @Column
    @NotNull
    @JoinColumn
    @JsonColumn(name="equipamento_manutencao", useJavaBean = true, isComplexType = true)
    private EquipamentoManutencao equipamentoManutencao;

    /**
     * Primitive int, so a new alert starts at 0 hours rather than null.
     */
    @Column
    @JsonColumn(name="horas_restantes")
    private int horasRestantes;

    @Column
    @JsonColumn
    private boolean realizado;


    /**
     * Non-null column stored by ordinal in both the table and JSON, so reordering TipoManutencao
     * constants changes what saved rows mean.
     */
    @Column(nullable = false)
    @Enumerated(enumType = EnumType.ORDINAL)
    @JsonColumn(name="tipo_manutencao", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private TipoManutencao tipoManutencao;

    /**
     * Has no JsonColumn, so it stays on the device. It is stored by constant name and starts as
     * NONE on every new instance.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus = SyncStatus.NONE;

    public EquipamentoManutencao getEquipamentoManutencao() {
        // Runs the inherited lazy hook with the field name before the field is returned. The
        // setter assigns directly and skips the hook.
        lazy("equipamentoManutencao");
        return equipamentoManutencao;
    }

    public void setEquipamentoManutencao(EquipamentoManutencao equipamentoManutencao) {
        this.equipamentoManutencao = equipamentoManutencao;
    }

    public int getHorasRestantes() {
        return horasRestantes;
    }

    public void setHorasRestantes(int horasRestantes) {
        this.horasRestantes = horasRestantes;
    }

    public TipoManutencao getTipoManutencao() {
        return tipoManutencao;
    }

    public void setTipoManutencao(TipoManutencao tipoManutencao) {
        this.tipoManutencao = tipoManutencao;
    }

    public boolean isRealizado() {
        return realizado;
    }

    public void setRealizado(boolean realizado) {
        this.realizado = realizado;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }
}
