/*
 * Repository for payment conditions. The installment-count lookup returns the first match, or null
 * when none exists.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatCondPg;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatCondPgRepository extends JpaRepository<FatCondPg, Integer> {

	FatCondPg findFirstByParcelas(Integer parcelas);
}
