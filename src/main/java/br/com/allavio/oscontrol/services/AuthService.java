/*
 * Answers role checks by looking up Equipe rows through a repository that VelosterRepository
 * builds once per instance. Each is* method passes a fixed permission name to hasPermisson. That
 * method asks for a row with allow set to true and a descricao equal to the name, ignoring case.
 * Every check is therefore a fresh repository query and nothing is cached. The getters at the end
 * return Equipe rows filtered by the same allow flag.
 */
package br.com.allavio.oscontrol.services;

import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.List;

public class AuthService {
	
	private EquipeRepository equipeRepository = VelosterRepository.getDynamicFinder(
			EquipeRepository.class, Equipe.class);
	
	/**
	 * Short-circuits: it runs up to three lookups and stops at the first of the three names that
	 * matches.
	 */
	public boolean isAdmin(){
		return (hasPermisson("administrador") || hasPermisson("admin") || hasPermisson("administrator"));
	}
	
	public boolean isLigacaoAgua(){
		return hasPermisson("ligacao_agua");
	}
	
	public boolean isLigacaoEsgoto(){
		return hasPermisson("ligacao_esgoto");
	}
	
	/**
	 * Any admin also passes here, so an admin needs no separate manutencao_admin row.
	 */
	public boolean isManutenacaoAdmin() {
		return isAdmin() || hasPermisson("manutencao_admin");
	}
	
	public boolean isPavimentacao() {
		return hasPermisson("pavimentacao");
	}
	
	public boolean isUsoEquipamentos() {
		return hasPermisson("uso_equipamento");
	}
	
	public boolean isAbastecimento() {
		return hasPermisson("abastecimento");
	}
	
	public boolean isManutencaoEquipamentos() {
		return hasPermisson("manutencao_equipamentos");
	}

	public boolean isObras() {
		return hasPermisson("obra_admin");
	}
	
	public boolean isCargas() {
		return hasPermisson("cargas");
	}
	
	public boolean isLimpeza() {
		return hasPermisson("limpeza");
	}
	
	public boolean isRelatorios() {
		return hasPermisson("relatorios");
	}
	
	public boolean isManutenacao() {
		return hasPermisson("manutencao");
	}
	
	public boolean isRepavimentaca() {
		return hasPermisson("repavimentacao");
	}
	
	public Equipe getEquipe() {
		return equipeRepository.findByAllowAndEquipe(true, true);
	}
	
	public List<Equipe> getEquipes() {
		return equipeRepository.findAllByAllowAndEquipe(true, true);
	}
	
	public List<Equipe> getGroups() {
		return equipeRepository.findAllByAllow(true);
	}

	/**
	 * Any non-null result counts as a match; for example a row with descricao "LIMPEZA" satisfies
	 * hasPermisson("limpeza").
	 */
	boolean hasPermisson(String permission) {
		return equipeRepository.findByAllowAndDescricaoIgnoreCase(true, permission) != null;
	}
	
}
