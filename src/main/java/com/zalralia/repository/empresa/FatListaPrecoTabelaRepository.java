/*
 * Repository for price tables by composite key. Its derived query returns the table with the
 * lowest number in a list, which callers use as a fallback.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatListaPrecoTabela;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatListaPrecoTabelaRepository extends JpaRepository<FatListaPrecoTabela, FatListaPrecoTabela.FatListaPrecoTabelaPK> {

	Optional<FatListaPrecoTabela> findFirstByIdListaIdOrderByIdTabelaId(Integer listaId);
}
