/*
 * Lazily created service that writes vehicles. saveAndFlush inserts or updates and pushes the
 * change to the database at once, returning the managed entity.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.CadVeiculo;
import com.zalralia.repository.empresa.CadVeiculoRepository;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class CadVeiculoCommandService {

	@Inject
	private CadVeiculoRepository repository;

	public CadVeiculo saveOrUpdate(CadVeiculo cadVeiculo) {
		return repository.saveAndFlush(cadVeiculo);
	}
}
