package com.zalralia.utils;

import java.text.Normalizer;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class Infokaw {

	private Infokaw() {
	}

	/**
	 * The supplier's value; empty when it throws or gives null.
	 */
	public static <T> Optional<T> resolveAnyException(Supplier<T> supplier) {
		try {
			return Optional.ofNullable(supplier.get());
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * The text without its accents: "AÇÃO" gives "ACAO".
	 */
	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * Shows an error Alert with the messages, one a line, and the stack trace as its details, on
	 * the FX thread.
	 */
	public static void mensException(Throwable throwable, String... messages) {
		Runnable show = () -> {
			Alert alert = new Alert(Alert.AlertType.ERROR, String.join("\n", messages));
			alert.setHeaderText("Erro");
			alert.getDialogPane().setExpandableContent(new javafx.scene.control.TextArea(ExceptionUtils.getStackTrace(throwable)));
			alert.show();
		};
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}
	}
}
