/*
 * Shows a splash window while the application starts. init builds the layout and subscribes to
 * progress streams from ProgressBeanPostProcessor, posting each UI update to the FX thread. A
 * ReactFX tick, kept in ticks, refreshes the elapsed-time label. start needs splashLayout from
 * init and centres a transparent stage on the primary screen. A state-change notification from the
 * application hides that stage and cancels the tick, so start and init must have run first.
 */
package com.zalralia.main;

import com.zalralia.config.ProgressBeanPostProcessor;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.Data;

import org.reactfx.EventStreams;
import org.reactfx.Subscription;

/**
 * Lombok's generated getters and setters are what getStatusAsync and getElapsedTime use to read
 * and stamp the dates.
 */
@Data
public class PreloaderFX extends Preloader {
  
  /**
   * Set in start and read when the application asks for the splash to be hidden.
   */
  Stage stage;
  public static final String APPLICATION_ICON = "https://assets.example/jkx-48.png";
  public static final String SPLASH_IMAGE = "https://assets.example/jkx-splash.jpg";
  private Pane splashLayout;
  private ProgressBar loadProgress;
  private Label timeSeconds;
  private Label versaoText;
  private Label progressText;
  private static final int SPLASH_WIDTH = 500;
  private static final int SPLASH_HEIGHT = 281;
  /**
   * Fixed at construction, so the displayed time counts from when the preloader was created.
   */
  protected Date startDate = new Date();
  protected Date endDate = new Date();
  /**
   * Restarted whenever it reaches 60 seconds; the returned text does not depend on it.
   */
  protected Date startDateSec = new Date();
  protected Date endDateSec = new Date();
  /**
   * Kept so the tick stream can be cancelled when the splash is hidden.
   */
  private Subscription ticks;
  
  @Override
      /**
       * Monta a tela de abertura do aplicativo.
       */
  public void init() throws IOException {

   ImageView splash = new ImageView(new Image(SPLASH_IMAGE));
   String msgTime = "Tempo decorrido : ";
   
   timeSeconds = new Label(msgTime);
   loadProgress = new ProgressBar();
   loadProgress.setPrefWidth(SPLASH_WIDTH - 20);
   versaoText = new Label("Aguarde! Iniciando a aplicação("+App.VERSAO+")");
   progressText = new Label("");
   splashLayout = new VBox();
   splashLayout.getChildren().addAll(splash, timeSeconds, loadProgress, versaoText, progressText);
   progressText.setAlignment(Pos.CENTER);
   splashLayout.setStyle("-fx-padding: 5; -fx-background-color: white; -fx-border-width:5; ");
   splashLayout.setEffect(new DropShadow());

    // Samples at most every 100 ms and maps the total onto 0..1 by dividing by 800, with a floor
    // of 0.10 so the bar is never empty: 40 gives 0.05, shown as 0.10; 400 gives 0.5.
    ProgressBeanPostProcessor.observeTotal().sample(100, TimeUnit.MILLISECONDS)
       .forEach(val -> {
         try {
           
           double perc = val.doubleValue()/800d;
           // JavaFX controls may only be changed on the FX application thread, hence runLater.
           Platform.runLater(() ->  loadProgress.setProgress(perc > 0.10d? perc:0.10));
           
         } catch (Exception e) {
           e.printStackTrace();
         }
      });
    
   ProgressBeanPostProcessor.observe().sample(100, TimeUnit.MILLISECONDS)
   .forEach(val -> Platform.runLater(() -> progressText.setText("Carregando " + val)));

   // Every 990 ms the elapsed text is computed asynchronously; await emits the finished result and
   // get() unwraps it.
   ticks = EventStreams.ticks(Duration.ofMillis(990))
       .supplyCompletionStage(() -> getStatusAsync())
         .await()
         .subscribe(val -> Platform.runLater(() -> timeSeconds.setText(msgTime + val.get())));
  }

  public CompletionStage<String> getStatusAsync() {
    // The end time is stamped on the calling thread, before the asynchronous formatting runs.
    setEndDate(new Date()) ;
    setEndDateSec(new Date());
    return CompletableFuture.supplyAsync(() -> getElapsedTime());
}
  
  /**
   * Minutes and seconds both count from startup, e.g. 2 minutes 5 seconds shows 02:05.
   */
  public String getElapsedTime() {
    long duration  = getEndDate().getTime() - getStartDate().getTime();
    long durationInSec  = getEndDateSec().getTime() - getStartDateSec().getTime();
    
    long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationInSec);
    if (diffInSeconds >= 60) {
        setEndDateSec(new Date()) ;
        setStartDateSec(new Date());
    }
    // For example, 61,500 ms gives 1 minute and 61 % 60 = 1 second, so "01:01"; under 1,000 ms
    // both are zero and the result is an empty string.
    diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
    return (diffInSeconds <= 0 && diffInMinutes <= 0) ? "" : String.format("%02d", diffInMinutes) +
                          ":" + String.format("%02d", diffInSeconds);
}
  
  @Override
  public void start(Stage stage) throws Exception {
    stage.setTitle("Download e configuração do Sistema");
    stage.getIcons().add(new Image(APPLICATION_ICON));
    // The style must be set before the stage is shown.
    stage.initStyle(StageStyle.TRANSPARENT);

    Rectangle2D bounds = Screen.getPrimary().getBounds();

    stage.setScene(new Scene(splashLayout));
    // Centres the splash: on a 1920×1080 screen at origin 0,0, x = 960 − 250 = 710 and y = 540 −
    // 140 = 400, using integer halves.
    stage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
    stage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);

    stage.show();

    this.stage = stage;
  }
  

  /**
   * Left empty, so the launcher's own notifications never change the splash.
   */
  @Override
  public void handleProgressNotification(ProgressNotification pn) {
  }

  @Override
  public void handleStateChangeNotification(StateChangeNotification evt) {
  }

  @Override
  public void handleApplicationNotification(PreloaderNotification pn) {
    // Progress notifications from the application are ignored; only state changes act.
    if (pn instanceof ProgressNotification) {
    } else if (pn instanceof StateChangeNotification) {
      // Any state-change notification sent by the application hides the splash and stops its
      // clock.
      stage.hide();
      ticks.unsubscribe();
    }
  }

}
