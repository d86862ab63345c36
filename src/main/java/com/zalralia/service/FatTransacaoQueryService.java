/*
 * Lazily created service that pages transactions, all or by description text, and looks up the
 * directive of a transaction code in a filial through a second repository.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.Diretiva;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.repository.empresa.DiretivaRepository;
import com.zalralia.repository.empresa.FatTransacaoRepository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatTransacaoQueryService {

	@Inject
	private FatTransacaoRepository repository;

	@Inject
	private DiretivaRepository diretivaRepository;

	public Page<FatTransacao> lista(Pageable pageable) {
		// Every transaction, paged as asked.
		return repository.findAll(pageable);
	}

	public Page<FatTransacao> pesquisa(String texto, Pageable pageable) {
		// Matches descriptions containing the text, ignoring case.
		return repository.findByDescricaoContainingIgnoreCase(texto, pageable);
	}

	/**
	 * The directive of that transaction in that filial; an empty one when none is stored.
	 */
	public Diretiva getByTransacaoCodigo(Integer filialId, Integer transacaoCodigo) {
		// An empty Diretiva is built on each call, even when a row exists, so callers always get a
		// non-null result.
		return diretivaRepository.findFirstByFilialIdAndTransacaoCodigo(filialId, transacaoCodigo).orElse(new Diretiva());
	}
}
