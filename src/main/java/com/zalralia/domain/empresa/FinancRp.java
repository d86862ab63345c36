/*
 * Installment entity tied to a registration record, holding amounts and dates. The ids of carrier,
 * charge type, seller and filial are kept as plain integers rather than links.
 */
package com.zalralia.domain.empresa;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An installment to receive ("R") or to pay ("P"); fatura is the controle of its document.
 */
@Data
@Entity
@NoArgsConstructor
public class FinancRp {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@ManyToOne
	private CadCadastro cadCadastro;

	private String duplicata;

	private Date emissao;

	/**
	 * Primitive int. FinancRpRepository.deleteByFatura removes every installment sharing this
	 * value.
	 */
	private int fatura;

	private String tipo;

	private int parcela;

	private BigDecimal valorTotal;

	/**
	 * The constructor does not set this, so it stays null until a caller fills it.
	 */
	private BigDecimal valorSaldo;

	private Date vencimento;

	private String docto;

	private Integer portadorId;

	private Integer tipocobrancaId;

	private Integer vendedorId;

	private Integer cadFilialId;

	/**
	 * Fills what a new installment needs. The id stays null for generation, and the balance and
	 * optional ids stay null.
	 */
	public FinancRp(CadCadastro cadCadastro, String duplicata, Date emissao, int fatura, String tipo, int parcela,
			BigDecimal valorTotal, Date vencimento) {
		this.cadCadastro = cadCadastro;
		this.duplicata = duplicata;
		this.emissao = emissao;
		this.fatura = fatura;
		this.tipo = tipo;
		this.parcela = parcela;
		this.valorTotal = valorTotal;
		this.vencimento = vencimento;
	}
}
