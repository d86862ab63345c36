/*
 * Lazily created service that builds and saves products. Each save flushes at once, and the import
 * path reuses the same save.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.repository.empresa.FatProdutoRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatProdutoCommandService {

	@Inject
	private FatProdutoRepository repository;

	/**
	 * A new product, not saved, active.
	 */
	public FatProduto create() {
		return new FatProduto();
	}

	public FatProduto saveOrUpdate(FatProduto fatProduto) {
		return repository.saveAndFlush(fatProduto);
	}

	/**
	 * Takes the same saveAndFlush path as saveOrUpdate, with no extra step.
	 */
	public FatProduto saveOrUpdateOnImporta(FatProduto fatProduto) {
		return saveOrUpdate(fatProduto);
	}
}
