/*
 * Repository for document headers, with a lookup by NF-e access key that returns the first match
 * or empty.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatDoctoC;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatDoctoCRepository extends JpaRepository<FatDoctoC, Integer> {

	Optional<FatDoctoC> findFirstByNfechaveacesso(String nfechaveacesso);
}
