/*
 * Repository for filial parameters, looked up by filial number. The result is empty when that
 * filial has no row.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatParameter;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatParameterRepository extends JpaRepository<FatParameter, Integer> {

	Optional<FatParameter> findByFatFilialPadrao(Integer fatFilialPadrao);
}
