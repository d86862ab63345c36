package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Defaults of a filial: its price list and the two sale tables new products get a price in.
 */
@Data
@Entity
@NoArgsConstructor
public class FatParameter {

	@Id
	private Integer id;

	private Integer fatFilialPadrao;

	private Integer fatListaPrecoPadrao;

	private Integer fatTabelaVendaPadrao;

	private Integer fatTabelaVendaPadrao2;

	public FatParameter(Integer fatFilialPadrao, Integer fatListaPrecoPadrao) {
		this.fatFilialPadrao = fatFilialPadrao;
		this.fatListaPrecoPadrao = fatListaPrecoPadrao;
	}
}
