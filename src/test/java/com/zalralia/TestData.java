package com.zalralia;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The synthetic notes under src/test/resources/xml, a database with nothing imported yet, and the
 * FX thread.
 */
public final class TestData {

	public static final String EMITENTE1 = "11.222.333/0001-81-000.000.000-00";

	private TestData() {
	}

	public static File file(String name) {
		return new File("src/test/resources/xml/" + name);
	}

	public static NFNotaProcessada nota(String name) throws Exception {
		return new DFPersister().read(NFNotaProcessada.class, file(name));
	}

	public static void limpa(JdbcTemplate jdbc) {
		jdbc.execute("TRUNCATE fat_doctoi, fat_doctoc, financ_rp, importa_notas, produto_alternativo, fat_produto_preco,"
				+ " cad_veiculo, fat_produto, fat_grupo_produto, fat_unmedida, cad_cadastro, diretiva_icms_de_para, diretiva"
				+ " RESTART IDENTITY CASCADE");
		jdbc.update("UPDATE cad_filial SET csosn_padrao = '102' WHERE id = 1");
	}

	/**
	 * Runs the call on the FX thread, starting the toolkit on first use, and gives back its value.
	 */
	public static <T> T fx(Callable<T> call) throws Exception {
		try {
			Platform.startup(() -> Platform.setImplicitExit(false));
		} catch (IllegalStateException started) {
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get();
	}

	/**
	 * The view in a window of its own, as the program shows it; the window opens once.
	 */
	public static void show(Parent view) {
		if (view.getScene() == null) {
			Stage stage = new Stage();
			stage.setScene(new Scene(view));
			stage.show();
		}
	}

	/**
	 * The dialog now open, closed, with its header and content text; null when none is open.
	 */
	public static String closeDialog() {
		return Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
				.map(w -> {
					DialogPane pane = (DialogPane) w.getScene().getRoot();
					w.hide();
					return pane.getHeaderText() + "\n" + pane.getContentText();
				}).orElse(null);
	}
}
