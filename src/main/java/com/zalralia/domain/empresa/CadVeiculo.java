/*
 * JPA entity for a vehicle, keyed by a generated id. It holds the vehicle data a NF-e item can
 * carry, with the NF-e library's enums stored by name, and links to a filial and a product. merge
 * folds another instance into this one by copying only the properties whose value in the other is
 * not null. Repeated merges therefore fill in data without wiping what earlier ones set.
 */
package com.zalralia.domain.empresa;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoCombustivelTipo;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoEspecieVeiculo;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoCondicao;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoCondicaoChassi;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoRestricao;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemProdutoVeiculoTipoOperacao;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoTipoVeiculo;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoVeiculoCor;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

@Data
@Entity
@NoArgsConstructor
public class CadVeiculo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private String placa;

	private String descricaoVeiculo;

	private String chassi;

	private String codigoCor;

	private String descricaoCor;

	/**
	 * Stored by constant name, so reordering the library enum keeps stored rows valid, while
	 * renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	private NFNotaInfoVeiculoCor corDENATRAN;

	private String numeroSerie;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoCombustivelTipo tipoCombustivel;

	private String numeroMotor;

	private String tipoPintura;

	private String codigoMarcaModelo;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoRestricao restricao;

	private String potencia;

	private String cilindrada;

	private String distanciaEntreEixos;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoTipoVeiculo tipoVeiculo;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoEspecieVeiculo especieVeiculo;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoCondicaoChassi condicaoChassi;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoCondicao condicao;

	@Enumerated(EnumType.STRING)
	private NFNotaInfoItemProdutoVeiculoTipoOperacao tipoOperacao;

	private Integer lotacao;

	private BigDecimal capacidadeMaximaTracao;

	private BigDecimal pesoBruto;

	private BigDecimal pesoLiquido;

	private Integer ano;

	private Integer modelo;

	/**
	 * Holds only the owner's id, not a relation, so JPA loads no cadastro with the vehicle.
	 */
	private Integer cadCadastroIdProprietario;

	@ManyToOne
	private CadFilial filial;

	@ManyToOne
	private FatProduto fatProduto;

	/**
	 * Leaves id null so that the database assigns it on insert; only placa is set.
	 */
	public CadVeiculo(String placa) {
		this.placa = placa;
	}

	/**
	 * Copies the other's non-null fields onto this one.
	 */
	public CadVeiculo merge(CadVeiculo other) {
		// The wrapper reads every property of other. The names whose value is null form the ignore
		// list for copyProperties. For example, if other has placa set and chassi null, this
		// instance takes the new placa and keeps its own chassi. A non-null id on other is copied
		// too.
		BeanWrapper source = new BeanWrapperImpl(other);
		BeanUtils.copyProperties(other, this, Arrays.stream(source.getPropertyDescriptors())
				.map(PropertyDescriptor::getName).filter(name -> source.getPropertyValue(name) == null)
				.toArray(String[]::new));
		// Returns this so that the call can be chained or saved directly.
		return this;
	}
}
