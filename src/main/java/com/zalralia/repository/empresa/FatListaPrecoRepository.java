/*
 * Repository for price lists with only the inherited CRUD operations.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatListaPreco;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatListaPrecoRepository extends JpaRepository<FatListaPreco, Integer> {
}
