/*
 * Lazily created service that saves document headers with saveAndFlush, so generated ids and
 * constraint errors appear on return rather than at commit.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.FatDoctoC;
import com.zalralia.repository.empresa.FatDoctoCRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class FatDoctoCCommandService {

	@Inject
	private FatDoctoCRepository repository;

	public FatDoctoC saveOrUpdate(FatDoctoC fatDoctoC) {
		return repository.saveAndFlush(fatDoctoC);
	}
}
