/*
 * Spring Boot tests of ImportacaoService against nfe1.xml, reread before each test, on a database
 * emptied by TestData.limpa that keeps transaction 1, series 1 and filial 1. The tests follow the
 * service's call order. importaNota records parties and groups items per emitente,
 * getProdutoAlternativoByNfNotaItem finds or starts an item's mapping, and importaProduto creates
 * the product behind it. importaLancamento writes the document, its items and installments, and
 * salvaVeiculosByNotas stores the vehicles. Results are checked through the returned entities and
 * row counts.
 */
package com.zalralia.importa.service;

import static com.zalralia.TestData.EMITENTE1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.zalralia.TestData;
import com.zalralia.domain.empresa.CadFilial;
import com.zalralia.domain.empresa.FatDoctoC;
import com.zalralia.domain.empresa.FatDoctoI;
import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.domain.empresa.ProdutoAlternativo;
import com.zalralia.domain.padrao.FatSerie;
import com.zalralia.main.App;
import com.zalralia.repository.empresa.CadFilialRepository;
import com.zalralia.repository.empresa.FatDoctoIRepository;
import com.zalralia.repository.empresa.FatTransacaoRepository;
import com.zalralia.repository.padrao.FatSerieRepository;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.inject.Inject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = App.class)
class ImportacaoServiceTest {

	@Inject
	ImportacaoService importacaoService;

	@Inject
	JdbcTemplate jdbc;

	@Inject
	FatTransacaoRepository fatTransacaoRepository;

	@Inject
	FatSerieRepository fatSerieRepository;

	@Inject
	CadFilialRepository cadFilialRepository;

	@Inject
	FatDoctoIRepository fatDoctoIRepository;

	NFNotaProcessada nota;

	FatTransacao transacao;

	FatSerie entrada;

	CadFilial filial;

	@BeforeEach
	void setUp() throws Exception {
		TestData.limpa(jdbc);
		// IMPLANTA is static, so it is set back to false before each test instead of keeping
		// whatever another test left.
		ImportacaoService.setIMPLANTA(false);
		nota = TestData.nota("nfe1.xml");
		transacao = fatTransacaoRepository.findById(1).get();
		entrada = fatSerieRepository.findById(1).get();
		filial = cadFilialRepository.findById(1).get();
	}

	int count(String table) {
		// The argument follows FROM directly, so a WHERE clause can ride along with the table
		// name.
		return jdbc.queryForObject("SELECT count(*) FROM " + table, Integer.class);
	}

	@Test
	void importaNotaGroupsItemsPerEmitenteAndStoresEachPartyOnce() {
		Map<String, TreeSet<NFNotaInfoItem>> map = new HashMap<>();
		assertTrue(importacaoService.importaNota(nota, map, entrada, 1));
		// Importing the same note twice into the same map still succeeds, and adds no second key
		// and no duplicate party rows.
		assertTrue(importacaoService.importaNota(nota, map, entrada, 1));

		assertEquals(List.of(EMITENTE1), List.copyOf(map.keySet()));
		// items 1 and 3 share code and barcode
		assertEquals(2, map.get(EMITENTE1).size());
		assertEquals(1, count("cad_cadastro WHERE inscricao_federal = '11.222.333/0001-81'"));
		assertEquals(1, count("cad_cadastro WHERE cpf = '123.456.789-09'"));
	}

	@Test
	void importaProdutoCreatesTheProductAndStoresTheMapping() {
		NFNotaInfoItem item = nota.getNota().getInfo().getItens().get(0);
		ProdutoAlternativo alternativo = importacaoService.getProdutoAlternativoByNfNotaItem(item, EMITENTE1);
		// An id of 0 means no mapping is stored yet for this item and emitente.
		assertEquals(0, alternativo.getId());

		FatProduto produto = importacaoService.importaProduto(alternativo, transacao, entrada, new Date(), false)
				.getProduto();

		assertEquals("PARAFUSO SEXTAVADO 10MM", produto.getDescricao());
		assertEquals(produto.getId(), jdbc.queryForObject("SELECT codigo FROM fat_produto", Integer.class));
		assertEquals("UN", produto.getCadUnidade1().getId());
		assertEquals("IMPORTACAO XML", produto.getFatGrupoprodutos().getDescricao());
		assertEquals("73181500", produto.getNcmTabela());
		assertEquals("1001", produto.getReferencia());
		assertEquals("7891000000014", produto.getCodigobarra1());
		assertEquals(2, count("fat_produto_preco WHERE produto_id = " + produto.getId()));

		ProdutoAlternativo again = importacaoService.getProdutoAlternativoByNfNotaItem(item, EMITENTE1);
		assertNotEquals(0, again.getId());
		// The second lookup returns the stored mapping, which points at the product just created.
		assertEquals(produto.getId(), again.getProduto().getId());

		NFNotaInfoItem moto = nota.getNota().getInfo().getItens().get(1);
		importacaoService.importaProduto(importacaoService.getProdutoAlternativoByNfNotaItem(moto, EMITENTE1), transacao,
				entrada, new Date(), false);
		// The motorcycle reuses the IMPORTACAO XML group, so one group row remains.
		assertEquals(1, count("fat_grupo_produto"));
	}

	@Test
	void barcodeUsedByAnotherSupplierProductIsNotTaken() {
		List<NFNotaInfoItem> itens = nota.getNota().getInfo().getItens();
		importacaoService.importaProduto(importacaoService.getProdutoAlternativoByNfNotaItem(itens.get(0), EMITENTE1),
				transacao, entrada, new Date(), false);
		// its product's barcode changed since, so another code with the same barcode finds no product
		jdbc.update("UPDATE fat_produto SET codigobarra1 = '123'");
		NFNotaInfoItem outro = itens.get(2);
		// nota is reread in setUp, so changing this item's code stays within this test; the item
		// keeps the barcode of item 1.
		outro.getProduto().setCodigo("9999");

		FatProduto produto = importacaoService.importaProduto(
				importacaoService.getProdutoAlternativoByNfNotaItem(outro, EMITENTE1), transacao, entrada, new Date(),
				false).getProduto();
		assertNull(produto.getCodigobarra1());
	}

	@Test
	void importaLancamentoStoresTheDocumentOnce() {
		// the screen imports the parties when it opens the note
		importacaoService.importaNota(nota, new HashMap<>(), entrada, 1);
		FatDoctoC doctoC = importacaoService.importaLancamento(nota, transacao, entrada, filial);

		// BigDecimal compareTo is used because equals also compares scale, so 12037.00 must match
		// whatever scale the service stores.
		assertEquals(0, new BigDecimal("12037.00").compareTo(doctoC.getValortotalDocto()));
		assertEquals(1234L, doctoC.getNumeroDocto());
		assertEquals("11.222.333/0001-81", doctoC.getCnpjCpf());
		assertEquals(2, doctoC.getFatCondPg().getParcelas());

		List<FatDoctoI> itens = fatDoctoIRepository.findByIdFatDoctoCId(doctoC);
		assertEquals(2, itens.size());
		// The screw's two note lines, 10 and 4 units, are merged into one item of 14 units
		// totalling 37.00, that is 25.00 plus 12.00.
		FatDoctoI parafuso = itens.stream().filter(i -> i.getQtde().compareTo(new BigDecimal("14")) == 0).findFirst()
				.get();
		assertEquals(0, new BigDecimal("37.00").compareTo(parafuso.getValorTotal()));
		// (10 x 2.50 + 4 x 3.00) / 14
		assertEquals(0, new BigDecimal("2.642857").compareTo(parafuso.getValorUnitario()));
		// both items' rates, not their sum
		assertEquals(0, new BigDecimal("7.60").compareTo(parafuso.getCofinsPerc()));
		assertEquals(0, new BigDecimal("5.00").compareTo(parafuso.getIpiPercentual()));

		// Each installment's docto carries note number 1234 and its parcel out of 2, and the rows
		// are ordered by parcel.
		assertEquals(List.of("1 - 1234 - 1/2", "1 - 1234 - 2/2"),
				jdbc.queryForList("SELECT docto FROM financ_rp WHERE tipo = 'P' ORDER BY parcela", String.class));
		assertEquals(true, jdbc.queryForObject("SELECT imported FROM importa_notas", Boolean.class));

		// Repeating importaLancamento leaves one header and two items, so a document already
		// stored is not written again.
		importacaoService.importaLancamento(nota, transacao, entrada, filial);
		assertEquals(1, count("fat_doctoc"));
		assertEquals(2, count("fat_doctoi"));
	}

	@Test
	void importaLancamentoFilesTheDocumentUnderTheGivenFilial() {
		// limpa doesn't truncate cad_filial, so ON CONFLICT DO NOTHING lets the insert run again
		// when filial 2 is already there.
		jdbc.update("INSERT INTO cad_filial (id, nome, cad_mun_id) VALUES (2, 'FILIAL 2', 1) ON CONFLICT DO NOTHING");
		importacaoService.importaNota(nota, new HashMap<>(), entrada, 1);
		importacaoService.importaLancamento(nota, transacao, entrada, cadFilialRepository.findById(2).get());
		assertEquals(2, jdbc.queryForObject("SELECT filial_id FROM fat_doctoc", Integer.class));
	}

	@Test
	void aFailureBeforeTheHeaderIsSavedFilesNoInstallment() {
		// A null freight mode makes importaLancamento fail before the header is saved. The call
		// still returns normally, and the test then finds no header, no installments and an
		// importa_notas row left with imported false.
		nota.getNota().getInfo().getTransporte().setModalidadeFrete(null);
		importacaoService.importaLancamento(nota, transacao, entrada, filial);
		assertEquals(0, count("fat_doctoc"));
		assertEquals(0, count("financ_rp"));
		assertEquals(false, jdbc.queryForObject("SELECT imported FROM importa_notas", Boolean.class));
	}

	@Test
	void veiculosAreStored() {
		// Saving the same note's vehicles twice keeps one row per plate.
		importacaoService.salvaVeiculosByNotas(List.of(nota.getNota()));
		importacaoService.salvaVeiculosByNotas(List.of(nota.getNota()));
		assertEquals(1, count("cad_veiculo WHERE placa = 'ABC1D23'"));

		importacaoService.importaLancamento(nota, transacao, entrada, filial);
		// Once the document is imported, the vehicle row found by its chassis belongs to filial 1
		// and points at a product.
		assertEquals(1, count("cad_veiculo WHERE chassi = '9C2KC1670PR123456' AND filial_id = 1 AND fat_produto_id IS NOT NULL"));
	}
}
