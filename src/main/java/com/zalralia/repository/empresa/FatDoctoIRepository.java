/*
 * Repository for document lines keyed by FatDoctoIPK. findByIdFatDoctoCId lists every line whose
 * embedded key points at the given header.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.FatDoctoC;
import com.zalralia.domain.empresa.FatDoctoI;
import com.zalralia.domain.empresa.FatDoctoIPK;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FatDoctoIRepository extends JpaRepository<FatDoctoI, FatDoctoIPK> {

	List<FatDoctoI> findByIdFatDoctoCId(FatDoctoC fatDoctoC);
}
