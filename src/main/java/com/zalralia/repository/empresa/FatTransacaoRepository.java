/*
 * Repository for transactions with a paged search that matches descriptions containing the text,
 * ignoring case. An empty text matches every row that has a description.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatTransacao;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatTransacaoRepository extends JpaRepository<FatTransacao, Integer> {

	Page<FatTransacao> findByDescricaoContainingIgnoreCase(String descricao, Pageable pageable);
}
