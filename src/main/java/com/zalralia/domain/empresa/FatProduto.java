/*
 * Product entity holding identity, catalog links, tax classification codes and the vehicle data of
 * the NF-e 4.00 item model. Filial, units, brand and group are many-to-one links. Equality and
 * hash use only the id, so two unsaved products, both with id 0, compare equal. The vehicle enums
 * are stored by constant name.
 */
package com.zalralia.domain.empresa;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoEspecieVeiculo;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoCondicao;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoCondicaoChassi;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoTipoVeiculo;
import com.zalralia.domain.padrao.FatMarca;
import com.zalralia.domain.padrao.FatUnmedida;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Id 0 means not saved yet. Referencia holds the suppliers' codes, comma separated.
 */
@Data
@Entity
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class FatProduto {

	/**
	 * Primitive int, so a new instance holds 0 rather than null until IDENTITY generation assigns
	 * a value on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@EqualsAndHashCode.Include
	private int id;

	/**
	 * Business code, separate from id. findFirstByCodigo and the search's str(codigo) comparison
	 * match on it.
	 */
	private Integer codigo;

	private String descricao;

	private String tipo;

	private String referencia;

	private String codigobarra1;

	/**
	 * Starts false, so new products are active. The search query and findByDesativadoFalse keep
	 * only rows equal to false, which leaves out rows where this is null.
	 */
	private Boolean desativado = false;

	@ManyToOne
	private CadFilial filial;

	@ManyToOne
	private FatUnmedida cadUnidade1;

	@ManyToOne
	private FatUnmedida cadUnidadePadraoVenda;

	@ManyToOne
	private FatMarca fatMarca;

	@ManyToOne
	private FatGrupoProduto fatGrupoprodutos;

	private String classtipiCodigonbm;

	private String ncmTabela;

	private String cest;

	private String classfiscalId;

	private String classfiscalEntradaId;

	private String classtributariaId;

	private String classtributariaNaoContribuinteId;

	private String classorigemId;

	private String modalidadeBcIcms;

	private String modalidadeBcIcmsSt;

	private Integer aliquotasNormalId;

	private BigDecimal aliquotaCofins;

	private String cstCofins;

	private String cstPis;

	private String cstIpiEntrada;

	private String cstIpiSaida;

	private String potencia;

	private String cilindrada;

	private BigDecimal capacidadeMaximaTracao;

	private String distanciaEntreEixos;

	/**
	 * Saved as the constant's name, so renaming a library constant would leave stored rows
	 * unreadable. The same holds for the next three enum fields.
	 */
	@Enumerated(EnumType.STRING)
	private NFNotaInfoTipoVeiculo tipoVeiculo;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoEspecieVeiculo especieVeiculo;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoCondicaoChassi condicaoChassi;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoCondicao condicao;

	private Integer lotacao;

	private BigDecimal pesobruto;

	private BigDecimal pesoliquido;
}
