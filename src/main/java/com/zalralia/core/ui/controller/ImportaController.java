/*
 * Reads processed NF-e/NFC-e XML files, groups their items for product mapping, and then imports
 * products and notes. abrir parses the files into notas, and montaLinhas rebuilds the tree rows
 * each time. To rebuild, it asks ImportacaoService to group the items of every open note by key,
 * resolves each item's ProdutoAlternativo, and puts the rows into the tree table of the injected
 * ImportaProdutoLookupController. actionTransacao and actionSerie fill fatTransacao and fatSerie
 * from modal lookups, and actionSave requires both plus at least one note. actionSave reads the
 * unblocked rows back from that same tree, then imports products and notes on a daemon thread
 * bound to the progress window.
 */
package com.zalralia.core.ui.controller;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.utils.DFPersister;
import com.zalralia.core.lookup.FatTransacaoLookupView;
import com.zalralia.core.lookup.SerieLookupView;
import com.zalralia.domain.empresa.CadFilial;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.domain.empresa.ProdutoAlternativo;
import com.zalralia.domain.padrao.FatSerie;
import com.zalralia.importa.service.ImportacaoService;
import com.zalralia.importa.service.NFeDanfeServices;
import com.zalralia.repository.empresa.CadFilialRepository;
import com.zalralia.utils.Infokaw;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.stage.FileChooser;

import javax.inject.Inject;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Main screen: opens processed NF-e/NFC-e XML files, maps their items to products through the
 * included ImportaProdutoLookupController tree and imports products and notes.
 */
@Component
@Lazy
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class ImportaController extends AbstractController {

	/**
	 * Filial used for the notes, the same one ImportacaoService falls back to.
	 */
	public static final Integer FILIAL = 1;

	@Inject
	private ImportacaoService importacaoService;

	@Inject
	private NFeDanfeServices nFeDanfeServices;

	@Inject
	private CadFilialRepository cadFilialRepository;

	@Inject
	private FatTransacaoLookupView fatTransacaoLookupView;

	@Inject
	private SerieLookupView serieLookupView;

	/**
	 * Owns the tree table that montaLinhas fills and actionSave reads back; the rows pass between
	 * the two only through that table's root.
	 */
	@Inject
	private ImportaProdutoLookupController importaProdutoLookupController;

	@FXML
	private CheckBox implanta;

	@FXML
	private Label lblTransacao;

	@FXML
	private Label lblSerie;

	@FXML
	private ListView<NFNotaProcessada> notasList;

	/**
	 * Null until chosen in actionTransacao; actionSave refuses to run while it is null.
	 */
	private FatTransacao fatTransacao;

	/**
	 * Null until chosen in actionSerie. montaLinhas passes it to importaNota as it stands at that
	 * moment, and actionSave refuses to run while it is null.
	 */
	private FatSerie fatSerie;

	/**
	 * abrir only appends and nothing in this class removes a note, so a file opened twice is
	 * listed twice.
	 */
	private final ObservableList<NFNotaProcessada> notas = FXCollections.observableArrayList();

	/**
	 * Note of each item of the open notes, by identity, for the item's emission date.
	 */
	private final Map<NFNotaInfoItem, NFNotaProcessada> itemNota = new IdentityHashMap<>();

	/**
	 * Binding the list view to notas makes additions in abrir appear at once. Each cell shows
	 * getDescricao instead of toString, and empty cells get null text so that reused cells are
	 * cleared.
	 */
	@Override
	public void init() {
		notasList.setItems(notas);
		notasList.setCellFactory(list -> new ListCell<NFNotaProcessada>() {
			@Override
			protected void updateItem(NFNotaProcessada nota, boolean empty) {
				super.updateItem(nota, empty);
				setText(empty || nota == null ? null : getDescricao(nota));
			}
		});
	}

	@FXML
	public void actionAbrir() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Abrir XML");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML (*.xml)", "*.xml"));
		List<File> files = fileChooser.showOpenMultipleDialog(anchorPane.getScene().getWindow());
		// showOpenMultipleDialog returns null when the dialog is cancelled, and then nothing is
		// read.
		if (files != null) {
			abrir(files);
		}
	}

	/**
	 * Reads each file as a processed note and adds it to the list; files that aren't processed
	 * notes are named in a warning. The rows are then built again.
	 */
	public void abrir(List<File> files) {
		List<String> invalidos = new ArrayList<>();
		for (File file : files) {
			try {
				// A file that DFPersister cannot parse lands in the catch below and is reported as
				// invalid.
				NFNotaProcessada nota = new DFPersister().read(NFNotaProcessada.class, file);
				// A file that parses but lacks the note, its info or the protocol is treated as
				// not processed, e.g. a bare NF-e without its authorization protocol.
				if (nota == null || nota.getNota() == null || nota.getNota().getInfo() == null
						|| nota.getProtocolo() == null) {
					invalidos.add(file.getName());
				} else {
					notas.add(nota);
				}
			} catch (Exception e) {
				invalidos.add(file.getName());
			}
		}
		if (!invalidos.isEmpty()) {
			getAlert(Alert.AlertType.WARNING, "Atenção", "Arquivo(s) ignorado(s), não são NF-e/NFC-e processadas:",
					String.join("\n", invalidos)).show();
		}
		// Runs even when every file failed, so the tree always reflects the current notas.
		montaLinhas();
	}

	/**
	 * One group row per key of importaNota, with a row per item under it; items already mapped
	 * are blocked, the others start highlighted.
	 */
	public void montaLinhas() {
		// The checkbox is copied into ImportacaoService's static flag before any service call of
		// this pass.
		ImportacaoService.setIMPLANTA(implanta.isSelected());
		// A LinkedHashMap keeps the groups in the order in which importaNota first adds their
		// keys.
		Map<String, TreeSet<NFNotaInfoItem>> map = new LinkedHashMap<>();
		// Refilled from every open note on each pass. Keyed by identity, so two equal-looking
		// items of different notes still map to their own note.
		itemNota.clear();
		for (NFNotaProcessada nota : notas) {
			nota.getNota().getInfo().getItens().forEach(item -> itemNota.put(item, nota));
			importacaoService.importaNota(nota, map, fatSerie, FILIAL);
		}

		TreeItem<StringList> root = new TreeItem<>(new StringList("", "", null, new SimpleBooleanProperty(true), false));
		root.setExpanded(true);
		map.forEach((key, items) -> {
			// The group's emitente name comes from the note of the set's first item. An empty set
			// falls back to showing the key itself.
			NFNotaProcessada nota = items.isEmpty() ? null : itemNota.get(items.first());
			String nome = nota != null ? nota.getNota().getInfo().getEmitente().getRazaoSocial() : key;
			TreeItem<StringList> grupo = new TreeItem<>(new StringList(key, nome, null, new SimpleBooleanProperty(true), false));
			grupo.setExpanded(true);
			for (NFNotaInfoItem item : items) {
				ProdutoAlternativo produtoAlternativo = importacaoService.getProdutoAlternativoByNfNotaItem(item, key);
				// A non-zero id means the item already has a saved ProdutoAlternativo, so the row
				// is blocked and not highlighted. Id 0 leaves it editable and highlighted.
				boolean blocked = produtoAlternativo.getId() != 0;
				grupo.getChildren().add(new TreeItem<>(new StringList(String.valueOf(item.getNumeroItem()),
						item.getProduto().getDescricao(), produtoAlternativo, new SimpleBooleanProperty(blocked), !blocked)));
			}
			root.getChildren().add(grupo);
		});
		// setRoot replaces the whole tree, and refresh redraws cells whose items did not change
		// identity.
		importaProdutoLookupController.getTreeTable().setRoot(root);
		importaProdutoLookupController.getTreeTable().refresh();
	}

	@FXML
	public void actionTransacao() {
		showModal(fatTransacaoLookupView.getView(), "Pesquisar Transação", anchorPane.getScene().getWindow());
		// The lookup's selection is read once showModal returns. A null selection keeps the
		// previous transacao and label.
		Object selected = ((AbstractController) fatTransacaoLookupView.getController()).getLookupSelected();
		if (selected != null) {
			fatTransacao = (FatTransacao) selected;
			lblTransacao.setText(fatTransacao.getId() + " - " + fatTransacao.getDescricao());
		}
	}

	@FXML
	public void actionSerie() {
		// Same pattern as actionTransacao: a null selection keeps the previous serie.
		showModal(serieLookupView.getView(), "Pesquisar Série", anchorPane.getScene().getWindow());
		Object selected = ((AbstractController) serieLookupView.getController()).getLookupSelected();
		if (selected != null) {
			fatSerie = (FatSerie) selected;
			lblSerie.setText(fatSerie.getId() + " - " + fatSerie.getDescricao());
		}
	}

	@FXML
	public void actionDanfe() {
		NFNotaProcessada nota = notasList.getSelectionModel().getSelectedItem();
		// The DANFE needs a note selected in the list, not a tree row.
		if (nota == null) {
			getAlert(Alert.AlertType.WARNING, "Atenção", "DANFE", "Selecione uma nota na lista!").show();
			return;
		}
		try {
			nFeDanfeServices.visualizaDanfe(nota);
		} catch (Exception e) {
			e.printStackTrace();
			Infokaw.mensException(e, "Erro ao visualizar o DANFE!", e.getMessage());
		}
	}

	/**
	 * Imports the products of the rows that aren't blocked, then every note, on a background
	 * thread shown by the progress window.
	 */
	@Override
	public void actionSave() {
		// All three are needed: without notes there is nothing to import, and the transacao and
		// serie are passed to every import call.
		if (notas.isEmpty() || fatTransacao == null || fatSerie == null) {
			getAlert(Alert.AlertType.WARNING, "Atenção", "Importação",
					"Abra as notas e selecione a transação e a série antes de importar!").show();
			return;
		}

		List<ProdutoAlternativo> produtos = new ArrayList<>();
		TreeItem<StringList> root = importaProdutoLookupController.getTreeTable().getRoot();
		if (root != null) {
			root.getChildren().forEach(grupo -> grupo.getChildren().forEach(linha -> {
				// Group and root rows have a null val and are skipped. Blocked rows are already
				// mapped, so only unblocked item rows are imported.
				if (linha.getValue().getVal() != null && !linha.getValue().getBlocked().get()) {
					produtos.add(linha.getValue().getVal());
				}
			}));
		}
		// Snapshots are taken on the FX thread because the task runs on another thread. It must
		// not read notas, itemNota, the chosen transacao and serie, or the checkbox while the user
		// keeps using the screen.
		List<NFNotaProcessada> notasImportar = new ArrayList<>(notas);
		Map<NFNotaInfoItem, NFNotaProcessada> notaDoItem = new IdentityHashMap<>(itemNota);
		FatTransacao transacao = fatTransacao;
		FatSerie serie = fatSerie;
		boolean implantaSelected = implanta.isSelected();

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// Products and notes each count as one step. With 3 products and 2 notes the total
				// is 5, and each step raises the progress by 0.2.
				int total = produtos.size() + notasImportar.size();
				int feitos = 0;
				updateProgress(feitos, total);
				for (ProdutoAlternativo produtoAlternativo : produtos) {
					updateMessage("Importando produto: " + produtoAlternativo.getProdutoDesc());
					importacaoService.importaProduto(produtoAlternativo, transacao, serie,
							getEmissao(notaDoItem.get(produtoAlternativo.getItem())), implantaSelected);
					updateProgress(++feitos, total);
				}
				// Looked up once for all notes; a missing filial is passed on as null.
				CadFilial cadFilial = cadFilialRepository.findById(FILIAL).orElse(null);
				for (NFNotaProcessada nota : notasImportar) {
					updateMessage("Importando nota: " + nota.getNota().getInfo().getIdentificacao().getNumeroNota());
					importacaoService.importaLancamento(nota, transacao, serie, cadFilial);
					updateProgress(++feitos, total);
				}
				// The count returned is of notes only, and it is shown in the success alert.
				return notasImportar.size();
			}
		};
		// Runs on the FX thread. Rebuilding the rows lets items whose products were just saved
		// come back blocked.
		task.setOnSucceeded(event -> {
			Alert alert = getAlert(Alert.AlertType.INFORMATION, "Importação", "Importação concluída",
					task.getValue() + " nota(s) importada(s).");
			alert.initOwner(anchorPane.getScene().getWindow());
			alert.show();
			montaLinhas();
		});
		// On failure the progress window is hidden before the error is shown, since nothing else
		// closes it on this path.
		task.setOnFailed(event -> {
			ProgressTaskController progressTaskController = (ProgressTaskController) progressTaskView.getController();
			progressTaskController.getLoadProgress().getScene().getWindow().hide();
			Infokaw.mensException(task.getException(), "Erro ao importar!", task.getException().getMessage());
		});

		ProgressTaskController progressTaskController = (ProgressTaskController) progressTaskView.getController();
		progressTaskController.setTotal(0);
		// The bindings are made before the thread starts, so the first updateProgress and
		// updateMessage calls already reach the window.
		progressTaskController.getLoadProgress().progressProperty().bind(task.progressProperty());
		progressTaskController.getProgressText().textProperty().bind(task.messageProperty());
		loadProgress.progressProperty().bind(task.progressProperty());

		Thread thread = new Thread(task);
		// As a daemon, the thread does not keep the JVM alive if the application exits mid-import.
		thread.setDaemon(true);
		thread.start();
		try {
			actionTask();
		} catch (IOException e) {
			Infokaw.mensException(e, e.getMessage());
		}
	}

	/**
	 * Returns null for a missing note or date. Otherwise the date-time is converted through its
	 * instant, so the offset written in the XML is kept as an absolute moment.
	 */
	private Date getEmissao(NFNotaProcessada nota) {
		if (nota == null || nota.getNota().getInfo().getIdentificacao().getDataHoraEmissao() == null) {
			return null;
		}
		return Date.from(nota.getNota().getInfo().getIdentificacao().getDataHoraEmissao().toInstant());
	}

	/**
	 * Number, emitente, emission date and total of the note, as listed.
	 */
	private String getDescricao(NFNotaProcessada nota) {
		Date emissao = getEmissao(nota);
		// The text shows the note number, razão social, the emission in its own offset as
		// dd/MM/yyyy HH:mm, and the NF-e total. emissao is only checked for null, and a missing
		// date leaves that part blank.
		return "Nº " + nota.getNota().getInfo().getIdentificacao().getNumeroNota() + " - "
				+ nota.getNota().getInfo().getEmitente().getRazaoSocial() + " - "
				+ (emissao != null ? nota.getNota().getInfo().getIdentificacao().getDataHoraEmissao()
						.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) : "") + " - R$ "
				+ nota.getNota().getInfo().getTotal().getIcmsTotal().getValorTotalNFe();
	}

	/**
	 * These paging, insert, delete, row and tab overrides have empty bodies, so those inherited
	 * actions have no effect on this screen.
	 */
	@Override
	public void selectPage(PageRequest pageRequest) {

	}

	@Override
	public void selectSearchPage(PageRequest pageRequest, String searchText) {

	}

	@Override
	public void actionInsert() {

	}

	@Override
	public void actionDelete() {

	}

	@Override
	public void deleteSelectedItem(Object selectedItem) {

	}

	@Override
	public void selectTableRow(Object item) {

	}

	@Override
	public void actionSelectedTabEdit() {

	}

	@Override
	public void actionSelectedTabList() {

	}

	@Override
	public <T> TableView<T> getTable() {
		return null;
	}

	/**
	 * Row of the tree: group rows (one per key) hold no val; item rows hold the item's
	 * ProdutoAlternativo. The row's style binds to style, which starts highlighted for an item
	 * still waiting for its product and goes back to defaultStyle once it has one.
	 */
	@Getter
	public static class StringList {

		public static final String HIGHLIGHT_STYLE = "-fx-control-inner-background: #fff5c0;";

		private final String id;

		private final String nome;

		private final ProdutoAlternativo val;

		/**
		 * A property so that a cell can bind to it; root and group rows are built with true.
		 */
		private final BooleanProperty blocked;

		/**
		 * Empty, so a row not highlighted keeps the stylesheet's default look.
		 */
		private final StringProperty defaultStyle = new SimpleStringProperty("");

		private final StringProperty style;

		public StringList(String id, String nome, ProdutoAlternativo val, BooleanProperty blocked,
				boolean highlighted) {
			this.id = id;
			this.nome = nome;
			this.val = val;
			this.blocked = blocked;
			// Starts as a copy of defaultStyle's current value, not a binding, so a later change
			// to defaultStyle does not reach style by itself.
			this.style = new SimpleStringProperty(highlighted ? HIGHLIGHT_STYLE : defaultStyle.get());
		}
	}

}
