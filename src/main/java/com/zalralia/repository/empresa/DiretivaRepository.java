/*
 * Repository for directives, found by filial and transaction code. Only the first match comes
 * back, and the result is empty when none exists.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.Diretiva;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiretivaRepository extends JpaRepository<Diretiva, Integer> {

	Optional<Diretiva> findFirstByFilialIdAndTransacaoCodigo(Integer filialId, Integer transacaoCodigo);
}
