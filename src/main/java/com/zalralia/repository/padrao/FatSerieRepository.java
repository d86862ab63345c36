/*
 * Repository for series with a paged search over descriptions that contain the text, ignoring
 * case.
 */
package com.zalralia.repository.padrao;

import com.zalralia.domain.padrao.FatSerie;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatSerieRepository extends JpaRepository<FatSerie, Integer> {

	Page<FatSerie> findByDescricaoContainingIgnoreCase(String descricao, Pageable pageable);
}
