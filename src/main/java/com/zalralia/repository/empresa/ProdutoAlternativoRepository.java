/*
 * Repository for supplier item mappings, found by the unique alternative code or by barcode. The
 * single-result barcode lookup fails if several mappings share a barcode.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.ProdutoAlternativo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProdutoAlternativoRepository extends JpaRepository<ProdutoAlternativo, Integer> {

	Optional<ProdutoAlternativo> findByCodigoAlternativo(String codigoAlternativo);

	Optional<ProdutoAlternativo> findByCodigoDeBarras(String codigoDeBarras);
}
