/*
 * Repository for CadCadastro. Its query returns every record with that CNPJ and CPF, and callers
 * filter the list by IE.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.CadCadastro;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CadCadastroRepository extends JpaRepository<CadCadastro, Integer> {

	List<CadCadastro> findByInscricaoFederalAndCpf(String inscricaoFederal, String cpf);
}
