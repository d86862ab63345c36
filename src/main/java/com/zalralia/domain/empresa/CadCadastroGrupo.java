/*
 * JPA entity with an assigned, not generated, id and a description.
 */
package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class CadCadastroGrupo {

	@Id
	private Integer id;

	private String descricao;
}
