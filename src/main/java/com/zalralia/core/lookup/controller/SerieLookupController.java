/*
 * Backs a paged lookup table of FatSerie records, set up like the transaction lookup: two columns
 * bound to id and descricao, the inherited selection listener, lookup mode and 10-row pages.
 * Unlike that controller, it passes each PageRequest to FatSerieQueryService unchanged. During a
 * search, it also enables the progress indicator and disables it again.
 */
package com.zalralia.core.lookup.controller;

import com.zalralia.core.ui.controller.AbstractController;
import com.zalralia.domain.padrao.FatSerie;
import com.zalralia.service.FatSerieQueryService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import javax.inject.Inject;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Lazy
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class SerieLookupController extends AbstractController {

  @Inject
  private FatSerieQueryService queryService;

  /**
   * Package-private rather than private, FXML injection still fills these by fx:id.
   */
  @FXML TableView<FatSerie> serieTable;
  @FXML TableColumn<FatSerie, String> serieCodigoColumn;
  @FXML TableColumn<FatSerie, String> serieDescricaoColumn;

  @FXML private ProgressIndicator progressIndicator;

  @Override
  public void actionInsert() {

  }

  @Override
  public void actionSave() {

  }

  @Override
  public void actionDelete() {

  }

  @Override
  public void actionSelectedTabList() {

  }

  @Override
  public void actionSelectedTabEdit() {

  }

  @Override
  public void selectTableRow(Object obj) {
    setSelectedTableItem(obj);
  }

  @Override
  public void init() {
    serieCodigoColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
    serieDescricaoColumn.setCellValueFactory(new PropertyValueFactory<>("descricao"));
    this.getTable().getSelectionModel().selectedItemProperty().addListener(tableRowSelectionChanged);
    setLookupController(true);
    setPageSize(10);
    // The indicator starts disabled and is enabled only while a search runs.
    progressIndicator.setDisable(true);
  }

  @Override
  public void selectSearchPage(PageRequest pageRequest, String search) {
    // runLater queues the change on the JavaFX application thread, while the query runs on the
    // calling thread; the two queued updates run in the order they were posted.
    Platform.runLater(() -> progressIndicator.setDisable(false));
    Page<FatSerie> returnment = queryService.pesquisa(search, pageRequest);
    refreshPageDetails(returnment);
    Platform.runLater(() -> progressIndicator.setDisable(true));
  }

  @Override
  public void selectPage(PageRequest pageRequest) {
    // The request is used as received, so whatever sort the caller set is kept.
    Page<FatSerie> returnment = queryService.lista(pageRequest);
    refreshPageDetails(returnment);
  }

  @Override
  public TableView<FatSerie> getTable() {
    return serieTable;
  }

  @Override
  public void deleteSelectedItem(Object selectedItem) {

  }

}
