/*
 * Lazily created service that reads vehicles by plate, or by chassis within one filial.
 */
package com.zalralia.service;

import com.zalralia.domain.empresa.CadVeiculo;
import com.zalralia.repository.empresa.CadVeiculoRepository;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class CadVeiculoQueryService {

	@Inject
	private CadVeiculoRepository repository;

	/**
	 * Matches the plate alone, across all filiais. The first match wins.
	 */
	public Optional<CadVeiculo> findByPlaca(String placa) {
		return repository.findFirstByPlaca(placa);
	}

	/**
	 * The chassis counts only inside the given filial, so the same chassis elsewhere is not found.
	 */
	public Optional<CadVeiculo> findByChassiAndFilialId(String chassi, Integer filialId) {
		return repository.findFirstByChassiAndFilialId(chassi, filialId);
	}
}
