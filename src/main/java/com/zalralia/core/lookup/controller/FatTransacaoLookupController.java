/*
 * Backs a paged lookup table of FatTransacao records. init binds the two columns to the entity's
 * id and descricao properties, attaches the inherited tableRowSelectionChanged listener, marks the
 * controller as a lookup and sets pages of 10 rows. selectPage and selectSearchPage both rebuild
 * the incoming request with a fixed sort, fetch a Page from FatTransacaoQueryService and pass it
 * to refreshPageDetails. The insert, save, delete and tab hooks do nothing here.
 */
package com.zalralia.core.lookup.controller;

import com.zalralia.core.ui.controller.AbstractController;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.service.FatTransacaoQueryService;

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
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Lazy
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class FatTransacaoLookupController extends AbstractController {

  @Inject
  private FatTransacaoQueryService queryService;

  @FXML private TableView<FatTransacao> fatTransacaoTable;
  @FXML private TableColumn<FatTransacao, String> descricaoColumn;
  @FXML private TableColumn<FatTransacao, Integer> codigoColumn;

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
  public void deleteSelectedItem(Object selectedItem) {

  }

  @Override
  public void actionSelectedTabList() {

  }

  @Override
  public void actionSelectedTabEdit() {

  }

  @Override
  public void init() {
    // PropertyValueFactory finds values by property name, so "id" reads getId() and "descricao"
    // reads getDescricao() on each row.
    codigoColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
    descricaoColumn.setCellValueFactory(new PropertyValueFactory<>("descricao"));
    // Reaches the table through getTable(), so the listener lands on whichever TableView that
    // method returns.
    this.getTable().getSelectionModel().selectedItemProperty().addListener(tableRowSelectionChanged);
    setLookupController(true);
    setPageSize(10);
  }

  @Override
  public void selectTableRow(Object obj) {
    // Hands the chosen row to the base class, which stores it as the selected item.
    setSelectedTableItem(obj);
  }

  @Override
  public void selectSearchPage(PageRequest pageRequest, String search) {
    // Keeps only the page number and size and discards any incoming sort, so page 2 of size 10
    // stays page 2 of size 10 but is always ordered by id, then descricao.
    pageRequest = PageRequest.of(pageRequest.getPageNumber(),
        pageRequest.getPageSize(), Sort.by("id", "descricao"));
    Page<FatTransacao> returnment = queryService.pesquisa(search, pageRequest);
    refreshPageDetails(returnment);
  }

  @Override
  public void selectPage(PageRequest pageRequest) {
    // Uses the same fixed order as search, so listed and searched pages sort alike.
    pageRequest = PageRequest.of(pageRequest.getPageNumber(),
        pageRequest.getPageSize(), Sort.by("id", "descricao"));
    Page<FatTransacao> returnment = queryService.lista(pageRequest);
    refreshPageDetails(returnment);
  }

  @Override
  public TableView<FatTransacao> getTable() {
    return fatTransacaoTable;
  }

}
