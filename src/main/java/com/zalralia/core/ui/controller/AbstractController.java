/*
 * Base for JavaFX screens that show paged rows in a TableView, with key shortcuts, a context menu,
 * a search field, pagination, modal windows and alert dialogs. The FXML loader calls initialize,
 * which runs the subclass's init. It then runs listEvents, searchEvents and actionRefreshList,
 * which ask the subclass for pages through selectPage or selectSearchPage. A loaded Page goes back
 * through refreshPageDetails, which updates the pagination and table items on the FX thread.
 * pageNumber, pageSize and the search flag decide what a pagination change reloads, and
 * lookupSelected carries a lookup's choice. Nested ProgressForm is a progress dialog with a timer,
 * and Console buffers written bytes on the FX thread.
 */
package com.zalralia.core.ui.controller;

import com.zalralia.core.ui.ProgressTaskView;
import com.zalralia.main.ui.MainWindowView;
import com.zalralia.utils.Infokaw;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.validation.ConstraintViolationException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@Lazy
@EqualsAndHashCode
@ToString
public abstract class AbstractController {
	
	protected static final Logger logger = LoggerFactory.getLogger(AbstractController.class);
	
	@Inject @Getter @Setter
	protected MessageSource messageSource;
	
	@FXML
	@Getter@Setter
	protected AnchorPane anchorPane;
	
	@Getter@Setter
	protected boolean edited = false;
	
	/**
	 * Set by actionPesquisa, true when the search field had text; searchSelectionChanged reads it
	 * to send page changes to selectSearchPage instead of selectPage.
	 */
	@Getter@Setter
	protected boolean search = false;
	
	/**
	 * When true, selectNextCell moves right across columns before wrapping down a row; when false
	 * it always moves down.
	 */
	@Getter@Setter
	protected boolean editCellRight = true;
	
	/**
	 * Rows per page in every PageRequest built here.
	 */
	@Getter@Setter
	protected int pageSize = 25;
	
	/**
	 * Zero-based page index; refreshPageDetails sets it from each returned Page, and actionLimpar,
	 * listEvents and actionDelete reload this page.
	 */
	@Getter@Setter
	protected int pageNumber = 0;
	
	@FXML
	@Getter@Setter
	protected Button btnInserir;
	
	@FXML
	@Getter@Setter
	protected Button btnDelete;
	
	@FXML
	@Getter@Setter
	protected Button btnIdem;
	
	@FXML
	@Getter@Setter
	protected Button btnInsert;
	
	@FXML
	@Getter@Setter
	protected Button btnSave;
	
	@FXML
	@Getter@Setter
	protected Button btnRefresh;
	
	@FXML
	@Getter@Setter
	protected Pagination pagination;
	
	@FXML
	@Getter@Setter
	protected TextField textFieldPesquisa;
	
	@FXML
	@Getter@Setter
	protected Button btnClear;
	
	@FXML
	@Getter@Setter
	protected TabPane tabPane;

	@FXML
	@Getter@Setter
	protected Button btnLookupCancel;
	
	@FXML
	@Getter@Setter
	protected Button btnLookupSelect;
	
	@Getter@Setter
	@FXML protected TextField postalCode;
	
	@FXML
	@Getter@Setter
	protected ProgressBar loadProgress;
	
	@FXML
	@Getter@Setter
	protected Label timeSeconds;

	@FXML
	@Getter@Setter
	protected Label progressText;
	
	@Inject
	@Getter
	@Setter
	protected MainWindowView mainWindowView;
	
	@Inject
	@Getter
	@Setter
	protected ProgressTaskView progressTaskView;
	
	/**
	 * Only read here, by actionLookupSelect, which copies it into lookupSelected when it is not
	 * null.
	 */
	@Getter@Setter
	protected Object selectedTableItem;
	
	/**
	 * Result of a lookup screen; actionLimpar and actionPesquisa clear it and actionLookupSelect
	 * sets it.
	 */
	@Getter@Setter
	protected Object lookupSelected;
	
	/**
	 * Replaced with a new ProgressForm by each call to createAndShowProgressForm.
	 */
	@Getter@Setter
	protected ProgressForm pForm;
	
	/**
	 * Chosen before the wiring in initialize: true gives a context menu with only the select item,
	 * false gives idem, new and delete.
	 */
	@Getter@Setter
	protected boolean lookupController = false;
	
	@Getter
    protected final ContextMenu cm = new ContextMenu();

	@Getter@Setter
	MenuItem deleteMenuItem = new MenuItem("Deletar");
	@Getter@Setter
	MenuItem newMenuItem = new MenuItem("Novo");
	@Getter@Setter	
	MenuItem idemMenuItem = new MenuItem("Idem");
	@Getter@Setter
	MenuItem lookupMenuItem = new MenuItem("Selecionar");

	@Getter@Setter
	PrintStream defaultOut;
	
	/**
	 * Both bounds are computed once, when the controller is constructed: start seven days before
	 * that moment, end one day after it.
	 */
	@Getter@Setter
	protected ObjectProperty<LocalDateTime>  start = new SimpleObjectProperty<>(LocalDateTime.now().minusDays(7));
	@Getter@Setter
	protected ObjectProperty<LocalDateTime>  end = new SimpleObjectProperty<>(LocalDateTime.now().plusDays(1));
	@Getter@Setter
	protected String prefixMsg = "Carregando";
	@Getter@Setter
	protected String sufixMsg = "";
	
	/**
	 * Opens the progress task view in a window-modal stage owned by loadProgress's window.
	 * showModal blocks until that stage closes, and loadProgress must already be in a scene.
	 */
	@FXML
	public void actionTask() throws IOException{
		showModal(progressTaskView.getView(), "Carregando", loadProgress.getScene().getWindow());
	}

	/**
	 * Each EventHandlerLambda turns a KeyCombination into a key handler that acts only on matching
	 * events. This one shows the indeterminate progress dialog before calling actionSave, so the
	 * save runs with the dialog open.
	 */
	@Getter
	protected final EventHandlerLambda eventSaveHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) {
				createAndShowProgressForm();
				actionSave();
			}
		};
	};

	/**
	 * Calls the no-argument actionDelete, which asks for confirmation or reports that no row is
	 * selected.
	 */
	@Getter
	protected final EventHandlerLambda eventDeleteHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) {
				actionDelete();
			}
		};
	};

	/**
	 * After actionInsert it focuses the table and selects the last row. scrollTo is deferred with
	 * runLater, so it runs after this key event finishes and reads the item count at that time.
	 */
	@Getter
	protected final EventHandlerLambda eventInsertHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) {
				actionInsert();
				getTable().requestFocus();
				getTable().getSelectionModel().selectLast();
			    Platform.runLater(() -> getTable().scrollTo(getTable().getItems().size() - 1));
			}
		};
	};

	/**
	 * Runs the search and moves focus to the table, so arrow keys act on the results at once.
	 */
	@Getter
	protected final EventHandlerLambda eventTextEnterHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) {
				actionPesquisa();
				getTable().requestFocus();
			}
		};
	};

	/**
	 * Calls getStartLoading, which does nothing unless a subclass overrides it.
	 */
	@Getter
	protected final EventHandlerLambda eventLoadingHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) {
				getStartLoading();
			}
		};
	};
	
	/**
	 * Fires only when a row is selected; actionLookupSelect then copies selectedTableItem, not the
	 * table's selection, into lookupSelected.
	 */
	@Getter
	protected final EventHandlerLambda eventTableEnterHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event) && getTable().getSelectionModel().getSelectedItem() != null) {
				actionLookupSelect();
			}
		};
	};

	/**
	 * Needs the search field to be present.
	 */
	@Getter
	protected final EventHandlerLambda pesquisarAtalhoHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) getTextFieldPesquisa().requestFocus();
		};
	};
	
	/**
	 * Loads the selected row into the edit fields, switches to the second tab and focuses its
	 * first text input. The search starts from the children of the tab content's parent, so the
	 * content node and its siblings are scanned.
	 */
	@Getter
	protected final EventHandlerLambda eventEditHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event) && getTable().getSelectionModel().getSelectedItem() != null) {
				selectTableRow(getTable().getSelectionModel().getSelectedItem());
				getTabPane().getSelectionModel().select(1);
				Node tabContent = getTabPane().getSelectionModel().getSelectedItem().getContent();
				selectFirstEditableNode(tabContent.getParent().getChildrenUnmodifiable());
			}
		};
	};

	/**
	 * Returns to the list tab and leaves the table's selection as it was.
	 */
	@Getter
	protected final EventHandlerLambda eventBackListHandler = (keyCombination) -> { 
		return event -> {
			if (keyCombination.match(event)) {
				getTabPane().getSelectionModel().select(0);
				Object item = null;
				if (getTable().getSelectionModel().getSelectedItem() != null) 
					item = getTable().getSelectionModel().getSelectedItem();
			}
		};
	};
	
	/**
	 * Action handler for the edit tab; screens with fewer than two tabs ignore it, and it focuses
	 * the first text input under the tab content's parent.
	 */
	@Getter@Setter
	protected EventHandler<ActionEvent> selectEditTab = (event) -> {
		if (getTabPane().getTabs().size() >= 2) {
			getTabPane().getSelectionModel().select(1);
			Node tabContent = getTabPane().getSelectionModel().getSelectedItem().getContent();
			selectFirstEditableNode(tabContent.getParent().getChildrenUnmodifiable());
		}
	};

	/**
	 * Passes the new selection, which may be null, to selectTableRow and then re-evaluates which
	 * buttons are enabled.
	 */
	@Getter@Setter
	protected ChangeListener<Object> tableRowSelectionChanged = (observable, oldValue, newValue) -> {
		selectTableRow(newValue);
		fieldsVisibility();
	};
	
	/**
	 * Keeps the second tab disabled while no row is selected, so the edit tab can't be opened
	 * empty; listEvents attaches it to the table selection.
	 */
	@Getter@Setter
	ChangeListener<Object> tabEditDisable = (obs, oldSelection, newSelection) -> {
		if (getTabPane().getTabs().size() >= 2) {
			getTabPane().getTabs().get(1).setDisable(newSelection == null);
		}
	};

	/**
	 * Pagination listener: the new index and pageSize build the request, and the search flag picks
	 * the filtered or the plain load. E.g. moving to index 3 with search on and the default size
	 * calls selectSearchPage(PageRequest.of(3, 25), text).
	 */
	@Getter@Setter
	ChangeListener<Object> searchSelectionChanged = (observable, oldValue, newValue) -> {
		if (isSearch()) {
			selectSearchPage(PageRequest.of(
					((Number) newValue).intValue(), pageSize), getTextFieldPesquisa().getText());
		} else {
			selectPage(PageRequest.of(
					((Number) newValue).intValue(), pageSize));
		}
	};
	
	/**
	 * Hides the clear button while the search text is empty and shows it otherwise; the cast needs
	 * a String property, as searchEvents provides.
	 */
	@Getter@Setter
	ChangeListener<Object> btnClearVisibilityChanged = (ob, oldValue, newValue) -> {
		if (getBtnClear() != null) {
			if (((String) newValue).isEmpty()) {
				getBtnClear().setVisible(false);
			} else {
				getBtnClear().setVisible(true);
			}
		}
	};
	
	/**
	 * Shape shared by the shortcut handlers: given a key combination, it returns the KeyEvent
	 * handler that checks for it.
	 */
	@FunctionalInterface
	interface EventHandlerLambda {
		public EventHandler<KeyEvent> verify(KeyCombination keyCombination);
	}

	/**
	 * Applies a handler factory to a combination; e.g. verify(combo, getEventSaveHandler())
	 * returns a handler that can be registered for a node's key events.
	 */
	public EventHandler<KeyEvent> verify(KeyCombination keyCombination, EventHandlerLambda op) {
		return op.verify(keyCombination);
	}
	
	/**
	 * Depth-first; only Pane subclasses are descended into, so controls that hold content, such as
	 * a ScrollPane, are not searched. It stops at the first editable field, also inside a nested
	 * Pane, and tells whether it found one.
	 */
	public boolean selectFirstEditableNode(ObservableList<Node> nodes){
		for (Node node :nodes) {
		    if (isEditableField(node)) {
		        node.requestFocus();
                return true;
		    } else if (node instanceof Pane) { 
		        Pane pane = (Pane) node;
		        if (selectFirstEditableNode(pane.getChildren())) return true;
		    }
		}   
		return false;
	}	
	
	/**
	 * Overridable test used by selectFirstEditableNode; by default any text input control counts,
	 * even one that is disabled or not editable.
	 */
	protected boolean isEditableField(Node node) {
	    return node instanceof TextInputControl;
	}
	
	/**
	 * Key-released filter for the search field: DELETE and ESCAPE both clear it, and ESCAPE also
	 * moves focus to the field's parent. The cast means it can only be attached to a TextField.
	 */
	protected EventHandler<KeyEvent> clearTextField() {
		return new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent event) {
		        TextField txt_TextField = (TextField) event.getSource();
		        if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.ESCAPE) {
		            txt_TextField.clear();
		        }
		        if (event.getCode() == KeyCode.ESCAPE) {
		            txt_TextField.getParent().requestFocus();
		        }
		    }
		};
	}

	/**
	 * Table wiring runs only when the subclass supplies a table, but init() runs in both cases, first,
	 * so a lookup's flag and page size hold for the wiring; its exceptions are shown in a dialog
	 * instead of propagating.
	 */
	@FXML public void initialize() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
			Infokaw.mensException(e, e.getMessage());
		}
		if (getTable() != null) {
			listEvents();
			searchEvents();
			fieldsVisibility();

			getTable().setTooltip(new Tooltip(messageSource.getMessage("tooltip.teclas.atalho", null,
					Locale.getDefault())));
			// listEvents has already loaded the first page and selected its first row if rows
			// arrived, so the edit tab starts enabled only in that case; tabEditDisable keeps it
			// in step afterwards.
			if (getTabPane().getTabs().size() >= 2) {
				getTabPane().getTabs().get(1).setDisable(getTable().getSelectionModel().getSelectedItem() == null);
			}

			// Loads the current selection into the fields when the table has rows; that selection
			// may still be null.
			if (getTable().getItems().size() > 0)
				selectTableRow(getTable().getSelectionModel().getSelectedItem());

			// These handlers are added next to any onAction the buttons already have: saving also
			// opens the progress dialog, and deleting also returns to the list and reloads it.
			if (getBtnSave() != null)
				getBtnSave().addEventHandler(ActionEvent.ACTION, e -> createAndShowProgressForm());
			if (btnDelete != null)
				btnDelete.addEventHandler(ActionEvent.ACTION, e -> selectListMain());

			getDeleteMenuItem().setOnAction(new EventHandler<ActionEvent>() {
			     public void handle(ActionEvent e) {
			    	 actionDelete();
			     }
			});
			getIdemMenuItem().setOnAction(new EventHandler<ActionEvent>() {
			     public void handle(ActionEvent e) {
			    	 actionIdem();
			     }
			});
			getNewMenuItem().setOnAction(new EventHandler<ActionEvent>() {
			     public void handle(ActionEvent e) {
			    	 actionInsert();
			     }
			});
			getLookupMenuItem().setOnAction(new EventHandler<ActionEvent>() {
			     public void handle(ActionEvent e) {
			    	 actionLookupSelect();
			     }
			});

			// The menu is filled once here, after init has set the lookup flag.
			if (isLookupController()) {
				getCm().getItems().addAll(getLookupMenuItem());
			}else{
				getCm().getItems().addAll(getIdemMenuItem(), getNewMenuItem(), getDeleteMenuItem());
			}

			
			// The right-click handler shows the menu at the pointer, in addition to
			// setContextMenu, which also opens it when the platform requests a context menu.
			getTable().addEventHandler(MouseEvent.MOUSE_CLICKED, e-> {
				if (e.getButton() == MouseButton.SECONDARY) {
					getCm().show(getTable(), e.getScreenX(), e.getScreenY());
				}
			});
			getTable().setContextMenu(getCm());
			// Final load: with an empty search field this is actionLimpar, which reloads page
			// pageNumber unfiltered; with text it runs the search from page 0.
			actionRefreshList();
		}
	}

	/**
	 * Shows the list tab at once and queues the reload with runLater, so it runs after the rest of
	 * the current button event has been handled.
	 */
	private void selectListMain() {
		getTabPane().getSelectionModel().select(0);
		Platform.runLater(()-> {
			actionRefreshList();
		});
	}

	/**
	 * Builds a new ProgressForm on each call and shows it with indeterminate progress; a later
	 * progress of exactly 1 on it triggers the saved state and the delayed close.
	 */
	public void createAndShowProgressForm() {
		pForm = new ProgressForm();
		getPForm().getPb().setVisible(true);
		getPForm().getPin().setTooltip(new Tooltip(""));
		// progresso indeterminado
		pForm.activateProgressBar(ProgressIndicator.INDETERMINATE_PROGRESS);
		// and show
		pForm.getDialogStage().show();
	}

	/**
	 * Attaches tabEditDisable, loads page pageNumber through the subclass, and selects the first
	 * row if that load filled the table at once. A load that reaches the table later through
	 * refreshPageDetails leaves nothing selected here.
	 */
	public void listEvents() {
		if (getTable() != null) {
			getTable().getSelectionModel().selectedItemProperty()
					.addListener(tabEditDisable);

			selectPage(PageRequest.of(pageNumber, pageSize));
			if (getTable().getItems() != null && getTable().getItems().size() > 0) {
				getTable().getSelectionModel().selectFirst();
			}
		}
	}

	/**
	 * Each listener is added only when its control exists, so screens without pagination or a
	 * search field still initialize.
	 */
	public void searchEvents() {
		if (getTable() != null) {

			if (getPagination() != null) {
				getPagination().currentPageIndexProperty().addListener(getSearchSelectionChanged());
			}

			if (textFieldPesquisa != null) {
				getTextFieldPesquisa().textProperty().addListener(getBtnClearVisibilityChanged());
				getTextFieldPesquisa().addEventFilter(KeyEvent.KEY_RELEASED, clearTextField());
			}
		}
	}

	/**
	 * Moves focus like a spreadsheet, then starts editing the newly focused cell. E.g. with 4
	 * columns and focus in column 1 it selects column 2 and turns on cell selection. In column 3,
	 * the last one, or with editCellRight false, it moves one row down in the same column.
	 */
	public void selectNextCell(TableView<?> currentTable) {
		TablePosition tp = currentTable.getFocusModel().getFocusedCell();
		if (isEditCellRight() && tp.getColumn() != (currentTable.getColumns().size() - 1)) {
			currentTable.getSelectionModel().selectRightCell();
			currentTable.getSelectionModel().setCellSelectionEnabled(true);
		} else {
			currentTable.getSelectionModel().selectBelowCell();
		}
		tp = currentTable.getFocusModel().getFocusedCell();
		currentTable.edit(tp.getRow(), tp.getTableColumn());
	}

	/**
	 * Does nothing here; the loading shortcut calls it, so an override decides what that key does.
	 */
	public void getStartLoading(){
		
	}

	/**
	 * Disables delete, save and idem while no row is selected; buttons that are absent are
	 * skipped.
	 */
	public void fieldsVisibility() {

		if (getTable() != null) {
			if (getBtnDelete() != null) {
				getBtnDelete().setDisable(getTable().getSelectionModel().getSelectedItem() == null);
			}
			if (getBtnSave() != null) {
				getBtnSave().setDisable(getTable().getSelectionModel().getSelectedItem() == null);
			}
			if (getBtnIdem() != null) {
				getBtnIdem().setDisable(getTable().getSelectionModel().getSelectedItem() == null);
			}
		}
	}

	/**
	 * Empties the search text, which also hides the clear button through its listener, drops any
	 * lookup choice and reloads page pageNumber rather than page 0. It needs the search field to
	 * be present.
	 */
	public void actionLimpar() {
		getTextFieldPesquisa().setText("");
		setLookupSelected(null);
		selectPage(PageRequest.of(pageNumber, pageSize));
	}
	
	/**
	 * Empty text only turns the search flag off and loads nothing. Any other text turns it on and
	 * loads page 0 of the filtered results. The lookup choice is cleared in every case, even when
	 * there is no search field.
	 */
	public void actionPesquisa() {
		if (textFieldPesquisa != null && getTextFieldPesquisa().getText().isEmpty()) {
			setSearch(false);
		} else if (textFieldPesquisa != null) {
			setSearch(true);
			selectSearchPage(PageRequest.of(0, pageSize),
					getTextFieldPesquisa().getText());
		}
		setLookupSelected(null);
	}

	/**
	 * Empty search text takes the actionLimpar path, and any other text repeats the search from
	 * page 0. With no search field it does nothing.
	 */
	public void actionRefreshList() {
		if (textFieldPesquisa != null && getTextFieldPesquisa().getText().isEmpty()) {
			actionLimpar();
		} else if (textFieldPesquisa != null) {
			actionPesquisa();
		}
	}

	/**
	 * Subclass setup hook, run first by initialize.
	 */
	protected abstract void init();

	public abstract void actionSave();
	
	/**
	 * Loads one unfiltered page; refreshPageDetails is the helper here that applies a returned
	 * Page to the table and the pagination.
	 */
	public abstract void selectPage(PageRequest pageRequest);
	
	public abstract void selectSearchPage(PageRequest pageRequest, String searchText);

	public abstract void actionInsert();

	/**
	 * With a row selected and YES chosen, the subclass deletes the item, the current page is
	 * reloaded and the first row is selected. With no selection an error alert is shown instead.
	 */
	public void actionDelete() {

		if (getTable().getSelectionModel().getSelectedItem() != null) {
			if (actionDelete("").get() == ButtonType.YES) {
				deleteSelectedItem(getTable().getSelectionModel().getSelectedItem());
				selectPage(PageRequest.of(this.pageNumber, this.getPageSize()));
				getTable().getSelectionModel().selectFirst();
			}
		} else {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setContentText("Por favor, selecione um registro/linha na Tabela!");
			alert.show();
		}
	}

	/**
	 * The header is the message-source question plus a newline, and messageString is the content.
	 * The buttons are reset to YES and a cancel-type button, so dismissing the dialog returns that
	 * cancel button rather than YES.
	 */
	public Optional<ButtonType> actionDelete(String messageString) {
		Alert alert = getAlert(Alert.AlertType.CONFIRMATION, 
				messageSource.getMessage("action.sistema.delete", null, Locale.getDefault()), 
				messageSource.getMessage("action.sistema.delete.pergunta", null, Locale.getDefault()) + "\n", 
				messageString);
		
		ButtonType buttonTypeYes = ButtonType.YES;
		ButtonType buttonTypeNo = new ButtonType("Não", ButtonBar.ButtonData.CANCEL_CLOSE);

		alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);

		return alert.showAndWait();
	}

	/**
	 * Empty by default, so the idem menu item does nothing unless a subclass overrides this.
	 */
	public void actionIdem() {

	}

	/**
	 * Applies a returned Page on the FX thread, so a background load can call it. Pagination needs
	 * at least one page, so zero pages become 1; e.g. 53 rows at 25 a page give 3 pages. A changed
	 * index fires searchSelectionChanged, which reloads the same page. Null content leaves the
	 * table as it is.
	 */
	protected <T> void refreshPageDetails(Page<T> returnment) {
		Platform.runLater(() -> {
			setPageNumber(returnment.getNumber());
			getPagination().setCurrentPageIndex(returnment.getNumber());
			getPagination().setPageCount(returnment.getTotalPages() == 0 ? 1 : returnment.getTotalPages());
			if (returnment.getContent() != null) {
				getTable().getItems().clear();			
				getTable().setItems(FXCollections.observableArrayList(returnment.getContent()));
				getTable().refresh();
			}
		});
	}
	
	public abstract void deleteSelectedItem(Object item);
	
	public abstract void selectTableRow(Object item);

	public abstract void actionSelectedTabEdit();

	public abstract void actionSelectedTabList();
	
	/**
	 * Null means the screen has no table, and initialize then skips all list wiring.
	 */
	public abstract <T> TableView<T> getTable();

	/**
	 * Blocks in showAndWait and returns the stage after it closes. A view without a scene gets one
	 * 128 pixels smaller than the primary screen in each direction, e.g. 1792 by 952 on a 1920 by
	 * 1080 screen; a view that has a scene reuses it. The anchor pane's window, when present, owns
	 * the stage.
	 */
	protected Stage showModals(Parent view, String title) {
		int screenWidth = (int) Screen.getPrimary().getBounds().getWidth();
		int screenHeight = (int) Screen.getPrimary().getBounds().getHeight();

		Scene scene = view.getScene() != null ? view.getScene()
				: new Scene(view, screenWidth - 128, screenHeight - 128);

		Stage stage = new Stage();
		stage.setScene(scene);

		stage.initModality(Modality.WINDOW_MODAL);
		if (anchorPane != null)
			stage.initOwner(anchorPane.getScene().getWindow());
		stage.centerOnScreen();
		stage.sizeToScene();
		stage.setTitle(title);
		stage.showAndWait();
		return stage;
	}
	
	/**
	 * Only a first extra argument of true gives the screen-minus-128 scene; none or false sizes
	 * the scene to the view's preferred size. A null window gives an unowned stage that still
	 * blocks in showAndWait.
	 */
	protected Stage showModal(Parent view, String title, Window window, Boolean...redimensionar) {
		boolean red = redimensionar.length > 0 ? ObjectUtils.defaultIfNull(redimensionar, new Boolean[]{false})[0] : false;
		int screenWidth = (int) Screen.getPrimary().getBounds().getWidth();
		int screenHeight = (int) Screen.getPrimary().getBounds().getHeight();
		Scene scene = view.getScene() != null ? view.getScene() : ((red) ? new Scene(view, screenWidth - 128, screenHeight - 128) :  new Scene(view) );
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.initModality(Modality.WINDOW_MODAL);
		if (window != null)
			stage.initOwner(window);
		stage.centerOnScreen();
		stage.setTitle(title);
		stage.showAndWait();
		return stage;
	}
	
	/**
	 * Closes the lookup window without touching lookupSelected, so it keeps whatever value it held
	 * before.
	 */
	public void actionLookupCancel(){
		((Stage) getBtnLookupCancel().getScene().getWindow()).close();
	}
	
	/**
	 * Copies selectedTableItem only when it is not null, so an earlier choice survives an empty
	 * selection. It then closes the window that holds the select button.
	 */
	public void actionLookupSelect(){
		if (getSelectedTableItem() != null) {
			setLookupSelected(getSelectedTableItem());
		}
		if (getBtnLookupSelect() != null) {
			((Stage) getBtnLookupSelect().getScene().getWindow()).close();	
		}
	}
	
	/**
	 * Refreshes only when a lookup returned something; the no-argument overload does nothing here.
	 */
	public void reloadEnderecoDetails(Object lookupSelect){
		if (lookupSelect != null) {
			reloadEnderecoDetails();
		}
	}
	
	public void reloadEnderecoDetails(){};
	
	/**
	 * The text lists the extra values first, one per line, then one message source: every
	 * constraint violation's template, the PostgreSQL driver message, the root cause's message, or
	 * the exception's own. ex must be a Throwable, and an Exception for the stack-trace pane, or
	 * the casts fail.
	 */
	public void getSaveAlertError(Object ex,  String...values){
		Throwable rootCause = ExceptionUtils.getRootCause((Throwable) ex);

		Alert alert = getAlert(Alert.AlertType.ERROR, "Erro ao Salvar registro!", 
				"A T E N Ç Ã O !\n"
				+ "Erro ao Salvar", "");  
		
		StringBuilder builder = new StringBuilder();
		Arrays.asList(values).forEach((val) -> { builder.append(val+"\n"); });
		
		if (ex instanceof ConstraintViolationException) {
			alert.setTitle("Campo(s) inválido(s), por favor, corrija...");
			((ConstraintViolationException) ex).getConstraintViolations().forEach(violation -> {
				builder.append(violation.getMessageTemplate()+"\n");
			});
		} else if (ex instanceof PSQLException) {
			// Both branches append the driver's message; SQL state 23505 only changes the title.
			switch (String.valueOf(((PSQLException) ex).getSQLState())) {
			case "23505":
				alert.setTitle("Chave única violada!");
				builder.append(((PSQLException) ex).getLocalizedMessage());
				break;
			default:
				builder.append(((PSQLException) ex).getLocalizedMessage());
				break;
			} 
		} else if (rootCause != null && rootCause.getLocalizedMessage() != null) {
			builder.append(rootCause.getLocalizedMessage());
		}else{
			builder.append(((Exception) ex).getLocalizedMessage());
		}
		
		// Both text areas are set to grow in the grid, so the expanded content fills the dialog;
		// the second one holds the full stack trace.
		Label label = new Label("Verifique os erros abaixo:");

		TextArea textArea = new TextArea(builder.toString());
		textArea.setEditable(false);
		textArea.setWrapText(true);
		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);

		TextArea textArea2 = new TextArea(ExceptionUtils
				.getStackTrace((Exception) ex));
		
		textArea2.setEditable(false);
		textArea2.setWrapText(true);
		textArea2.setMaxWidth(Double.MAX_VALUE);
		textArea2.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea2, Priority.ALWAYS);
		GridPane.setHgrow(textArea2, Priority.ALWAYS);

		GridPane expContent = new GridPane();
		expContent.setMaxWidth(Double.MAX_VALUE);
		expContent.add(label, 0, 0);
		expContent.add(textArea, 0, 1);
		expContent.add(new Label("Detalhes tecnicos do erro :"), 0, 2);
		expContent.add(textArea2, 0, 3);

		alert.getDialogPane().setExpandableContent(expContent);
		alert.getDialogPane().setExpanded(true);
		alert.show();
	}
	
	/**
	 * Confirmation alerts get NO and YES buttons, and other types keep their default buttons. The
	 * expanded-state listener refits the window after the layout pass, so showing or hiding the
	 * details resizes the dialog.
	 */
	public Alert getAlert(Alert.AlertType type, String title, String headerText, String contentText) {
		
		Alert alert = type.equals(Alert.AlertType.CONFIRMATION) ?
				new Alert(type, contentText, ButtonType.NO, ButtonType.YES) :
				new Alert(type, contentText);
		
		alert.setHeaderText(headerText);
		alert.setTitle(title);

		alert.getDialogPane().expandedProperty().addListener((InvalidationListener) l -> {
			Platform.runLater(() -> {
				alert.getDialogPane().requestLayout();
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.sizeToScene();
			});
		});

		return alert;
	}
	
	/**
	 * Builds a column whose cells read an observable value from each row object. A getter that
	 * returns a row's property makes the cell follow changes to that property.
	 */
	protected <S, T> TableColumn<S, T> column(String title, Function<S, ObservableValue<T>> property, double width) {
		TableColumn<S, T> col = new TableColumn<>(title);
		col.setCellValueFactory(cellData -> property.apply(cellData.getValue()));
		col.setPrefWidth(width);
		return col;
	}

	/**
	 * Unlike showModal it returns nothing, and it keeps the stage sized to its scene while the
	 * content changes.
	 */
	protected void showWindowModal(Parent view, String title, Window window) {
		Scene scene = view.getScene() != null ? view.getScene() : new Scene(view);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.initModality(Modality.WINDOW_MODAL);
		if (window != null)
			stage.initOwner(window);
		stage.centerOnScreen();
		stage.setTitle(title);
		// Refits the window while it is open; a reused scene drops the listeners once it closes.
		InvalidationListener fit = l -> Platform.runLater(() -> stage.sizeToScene());
		scene.widthProperty().addListener(fit);
		scene.heightProperty().addListener(fit);
		stage.showAndWait();
		scene.widthProperty().removeListener(fit);
		scene.heightProperty().removeListener(fit);
	}

	/**
	 * Null counts as zero. Rounding is half down to two places, so 2.345 becomes 2.34 and 2.346
	 * becomes 2.35.
	 */
	protected BigDecimal roundTwo(BigDecimal toRound){
		toRound = toRound != null ? toRound : BigDecimal.ZERO;
		return toRound.setScale(2, RoundingMode.HALF_DOWN);
	}

	/**
	 * Application-modal progress window with a bar and a circular indicator that move together, a
	 * timer label and a close button. When the indicator reaches exactly 1 it shows the saved
	 * state and closes 600 ms later.
	 */
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	public static class ProgressForm {
		protected final Stage dialogStage;
		protected final ProgressBar pb = new ProgressBar(0);
		protected final ProgressIndicator pin = new ProgressIndicator(0);
		protected final Button progressFormClose = new Button();
		protected final Label label = new Label("00:00");
		/**
		 * All four dates start at construction time; getStatusAsync moves both end dates to now
		 * before it formats.
		 */
		protected Date startDate =  new Date();;
		protected Date endDate =  new Date();;
		protected Date startDateSec =  new Date();;
		protected Date endDateSec =  new Date();;

		private volatile Service<String> backgroundThread;

		/**
		 * Minutes and seconds both come from the whole start-to-end span; e.g. endDate 125000 ms
		 * after startDate gives "02:05".
		 */
		public String getElapsedTime() {
			long duration = endDate.getTime() - startDate.getTime();
			long durationInSec = endDateSec.getTime() - startDateSec.getTime();

			long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationInSec);
			// Once the second window reaches 60 s both second dates are reset to now; the seconds
			// shown below come from the whole span, so they don't drift with that reset.
			if (diffInSeconds >= 60) {
				setEndDateSec(new Date());
				setStartDateSec(new Date());
			}
			diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
			long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);

			// Under one second of elapsed time the result is an empty string rather than a zero
			// time.
			return diffInSeconds <= 0 && diffInMinutes <= 0 ? "" : String.format("%02d", diffInMinutes) + ":"
					+ String.format("%02d", diffInSeconds);
				
		}

		/**
		 * Builds the window but does not show it; activateProgressBar or getDialogStage is used to
		 * show it.
		 */
		public ProgressForm() {
			Group root = new Group();
			dialogStage = new Stage();
			dialogStage.initStyle(StageStyle.UTILITY);
			dialogStage.setResizable(true);
			dialogStage.initModality(Modality.APPLICATION_MODAL);

			pb.setProgress(0);
			pin.setProgress(0);

			progressFormClose.setText("Fechar");
			progressFormClose.setOnAction(e -> dialogStage.close());

			VBox vBox = new VBox();
			vBox.setSpacing(5);

			vBox.setAlignment(Pos.CENTER);
			vBox.setAlignment(Pos.CENTER);
			vBox.getChildren().addAll(pb, pin, label, progressFormClose);

			root.getChildren().addAll(vBox);

			Scene scene = new Scene(root, Color.WHITE);
			dialogStage.setScene(scene);

			// The percentage Text exists only once the indicator's skin has been created, so the
			// label swap needs the window shown; the close after 600 ms happens either way.
			pin.progressProperty().addListener((observable, oldValue, newValue) -> {
				Text text = (Text) pin.lookup(".percentage");
				if (text != null && newValue.doubleValue() == 1) {
					text.setText("Salvo!");
					pin.setPrefWidth(text.getLayoutBounds().getWidth());
					pin.setTooltip(new Tooltip("Salvo"));
					pb.setVisible(false);
				}
				if (newValue.doubleValue() == 1) {
					PauseTransition delay = new PauseTransition(Duration.millis(600));
					delay.setOnFinished(event -> getDialogStage().close());
					delay.play();
				}
			});
		}

		/**
		 * Sets both controls directly, which throws once the Task overload has bound their
		 * progress.
		 */
		public void activateProgressBar(double progress) {
			setProgress(progress);
			dialogStage.show();
		}

		/**
		 * Binds both controls to the task's progress, so the saved state and the delayed close
		 * follow when the task reports 1. The bindings stay in place, so setProgress can't be used
		 * afterwards.
		 */
		public void activateProgressBar(final Task<?> task) {
			pb.progressProperty().bind(task.progressProperty());
			pin.progressProperty().bind(task.progressProperty());
			dialogStage.show();
		}

		public void setProgress(double progress) {
			pb.setProgress(progress);
			pin.setProgress(progress);
		}

		public Stage getDialogStage() {
			return dialogStage;
		}

		public void close() {
			getDialogStage().close();
		}

		/**
		 * Stamps both end dates on the calling thread, then formats the elapsed time on the common
		 * ForkJoin pool. The result must go back to the FX thread before it touches any control.
		 */
		public CompletionStage<String> getStatusAsync() {
			setEndDate(new Date());
			setEndDateSec(new Date());
			return CompletableFuture.supplyAsync(() -> getElapsedTime());
		}

	}

	/**
	 * OutputStream that collects written bytes on the FX thread and rebuilds bldr from them,
	 * turning each byte into one char.
	 */
	public static class Console extends OutputStream {
		@Getter
		private TextArea output;
		ArrayList<Byte> data = new ArrayList<Byte>();
		@Getter@Setter
		StringBuilder bldr;

		public Console(TextArea ta) {
			this.output = ta;
		}

		/**
		 * Trims the buffer once two newlines have been counted, cutting the list to start at that
		 * newline while the loop keeps its index. E.g. for a, newline, b, newline, c the second
		 * newline is at index 3. The list becomes that newline and c, and the loop ends because
		 * index 4 is past the new size.
		 */
		private void fireDataWritten() {
			int lines = 0;
			for (int i = 0; i < data.size(); i++) {
				byte b = data.get(i);
				if (b == '\n')
					lines++;
				if (lines >= 2)
					data = new ArrayList<Byte>(data.subList(i, data.size()));
			}
			bldr = new StringBuilder();
			for (byte b : data)
				bldr.append((char) b);
		}

		/**
		 * One runLater is posted per byte, so writes from any thread reach data in order on the FX
		 * thread.
		 */
		@Override
		public void write(int i) throws IOException {
			Platform.runLater(() -> {
				data.add((byte) i);
				fireDataWritten();
			});
		}
	}
	
}
