package com.zalralia.domain.empresa;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

/**
 * One row per imported note, keyed by its access key.
 */
@Data
@Entity
public class ImportaNotas {

	@Id
	private String notaId;

	private boolean imported;
}
