/*
 * Renders a JasperPrint either on the printer or on screen, one page at a time. In print mode
 * JasperPrintManager prints the report after showing the print dialog. Otherwise show resets the
 * inherited pagination, and page turns each visited index into an image on demand. jasperPrint
 * must be set before show is called.
 */
package com.zalralia.core.ui.controller;

import com.zalralia.core.service.JRViewerFxMode;
import com.zalralia.utils.Infokaw;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;

import lombok.Data;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Shows a JasperPrint one page at a time in the inherited Pagination, or prints it, as printMode
 * says. Set jasperPrint and printMode, then call show().
 */
@Component
@Lazy
@Data
public class JRViewerFxController extends AbstractController {

	/**
	 * Scale handed to printPageToImage; a larger value gives a larger, sharper page image.
	 */
	private static final float ZOOM = 1.5f;

	private JasperPrint jasperPrint;

	private JRViewerFxMode printMode;

	public void show() {
		if (printMode == JRViewerFxMode.REPORT_PRINT) {
			try {
				JasperPrintManager.printReport(jasperPrint, true);
			} catch (JRException e) {
				Infokaw.mensException(e, e.getMessage());
			}
		} else {
			// At least one page is kept, so a report with no pages still shows a pane; page then
			// returns null for index 0.
			pagination.setPageCount(Math.max(1, jasperPrint.getPages().size()));
			pagination.setCurrentPageIndex(0);
			// A new factory each call makes the Pagination render the current report's page.
			pagination.setPageFactory(this::page);
		}
	}

	private Node page(Integer pageIndex) {
		// Guards against indexes beyond the report, such as index 0 of an empty report.
		if (pageIndex >= jasperPrint.getPages().size()) {
			return null;
		}
		try {
			// printPageToImage is declared to return an AWT Image. The cast relies on it being a
			// BufferedImage so that SwingFXUtils can convert it.
			BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, pageIndex, ZOOM);
			// The ScrollPane lets a zoomed page larger than the view be scrolled.
			return new ScrollPane(new ImageView(SwingFXUtils.toFXImage(image, null)));
		} catch (JRException e) {
			// On failure the error is shown and the page is left empty.
			Infokaw.mensException(e, e.getMessage());
			return null;
		}
	}

	@Override
	protected void init() {

	}

	@Override
	public void actionSave() {

	}

	@Override
	public void selectPage(final PageRequest pageRequest) {

	}

	@Override
	public void selectSearchPage(final PageRequest pageRequest, final String searchText) {

	}

	@Override
	public void actionInsert() {

	}

	@Override
	public void deleteSelectedItem(final Object item) {

	}

	@Override
	public void selectTableRow(final Object item) {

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
}
