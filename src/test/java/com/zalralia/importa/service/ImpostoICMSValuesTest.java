/*
 * Builds the XML of one ICMS group per key of GRUPOS, reads it with DFPersister into the note
 * library's ICMS class, and checks what ImpostoICMSValues returns for it. Each test calls icms,
 * which wraps the group tags in orig 1 plus a CST or CSOSN and the group element, so GRUPOS is the
 * only data the tests share.
 */
package com.zalralia.importa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemModalidadeBCICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemModalidadeBCICMSST;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What each ICMS group of a note item gives the import and the mapping tree.
 */
class ImpostoICMSValuesTest {

	/**
	 * With a 10.00 reduction the base is 90.00, and 18.00 percent of it gives the 16.20 used as
	 * vICMS or vICMSOp in the groups; modBC 3 is expected back as VALOR_OPERACAO.
	 */
	static final String BASE = "<modBC>3</modBC><pRedBC>10.00</pRedBC><vBC>90.00</vBC><pICMS>18.00</pICMS>";

	/**
	 * modBCST 4 is expected back as MARGEM_VALOR_AGREGADO.
	 */
	static final String ST = "<modBCST>4</modBCST><vBCST>100.00</vBCST><pICMSST>18.00</pICMSST><vICMSST>1.80</vICMSST>";

	static final String RETIDO = "<vBCSTRet>50.00</vBCSTRet><vICMSSTRet>9.00</vICMSSTRet>";

	/**
	 * The tags of each group after orig and CST or CSOSN.
	 */
	static final Map<String, String> GRUPOS = Map.of(
			"51", BASE + "<vICMSOp>16.20</vICMSOp><pDif>50.00</pDif><vICMSDif>8.10</vICMSDif><vICMS>8.10</vICMS>",
			"60", RETIDO,
			"70", BASE + "<vICMS>16.20</vICMS>" + ST,
			"90", BASE + "<vICMS>16.20</vICMS>" + ST,
			"202", ST,
			"500", RETIDO,
			"900", BASE + "<vICMS>16.20</vICMS>" + ST + "<pCredSN>2.00</pCredSN><vCredICMSSN>1.80</vCredICMSSN>");

	static ImpostoICMSValues icms(String grupo) throws Exception {
		// Two-digit keys are CST groups and three-digit keys CSOSN groups, so "51" gives ICMS51
		// with CST and "202" gives ICMSSN202 with CSOSN.
		String tag = grupo.length() == 2 ? "ICMS" + grupo : "ICMSSN" + grupo;
		String cst = grupo.length() == 2 ? "<CST>" + grupo + "</CST>" : "<CSOSN>" + grupo + "</CSOSN>";
		return new ImpostoICMSValues(new DFPersister().read(NFNotaInfoItemImpostoICMS.class,
				"<ICMS><" + tag + "><orig>1</orig>" + cst + GRUPOS.get(grupo) + "</" + tag + "></ICMS>"));
	}

	@Test
	void everyGroupKeepsItsOrigin() throws Exception {
		for (String grupo : GRUPOS.keySet()) {
			// The orig 1 written by icms must come back as direct foreign import for every group.
			assertEquals(NFOrigem.ESTRANGEIRA_IMPORTACAO_DIRETA, icms(grupo).getOrigem(), grupo);
		}
	}

	@Test
	void deferredIcmsKeepsBaseRateAndAmounts() throws Exception {
		ImpostoICMSValues cst51 = icms("51");
		// Half of the 16.20 operation ICMS is deferred, which leaves 8.10 deferred and 8.10 due.
		assertEquals(List.of("10.00", "90.00", "18.00", "16.20", "50.00", "8.10", "8.10"),
				List.of(cst51.getPercentualReducaoBC(), cst51.getValorBaseCalculo(), cst51.getPercentualAliquota(),
						cst51.getValorICMSOperacao(), cst51.getPercentualDiferimento(),
						cst51.getValorICMSDiferimento(), cst51.getValorICMS()));
	}

	@Test
	void reducedAndOtherGroupsKeepModalitiesAndReduction() throws Exception {
		for (String grupo : List.of("70", "90", "900")) {
			ImpostoICMSValues values = icms(grupo);
			assertEquals(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO, values.getModalidadeBCICMS(), grupo);
			assertEquals(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO, values.getModalidadeBCICMSST(), grupo);
			assertEquals("10.00", values.getPercentualReducaoBC(), grupo);
		}
		assertEquals("2.00", icms("900").getPercentualAliquotaAplicavelCalculoCreditoSN());
		assertEquals("1.80", icms("900").getValorCreditoICMSSN());
		// Group 202 carries only the ST tags, so only the ST modality is checked for it.
		assertEquals(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO, icms("202").getModalidadeBCICMSST());
	}
}
