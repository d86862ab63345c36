/*
 * Lazily created service that pages series, either all of them or those whose description contains
 * a text.
 */
package com.zalralia.service;

import com.zalralia.domain.padrao.FatSerie;
import com.zalralia.repository.padrao.FatSerieRepository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatSerieQueryService {

	@Inject
	private FatSerieRepository repository;

	public Page<FatSerie> lista(Pageable pageable) {
		// Every series, in the order and size that the Pageable asks for.
		return repository.findAll(pageable);
	}

	public Page<FatSerie> pesquisa(String texto, Pageable pageable) {
		// The match ignores case, so "nf" finds "NFe".
		return repository.findByDescricaoContainingIgnoreCase(texto, pageable);
	}
}
