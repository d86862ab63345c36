package com.zalralia.domain.empresa;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A product's price in one table of a price list.
 */
@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class FatProdutoPrecoPK implements Serializable {

	@ManyToOne
	private FatProduto produto;

	private Integer tabela;

	@ManyToOne
	private FatListaPreco fatListaPreco;
}
