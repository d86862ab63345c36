package com.zalralia.domain.padrao;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

/**
 * Natureza is a NaturezaFat name, "ENTRADA" or "SAIDA".
 */
@Data
@Entity
public class FatSerie {

	@Id
	private Integer id;

	private String codigo;

	private String descricao;

	private String natureza;

	private String serieModelo;
}
