package com.zalralia.service;

import com.zalralia.domain.empresa.FatListaPrecoTabela;
import com.zalralia.repository.empresa.FatListaPrecoTabelaRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatListaPrecoTabelaQueryService {

	@Inject
	private FatListaPrecoTabelaRepository repository;

	/**
	 * That table of the list, else the list's first table; null when the list has none.
	 */
	public FatListaPrecoTabela getOrFirst(Integer listaId, Integer tabelaId) {
		return repository.findById(new FatListaPrecoTabela.FatListaPrecoTabelaPK(listaId, tabelaId))
				.orElseGet(() -> repository.findFirstByIdListaIdOrderByIdTabelaId(listaId).orElse(null));
	}
}
