package com.zalralia.domain.empresa;

import com.zalralia.def.CST_ICMS;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;

import lombok.Data;

/**
 * Tax directive of a transaction in a filial. icmsDePara maps the 3-digit code of a note's ICMS
 * situation to the internal code a new product gets.
 */
@Data
@Entity
public class Diretiva {

	@Id
	private Integer id;

	private Integer filialId;

	private Integer transacaoCodigo;

	@ElementCollection(fetch = FetchType.EAGER)
	@MapKeyColumn(name = "cst")
	@Column(name = "cst_de_para")
	private Map<String, String> icmsDePara = new HashMap<>();

	/**
	 * Blank when the directive maps nothing for that situation.
	 */
	public String getICMSDePara(CST_ICMS cst) {
		return icmsDePara.getOrDefault(cst.getJkaw3Cod(), "");
	}
}
