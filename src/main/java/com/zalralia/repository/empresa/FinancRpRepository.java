/*
 * Repository for installments. deleteByFatura runs inside a transaction, which Spring Data's
 * derived deletes need, and removes all installments of one document.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FinancRp;

import org.springframework.transaction.annotation.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FinancRpRepository extends JpaRepository<FinancRp, Integer> {

	@Transactional
	void deleteByFatura(int fatura);
}
