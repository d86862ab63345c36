/*
 * Lazily created Spring service that makes new, unsaved ImportaNotas entities and writes them
 * through the repository, flushing at once.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.ImportaNotas;
import com.zalralia.repository.empresa.ImportaNotasRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class ImportaNotasCommandService {

	@Inject
	private ImportaNotasRepository repository;

	/**
	 * This only builds the entity; nothing reaches the database until saveOrUpdate is called.
	 */
	public ImportaNotas create() {
		return new ImportaNotas();
	}

	public ImportaNotas saveOrUpdate(ImportaNotas importaNotas) {
		// saveAndFlush sends the insert or update immediately instead of leaving it pending in the
		// persistence context.
		return repository.saveAndFlush(importaNotas);
	}
}
