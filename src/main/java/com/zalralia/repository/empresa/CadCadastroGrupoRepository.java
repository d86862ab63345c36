/*
 * Spring Data repository offering only the inherited CRUD and paging for CadCadastroGrupo.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.CadCadastroGrupo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CadCadastroGrupoRepository extends JpaRepository<CadCadastroGrupo, Integer> {
}
