/*
 * Lazily created service that saves document lines with saveAndFlush, so the write reaches the
 * database and errors appear before the call returns.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatDoctoI;
import com.zalralia.repository.empresa.FatDoctoIRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatDoctoICommandService {

	@Inject
	private FatDoctoIRepository repository;

	public FatDoctoI saveOrUpdate(FatDoctoI fatDoctoI) {
		return repository.saveAndFlush(fatDoctoI);
	}
}
