/*
 * Product repository with derived lookups by barcode and code, a page of active products, and a
 * JPQL search. The search left-joins brand and group, so products lacking either still appear when
 * that filter is null. In the search, texto "12" matches code 12 exactly and any description
 * containing "12", ignoring case.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatProduto;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FatProdutoRepository extends JpaRepository<FatProduto, Integer> {

	Optional<FatProduto> findProdutoByCodigobarra1AndDesativadoOrDesativadoIsNull(String codigobarra1,
			Boolean desativado);

	/**
	 * First product with that business code, or empty.
	 */
	Optional<FatProduto> findFirstByCodigo(Integer codigo);

	/**
	 * Leaves out rows where desativado is true or null.
	 */
	Page<FatProduto> findByDesativadoFalse(Pageable pageable);

	/**
	 * The text matches the description or the code; a null marca or grupo filters nothing, and
	 * deactivated products come only when asked for.
	 */
	@Query("select p from FatProduto p left join p.fatMarca m left join p.fatGrupoprodutos g"
			+ " where (upper(p.descricao) like upper(concat('%', :texto, '%')) or str(p.codigo) = :texto)"
			+ " and (:marca is null or m.id = :marca) and (:grupo is null or g.id = :grupo)"
			+ " and (:desativados = true or p.desativado = false)")
	Page<FatProduto> pesquisa(@Param("texto") String texto, @Param("marca") Integer fatMarcaId,
			@Param("grupo") Integer fatGrupoProdutoId, @Param("desativados") boolean desativados, Pageable pageable);
}
