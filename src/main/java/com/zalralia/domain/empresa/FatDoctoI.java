/*
 * JPA entity for a line of a document, keyed by an embedded FatDoctoIPK made from the header and
 * product given to its constructor. The line holds quantity, unit and total values, discounts,
 * per-line taxes, manual-entry flags and vehicle data, with NF-e library enums stored by name. The
 * no-argument constructor exists for JPA and leaves the key null.
 */
package com.zalralia.domain.empresa;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoCombustivelTipo;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoRestricao;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoTipoOperacao;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaMotivoDesoneracaoICMS;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A document line. Items of a note that resolve to the same product add up on one line, so the
 * totals and the quantity start at zero. Quantities and unit values keep 6 decimals.
 */
@Data
@Entity
@NoArgsConstructor
public class FatDoctoI {

	/**
	 * The composite key has no generated value, so it must be set before saving, which the
	 * two-argument constructor does.
	 */
	@EmbeddedId
	private FatDoctoIPK id;

	private Integer ordemdigitacao;

	private Long seqInclusao;

	private Date datainclusao;

	private Time horainclusao;

	private Time horaalteracao;

	/**
	 * Precision 19 with scale 6 leaves 13 digits before the decimal point.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal qtde = BigDecimal.ZERO;

	@Column(precision = 19, scale = 6)
	private BigDecimal valorUnitario = BigDecimal.ZERO;

	@Column(precision = 19, scale = 6)
	private BigDecimal valorUnitarioLiquido = BigDecimal.ZERO;

	private BigDecimal valorTotal = BigDecimal.ZERO;

	private BigDecimal valorTotalLiquido = BigDecimal.ZERO;

	/**
	 * Unlike quantity and values, the discounts have no initial value and stay null unless they
	 * are set.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal descPercUnitario;

	@Column(precision = 19, scale = 6)
	private BigDecimal descValorUnitario;

	private BigDecimal totalDespAces;

	private BigDecimal totalFrete;

	private BigDecimal totalSeguro;

	private BigDecimal cofinsPerc;

	private BigDecimal cofinsValor;

	private BigDecimal cofinsBasecalculo;

	private BigDecimal ipiBasecalculo;

	private BigDecimal ipiPercentual;

	private BigDecimal ipiValor;

	private BigDecimal icmsSubstValor;

	private BigDecimal icmsDesonValor;

	@Enumerated(EnumType.STRING)
	private NFNotaMotivoDesoneracaoICMS icmsMotDes;

	/**
	 * Boolean wrappers, so null is a third state distinct from false.
	 */
	private Boolean ipiDigitacaomanual;

	private Boolean icmsDigitacaomanual;

	private Boolean funruralDigitacaomanual;

	private Boolean irfDigitacaomanual;

	private Boolean issDigitacaomanual;

	@Column(columnDefinition = "text")
	private String infAdProd;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoTipoOperacao tipoOperacao;

	private String chassi;

	private String codigoCor;

	private String descricaoCor;

	private String numeroSerie;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoCombustivelTipo tipoCombustivel;

	private String numeroMotor;

	private Integer anoFabricacao;

	private Integer anoModeloFabricacao;

	private String tipoPintura;

	private String codigoMarcaModelo;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoRestricao restricao;

	/**
	 * Sets only the key; quantity and values keep their zero start and every other field stays
	 * null.
	 */
	public FatDoctoI(FatDoctoC fatDoctoC, FatProduto fatProduto) {
		this.id = new FatDoctoIPK(fatDoctoC, fatProduto);
	}
}
