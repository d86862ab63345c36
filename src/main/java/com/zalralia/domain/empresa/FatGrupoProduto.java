/*
 * Product group entity with a database-generated id and a description. The two one-argument
 * constructors build either a new group or a reference to an existing id.
 */
package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
public class FatGrupoProduto {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private String descricao;

	/**
	 * Id stays null, so saving inserts a row.
	 */
	public FatGrupoProduto(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * Description stays null.
	 */
	public FatGrupoProduto(Integer id) {
		this.id = id;
	}
}
