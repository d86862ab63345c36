/*
 * JPA entity for a document header. It links to the filial, transacao, series, party, payment
 * condition, price list and carrier, and keeps series and NF-e data as text, the document's tax
 * and value totals, and the full XML in text columns. Equality and hashCode use only controle.
 * toString leaves out both XML columns so that logging a header does not print whole documents.
 */
package com.zalralia.domain.empresa;

import com.zalralia.domain.padrao.FatSerie;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Header of a document. Controle 0 means not saved yet.
 */
@Data
@Entity
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(exclude = { "nfexml", "nfexmldistribuicao" })
public class FatDoctoC {

	// As a primitive int it is 0 until the database fills it on insert. Since equality uses only
	// this field, all unsaved headers are equal to each other, and a header's hash changes once it
	// is saved.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@EqualsAndHashCode.Include
	private int controle;

	@ManyToOne
	private CadFilial filial;

	@ManyToOne
	private FatTransacao fatTransacao;

	// Mapped to an explicit fat_serie_id column, which keeps it apart from the serieId text column
	// below.
	@ManyToOne
	@JoinColumn(name = "fat_serie_id")
	private FatSerie serie;

	// A text column separate from the serie relation; nothing in this class keeps the two in step.
	private String serieId;

	private String serieNatureza;

	private String seriedoctoCodigo;

	private Integer tipolcto;

	private Integer statuslcto;

	private Long numeroDocto;

	private Date emissao;

	private Date dataentradasaida;

	private Time horaalteracao;

	@ManyToOne
	private CadCadastro cadCadastro;

	private String nome;

	private String cnpjCpf;

	private Integer cadastroVendedorId;

	@ManyToOne
	private FatCondPg fatCondPg;

	@ManyToOne
	private FatListaPreco fatListaPreco;

	private Integer fatListaPrecoTabelaId;

	private String nfechaveacesso;

	private String nferefChaveacesso;

	private String nfecstat;

	private String nfemodelo;

	// A text column has no length limit, so a whole XML fits.
	@Column(columnDefinition = "text")
	private String nfexml;

	@Column(columnDefinition = "text")
	private String nfexmldistribuicao;

	private BigDecimal icmsBasecalculo;

	private BigDecimal icmsValor;

	private BigDecimal icmssubstBasecalculo;

	private BigDecimal icmssubstValor;

	private BigDecimal icmsDesonValor;

	private BigDecimal ipiValor;

	private BigDecimal pisValor;

	private BigDecimal cofinsValor;

	private BigDecimal despesaValor;

	private BigDecimal descontoValor;

	private BigDecimal descontodoctoValor;

	private BigDecimal freteValor;

	private BigDecimal seguroValor;

	private BigDecimal totalprodutos;

	private BigDecimal valortotalDocto;

	@Column(columnDefinition = "text")
	private String dadosadicionais;

	@Column(columnDefinition = "text")
	private String dadosadicionaiscontribuinte;

	private String frete;

	private String marca;

	private String especie;

	private BigDecimal volumes;

	private BigDecimal pesobruto;

	private BigDecimal pesoliquido;

	@ManyToOne
	private CadCadastro cadCadastroTransp;

	private String transpPlacaveiculo;

	private String transpUfveiculo;

	// Only the vehicle's id, not a relation, so no CadVeiculo is loaded with the header.
	private Integer cadVeiculoId;
}
