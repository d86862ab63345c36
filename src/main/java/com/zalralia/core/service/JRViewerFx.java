package com.zalralia.core.service;

import com.zalralia.core.ui.JRViewerFxView;
import com.zalralia.core.ui.controller.JRViewerFxController;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperPrint;

public class JRViewerFx {
    
    /**
     * Blocks the caller until the viewer window is closed, because the stage is opened with
     * showAndWait. The view's controller must be a JRViewerFxController, or the cast fails.
     */
    public JRViewerFx(JasperPrint jasperPrint, JRViewerFxMode printMode, JRViewerFxView view, String title) {

        JRViewerFxController jrViewerFxController = (JRViewerFxController) view.getController();

        jrViewerFxController.setJasperPrint(jasperPrint);
        jrViewerFxController.setPrintMode(printMode);
        // reuse the view's existing scene if it already has one
        Scene scene = view.getView().getScene() != null ? view.getView().getScene()
                : new Scene(view.getView());
        
        Stage stage = new Stage();
        stage.setScene(scene);
        // JavaFX accepts modality only before the stage is first shown.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.centerOnScreen();
        stage.setTitle(title);

        // Refits the window to the scene after each size change while it is open; the reused
        // scene drops the listeners once it closes.
        InvalidationListener fit = (o) -> {
            Platform.runLater(() -> stage.sizeToScene());
        };
        scene.widthProperty().addListener(fit);
        scene.heightProperty().addListener(fit);
        
        jrViewerFxController.show();
        
        stage.showAndWait();
        scene.widthProperty().removeListener(fit);
        scene.heightProperty().removeListener(fit);

    }

}
