/*
 * Base controller for JavaFX lookup screens that pairs a paged table with a search field, a pager
 * and a list/edit tab pane. Subclasses supply the table, the page and search queries and the save,
 * insert, delete and select actions. FXML calls initialize, which wires the listeners, loads the
 * first page and then calls the subclass init. Keyboard shortcuts are built by passing a
 * KeyCombination to one of the handler factories below. The search flag is shared state: it
 * decides whether a page change reruns the text search or loads a plain page.
 */
package com.zalralia.core.ui.controller;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import lombok.Data;

import org.springframework.data.domain.PageRequest;

/**
 * Lombok generates the getters and setters that the handlers and listeners use, such as
 * getSearchSelectionChanged and isSearch.
 */
@Data
public abstract class AbstractLookupController {


	@FXML
	protected AnchorPane anchorPane;

	protected boolean edited = false;

	protected boolean search = false;

	protected boolean editCellRight = true;

	/**
	 * Used with pageNumber to build the first PageRequest; Spring page indexes start at zero.
	 */
	protected int pageSize = 100;

	protected int pageNumber = 0;

	/**
	 * actionPesquisaOnKeyReleased queries only when the text length is a multiple of this value;
	 * with 5, that is at lengths 5, 10 and 15.
	 */
	protected int searchKeyReleaseModulo = 5;

	@FXML
	protected Button btnLookupCancel;

	@FXML
	protected Button btnLookupSelect;

	@FXML
	protected Pagination pagination;

	@FXML
	protected TextField textFieldPesquisa;

	@FXML
	protected Button btnClear;

	@FXML
	protected Button btnSearch;

	@FXML
	protected TabPane tabPane;

	protected Object selectedTableItem;
	protected Object lookupSelected;


	/**
	 * Each handler is a factory: given a key combination, it returns a KeyEvent handler that acts
	 * only on a match. After saving, this one starts editing the next cell.
	 */
	protected final EventHandlerLambda eventSaveHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)){
 		actionSave();
 		this.selectNextCell();
 		}
	};

	protected final EventHandlerLambda eventDeleteHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)){
			actionDelete();
		}
	};


	/**
	 * Runs the scroll later on the FX thread, so it happens after the insert and the selection
	 * have been handled.
	 */
	protected final EventHandlerLambda eventInsertHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)){
			actionInsert();
			this.getTable().requestFocus();
			this.getTable().getSelectionModel().selectLast();
			Platform.runLater(() -> this.getTable().scrollTo(this.getTable().getItems().size() - 1));
		}
	};


	/**
	 * After the search runs, focus moves to the table so the results can be browsed with the
	 * keyboard.
	 */
	protected final EventHandlerLambda eventTextEnterHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)){
			this.actionPesquisa();
			this.getTable().requestFocus();
		}
	};


	protected final EventHandlerLambda eventTableEnterHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)){
			if (this.getTable().getSelectionModel().getSelectedItem() != null) {
				this.actionLookupSelect();
			}
		}
	};


	protected final EventHandlerLambda pesquisarAtalhoHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)){
			this.getTextFieldPesquisa().requestFocus();
		}
	};


	/**
	 * Switches to the second tab and focuses the first text input found under the parent of that
	 * tab's content. It does nothing when no row is selected.
	 */
	protected final EventHandlerLambda eventEditHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event) && this.getTable().getSelectionModel().getSelectedItem() != null) {
			this.getTabPane().getSelectionModel().select(1);
			Tab tab = this.getTabPane().getSelectionModel().getSelectedItem();
			Node content = tab.getContent();
			this.selectFirstEditableNode(content.getParent().getChildrenUnmodifiable());
		}
	};


	protected final EventHandlerLambda eventBackListHandler = (KeyCombination keyCombination) -> (KeyEvent event) -> {
		if (keyCombination.match(event)) {
			this.getTabPane().getSelectionModel().select(0);
			if (this.getTable().getSelectionModel().getSelectedItem() != null) {
				this.getTable().getSelectionModel().getSelectedItem();
			}
		}
	};


	protected ChangeListener<Object> tableRowSelectionChanged = (observable, oldValue, newValue) -> selectTableRow(newValue);

	/**
	 * Keeps the select button disabled whenever the table has no selected row.
	 */
	ChangeListener<Object> selectBtnDisable = (obs, oldSelection, newSelection) -> this.getBtnLookupSelect().setDisable(newSelection == null);

	/**
	 * Reacts to the pager: newValue is the page index. For example, index 2 with pageSize 100
	 * gives PageRequest.of(2, 100), run against the current text when search is set.
	 */
	ChangeListener<Object> searchSelectionChanged = (observable, oldValue, newValue) -> {
		if (this.isSearch())
			this.selectSearchPage(PageRequest.of(((Number) newValue).intValue(), this.getPageSize()), this.getTextFieldPesquisa().getText());
		else
			selectPage(PageRequest.of(((Number) newValue).intValue(), this.getPageSize()));
	};

	/**
	 * Shows the clear button only while the search text is non-empty.
	 */
	ChangeListener<Object> btnClearVisibilityChanged = (ob, oldValue, newValue) -> {
		if (((String) newValue).isEmpty())
			this.getBtnClear().setVisible(false);
		else
			this.getBtnClear().setVisible(true);
	};

	/**
	 * Curried form for the handlers above: a key combination in, a KeyEvent handler out.
	 */
	@FunctionalInterface
	interface EventHandlerLambda {
		EventHandler<KeyEvent> verify(KeyCombination keyCombination);
	}

	/**
	 * Applies a handler factory to a combination, for example verify(combo, eventSaveHandler).
	 */
	public EventHandler<KeyEvent> verify(KeyCombination keyCombination, EventHandlerLambda op) {
		return op.verify(keyCombination);
	}

/**
 * Depth-first walk. It stops at the first editable field, also when that field was found inside a
 * Pane, and tells whether it found one.
 */
public boolean selectFirstEditableNode(ObservableList<Node> nodes) {
	// Only Pane children are searched further; other containers are not entered.
	for (Node node : nodes) {
		if (isEditableField(node)) {
			node.requestFocus();
			return true;  // Para no primeiro campo editável
		} else if (node instanceof Pane) {
			Pane pane = (Pane) node;
			if (selectFirstEditableNode(pane.getChildren())) return true;
		}
	}
	return false;
}

	/**
	 * Any TextInputControl counts, whatever the value of its editable property.
	 */
	private boolean isEditableField(Node node) {
		return node instanceof TextInputControl;
	}



    /**
     * The cast assumes that the event source is a TextField; searchEvents registers this filter on
     * the search field. Delete and Escape clear the text, and Escape also moves focus to the
     * parent.
     */
    protected  EventHandler<KeyEvent> clearTextField() {
	     return new EventHandler<KeyEvent>() {
	      @Override
	      public void handle(KeyEvent event) {
	    	  TextField  txt_TextField = (TextField) event.getSource();
	          if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.ESCAPE) {
	            txt_TextField.clear();          //deletes typed text from the text box
	          }
	          if (event.getCode() == KeyCode.ESCAPE){
	        	  txt_TextField.getParent().requestFocus();
	          }
	      }
	    };
  }

	/**
	 * The order matters: the first page loads before the subclass init runs, and getTable must
	 * already return the injected table at this point.
	 */
	@FXML
	public void initialize() {
		this.listEvents();
		this.searchEvents();
		this.keyEvents();
		this.fieldsVisibility();
		this.init();
	}

	protected abstract void init();


	public void listEvents() {
		System.err.println(this.getTable());
		this.getTable().getSelectionModel().selectedItemProperty().addListener(this.getSelectBtnDisable());
		this.selectPage(PageRequest.of(pageNumber, pageSize));
	}

	public void searchEvents() {
		this.getPagination().currentPageIndexProperty().addListener(this.getSearchSelectionChanged());
		this.getTextFieldPesquisa().textProperty().addListener(this.getBtnClearVisibilityChanged());
		this.getTextFieldPesquisa().addEventFilter(KeyEvent.KEY_RELEASED, this.clearTextField());
	}


	/**
	 * Empty hook for subclasses to add shortcuts.
	 */
	public void keyEvents() {

	}






	public abstract void actionSave();

	/**
	 * Moves right while editCellRight is set and the focus is not in the last column; otherwise it
	 * moves down. With four columns, focus in column 3 moves down. Editing then starts on the
	 * newly focused cell.
	 */
	public void selectNextCell() {
		TablePosition tp = this.getTable().getFocusModel().getFocusedCell();
		if (this.isEditCellRight() && tp.getColumn() != (this.getTable().getColumns().size() - 1)) {
			this.getTable().getSelectionModel().selectRightCell();
			this.getTable().getSelectionModel().setCellSelectionEnabled(true);
		} else {
			this.getTable().getSelectionModel().selectBelowCell();
		}
		tp = this.getTable().getFocusModel().getFocusedCell();
		this.getTable().edit(tp.getRow(), tp.getTableColumn());
	}



	/**
	 * The select button starts disabled, and the selectBtnDisable listener enables it once a row
	 * is selected.
	 */
	public void fieldsVisibility() {
		this.getBtnLookupSelect().setDisable(true);
		return;
	}



	/**
	 * Clearing the text also hides the clear button through the text listener, and the page at
	 * pageNumber reloads.
	 */
	public void actionLimpar() {
		this.getTextFieldPesquisa().setText("");
		selectPage(PageRequest.of(pageNumber, pageSize));
	}


	/**
	 * Empty text only clears the flag and reloads nothing. Non-empty text sets the flag that the
	 * pager listener reads and queries page 0.
	 */
	public void actionPesquisa() {
		if (this.getTextFieldPesquisa().getText().isEmpty())
			this.setSearch(false);
		else {
			this.setSearch(true);
			this.selectSearchPage(PageRequest.of(0, pageSize), this.getTextFieldPesquisa().getText());
		}
	}

	/**
	 * For example, with a modulo of 5, typing "abcde" runs a query but "abcdef" does not; the
	 * search flag is updated on every release.
	 */
	public void actionPesquisaOnKeyReleased() {
		if (this.getTextFieldPesquisa().getText().isEmpty()){
			this.setSearch(false);
		}else{
			this.setSearch(true);
			if (this.getTextFieldPesquisa().getText().length() % getSearchKeyReleaseModulo() == 0){
				this.selectSearchPage(PageRequest.of(0, pageSize), this.getTextFieldPesquisa().getText());
			}
		}
	}


	public abstract void actionInsert();

	public abstract void actionDelete();


	public abstract void selectPage(PageRequest pageBuild);

	public abstract void selectSearchPage(PageRequest pageRequest, String text);

	public abstract void selectTableRow(Object selectTableRow);

	public abstract void actionSelectedTabEdit();

	public abstract void actionSelectedTabList();


	/**
	 * Used by every handler and by listEvents during initialize.
	 */
	public abstract TableView<?> getTable();


	protected void showModal(Parent view, String title) {
		Stage stage;
		// A Parent can be the root of only one Scene, so a view that already has a Scene reuses it
		// instead of being wrapped in a new one. The buttons close this stage, so they are set
		// before showAndWait, which blocks until the stage closes.
		if (view.getScene() != null) {
			Scene scene = view.getScene();
			stage = new Stage();
			stage.setScene(scene);
			stage.initModality(Modality.WINDOW_MODAL);
			// The owner is the window that holds anchorPane, so the dialog blocks only that
			// window, and anchorPane must already be in a shown scene.
			stage.initOwner(anchorPane.getScene().getWindow());
			stage.setTitle(title);
		} else {
			final Scene scene = new Scene(view);
			stage = new Stage();
			stage.setScene(scene);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(anchorPane.getScene().getWindow());
			stage.setTitle(title);
		}
		this.getBtnLookupCancel().setOnAction((ActionEvent event) -> closeStageOnCancel(stage, event));
		this.getBtnLookupSelect().setOnAction((ActionEvent event) -> closeStageOnSelect(stage, event));
		stage.showAndWait();

	}

	public abstract void actionLookupCancel();


	public abstract void actionLookupSelect();

	/**
	 * Closing the stage ends the blocking showAndWait in showModal.
	 */
	private static void closeStageOnSelect(final Stage stage, ActionEvent event) {
		stage.close();
	}

	private static void closeStageOnCancel(final Stage stage, ActionEvent event) {
		stage.close();
		System.err.println("XXXXXX");
	}

}
