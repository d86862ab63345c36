package com.zalralia.def;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * ICMS situations: the CSTs of the normal regime and the CSOSNs of the Simples Nacional. The
 * value is the code as the NF-e writes it, the Jkaw3 code its 3-digit form, and the other one its
 * counterpart in the other regime.
 */
public enum CST_ICMS {
	ICMS_000("00", "CSOSN_102"),
	ICMS_010("10", "CSOSN_202"),
	ICMS_020("20", "CSOSN_102"),
	ICMS_030("30", "CSOSN_202"),
	ICMS_040("40", "CSOSN_103"),
	ICMS_051("51", "CSOSN_900"),
	ICMS_060("60", "CSOSN_500"),
	ICMS_070("70", "CSOSN_202"),
	ICMS_090("90", "CSOSN_900"),
	CSOSN_101("101", "ICMS_000"),
	CSOSN_102("102", "ICMS_000"),
	CSOSN_103("103", "ICMS_040"),
	CSOSN_201("201", "ICMS_010"),
	CSOSN_202("202", "ICMS_010"),
	CSOSN_500("500", "ICMS_060"),
	CSOSN_900("900", "ICMS_090");

	private final String valor;

	private final String outro;

	CST_ICMS(String valor, String outro) {
		this.valor = valor;
		this.outro = outro;
	}

	public String getValor() {
		return valor;
	}

	public String getJkaw3Cod() {
		return StringUtils.leftPad(valor, 3, '0');
	}

	public boolean isSimples() {
		return name().startsWith("CSOSN");
	}

	public static CST_ICMS getByValor(String valor) {
		return Arrays.stream(values()).filter(cst -> cst.valor.equals(valor)).findFirst().orElse(null);
	}

	public static CST_ICMS getByJkaw3Cod(String jkaw3Cod) {
		return Arrays.stream(values()).filter(cst -> cst.getJkaw3Cod().equals(jkaw3Cod)).findFirst().orElse(null);
	}

	public static CST_ICMS getOutro(CST_ICMS cst) {
		return cst == null ? null : valueOf(cst.outro);
	}

	public static boolean equals(CST_ICMS cst, CST_ICMS... csts) {
		return ArrayUtils.contains(csts, cst);
	}
}
