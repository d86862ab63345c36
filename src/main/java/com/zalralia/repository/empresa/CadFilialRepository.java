/*
 * Repository for CadFilial with only the inherited CRUD operations.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.CadFilial;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CadFilialRepository extends JpaRepository<CadFilial, Integer> {
}
