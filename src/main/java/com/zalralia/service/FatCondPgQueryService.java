/*
 * Lazily created service that reads payment conditions by installment count.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatCondPg;
import com.zalralia.repository.empresa.FatCondPgRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatCondPgQueryService {

	@Inject
	private FatCondPgRepository repository;

	/**
	 * The condition with that number of installments, or null.
	 */
	public FatCondPg findByParcela(int parcelas) {
		// The int is boxed for the derived query. When several conditions share the count, the
		// first found is returned, and null when none is found.
		return repository.findFirstByParcelas(parcelas);
	}
}
