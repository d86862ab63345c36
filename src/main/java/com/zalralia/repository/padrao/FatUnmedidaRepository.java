/*
 * Repository for units of measure keyed by their string code.
 */
package com.zalralia.repository.padrao;

import com.zalralia.domain.padrao.FatUnmedida;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatUnmedidaRepository extends JpaRepository<FatUnmedida, String> {
}
