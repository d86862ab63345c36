/*
 * Lazily created service that reads document headers by access key or by controle id.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatDoctoC;
import com.zalralia.repository.empresa.FatDoctoCRepository;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatDoctoCQueryService {

	@Inject
	private FatDoctoCRepository repository;

	public Optional<FatDoctoC> getByChaveAcesso(String chaveAcesso) {
		// Empty when no header has that key.
		return repository.findFirstByNfechaveacesso(chaveAcesso);
	}

	public FatDoctoC getOne(int controle) {
		// Throws NoSuchElementException when no header has that id, unlike the Optional lookup by
		// key.
		return repository.findById(controle).orElseThrow();
	}
}
