/*
 * Transaction entity with a caller-set id, a separate code and a description.
 */
package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class FatTransacao {

	@Id
	private Integer id;

	private Integer codigo;

	private String descricao;
}
