/*
 * Spring Boot tests that render a note's DANFE through NFeDanfeServices.visualizaDanfe and read
 * the JasperPrint back from the viewer bean while its window is open. visualiza queues the reading
 * and closing before the call that shows the viewer. texto flattens frames to collect every text
 * element, so assertions run on plain text or on the print elements themselves.
 */
package com.zalralia.importa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.zalralia.TestData;
import com.zalralia.core.ui.controller.JRViewerFxController;
import com.zalralia.main.App;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * Each DANFE opens in the viewer as the import screen opens it; the viewer is closed once shown.
 */
@SpringBootTest(classes = App.class)
class DanfeTest {

	@Inject
	NFeDanfeServices nFeDanfeServices;

	@Inject
	ApplicationContext context;

	@BeforeAll
	static void newHome() throws Exception {
		// a new machine: ~/.zalralia3 doesn't exist yet
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	/**
	 * Recurses into frames so that nested elements come out as one flat stream; the frames
	 * themselves are left out.
	 */
	static Stream<JRPrintElement> elements(List<JRPrintElement> elements) {
		return elements.stream().flatMap(e -> e instanceof JRPrintFrame
				? elements(((JRPrintFrame) e).getElements()) : Stream.of(e));
	}

	/**
	 * The report the viewer showed, read while its window was open.
	 */
	JasperPrint visualiza(NFNotaProcessada nota) throws Exception {
		return TestData.fx(() -> {
			// A one-slot array lets the queued lambda hand the report back, since a lambda can't
			// assign a local variable.
			JasperPrint[] shown = new JasperPrint[1];
			Platform.runLater(() -> {
				JRViewerFxController viewer = context.getBean(JRViewerFxController.class);
				assertEquals(viewer.getJasperPrint().getPages().size(), viewer.getPagination().getPageCount());
				shown[0] = viewer.getJasperPrint();
				// The report is taken before the DANFE window is hidden; get() fails the test if
				// no window has that title.
				Window.getWindows().stream().filter(w -> "DANFE".equals(((Stage) w).getTitle())).findFirst().get().hide();
			});
			nFeDanfeServices.visualizaDanfe(nota);
			return shown[0];
		});
	}

	static String texto(JasperPrint print) {
		StringBuilder texto = new StringBuilder();
		print.getPages().forEach(page -> elements(page.getElements()).filter(JRPrintText.class::isInstance)
				.forEach(e -> texto.append(((JRPrintText) e).getFullText()).append('\n')));
		return texto.toString();
	}

	@Test
	void danfeOfAnNfeShowsEmitenteKeyItemsAndInstallments() throws Exception {
		String texto = texto(visualiza(TestData.nota("nfe1.xml")));
		assertTrue(texto.contains("COMERCIO DE PECAS EXEMPLO LTDA"), texto);
		assertTrue(texto.contains("35230511222333000181550010000012341123456787"), texto);
		// split with limit -1 keeps a trailing empty piece, so the piece count minus one counts
		// every occurrence, even one at the very end. The screw appears twice because the DANFE
		// lists note items 1 and 3 separately.
		assertEquals(2, texto.split("PARAFUSO SEXTAVADO 10MM", -1).length - 1, texto);
		assertTrue(texto.contains("MOTOCICLETA 150CC"), texto);
		assertTrue(texto.contains("10/06/2023") && texto.contains("10/07/2023"), texto);
	}

	@Test
	void danfceOfAnNfceHasTheQrCode() throws Exception {
		JasperPrint print = visualiza(TestData.nota("nfce1.xml"));
		// An NFC-e is rendered with the DANFCE report, found here by its name.
		assertEquals("DANFCE", print.getName());
		// The QR code is checked only as an image element with a renderer, in any frame on any
		// page.
		assertTrue(print.getPages().stream().anyMatch(page -> elements(page.getElements())
				.anyMatch(e -> e instanceof JRPrintImage && ((JRPrintImage) e).getRenderer() != null)));
	}
}
