/*
 * Repository for product prices keyed by FatProdutoPrecoPK. findByPk returns the price for one
 * product, table and list, or empty.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatProdutoPreco;
import com.zalralia.domain.empresa.FatProdutoPrecoPK;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatProdutoPrecoRepository extends JpaRepository<FatProdutoPreco, FatProdutoPrecoPK> {

	Optional<FatProdutoPreco> findByPk(FatProdutoPrecoPK pk);
}
