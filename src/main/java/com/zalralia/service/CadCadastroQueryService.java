package com.zalralia.service;

import com.zalralia.domain.empresa.CadCadastro;
import com.zalralia.repository.empresa.CadCadastroRepository;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class CadCadastroQueryService {

	@Inject
	private CadCadastroRepository repository;

	/**
	 * The record with that CNPJ and CPF, and that IE when the IE isn't blank; null when none.
	 */
	public CadCadastro findByUK(String cnpj, String cpf, String ie) {
		return repository.findByInscricaoFederalAndCpf(cnpj, cpf).stream()
				.filter(cadastro -> StringUtils.isBlank(ie) || ie.equals(cadastro.getInscricaoEstadual())).findFirst()
				.orElse(null);
	}

	/**
	 * CNPJ, CPF and IE all equal; a blank IE matches only a record without one.
	 */
	public CadCadastro findByUKStrict(String cnpj, String cpf, String ie) {
		return repository.findByInscricaoFederalAndCpf(cnpj, cpf).stream()
				.filter(cadastro -> StringUtils.trimToEmpty(ie).equals(StringUtils.trimToEmpty(cadastro.getInscricaoEstadual())))
				.findFirst().orElse(null);
	}
}
