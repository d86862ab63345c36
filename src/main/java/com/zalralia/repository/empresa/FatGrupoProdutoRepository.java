/*
 * Repository for product groups. The lookup by exact description returns a list, since the entity
 * does not force descriptions to be unique.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatGrupoProduto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatGrupoProdutoRepository extends JpaRepository<FatGrupoProduto, Integer> {

	List<FatGrupoProduto> findByDescricao(String descricao);
}
