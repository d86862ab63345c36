/*
 * Brand entity with a caller-set id and a description.
 */
package com.zalralia.domain.padrao;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class FatMarca {

	@Id
	private Integer id;

	private String descricao;
}
