/*
 * Spring Boot tests that drive the import screen's lookup dialogs and its product-mapping tree on
 * the FX thread, against a database reset by TestData.limpa. Each test seeds rows with
 * JdbcTemplate and gets a lookup's controller from its injected view. Before asserting on a table,
 * it waits for queued page loads with fxLoaded. A pick is made by queuing the picking action with
 * Platform.runLater before the code that opens the lookup, and the screen's labels or tree rows
 * are read once that code returns.
 */
package com.zalralia.core.lookup;

import static com.zalralia.TestData.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.zalralia.TestData;
import com.zalralia.core.lookup.controller.FatTransacaoLookupController;
import com.zalralia.core.lookup.controller.SerieLookupController;
import com.zalralia.core.ui.ImportaView;
import com.zalralia.core.ui.controller.AbstractController;
import com.zalralia.core.ui.controller.ImportaController;
import com.zalralia.core.ui.controller.ImportaProdutoLookupController;
import com.zalralia.core.ui.controller.ProdutoLookupController;
import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.importa.service.ImportacaoService;
import com.zalralia.main.App;
import com.zalralia.repository.empresa.FatTransacaoRepository;
import com.zalralia.repository.padrao.FatSerieRepository;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import javax.inject.Inject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The lookups and the mapping tree as the import screen opens them, on seeded rows.
 */
@SpringBootTest(classes = App.class)
class LookupTest {

	@Inject
	ImportaView importaView;

	@Inject
	FatTransacaoLookupView fatTransacaoLookupView;

	@Inject
	SerieLookupView serieLookupView;

	@Inject
	ProdutoLookupView produtoLookupView;

	@Inject
	ImportacaoService importacaoService;

	@Inject
	FatTransacaoRepository fatTransacaoRepository;

	@Inject
	FatSerieRepository fatSerieRepository;

	@Inject
	JdbcTemplate jdbc;

	ImportaController importa;

	@BeforeEach
	void setUp() throws Exception {
		TestData.limpa(jdbc);
		// limpa leaves fat_transacao and fat_serie alone, so the rows from 100 up that these tests
		// insert are removed here, while the base rows below 100, such as transactions 1 to 3,
		// stay.
		jdbc.update("DELETE FROM fat_transacao WHERE id >= 100");
		jdbc.update("DELETE FROM fat_serie WHERE id >= 100");
		// The view is reused between tests (TestData.show opens its window only once), so its
		// notes are cleared to keep trees and lists from earlier tests out of this one.
		importa = fx(() -> {
			TestData.show(importaView.getView());
			ImportaController controller = (ImportaController) importaView.getController();
			controller.getNotas().clear();
			return controller;
		});
	}

	/**
	 * The call, then the page loads it queued and those that a page change queues in turn.
	 */
	static <T> T fxLoaded(Callable<T> call) throws Exception {
		T value = fx(call);
		// Each fx call queues its work behind whatever is already on the FX queue and then waits.
		// The first empty call lets the page loads queued by the call run, and the second lets the
		// work those loads queued run in turn.
		fx(() -> null);
		fx(() -> null);
		return value;
	}

	static List<Integer> ids(TableView<?> table, String property) {
		// Reads the named property of each row through Spring's BeanWrapperImpl and casts it to
		// Integer, so the property must hold an Integer or the cast fails the test.
		return table.getItems().stream().map(row -> (Integer) new org.springframework.beans.BeanWrapperImpl(row)
				.getPropertyValue(property)).collect(Collectors.toList());
	}

	/**
	 * Opens the lookup from the import screen; once shown, the action picks in it.
	 */
	String escolhe(Runnable abre, Runnable acao) throws Exception {
		return fx(() -> {
			// acao is queued before abre runs, so it can only run once abre gives control back to
			// the FX event loop. The labels are read after abre returns and joined with a pipe, so
			// one string carries both transaction and series.
			Platform.runLater(acao);
			abre.run();
			return importa.getLblTransacao().getText() + "|" + importa.getLblSerie().getText();
		});
	}

	@Test
	void transacaoLookupPagesSearchesAndSelects() throws Exception {
		// Twelve inserted transactions on top of the three base ones make 15 rows. With 10 rows a
		// page that gives two pages: 1, 2, 3 and 100 to 106 on the first, and 107 to 111 on the
		// second.
		for (int id = 100; id < 112; id++) {
			jdbc.update("INSERT INTO fat_transacao (id, codigo, descricao) VALUES (?, ?, ?)", id, id, "TRANSACAO " + id);
		}
		FatTransacaoLookupController lookup = fxLoaded(() -> {
			FatTransacaoLookupController controller = (FatTransacaoLookupController) fatTransacaoLookupView.getController();
			controller.actionLimpar();
			return controller;
		});
		assertEquals(List.of(1, 2, 3, 100, 101, 102, 103, 104, 105, 106), ids(lookup.getTable(), "id"));
		assertEquals(2, lookup.getPagination().getPageCount());
		assertEquals(List.of("Selecionar"),
				lookup.getCm().getItems().stream().map(item -> item.getText()).collect(Collectors.toList()));

		fxLoaded(() -> {
			lookup.getPagination().setCurrentPageIndex(1);
			return null;
		});
		assertEquals(List.of(107, 108, 109, 110, 111), ids(lookup.getTable(), "id"));

		fxLoaded(() -> {
			// Lower-case text still finds VENDA DE MERCADORIA, id 2, so matching doesn't depend on
			// case. The actionLimpar that follows brings back a full first page of 10.
			lookup.getTextFieldPesquisa().setText("mercadoria");
			lookup.actionPesquisa();
			return null;
		});
		assertEquals(List.of(2), ids(lookup.getTable(), "id"));
		fxLoaded(() -> {
			lookup.actionLimpar();
			return null;
		});
		assertEquals(10, lookup.getTable().getItems().size());

		String escolhido = escolhe(importa::actionTransacao, () -> {
			// Row 1 of the first page is id 2, whose label is checked below.
			lookup.getTable().getSelectionModel().select(1);
			lookup.getBtnLookupSelect().fire();
		});
		assertTrue(escolhido.startsWith("2 - VENDA DE MERCADORIA|"), escolhido);
		assertEquals(2, ((FatTransacao) lookup.getLookupSelected()).getId());

		String cancelado = escolhe(importa::actionTransacao, () -> {
			// A row is selected but Cancel is fired, so the labels keep the earlier choice and the
			// lookup's window ends hidden.
			lookup.getTable().getSelectionModel().select(0);
			lookup.getBtnLookupCancel().fire();
		});
		assertEquals(escolhido, cancelado);
		assertFalse(lookup.getAnchorPane().getScene().getWindow().isShowing());
	}

	@Test
	void serieLookupPagesAndSelects() throws Exception {
		// As with transactions, 12 inserted series plus the base rows overflow one page of 10.
		for (int id = 100; id < 112; id++) {
			jdbc.update("INSERT INTO fat_serie (id, codigo, descricao, natureza) VALUES (?, ?, ?, 'SAIDA')", id, "" + id,
					"SERIE " + id);
		}
		SerieLookupController lookup = fxLoaded(() -> {
			SerieLookupController controller = (SerieLookupController) serieLookupView.getController();
			controller.actionLimpar();
			return controller;
		});
		assertEquals(10, lookup.getTable().getItems().size());
		assertEquals(2, lookup.getPagination().getPageCount());

		String escolhido = escolhe(importa::actionSerie, () -> {
			// Index 2 of the first page is the base series with code 3, whose label ends the
			// selection string.
			lookup.getTable().getSelectionModel().select(2);
			lookup.getBtnLookupSelect().fire();
		});
		assertTrue(escolhido.endsWith("|3 - NFC-E SAIDA"), escolhido);
		assertEquals(importa.getFatSerie(), lookup.getLookupSelected());
	}

	TreeTableView<ImportaController.StringList> abreNotas(String... notas) throws Exception {
		return fxLoaded(() -> {
			// Names are resolved under src/test/resources/xml, and fxLoaded lets the work queued
			// by opening the notes finish before the tree is handed back.
			importa.abrir(List.of(notas).stream().map(TestData::file).collect(Collectors.toList()));
			return importa.getImportaProdutoLookupController().getTreeTable();
		});
	}

	@Test
	void produtoLookupListsSearchesAndMapsTheTreeRow() throws Exception {
		// generate_series gives codes 1 to 26, and the expression g = 26 marks only code 26 as
		// desativado.
		jdbc.update("INSERT INTO fat_produto (codigo, descricao, desativado) SELECT g, 'PRODUTO ' || g, g = 26"
				+ " FROM generate_series(1, 26) g");
		ProdutoLookupController lookup = fxLoaded(() -> {
			ProdutoLookupController controller = (ProdutoLookupController) produtoLookupView.getController();
			// With deactivated products hidden, 25 rows fit on exactly one page. Showing them adds
			// code 26 and a second page, so a product page holds 25 rows.
			controller.getDesativados().setSelected(false);
			controller.actionLimpar();
			return controller;
		});
		assertEquals(25, lookup.getTable().getItems().size());
		assertEquals(1, lookup.getPagination().getPageCount());
		fxLoaded(() -> {
			lookup.getDesativados().setSelected(true);
			lookup.actionLimpar();
			return null;
		});
		assertEquals(2, lookup.getPagination().getPageCount());
		fxLoaded(() -> {
			// The text matches PRODUTO 7 only; PRODUTO 17 and its like don't contain "produto 7".
			lookup.getTextFieldPesquisa().setText("produto 7");
			lookup.actionPesquisa();
			return null;
		});
		assertEquals(List.of(7), ids(lookup.getTable(), "codigo"));

		TreeTableView<ImportaController.StringList> tree = abreNotas("nfe1.xml", "nfe2.xml");
		ImportaProdutoLookupController mapeamento = importa.getImportaProdutoLookupController();
		// a table handed in gets the wiring, and handing the first back doesn't wire it twice
		TreeTableView<ImportaController.StringList> outra = new TreeTableView<>();
		assertNotNull(fx(() -> {
			mapeamento.setTreeTable(outra);
			return outra.getRowFactory();
		}));
		fx(() -> {
			mapeamento.setTreeTable(tree);
			return null;
		});
		fx(() -> {
			// Tree row 1 is the first item of the first emitente. The queued action picks the only
			// search result, PRODUTO 7, once actionLookupFatProduto has opened the lookup, and the
			// lookup's header then names that note item.
			tree.getSelectionModel().select(1);
			Platform.runLater(() -> {
				lookup.getTable().getSelectionModel().select(0);
				lookup.getBtnLookupSelect().fire();
			});
			mapeamento.actionLookupFatProduto();
			return null;
		});
		assertEquals("PRODUTO 7", tree.getTreeItem(1).getValue().getVal().getProduto().getDescricao());
		String cabecalho = ((Text) ((TextFlow) lookup.getProdutoNfe().getGraphic()).getChildren().get(0)).getText();
		assertEquals("PRODUTO DA NF: PARAFUSO SEXTAVADO 10MM", cabecalho);

		fx(() -> {
			tree.getSelectionModel().select(2);
			lookup.getTable().getSelectionModel().select(0);
			// Here the lookup table is driven directly: a released Enter on it maps its selected
			// row to tree row 2.
			lookup.getTable().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		assertEquals("PRODUTO 7", tree.getTreeItem(2).getValue().getVal().getProduto().getDescricao());
		// on to the next item to map, row 4 past the second emitente's row, and no further
		assertEquals(4, tree.getSelectionModel().getSelectedIndex());
	}

	/**
	 * Types the code in the product cell of the tree row and presses Enter.
	 */
	static void digita(TreeTableView<ImportaController.StringList> tree, ImportaProdutoLookupController mapeamento,
			int row, String codigo) throws Exception {
		fxLoaded(() -> {
			tree.getSelectionModel().select(row);
			// The edit is started, and its queued work finished, before a second FX call fetches
			// the field kept for that row index.
			tree.edit(row, mapeamento.getProduto());
			return null;
		});
		fx(() -> {
			TextField campo = mapeamento.getTextFieldsFatProduto().get(row);
			campo.setText(codigo);
			campo.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
	}

	@Test
	void mappingTreeTakesTypedCodesAndUnmaps() throws Exception {
		jdbc.update("INSERT INTO fat_produto (codigo, descricao, desativado) VALUES (500, 'PRODUTO 500', false)");
		NFNotaInfoItem moto = TestData.nota("nfe1.xml").getNota().getInfo().getItens().get(1);
		importacaoService.importaProduto(importacaoService.getProdutoAlternativoByNfNotaItem(moto, TestData.EMITENTE1),
				fatTransacaoRepository.findById(1).get(), fatSerieRepository.findById(1).get(), null, false);
		// rows: 0 emitente 1, 1 parafuso, 2 moto (mapped), 3 emitente 2, 4 and 5 its items
		TreeTableView<ImportaController.StringList> tree = abreNotas("nfe1.xml", "nfe2.xml");
		ImportaProdutoLookupController mapeamento = importa.getImportaProdutoLookupController();
		assertTrue(tree.getTreeItem(2).getValue().getBlocked().get());
		// the cell of the mapped row, reused for a row that isn't mapped, shows no unmapping button
		assertNull(fx(() -> {
			// Collapsing the first emitente hides rows 1 and 2, so after layout index 2 belongs to
			// an item of the second emitente, which has no mapping.
			tree.getTreeItem(0).setExpanded(false);
			tree.layout();
			// desmapear's findFirst().get() throws when no laid-out cell has that index, which is
			// why layout runs before each lookup.
			Node botao = desmapear(tree, mapeamento, 2);
			tree.getTreeItem(0).setExpanded(true);
			tree.layout();
			return botao;
		}));

		// Typing code 500 maps row 1. The selection then skips the mapped row 2 and the emitente
		// row 3 and lands on 4.
		digita(tree, mapeamento, 1, "500");
		assertEquals(500, tree.getTreeItem(1).getValue().getVal().getProduto().getCodigo());
		assertEquals(4, tree.getSelectionModel().getSelectedIndex());

		// An unknown code raises an error dialog headed Produto, which closeDialog reads and
		// closes.
		digita(tree, mapeamento, 4, "99999");
		assertEquals("Produto\nProduto com o Código : 99999 , não existe!", fx(TestData::closeDialog));

		fxLoaded(() -> {
			mapeamento.getOrderList().setSelected(true);
			return null;
		});
		assertEquals("01001 - PARAFUSO SEXTAVADO 10MM",
				mapeamento.getProdutoAlternativo().getCellData(tree.getTreeItem(1)));

		fx(() -> {
			// The queued runnable finds the open confirmation dialog and presses YES. It is queued
			// before the unmapping button fires, so it only runs once the click hands control back
			// to the FX queue.
			Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(DialogPane.class::isInstance).findFirst()
					.ifPresent(pane -> ((javafx.scene.control.Button) ((DialogPane) pane).lookupButton(ButtonType.YES)).fire()));
			((javafx.scene.control.Button) desmapear(tree, mapeamento, 2)).fire();
			return null;
		});
		assertFalse(tree.getTreeItem(2).getValue().getBlocked().get());
		// No produto_alternativo row is left, so unmapping removed the motorcycle's stored
		// mapping, and typing code 500 for row 1 stored none in that table.
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM produto_alternativo", Integer.class));
	}

	/**
	 * The unmapping button of the tree row, or null when the row shows none.
	 */
	static Node desmapear(TreeTableView<ImportaController.StringList> tree, ImportaProdutoLookupController mapeamento,
			int row) {
		// Scans every rendered tree-table cell for the one in the unmapping column with that row
		// index; a cell that isn't laid out can't be found.
		return tree.lookupAll(".tree-table-cell").stream().map(cell -> (TreeTableCell<?, ?>) cell)
				.filter(cell -> cell.getTableColumn() == mapeamento.getDesmapear() && cell.getIndex() == row)
				.findFirst().get().getGraphic();
	}
}
