package com.zalralia.main.ui;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.inject.Inject;

import org.springframework.context.ApplicationContext;

/**
 * Base of every view bean. The FXML is found beside the view class, named after it in lower case
 * without the "View" suffix (ImportaView → importa.fxml), and loaded once, on first use, with the
 * Spring context as controller factory, so each controller is its Spring bean.
 */
public abstract class AbstractFxmlView {

	@Inject
	private ApplicationContext applicationContext;

	private FXMLLoader loader;

	private FXMLLoader getLoader() {
		if (loader == null) {
			String name = getClass().getSimpleName().replaceFirst("View$", "").toLowerCase() + ".fxml";
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(name));
			fxmlLoader.setControllerFactory(applicationContext::getBean);
			try {
				fxmlLoader.load();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			loader = fxmlLoader;
		}
		return loader;
	}

	public Parent getView() {
		return getLoader().getRoot();
	}

	public Object getController() {
		return getLoader().getController();
	}
}
