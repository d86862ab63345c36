/*
 * Lazily created service that reads municipalities through CadMunRepository, either by IBGE code
 * or by name and state.
 */
package com.zalralia.service;

import com.zalralia.domain.padrao.CadMun;
import com.zalralia.repository.padrao.CadMunRepository;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class CadMunQueryService {

	@Inject
	private CadMunRepository repository;

	public Optional<CadMun> getByCodigo(Integer codigoibge) {
		// Several non-district rows may share a code. The first in the list is taken, and the
		// result is empty when the list is empty.
		return repository.findByCodigoibgeAndDistritoFalse(codigoibge).stream().findFirst();
	}

	/**
	 * One municipality of that name in that UF, or null.
	 */
	public CadMun findAnyByMunicipioAndUf(String municipio, String uf) {
		// The name is matched ignoring case and the UF exactly. Returns null rather than an
		// Optional.
		return repository.findFirstByMunicipioIgnoreCaseAndUf(municipio, uf);
	}
}
