/*
 * Embedded id pairing a document header with a product, so a product can appear at most once per
 * header. Lombok's equals and hashCode compare both fields.
 */
package com.zalralia.domain.empresa;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A document line is keyed by its document and its product.
 */
@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class FatDoctoIPK implements Serializable {

	/**
	 * Stored in column fat_doctoc_id. FatDoctoIRepository lists a header's lines by this field.
	 */
	@ManyToOne
	@JoinColumn(name = "fat_doctoc_id")
	private FatDoctoC fatDoctoCId;

	@ManyToOne
	@JoinColumn(name = "fat_produto_id")
	private FatProduto fatProdutoId;
}
