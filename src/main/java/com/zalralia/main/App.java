/*
 * Desktop entry point that combines Spring configuration with the JavaFX start sequence: component
 * scan, JPA repositories and entities, imported configs and property files. main launches through
 * launchApp with a preloader. Once the base class has built the context and injected ImportaView,
 * start builds the main window from that view, sizes it to the screen and makes closing ask for
 * confirmation. Host services are kept in a static field for other code.
 */
package com.zalralia.main;

import com.zalralia.config.MultiHttpSecurityConfig;
import com.zalralia.config.ProgressBeanPostProcessor;
import com.zalralia.core.ui.ImportaView;
import com.zalralia.utils.Infokaw;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.admin.SpringApplicationAdminJmxAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Lazy
@EnableAutoConfiguration(exclude = {SpringApplicationAdminJmxAutoConfiguration.class})
@ComponentScan(
  basePackages = {
    "com.zalralia.*.ui",
    "com.zalralia.*.lookup",
    "com.zalralia.importa.service",
    "com.zalralia.service",
    "com.zalralia.*.*.service",
  },
  lazyInit = true)
@EnableJpaRepositories(basePackages = {
  "com.zalralia.importa.repository",
  "com.zalralia.repository",
})
@EntityScan({
  "com.zalralia.importa.domain",
  "com.zalralia.domain.empresa",
  "com.zalralia.domain.padrao"
})
@Import({MultiHttpSecurityConfig.class, ProgressBeanPostProcessor.class })
@PropertySources({
  // Properties in ~/.zalralia3 are listed after the classpath defaults. Either file may be
  // missing.
  @PropertySource(
    value = {"classpath:application.properties", "file:${user.home}/.zalralia3/application.properties"}, 
    ignoreResourceNotFound = true),
  @PropertySource(
    value = "file:${user.home}/.zalralia3/application.properties", 
    ignoreResourceNotFound = true),
})
public class App extends AbstractJavaFxApplicationSupport {
  // Version label printed when start runs; LocalDate's toString appends the build part in
  // yyyy-MM-dd form.
  public static final String VERSAO = "VERSÃO 1.3.7 BUILD:" + (LocalDate.of(2021, 2, 18));
  // Empty title when the property is not set.
  @Value("${app.ui.title:}")
  private String windowTitle;

  @Inject
  ImportaView importaView;
  // Captured when the class is initialized, before main runs.
  public static LocalDateTime START_UP_TIME = LocalDateTime.now();

  @Override
  public void start(Stage stage) throws Exception {
    System.out.println(VERSAO);

    stage.setTitle(windowTitle);

    // A missing or unreadable icon is ignored and the window opens without it.
    try (InputStream icon = new ClassPathResource("/images/jkx-l.png").getInputStream()) {
      stage.getIcons().add(new Image(icon));
    } catch (IOException e) {
    }
    Parent parent = importaView.getView();

    // Each dimension uses the smaller of screen size minus 128 and the preferred size; a 1366x768
    // screen gives 1238 and 640, so the scene is 1082 wide and 640 high.
    int screenWidth = (int) Screen.getPrimary().getBounds().getWidth() - 128;
    int screenHeight = (int) Screen.getPrimary().getBounds().getHeight() - 128;

    int prefHeight = 689;
    int prefWidth = 1082;

    stage.setScene(
        new Scene(parent,  screenWidth < prefWidth ? screenWidth : prefWidth,
            screenHeight < prefHeight ? screenHeight : prefHeight));
    // Stored statically so code without the Application instance can reach host services.
    setHostServices(getHostServices());
    
    stage.centerOnScreen();
    stage.setOnCloseRequest(event -> {
        // Consuming the event keeps the window open unless OK is chosen; Platform.exit then leads
        // JavaFX to call stop, which closes the Spring context.
        event.consume();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmação de fechamento");
        alert.setHeaderText("Deseja realmente fechar?");
        alert.initOwner(stage);
        Optional<ButtonType> result = alert.showAndWait();
        if(result.get() == ButtonType.OK){
            Platform.exit();
        }
    });
    stage.show();
  }

  public static void main(String[] args) {
    // Initializes the AWT toolkit before the JavaFX launch begins.
    Toolkit.getDefaultToolkit();
    try {
      launchApp(App.class, PreloaderFX.class, args);
    } catch (Exception e) {
      e.printStackTrace();
      // Errors reaching here are also reported through Infokaw.mensException with their message.
      Infokaw.mensException(e, new String[] {e.getMessage()});
      e.printStackTrace();
    }
  }
    
    public static void setHostServices(HostServices hostServices) {
        App.hostServices = hostServices;
    }
    
    public static HostServices hostServices=null;

}
