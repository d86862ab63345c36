/*
 * Repository for municipalities. The lookup by IBGE code skips districts and may return several
 * rows. The lookup by name and state ignores case in the name and returns null when nothing
 * matches.
 */
package com.zalralia.repository.padrao;

import com.zalralia.domain.padrao.CadMun;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CadMunRepository extends JpaRepository<CadMun, Integer> {

	List<CadMun> findByCodigoibgeAndDistritoFalse(Integer codigoibge);

	CadMun findFirstByMunicipioIgnoreCaseAndUf(String municipio, String uf);
}
