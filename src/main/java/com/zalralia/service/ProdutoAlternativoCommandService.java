/*
 * Lazily created Spring service that stores and removes ProdutoAlternativo rows, the mapping of a
 * note item to a product, through its repository.
 */
package com.zalralia.service;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.zalralia.domain.empresa.ProdutoAlternativo;
import com.zalralia.repository.empresa.ProdutoAlternativoRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class ProdutoAlternativoCommandService {

	@Inject
	private ProdutoAlternativoRepository repository;

	public ProdutoAlternativo saveOrUpdate(ProdutoAlternativo produtoAlternativo) {
		// Flushes right away, so the row is written before the caller goes on.
		return repository.saveAndFlush(produtoAlternativo);
	}

	/**
	 * Deletes the stored mapping of the note's item.
	 */
	public void desmapear(ProdutoAlternativo produtoAlternativo, NFNotaInfoItem item) {
		// The row to drop is chosen by the mapping's id alone.
		repository.deleteById(produtoAlternativo.getId());
	}
}
