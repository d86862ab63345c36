/*
 * Repository for brands with a paged search. A row matches when its description contains the text,
 * ignoring case, or when its id equals the given id.
 */
package com.zalralia.repository.padrao;

import com.zalralia.domain.padrao.FatMarca;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatMarcaRepository extends JpaRepository<FatMarca, Integer> {

	Page<FatMarca> findByDescricaoContainingIgnoreCaseOrId(String descricao, Integer id, Pageable pageable);
}
