/*
 * Price of a product in one table of a price list, with the date of its last change and the owning
 * filial. The embedded key makes each product, table and list triple unique.
 */
package com.zalralia.domain.empresa;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
public class FatProdutoPreco {

	@EmbeddedId
	private FatProdutoPrecoPK pk;

	private BigDecimal preco;

	private Date dataalteracao;

	@ManyToOne
	private CadFilial filial;

	/**
	 * Sets only the key. Price, date and filial stay null.
	 */
	public FatProdutoPreco(FatProdutoPrecoPK pk) {
		this.pk = pk;
	}
}
