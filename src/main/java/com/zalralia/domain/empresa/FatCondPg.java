package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

/**
 * Payment condition, chosen on import by its number of installments.
 */
@Data
@Entity
public class FatCondPg {

	@Id
	private Integer id;

	private String descricao;

	private Integer parcelas;
}
