/*
 * Repository for imported-note records, keyed by the access key string.
 */
package com.zalralia.repository.empresa;

import com.zalralia.domain.empresa.ImportaNotas;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ImportaNotasRepository extends JpaRepository<ImportaNotas, String> {
}
