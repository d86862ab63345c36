/*
 * Two-constant enum, ENTRADA or SAIDA, with no fields or methods.
 */
package com.zalralia.def;

public enum NaturezaFat {
	ENTRADA, SAIDA
}
