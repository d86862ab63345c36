/*
 * Price table entity keyed by list and table number. FatListaPrecoTabelaQueryService looks one up
 * by this pair and otherwise falls back to the list's lowest table.
 */
package com.zalralia.domain.empresa;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A price table of a price list.
 */
@Data
@Entity
public class FatListaPrecoTabela {

	@EmbeddedId
	private FatListaPrecoTabelaPK id;

	private String descricao;

	@Data
	@Embeddable
	@NoArgsConstructor
	@AllArgsConstructor
	public static class FatListaPrecoTabelaPK implements Serializable {

		/**
		 * Derived queries reach this as IdListaId.
		 */
		private Integer listaId;

		private Integer tabelaId;
	}
}
