/*
 * Lets the user link each item of an imported NF-e to a registered FatProduto inside a tree table
 * whose leaf rows are the note items. Cell value factories derive every column from the row's
 * ImportaController.StringList. The user types a product code into the produto column or picks one
 * in the lookup modal, and both routes end in reloadFatProdutoDetails. That method writes the
 * product into the selected row, moves the selection to the next unblocked row and opens its
 * editor. Blocked rows get an undo button that removes their mapping through
 * ProdutoAlternativoCommandService. The table's selection model and the index-keyed
 * textFieldsFatProduto map are shared by all of these handlers.
 */
package com.zalralia.core.ui.controller;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProduto;
import com.zalralia.core.lookup.ProdutoLookupView;
import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.domain.empresa.ProdutoAlternativo;
import com.zalralia.importa.service.ImpostoICMSValues;
import com.zalralia.service.FatProdutoQueryService;
import com.zalralia.service.ProdutoAlternativoCommandService;
import com.zalralia.utils.Infokaw;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Cell;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.inject.Inject;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.fxmisc.easybind.EasyBind;
import org.reactfx.util.Try;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Data
@Lazy
@Component
public class ImportaProdutoLookupController extends AbstractController {

	@FXML
	TreeTableView<ImportaController.StringList> treeTable;

	@FXML
	private TreeTableColumn<ImportaController.StringList, Number> indexColumn;

	@FXML
	private TreeTableColumn<ImportaController.StringList, String> id;

	@FXML
	private TreeTableColumn<ImportaController.StringList, String> cst;

	@FXML
	private TreeTableColumn<ImportaController.StringList, String> produtoAlternativo;

	@FXML
	private TreeTableColumn<ImportaController.StringList, String> produto;

	@FXML
	private TreeTableColumn<ImportaController.StringList, String> desmapear;

	@FXML
	private CheckBox orderList;

	/**
	 * Holds one editor per row index, created on first edit by createTextField and reused
	 * afterwards. No entries are removed, so an index keeps its field after sorting or a table
	 * swap.
	 */
	Map<Integer, TextField> textFieldsFatProduto = new HashMap<>();

	@Inject
	private FatProdutoQueryService fatProdutoQueryService;

	@Inject
	private ProdutoAlternativoCommandService produtoAlternativoCommandService;

	@Inject
	private ProdutoLookupView fatProdutoLookupView;

	private FatProduto fatProdutoSelected;

	@FXML
	public void actionLookupFatProduto() throws IOException {
		ProdutoLookupController produtoLookupController = (ProdutoLookupController) fatProdutoLookupView
				.getController();
		if (produtoLookupController.getProdutoNfe() != null) {
			TreeItem<ImportaController.StringList> stringList = treeTable.getSelectionModel().getSelectedItem();
			ImportaController.StringList first = stringList.getValue();

			produtoLookupController.getProdutoNfe().setGraphic(buildTextFlow(
					this.labelBlue16Arial("PRODUTO DA NF: " + first.getVal().getItem().getProduto().getDescricao())));
		}

		this.showModal(fatProdutoLookupView.getView(), "Pesquisar Produtos", treeTable.getScene().getWindow(), false);

	}

	@Override
	public void init() {

		// Binds each row's style to its StringList style property, so when reloadFatProdutoDetails
		// resets the style the row repaints without a refresh. Empty rows fall back to "".
		treeTable.setRowFactory(table -> {
			final TreeTableRow<ImportaController.StringList> row = new TreeTableRow<>();
			row.styleProperty().bind(
					EasyBind.select(row.itemProperty()).selectObject(ImportaController.StringList::getStyle).orElse(""));
			return row;
		});

		// Leaf rows show the NF item number, and group rows return null so the cell stays blank. A
		// leaf whose value has no val shows 0.
		indexColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<ImportaController.StringList, Number> param) -> {
			Integer code = 0;

			if (param.getValue() != null && param.getValue().getValue() != null
					&& param.getValue().getValue().getVal() != null) {
				code = param.getValue().getValue().getVal().getItem().getNumeroItem();
			}

			return param.getValue().isLeaf() == false ? null
					: new SimpleIntegerProperty(code);
		});
		// Group rows show their id. For leaf rows, blocked wins over everything else, then a
		// product id above 0 gives "PRODUTO SELECIONADO". A product reset to id 0 by the unmap
		// button reads "CRIAR NOVO PRODUTO".
		id.setCellValueFactory((TreeTableColumn.CellDataFeatures<ImportaController.StringList, String> param) -> {
			String msg = param.getValue().getValue().getId();

			if (param.getValue().isLeaf()) {
				ImportaController.StringList val = param.getValue().getValue();
				if (val.getBlocked().get()) {
					msg = "PRODUTO JÁ EXISTE";
				} else {
					if (val != null && val.getVal() != null && val.getVal().getProduto() != null
							&& val.getVal().getProduto().getId() > 0) {
						msg = "PRODUTO SELECIONADO";
					} else {
						msg = "CRIAR NOVO PRODUTO";
					}
				}
			}
			return new SimpleStringProperty(msg);
		});

		produtoAlternativo
				.setCellValueFactory((TreeTableColumn.CellDataFeatures<ImportaController.StringList, String> param) -> {
					// If any link in the chain throws, an empty NFNotaInfoItemProduto is used in
					// its place.
					NFNotaInfoItemProduto nfNotaInfoItemProduto = Try
							.tryGet(() -> param.getValue().getValue().getVal().getItem().getProduto())
							.getOrElse(new NFNotaInfoItemProduto());

					// With orderList checked, the code is zero-padded to five characters, so "42"
					// with "PARAFUSO" shows "00042 - PARAFUSO". If resolveAnyException yields
					// nothing, "PRODUTO NÃO MAPEADO!" is shown.
					String code = Infokaw.resolveAnyException(() -> ((orderList.isSelected() ? StringUtils
							.leftPad(nfNotaInfoItemProduto.getCodigo(), 5, "0") + " - " : "")
							+ nfNotaInfoItemProduto.getDescricao())).orElse("PRODUTO NÃO MAPEADO!");
					return param.getValue().isLeaf() == false ? new SimpleStringProperty("")
							: new SimpleStringProperty(code);
				});

		cst.setCellValueFactory((TreeTableColumn.CellDataFeatures<ImportaController.StringList, String> param) -> {
			ImpostoICMSValues impostoICMSValues = new ImpostoICMSValues(Infokaw.resolveAnyException(
					() -> param.getValue().getValue().getVal().getItem().getImposto().getIcms())
							.orElse(new NFNotaInfoItemImpostoICMS()));

			// Tries the situacaoTributaria code first, then the situacaoOperacaoSN code, and ends
			// with "" when neither resolves.
			String cst = Infokaw.resolveAnyException(() -> impostoICMSValues.getSituacaoTributaria().getCodigo())
					.orElse(Infokaw.resolveAnyException(() -> impostoICMSValues.getSituacaoOperacaoSN().getCodigo()).orElse(""));

			return param.getValue().isLeaf() == false ? new SimpleStringProperty("")
					: new SimpleStringProperty(cst);
		});

		produto.setCellValueFactory((TreeTableColumn.CellDataFeatures<ImportaController.StringList, String> param) -> {
			// A null codigo becomes 0, and a null description becomes the unmapped text. Codigo 7
			// with "PARAFUSO" gives "00007-PARAFUSO", while a row without a product falls through
			// to "PRODUTO NÃO MAPEADO!".
			String desc = Infokaw.resolveAnyException(
					() -> (StringUtils
							.leftPad((ObjectUtils.defaultIfNull(param.getValue().getValue().getVal().getProduto().getCodigo(), 0))
									+ "", 5, '0')
							+ "-" + StringUtils.defaultString(param.getValue().getValue().getVal().getProduto().getDescricao(),
									"PRODUTO NÃO MAPEADO!")))
											.orElse("PRODUTO NÃO MAPEADO!");
			return param.getValue().isLeaf() == false ? new SimpleStringProperty("")
					: new SimpleStringProperty(
							StringUtils.isBlank(desc) ? "CLIQUE AQUI PARA SELECIONAR O PRODUTO" : desc);
		});

		// The checkbox only changes how the produtoAlternativo column formats, so a refresh is
		// enough to rerun the value factories.
		orderList.selectedProperty().addListener((observable, oldValue, newValue) -> {
			treeTable.refresh();
		});

		ProdutoLookupController fatProdutoLookupController = (ProdutoLookupController) this.fatProdutoLookupView
				.getController();
		// The button, Enter and a double click all go through the same select-then-reload path. Each
		// is set, not added, so running init again for a new table doesn't select twice.
		fatProdutoLookupController.getBtnLookupSelect().setOnAction(event -> {
			fatProdutoLookupController.actionLookupSelect();
			reloadFatProdutoDetails(fatProdutoLookupController.getLookupSelected());
		});

		fatProdutoLookupController.getTable().setOnKeyReleased(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				fatProdutoLookupController.actionLookupSelect();
				reloadFatProdutoDetails(fatProdutoLookupController.getLookupSelected());
			}
		});
		// A double click counts only when it lands on a Cell, so clicks on the header or on empty
		// space select nothing.
		fatProdutoLookupController.getTable().setOnMouseClicked(event -> {
			if (event.getClickCount() >= 2) {
				if (event.getTarget() instanceof Cell) {
					fatProdutoLookupController.actionLookupSelect();
					reloadFatProdutoDetails(fatProdutoLookupController.getLookupSelected());
				}
			}
		});

		// While a cell is editing it shows the row's TextField from textFieldsFatProduto.
		// Otherwise it shows plain text.
		produto.setCellFactory(column -> {
			return new TreeTableCell<ImportaController.StringList, String>() {

				@Override
				public void updateItem(String value, boolean empty) {
					super.updateItem(value, empty);

					if (empty || value == null) {
						setText(null);
						setGraphic(null);
					} else {
						if (isEditing()) {
							// The field is looked up by row index, so it is synced with the
							// current value before it becomes the graphic.
							if (textFieldsFatProduto.get(getTreeTableRow().getIndex()) != null) {
								textFieldsFatProduto.get(getTreeTableRow().getIndex()).setText(getString());
							}
							setGraphic(textFieldsFatProduto.get(getTreeTableRow().getIndex()));
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						} else {
							setText(getString());
							setContentDisplay(ContentDisplay.TEXT_ONLY);
						}
					}
				}

				private String getString() {
					return getItem() == null ? "" : getItem() + "";
				}

				@Override
				public void startEdit() {
					super.startEdit();

					// Blocked rows get no editor, so an already mapped row stays text-only until
					// the unmap button clears its blocked flag.
					Platform.runLater(() -> {
						if (this.getTreeTableRow().getTreeItem() != null
								&& this.getTreeTableRow().getTreeItem().getValue() != null
								&& ObjectUtils.defaultIfNull(
								this.getTreeTableRow().getTreeItem().getValue().getBlocked(),
								new SimpleBooleanProperty(false)).get()) {
							// do nothing
						} else {
							if (textFieldsFatProduto.get(this.getTreeTableRow().getIndex()) == null) {
								createTextField();
							}
							setText(getString());
							setGraphic(textFieldsFatProduto.get(this.getTreeTableRow().getIndex()));
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
							// Focus plus selectAll lets a typed code replace the current text at
							// once.
							textFieldsFatProduto.get(this.getTreeTableRow().getIndex()).requestFocus();
							textFieldsFatProduto.get(this.getTreeTableRow().getIndex()).selectAll();
						}
					});
				}

				@Override
				public void cancelEdit() {
					// The TextField stays in the map and is reused the next time this row index is
					// edited.
					super.cancelEdit();
					setText(getString());
					setContentDisplay(ContentDisplay.TEXT_ONLY);
				}

				private void createTextField() {
					// The field is registered under this row index and keeps the cell width minus
					// the graphic gap on both sides.
					TextField textField = new TextField(getString());
					textFieldsFatProduto.put(this.getTreeTableRow().getIndex(), textField);
					textFieldsFatProduto.get(this.getTreeTableRow().getIndex())
							.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
					textFieldsFatProduto.get(this.getTreeTableRow().getIndex()).setOnKeyPressed(new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent e) {
							// Reads the field of the currently selected row index, not necessarily
							// this cell's row. Missing or non-numeric text leaves the code at 0.
							Integer value = 0;
							if (textFieldsFatProduto.get(getSelectedTreeItem()) != null && StringUtils
									.isNumeric(textFieldsFatProduto.get(getSelectedTreeItem()).getText())) {
								value = Integer.valueOf(textFieldsFatProduto.get(getSelectedTreeItem()).getText());
							}
							// The product query runs on every key press, before the key itself is
							// checked.
							FatProduto fatProduto = getProdutoByCodigo(value).orElse(null);
							// Enter with a found code hands the product on, and the selection
							// advances. With no match, the row's product is cleared; for example
							// "123" triggers the "não existe" warning, while 0 (empty or
							// non-numeric text) only refreshes.
							if (e.getCode() == KeyCode.ENTER) {
								if (fatProduto != null) {
									reloadFatProdutoDetails(fatProduto);
								} else {
									reloadFatProdutoDetails(fatProduto);
									if (value != 0) {
										Alert alert = getAlert(Alert.AlertType.WARNING, "Atenção", "Produto",
												"Produto com o Código : " + value + " , não existe!");
										alert.show();
									} else {
										treeTable.refresh();
									}
								}
								cancelEdit();
							} else if (e.getCode() == KeyCode.ESCAPE) {
								cancelEdit();
							} else if (e.getCode() == KeyCode.TAB) {
								if (fatProduto != null) {
									reloadFatProdutoDetails(fatProduto);
								} else {
									reloadFatProdutoDetails(fatProduto);
									if (value != 0) {
										Alert alert = getAlert(Alert.AlertType.WARNING, "Atenção", "FatProduto",
												"FatProduto com o Código : " + value + " , não existe!");
										alert.show();
									} else {
										treeTable.refresh();
									}
								}
								cancelEdit();
							} else if (e.getCode() == KeyCode.F1) {
								try {
									actionLookupFatProduto();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								cancelEdit();
							}
						}
					});

				}
			};
		});

		// Refreshes after sorting so the cells re-read values for the rows now at each index.
		treeTable.setOnSort(event -> {
			treeTable.refresh();
		});

		// Only blocked leaf rows show the undo button. Each cell keeps one Button and replaces its
		// action on every update.
		desmapear.setCellFactory(column -> {
			return new TreeTableCell<ImportaController.StringList, String>() {
				Button btn = new Button();

				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (empty) {
						setGraphic(null);
						setText(null);
					} else {
						final TreeItem val = getTreeTable().getTreeItem(getIndex());
						if (val.isLeaf() && ((ImportaController.StringList) val.getValue()).getBlocked().get()) {

							Tooltip tooltip = new Tooltip("Desmapear produto");
							btn.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.UNDO));
							btn.setTooltip(tooltip);
							btn.setOnAction(event -> {
								ProdutoAlternativo produtoAlternativo = ((ImportaController.StringList) val.getValue())
										.getVal();
								Alert alert = getAlert(Alert.AlertType.CONFIRMATION, "ATENCAO!!! ",
										"Atenção , deseja realmente excluir o MAPEAMENTO?",
										"Ao habilitar esta opção, " + "\no  sistema irá remover os dados de mapeamento do produto\n" + "["
												+ produtoAlternativo.getProduto().getCodigo() + " - "
												+ produtoAlternativo.getProduto().getDescricao() + "], "
												+ "\n alguns dados podem ser perdido," + "\n deseja realmente excluir?");

								// Only ButtonType.YES confirms. A closed dialog gives an empty
								// result, which maps to CLOSE and keeps the mapping.
								boolean continueImport = alert.showAndWait().orElse(ButtonType.CLOSE)
										.equals(ButtonType.YES);

								if (continueImport) {
									produtoAlternativoCommandService.desmapear(produtoAlternativo,
											produtoAlternativo.getItem());
									// After the service call, id 0 and a null produto make the id
									// column read "CRIAR NOVO PRODUTO" and the produto column
									// "PRODUTO NÃO MAPEADO!".
									produtoAlternativo.setId(0);
									produtoAlternativo.setProduto(null);
									// The row value is replaced with an unblocked StringList with
									// the same id and name, so the button disappears and the row
									// becomes editable again.
									val.setValue(new ImportaController.StringList(
											((ImportaController.StringList) val.getValue()).getId(),
											((ImportaController.StringList) val.getValue()).getNome(),
											produtoAlternativo, new SimpleBooleanProperty(false), false));
									treeTable.refresh();
									System.out.println("PRODUTO DESMAPEADO COM SUCESSO");
								}
							});
							setGraphic(btn);
							setText(null);
						} else {
							setGraphic(null);
						}
					}
				}
			};
		});

	}

	/**
	 * Running init here attaches the factories and lookup handlers to the new table. Because the
	 * lookup handlers are set rather than added, they end up pointing at this controller once
	 * again.
	 */
	public void setTreeTable(TreeTableView<ImportaController.StringList> treeTable) {
		this.treeTable = treeTable;
		this.init();
		this.treeTable.refresh();
	}

	/**
	 * Needs a selected row. A non-null argument is cast to FatProduto. A null argument only clears
	 * the selected row's product, with no style change and no selection move.
	 */
	public void reloadFatProdutoDetails(Object fatProdutoSelected) {

		ImportaController.StringList selected = treeTable.getSelectionModel().getSelectedItem().getValue();

		if (fatProdutoSelected != null) {
			selected.getVal().setProduto((FatProduto) fatProdutoSelected);
			selected.getStyle().set(selected.getDefaultStyle().get());

			final TreeTableView.TreeTableViewSelectionModel<ImportaController.StringList> model = treeTable.getSelectionModel();

			int index = model.getSelectedIndex();

			// Every editor in the map is cancelled, not just the one for this row.
			textFieldsFatProduto.forEach((integer, textField) -> {
				textField.cancelEdit();
			});

			/**
			 * Selecionar e deixar editar Produto para o próximo Item pendente da importação
			 * de XML
			 */
			model.select(index);
			// Steps down past blocked rows and stops at the last expanded row. From index 2, with
			// rows 3 and 4 blocked and row 5 free, it stops at 5. If every row below is blocked,
			// it ends on the last row.
			do {
				model.selectBelowCell();
			}
			while (treeTable.getSelectionModel().getSelectedItem().getValue().getBlocked().get()
					&& treeTable.getSelectionModel().getSelectedIndex() < treeTable.getExpandedItemCount() - 1);

			// Only a leaf row starts editing. The edit runs on a later pulse, after the refresh
			// has rebuilt the cells.
			if (treeTable.getSelectionModel().getSelectedItem().isLeaf()) {
				Platform.runLater(() -> {
					treeTable.refresh();
					treeTable.requestFocus();
					treeTable.edit(treeTable.getSelectionModel().getSelectedIndex(), this.produto);
				});
			}

		} else {
			selected.getVal().setProduto(null);
		}
	}

	/**
	 * Returns -1 when nothing is selected. It serves as the key into textFieldsFatProduto.
	 */
	public int getSelectedTreeItem() {
		return treeTable.getSelectionModel().getSelectedIndex();
	}

	public Optional<FatProduto> getProdutoByCodigo(int codigo) {
		return this.fatProdutoQueryService.getByCodigo(codigo);
	}

	/**
	 * The list and tab hooks of AbstractController do nothing here. All work goes through the tree
	 * table, and getTable returns null because there is no TableView of its own.
	 */
	@Override
	public void actionSave() {

	}

	@Override
	public void selectPage(PageRequest pageRequest) {

	}

	@Override
	public void selectSearchPage(PageRequest pageRequest, String text) {

	}

	@Override
	public void actionInsert() {

	}

	@Override
	public <T> TableView<T> getTable() {
		return null;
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

	private Text labelBlue16Arial(String text) {
		// Uppercases the text, so "Parafuso" is shown as "PARAFUSO".
		Text textFilter = new Text(text.toUpperCase());
		textFilter.setFill(Color.BLUE);
		textFilter.setFont(Font.font("ARIAL", FontWeight.BOLD, 16));
		return textFilter;
	}

	private TextFlow buildTextFlow(Text text) {
		// Wraps the single Text in a TextFlow so it can be set as the lookup header graphic.
		return new TextFlow(new Node[] { text });
	}

}
