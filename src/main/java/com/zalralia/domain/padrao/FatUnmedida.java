/*
 * Unit of measure entity keyed by a string code that the caller chooses, not a generated number.
 */
package com.zalralia.domain.padrao;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class FatUnmedida {

	@Id
	private String id;

	private String descricao;
}
