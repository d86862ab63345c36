package com.zalralia.domain.empresa;

import java.io.Serializable;

import javax.persistence.Embeddable;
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

	@ManyToOne
	private FatDoctoC fatDoctoCId;

	@ManyToOne
	private FatProduto fatProdutoId;
}
