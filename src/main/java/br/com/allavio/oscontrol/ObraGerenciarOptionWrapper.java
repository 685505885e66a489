/*
 * Wraps each ObraGerenciarOption with an enabled flag decided by the obra type. The enabled
 * options come back sorted by description, either as wrappers or as a string array. createOptions
 * builds all ten wrappers, getOptionsEnabled filters them, and compareTo defines the order.
 */
package br.com.allavio.oscontrol;

import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.util.ObraGerenciarOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ObraGerenciarOptionWrapper implements Comparable<ObraGerenciarOptionWrapper>{

    ObraGerenciarOption option;
    Boolean enabled;

    public ObraGerenciarOptionWrapper(){}

    public ObraGerenciarOptionWrapper(ObraGerenciarOption option, Boolean enabled){

        this.option = option;
        this.enabled = enabled;
    }

    public String getDescription(){
        return option.getDescription();
    }

    /**
     * Exposes the option's own id, not the wrapper's position in the sorted list.
     */
    public Integer getIndex(){
        return option.getId();
    }

    public Boolean getEnabled(){
        return enabled;
    }

    public void setEnabled(Boolean enabled){
        this.enabled = enabled;
    }

    public ObraGerenciarOption getEnumValue(){
        return option;
    }

    /**
     * Builds a new list on each call. For NORMAL, nine options pass the filter; for any other
     * type, five do: MATERIAL, SERVICO, FOTO, OBSERVACAO and LEMBRETE.
     */
    public static List<ObraGerenciarOptionWrapper> getOptionsEnabled(ObraTipo tipo){

        List<ObraGerenciarOptionWrapper> options = new ArrayList();
        List<ObraGerenciarOptionWrapper> wrappers = createOptions(tipo);

        for(ObraGerenciarOptionWrapper option : wrappers)
            if(option.getEnabled())
                options.add(option);

        return options;
    }

    private static List<ObraGerenciarOptionWrapper> createOptions(ObraTipo tipo){

        List<ObraGerenciarOptionWrapper> options = new ArrayList();

        // DIA, CARGA, EQUIPAMENTO and FUNCIONARIO are enabled only for ObraTipo.NORMAL.
        // PREVISA_DE_MATERIAL is never enabled, and the rest always are.
        ObraGerenciarOptionWrapper dia = new ObraGerenciarOptionWrapper(ObraGerenciarOption.DIA, tipo == ObraTipo.NORMAL);
        ObraGerenciarOptionWrapper material_previsao = new ObraGerenciarOptionWrapper(ObraGerenciarOption.PREVISA_DE_MATERIAL, false);
        ObraGerenciarOptionWrapper material = new ObraGerenciarOptionWrapper(ObraGerenciarOption.MATERIAL, true);
        ObraGerenciarOptionWrapper servico = new ObraGerenciarOptionWrapper(ObraGerenciarOption.SERVICO, true);
        ObraGerenciarOptionWrapper carga = new ObraGerenciarOptionWrapper(ObraGerenciarOption.CARGA, tipo == ObraTipo.NORMAL);
        ObraGerenciarOptionWrapper equipamento = new ObraGerenciarOptionWrapper(ObraGerenciarOption.EQUIPAMENTO, tipo == ObraTipo.NORMAL);
        ObraGerenciarOptionWrapper foto = new ObraGerenciarOptionWrapper(ObraGerenciarOption.FOTO, true);
        ObraGerenciarOptionWrapper observacao = new ObraGerenciarOptionWrapper(ObraGerenciarOption.OBSERVACAO, true);
        ObraGerenciarOptionWrapper funcionario = new ObraGerenciarOptionWrapper(ObraGerenciarOption.FUNCIONARIO, tipo == ObraTipo.NORMAL);
        ObraGerenciarOptionWrapper lembrete = new ObraGerenciarOptionWrapper(ObraGerenciarOption.LEMBRETE, true);

        // Insertion order has no effect on the result, because the list is sorted right after.
        options.add(material_previsao);
        options.add(material);
        options.add(servico);
        options.add(carga);
        options.add(equipamento);
        options.add(foto);
        options.add(observacao);
        options.add(funcionario);
        options.add(lembrete);
        options.add(dia);

        //ordenar lista pelo descricao
        Collections.sort(options);

        return options;
    }

    /**
     * The array keeps the sorted order of getOptionsEnabled, so index i in a menu built from it
     * matches element i of that list.
     */
    public static String[] getOptionsEnabledAsStringArray(ObraTipo tipo){

        List<ObraGerenciarOptionWrapper> options = getOptionsEnabled(tipo);

        String[] arrayString = new String[options.size()];

        for(int i = 0; i < options.size(); i++)
            arrayString[i] = options.get(i).getDescription();

        return arrayString;
    }

    @Override
    public String toString(){
        return getDescription();
    }

    @Override
    public int compareTo(ObraGerenciarOptionWrapper other) {

        if(other == null) {
            return 1;
        }

        return this.getDescription().compareTo(other.getDescription());
    }
}
