/*
 * Runs a paged product lookup table. init binds the code and description columns, forwards row
 * selection to an inherited listener, marks the controller as a lookup and sets 25 rows per page.
 * selectPage and selectSearchPage query FatProdutoQueryService with the page request and the
 * deactivated checkbox state, then pass the returned page to refreshPageDetails.
 */
package com.zalralia.core.ui.controller;

import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.service.FatProdutoQueryService;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import javax.inject.Inject;

import lombok.Data;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Lazy
@Data
public class ProdutoLookupController extends AbstractController {
    /**
     * Query service that supplies every page shown in the table.
     */
    @Inject
    private FatProdutoQueryService queryService;
    @FXML
    private TableView<FatProduto> produtoTable;
    @FXML
    private TableColumn<FatProduto, String> descricaoColumn;
    @FXML
    private TableColumn<FatProduto, Integer> codigoColumn;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Label produtoNfe;
    @FXML
    private CheckBox desativados;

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
    public void deleteSelectedItem(final Object selectedItem) {

    }

    @Override
    public void actionSelectedTabList() {

    }

    @Override
    public void actionSelectedTabEdit() {

    }

    @Override
    public void init() {
        // PropertyValueFactory reads the named property from each FatProduto by reflection, so
        // "id" and "descricao" must match its accessors.
        this.getCodigoColumn().setCellValueFactory(new PropertyValueFactory("id"));
        this.getDescricaoColumn().setCellValueFactory(new PropertyValueFactory("descricao"));

        // The listener field is inherited, so row selection changes are handled by the base class.
        this.getTable().getSelectionModel().selectedItemProperty().addListener(this.tableRowSelectionChanged);
        this.setLookupController(true);
        this.setPageSize(25);
    }

    @Override
    public void selectTableRow(final Object obj) {
        this.setSelectedTableItem(obj);
    }

    @Override
    public void selectSearchPage(final PageRequest pageRequest, final String search) {
        // The checkbox is read on each call, so toggling it changes only the next page fetched;
        // the two nulls fill pesquisa's middle arguments.
        Page<FatProduto> returnment = this.queryService.pesquisa(search, null, null, this.desativados.isSelected(), pageRequest);
        this.refreshPageDetails(returnment);
    }

    @Override
    public void selectPage(final PageRequest pageRequest) {
        Page<FatProduto> returnment = this.queryService.lista(this.desativados.isSelected(), pageRequest);
        this.refreshPageDetails(returnment);

    }

    @Override
    public TableView<FatProduto> getTable() {
        // Exposes the FXML-bound table so inherited code reaches it through getTable.
        return this.produtoTable;
    }

}
