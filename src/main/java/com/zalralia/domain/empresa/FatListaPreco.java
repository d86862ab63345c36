/*
 * Price list entity whose id is set by the caller, not generated.
 */
package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class FatListaPreco {

	@Id
	private Integer id;

	private String descricao;
}
