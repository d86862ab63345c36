package com.zalralia.domain.empresa;

import com.zalralia.domain.padrao.CadMun;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;

/**
 * csosnPadrao is the NF-e code of the filial's default ICMS situation, e.g. "102".
 */
@Data
@Entity
public class CadFilial {

	@Id
	private Integer id;

	private String nome;

	@ManyToOne
	private CadMun cadMun;

	private String csosnPadrao;
}
