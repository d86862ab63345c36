package com.zalralia.main;

import org.apache.commons.lang3.StringUtils;

/**
 * Masks for CPF, CNPJ and CEP. A value that hasn't the digits of the mask comes back unchanged.
 */
public final class MaskFieldUtil {

	private MaskFieldUtil() {
	}

	/**
	 * 11 digits give 000.000.000-00 and 14 give 00.000.000/0000-00.
	 */
	public static String cpfCnpjMask(String value) {
		if (StringUtils.isNumeric(value) && value.length() == 11) {
			return value.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		if (StringUtils.isNumeric(value) && value.length() == 14) {
			return value.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		}
		return value;
	}

	public static String getMaskCep(String value) {
		return StringUtils.isNumeric(value) && value.length() == 8 ? value.replaceFirst("(\\d{5})(\\d{3})", "$1-$2")
				: value;
	}
}
