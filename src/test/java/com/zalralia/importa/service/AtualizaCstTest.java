/*
 * Spring Boot tests of ImportacaoService.atualiza, which fills a blank FatProduto's tax
 * classifications from one note item. Each case sets csosn_padrao on cad_filial row 1 and builds
 * an item whose ICMS holds a single group. It then reads back the contributor and non-contributor
 * classification ids. The last case stores a Diretiva whose ICMS de-para entry is applied first.
 */
package com.zalralia.importa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImposto;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS00;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS20;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS60;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS90;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN101;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN500;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN900;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProduto;
import com.zalralia.TestData;
import com.zalralia.domain.empresa.Diretiva;
import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.main.App;
import com.zalralia.repository.empresa.DiretivaRepository;

import java.util.function.Consumer;

import javax.inject.Inject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The classification a new product gets from its note's ICMS situation and the filial's regime.
 */
@SpringBootTest(classes = App.class)
class AtualizaCstTest {

	@Inject
	ImportacaoService importacaoService;

	@Inject
	DiretivaRepository diretivaRepository;

	@Inject
	JdbcTemplate jdbc;

	/**
	 * Unsaved, with code 1, the transacaoCodigo that the Diretiva in the last test is stored with.
	 */
	FatTransacao transacao = new FatTransacao();

	@BeforeEach
	void setUp() {
		// limpa empties diretiva and diretiva_icms_de_para and resets csosn_padrao to 102, so only
		// the last test runs with a de-para table.
		TestData.limpa(jdbc);
		transacao.setCodigo(1);
	}

	static NFNotaInfoItem item(Consumer<NFNotaInfoItemImpostoICMS> grupo) {
		NFNotaInfoItemImpostoICMS icms = new NFNotaInfoItemImpostoICMS();
		// The consumer sets the one ICMS group under test before the ICMS is attached to the item.
		grupo.accept(icms);
		NFNotaInfoItemImposto imposto = new NFNotaInfoItemImposto();
		imposto.setIcms(icms);
		NFNotaInfoItemProduto produto = new NFNotaInfoItemProduto();
		// Code, NCM and CFOP are fixed; the last test checks that the NCM is copied to ncmTabela.
		produto.setCodigo("77");
		produto.setNcm("40123456");
		produto.setCfop("5102");
		NFNotaInfoItem item = new NFNotaInfoItem();
		item.setImposto(imposto);
		item.setProduto(produto);
		return item;
	}

	/**
	 * Contributor and non-contributor classification of a new product.
	 */
	String[] classifica(String csosnFilial, Consumer<NFNotaInfoItemImpostoICMS> grupo) {
		// The filial's regime is switched through its CSOSN default: these tests use 102 for a
		// Simples filial and 00 for a normal one.
		jdbc.update("UPDATE cad_filial SET csosn_padrao = ? WHERE id = 1", csosnFilial);
		FatProduto produto = importacaoService.atualiza(new FatProduto(), transacao, item(grupo));
		// Index 0 is the contributor classification and index 1 the non-contributor one.
		return new String[] { produto.getClasstributariaId(), produto.getClasstributariaNaoContribuinteId() };
	}

	@Test
	void simplesNoteForSimplesFilial() {
		assertEquals("102", classifica("102", i -> i.setIcmssn101(new NFNotaInfoItemImpostoICMSSN101()))[0]);
		// For SN500 the two differ: 500 for contributors and 102 for non-contributors.
		String[] sn500 = classifica("102", i -> i.setIcmssn500(new NFNotaInfoItemImpostoICMSSN500()));
		assertEquals("500", sn500[0]);
		assertEquals("102", sn500[1]);
		assertNull(classifica("102", i -> i.setIcmssn900(new NFNotaInfoItemImpostoICMSSN900()))[0]);
	}

	@Test
	void normalNoteForNormalFilial() {
		assertEquals("020", classifica("00", i -> i.setIcms20(new NFNotaInfoItemImpostoICMS20()))[1]);
	}

	@Test
	void normalNoteForSimplesFilial() {
		assertEquals("500", classifica("102", i -> i.setIcms60(new NFNotaInfoItemImpostoICMS60()))[0]);
		assertEquals("102", classifica("102", i -> i.setIcms00(new NFNotaInfoItemImpostoICMS00()))[0]);
		// ICMS90 gives no classification, as SN900 does for a Simples note.
		assertNull(classifica("102", i -> i.setIcms90(new NFNotaInfoItemImpostoICMS90()))[0]);
		assertEquals("020", classifica("102", i -> i.setIcms20(new NFNotaInfoItemImpostoICMS20()))[0]);
	}

	@Test
	void simplesNoteForNormalFilial() {
		assertEquals("010", classifica("00", i -> i.setIcmssn500(new NFNotaInfoItemImpostoICMSSN500()))[0]);
		assertEquals("101", classifica("00", i -> i.setIcmssn101(new NFNotaInfoItemImpostoICMSSN101()))[0]);
	}

	@Test
	void diretivaDeParaComesFirstAndCfopNcmAreSet() {
		Diretiva diretiva = new Diretiva();
		diretiva.setId(1);
		diretiva.setFilialId(1);
		diretiva.setTransacaoCodigo(1);
		diretiva.getIcmsDePara().put("000", "090");
		// The entry maps 000 to 090 for filial 1 and transaction code 1. An ICMS00 item then gets
		// 090 instead of the 102 that normalNoteForSimplesFilial shows without it.
		diretivaRepository.saveAndFlush(diretiva);

		FatProduto produto = importacaoService.atualiza(new FatProduto(), transacao,
				item(i -> i.setIcms00(new NFNotaInfoItemImpostoICMS00())));
		assertEquals("090", produto.getClasstributariaId());
		assertEquals("102", produto.getClassfiscalId());
		assertEquals("40123456", produto.getNcmTabela());
	}
}
