/*
 * Spring Boot tests that open synthetic notes on the shared import screen, on the FX thread, and
 * check three things: the mapping tree, the dialogs the screen raises and the rows actionSave
 * writes. Each test starts from a database emptied by TestData.limpa and a controller with no
 * notes, transaction or series. Dialogs are read back with TestData.closeDialog, which also closes
 * them.
 */
package com.zalralia.core.ui.controller;

import static com.zalralia.TestData.EMITENTE1;
import static com.zalralia.TestData.closeDialog;
import static com.zalralia.TestData.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralia.TestData;
import com.zalralia.core.ui.ImportaView;
import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.main.App;
import com.zalralia.repository.empresa.FatTransacaoRepository;
import com.zalralia.repository.padrao.FatSerieRepository;
import com.zalralia.service.FatProdutoCommandService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import javax.inject.Inject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The import screen as the program loads it, driven through its controller.
 */
@SpringBootTest(classes = App.class)
class ImportaControllerTest {

	@Inject
	ImportaView importaView;

	@Inject
	JdbcTemplate jdbc;

	@Inject
	FatTransacaoRepository fatTransacaoRepository;

	@Inject
	FatSerieRepository fatSerieRepository;

	@Inject
	FatProdutoCommandService fatProdutoCommandService;

	ImportaController importa;

	@BeforeEach
	void setUp() throws Exception {
		TestData.limpa(jdbc);
		importa = fx(() -> {
			TestData.show(importaView.getView());
			ImportaController controller = (ImportaController) importaView.getController();
			controller.getNotas().clear();
			// Transaction and series are cleared too, because the controller is shared between
			// tests and the missing-series test needs neither carried over.
			controller.setFatTransacao(null);
			controller.setFatSerie(null);
			return controller;
		});
	}

	List<TreeItem<ImportaController.StringList>> grupos() {
		return importa.getImportaProdutoLookupController().getTreeTable().getRoot().getChildren();
	}

	int count(String table) {
		// The argument is pasted straight after FROM, so it may carry a WHERE clause, as in
		// count("importa_notas WHERE imported").
		return jdbc.queryForObject("SELECT count(*) FROM " + table, Integer.class);
	}

	@Test
	void notesOpenGroupedPerEmitenteAndATextFileIsRefused() throws Exception {
		// The file has a .xml name but holds plain text, so it is refused for its content, not its
		// extension.
		File texto = Files.writeString(Files.createTempFile("nota", ".xml"), "não é uma nota").toFile();
		String aviso = fx(() -> {
			importa.abrir(List.of(TestData.file("nfe1.xml"), TestData.file("nfe2.xml"), texto));
			return closeDialog();
		});
		assertTrue(aviso.contains(texto.getName()), aviso);
		// Only the two real notes are listed. The tree has one group per emitente in file order,
		// each keyed by CNPJ and CPF joined with a dash.
		assertEquals(2, importa.getNotasList().getItems().size());
		assertEquals(List.of(EMITENTE1, "11.444.777/0001-61-000.000.000-00"),
				grupos().stream().map(g -> g.getValue().getId()).collect(Collectors.toList()));
		TreeItem<ImportaController.StringList> item = grupos().get(0).getChildren().get(0);
		assertFalse(item.getValue().getBlocked().get());
		// A fresh item has no stored mapping, so it is editable and highlighted.
		assertEquals(ImportaController.StringList.HIGHLIGHT_STYLE, item.getValue().getStyle().get());
	}

	@Test
	void importaMapsByHandCreatesTheRestAndBlocksTheRows() throws Exception {
		// A product with code 500 is stored before the import, so the motorcycle can be mapped to
		// it instead of getting a new product.
		FatProduto existente = new FatProduto();
		existente.setCodigo(500);
		existente.setDescricao("MOTO JA CADASTRADA");
		int existenteId = fatProdutoCommandService.saveOrUpdate(existente).getId();

		fx(() -> {
			importa.abrir(List.of(TestData.file("nfe1.xml")));
			importa.setFatTransacao(fatTransacaoRepository.findById(1).get());
			importa.setFatSerie(fatSerieRepository.findById(1).get());
			// the motorcycle, mapped by hand as the tree does it
			importa.getImportaProdutoLookupController().getTreeTable().getSelectionModel()
					.select(grupos().get(0).getChildren().get(1));
			// With the motorcycle row selected, reloadFatProdutoDetails maps that row to the
			// existing product, as a pick in the lookup would.
			importa.getImportaProdutoLookupController().reloadFatProdutoDetails(existente);
			importa.actionSave();
			return null;
		});

		assertEquals("Importação concluída\n1 nota(s) importada(s).", fx(TestData::closeDialog));
		// The loading window titled Carregando must be gone once the result dialog is up.
		assertTrue(fx(() -> Window.getWindows().stream().noneMatch(w -> "Carregando".equals(((javafx.stage.Stage) w).getTitle()))));
		assertEquals(1, count("fat_doctoc"));
		assertEquals(1, count("fat_doctoi WHERE fat_produto_id = " + existenteId));
		assertEquals(2, count("fat_doctoi"));
		// There are two products: the existing one and one created for the screw. The screw's two
		// note lines become a single document item, so fat_doctoi holds 2 rows.
		assertEquals(2, count("fat_produto"));
		assertEquals(2, count("financ_rp"));
		assertEquals(1, count("importa_notas WHERE imported"));
		assertTrue(grupos().get(0).getChildren().stream().allMatch(i -> i.getValue().getBlocked().get()));
	}

	@Test
	void withoutSerieItWarnsAndSavesNothing() throws Exception {
		String aviso = fx(() -> {
			importa.abrir(List.of(TestData.file("nfe1.xml")));
			importa.setFatTransacao(fatTransacaoRepository.findById(1).get());
			importa.actionSave();
			return closeDialog();
		});
		assertTrue(aviso.contains("série"), aviso);
		assertEquals(0, count("fat_doctoc"));
		assertEquals(0, count("fat_produto"));
		// A second closeDialog finds nothing, so the missing series raised one dialog only.
		assertNull(fx(TestData::closeDialog));
	}
}
