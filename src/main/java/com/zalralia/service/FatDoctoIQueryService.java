/*
 * Lazily created service that reads one document line by its header and product key.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatDoctoI;
import com.zalralia.domain.empresa.FatDoctoIPK;
import com.zalralia.repository.empresa.FatDoctoIRepository;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatDoctoIQueryService {

	@Inject
	private FatDoctoIRepository repository;

	public Optional<FatDoctoI> getOne(FatDoctoIPK id) {
		// Empty when that header has no line for that product.
		return repository.findById(id);
	}
}
