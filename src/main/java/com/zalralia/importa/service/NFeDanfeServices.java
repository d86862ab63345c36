/*
 * Renders the printable form of a processed electronic invoice. The note is written as XML to a
 * folder under the user's home directory, then read back as a JasperReports XML data source whose
 * records are the item elements. That source is filled into a compiled report loaded from the
 * classpath. NFC-e notes get another layout and a QR code PNG written beside the XML, with its
 * absolute path passed to the report as a parameter. The filled print goes to the injected viewer
 * view; visualizaDanfe chains the static helpers in that order: QR code, report streams, XML file,
 * data source, fill.
 */
package com.zalralia.importa.service;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.zalralia.core.service.JRViewerFx;
import com.zalralia.core.service.JRViewerFxMode;
import com.zalralia.core.ui.JRViewerFxView;
import com.zalralia.utils.Infokaw;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.Data;
import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Data
@Lazy
@Component
public class NFeDanfeServices {

	/**
	 * The view bean is resolved on first use, not when this component is created.
	 */
	@Lazy
	@Inject
	private JRViewerFxView jrViewerFxView;

	public void visualizaDanfe(NFNotaProcessada notaProcessada) throws Exception {

		// XPath over the written note XML; each matching item element becomes one row of the
		// report's data source.
		String recordPath = "/nfeProc/NFe/infNFe/det";

		Map<String, Object> parametros = new HashMap<>();

		// Default layout, replaced only when the note's model is NFC-e.
		String danfe = "danfe1.jasper";

		// NFC-e usa o layout DANFCE com QR Code
		if (notaProcessada.getNota().getInfo().getIdentificacao().getModelo().equals(DFModelo.NFCE)) {
			// Runs before the fill so QR_CODE is already in parametros when the report reads its
			// parameters.
			saveQRCode(notaProcessada, parametros);
			danfe = "DANFCE.jasper";
		}
		// Both streams are closed when the block exits, after the report has been filled and
		// handed to the viewer.
		try (InputStream danfeSubReport = new ClassPathResource("/relatorios/DFE/DANFE_subreport1.jasper").getInputStream();
				InputStream danfeJasper = getDanfeJasper(danfe)) {
			// The value under SUBREPORT_DIR is an open stream, not a folder path.
			parametros.put("SUBREPORT_DIR", danfeSubReport);

			// The constructor receives the filled print and shows it; the new object is not kept.
			new JRViewerFx(
					getJasperPrint(danfeJasper, parametros, getJRXmlDataSource(notaProcessada, recordPath)),
					JRViewerFxMode.REPORT_VIEW, jrViewerFxView, "DANFE");
		}
	}

	/**
	 * Writes <access key>-qrcode.png into the home folder from the note's QR code text, replacing
	 * any earlier file for the same key, then stores its absolute path under QR_CODE.
	 */
	public static void saveQRCode(NFNotaProcessada notaProcessada, Map<String, Object> parametros) throws Exception {
		ByteArrayOutputStream out = QRCode.from(notaProcessada.getNota().getInfoSuplementar().getQrCode())
				.to(ImageType.PNG).stream();
		// createDirectories does nothing if the folder already exists.
		Files.createDirectories(Paths.get(System.getProperty("user.home") + "/.zalralia3/"));
		File qrCode = new File(System.getProperty("user.home") + "/.zalralia3/"
				+ notaProcessada.getNota().getInfo().getChaveAcesso() + "-qrcode.png");
		FileOutputStream fout = new FileOutputStream(qrCode);
		fout.write(out.toByteArray());
		fout.flush();
		fout.close();
		parametros.put("QR_CODE", qrCode.getAbsolutePath());
	}

	/**
	 * Path is relative to the report folder on the classpath; the caller owns the stream and must
	 * close it, and a missing report throws IOException.
	 */
	public static InputStream getDanfeJasper(String relatorio) throws IOException {
		return new ClassPathResource("/relatorios/DFE/" + relatorio).getInputStream();
	}

	public static JRXmlDataSource getJRXmlDataSource(NFNotaProcessada notaProcessada, String recordPath)
			throws JRException, IOException {
		// Each call writes the XML file again before opening it as a data source.
		return getJRXmlDataSource(getXmlNotaTmpFile(notaProcessada), recordPath);
	}

	/**
	 * Overload for an XML file already on disk.
	 */
	public static JRXmlDataSource getJRXmlDataSource(File file, String recordPath) throws JRException, IOException {

		return new JRXmlDataSource(file, recordPath);
	}

	/**
	 * Writes the normalized note XML as UTF-8 under ~/.zalralia3 and creates the directory if
	 * needed. An earlier file for the same access key is overwritten.
	 */
	public static File getXmlNotaTmpFile(NFNotaProcessada notaProcessada) throws IOException {

		Files.createDirectories(Paths.get(System.getProperty("user.home") + "/.zalralia3/"));
		File xmlFileName = new File(System.getProperty("user.home") + "/.zalralia3/"
				+ notaProcessada.getNota().getInfo().getChaveAcesso() + "-nfe.xml");
		BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFileName), "UTF-8"));
		// The text is the note's toString passed through Infokaw.normalize; recordPath must match
		// the tags of this text.
		fw.write(Infokaw.normalize(notaProcessada.toString()));
		fw.flush();
		fw.close();
		return xmlFileName;
	}

	/**
	 * Fills the compiled report, consuming the data source's records.
	 */
	public static JasperPrint getJasperPrint(InputStream inputStream, Map<String, Object> parametros,
			JRXmlDataSource jRXmlDataSource) throws JRException {
		return JasperFillManager.fillReport(inputStream, parametros, jRXmlDataSource);
	}

	/**
	 * Opens the file with the desktop's default application.
	 */
	public static void open(File document) throws IOException {
		Desktop.getDesktop().open(document);
	}
}
