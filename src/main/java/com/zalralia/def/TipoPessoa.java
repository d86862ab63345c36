/*
 * Two-constant enum, FISICA or JURIDICA, with no fields or methods.
 */
package com.zalralia.def;

public enum TipoPessoa {
	FISICA, JURIDICA
}
