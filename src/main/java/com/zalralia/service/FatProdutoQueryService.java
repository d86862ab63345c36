/*
 * Lazily created service that reads products for lookups, paged listings and the paged text
 * search. Each method is a direct call to FatProdutoRepository.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.repository.empresa.FatProdutoRepository;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatProdutoQueryService {

	@Inject
	private FatProdutoRepository repository;

	public Optional<FatProduto> getByCodigo(int codigo) {
		// Empty when no product has that code.
		return repository.findFirstByCodigo(codigo);
	}

	/**
	 * With desativados the page holds deactivated products too.
	 */
	public Page<FatProduto> lista(boolean desativados, Pageable pageable) {
		// Without desativados, products whose desativado is null are left out as well.
		return desativados ? repository.findAll(pageable) : repository.findByDesativadoFalse(pageable);
	}

	public Page<FatProduto> pesquisa(String texto, Integer fatMarcaId, Integer fatGrupoProdutoId, boolean desativados,
			Pageable pageable) {
		// A null marca or grupo id skips that filter. Deactivated products come only when
		// desativados is true.
		return repository.pesquisa(texto, fatMarcaId, fatGrupoProdutoId, desativados, pageable);
	}
}
