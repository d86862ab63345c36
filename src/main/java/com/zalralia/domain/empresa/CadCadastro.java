package com.zalralia.domain.empresa;

import com.zalralia.domain.padrao.CadMun;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;

/**
 * Customers, suppliers and carriers. CNPJ (inscricaoFederal) and CPF are kept masked and never
 * null: the side a record hasn't holds the zero mask.
 */
@Data
@Entity
public class CadCadastro {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private Integer codigo;

	private String pessoa;

	private Boolean cliente;

	private Boolean fornecedor;

	private Boolean transportador;

	private String razaoSocial;

	private String nomeFantasia;

	private String inscricaoFederal = "00.000.000/0000-00";

	private String cpf = "000.000.000-00";

	private String inscricaoEstadual;

	private String contribuinteIcms;

	private String cep;

	private String endereco;

	private String numero;

	private String complemento;

	private String bairro;

	@ManyToOne
	private CadMun cadMun;

	private String uf;

	private String email;

	@ManyToOne
	private CadCadastroGrupo cadCadastroGrupo;
}
