package com.zalralia.domain.empresa;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The mapping of a supplier's item to a product. codigoAlternativo is the supplier key plus the
 * item's code and barcode; itemNaNota keeps the item's XML, item is the parsed item of the note at
 * hand. Id 0 means not stored yet.
 */
@Data
@Entity
@NoArgsConstructor
public class ProdutoAlternativo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	@ManyToOne
	private FatProduto produto;

	@Column(unique = true)
	private String codigoAlternativo;

	private String codigoDeBarras;

	@Transient
	private NFNotaInfoItem item;

	@Column(columnDefinition = "text")
	private String itemNaNota;

	private String produtoDesc;

	public ProdutoAlternativo(FatProduto produto, String codigoAlternativo, String codigoDeBarras, NFNotaInfoItem item,
			String itemNaNota, String produtoDesc) {
		this.produto = produto;
		this.codigoAlternativo = codigoAlternativo;
		this.codigoDeBarras = codigoDeBarras;
		this.item = item;
		this.itemNaNota = itemNaNota;
		this.produtoDesc = produtoDesc;
	}
}
