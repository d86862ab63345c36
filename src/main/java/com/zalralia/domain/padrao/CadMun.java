/*
 * Municipality entity with its IBGE code and state. distrito defaults to false, and lookups by
 * code skip rows marked as districts.
 */
package com.zalralia.domain.padrao;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class CadMun {

	@Id
	private Integer id;

	private Integer codigoibge;

	private String municipio;

	private String uf;

	private Boolean distrito = false;
}
