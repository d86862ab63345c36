/*
 * Base JavaFX application that starts a non-web Spring context in init, injects beans into the
 * application instance itself, and closes the context when JavaFX stops the app. launchApp stores
 * the command-line arguments in a static field before launching, because JavaFX creates the
 * instance and init reads them from there.
 */
package com.zalralia.main;

import com.sun.javafx.application.LauncherImpl;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

public abstract class AbstractJavaFxApplicationSupport extends Application {
  private static String[] savedArgs = new String[] {""};
  private ConfigurableApplicationContext applicationContext;
  BooleanProperty ready = new SimpleBooleanProperty(false);
  protected static Object barrier = new Object();

  @Override
  public void init() throws Exception {
    applicationContext =
        new SpringApplicationBuilder(getClass()).web(WebApplicationType.NONE).run(savedArgs);
    // JavaFX, not Spring, creates this instance, so its @Inject fields are filled here, before
    // start runs.
    applicationContext.getAutowireCapableBeanFactory().autowireBean(this);

    notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_LOAD));
  }

  @Override
  public void stop() throws Exception {
    super.stop();
    applicationContext.close();
  }

  protected static void launchApp(
      Class<? extends AbstractJavaFxApplicationSupport> appClass,
      Class<? extends Preloader> preloader,
      String[] args) throws InterruptedException {
    try {

    savedArgs = args;
    LauncherImpl.launchApplication(appClass, preloader, args);
    } catch (Exception e) {
        e.printStackTrace();
        // A launch failure is printed and also shown in an error alert queued on the FX thread.
        Platform.runLater(
                () -> new Alert(Alert.AlertType.ERROR, "Erro:" + e.getMessage()).show()
        );

    }
  }
}
