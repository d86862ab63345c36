/*
 * Repository for vehicles, looked up by plate or by chassis within one filial. Each lookup returns
 * only the first match, or empty.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.CadVeiculo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CadVeiculoRepository extends JpaRepository<CadVeiculo, Integer> {

	Optional<CadVeiculo> findFirstByPlaca(String placa);

	Optional<CadVeiculo> findFirstByChassiAndFilialId(String chassi, Integer filialId);
}
