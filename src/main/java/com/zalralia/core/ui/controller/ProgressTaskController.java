/*
 * Drives a progress window that shows elapsed time and closes itself. init puts the bar into
 * indeterminate mode and starts a ticker: every 990 ms it computes elapsed time off the UI thread
 * and posts it to the timeSeconds label. The window closes 1200 ms after either the closed flag
 * turns true or the bar reaches full progress. Elapsed time runs from startDate, which setTotal(0)
 * resets, to endDate, which each tick stamps. Two static replay subjects carry messages and
 * totals, and late subscribers still receive every earlier item.
 */
package com.zalralia.core.ui.controller;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import lombok.Data;

import org.reactfx.EventStreams;
import org.reactfx.inhibeans.property.SimpleBooleanProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import rx.Observable;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

@Lazy
@Component
@Data
public class ProgressTaskController extends AbstractController {

  //BEGIN MESSAGE CHANNEL
  public static final Subject<String, String> subject = ReplaySubject.create();

  /**
   * Unbounded replay: every integer emitted is kept and delivered again to each new subscriber of
   * observeTotal.
   */
  public static final Subject<Integer, Integer> valueSubject =
      ReplaySubject.create();

  @FXML
  public ProgressBar loadProgress;
  @FXML
  protected Label timeSeconds;
  @FXML
  public Label progressText;

  /**
   * Run start and latest tick; their difference gives the minutes and seconds shown.
   */
  protected Date startDate = new Date();
  protected Date endDate = new Date();

  /**
   * A second pair that getElapsedTime restarts after each full minute.
   */
  protected Date startDateSec = new Date();
  protected Date endDateSec = new Date();

  private String prefixMsg = "Carregando";
  private String sufixMsg = "";
  private Integer total = 0;
  /**
   * A change to true closes the window after a pause, and a change back to false shows it again.
   */
  private BooleanProperty closed = new SimpleBooleanProperty(false);

  @Override
  public void init(){

    String msgTime="Tempo decorrido : ";
    timeSeconds.setText(msgTime);

    // INDETERMINATE_PROGRESS is -1, so the close listener below stays quiet until a real value is
    // set.
    loadProgress
        .setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

    // update time text on each tick
    EventStreams.ticks(Duration.ofMillis(990))
        .supplyCompletionStage(this::getStatusAsync)
        .await()
        .subscribe(val ->
            // update text
            Platform.runLater(() -> {
              // Label text must change on the FX thread, and runLater queues the update there.
              timeSeconds.setText(msgTime + val.get());

            }));

    closed.addListener(
        (ob, oldv, newv) -> {

          // Uses the window that holds the bar; with no scene yet, a new unshown Stage is closed
          // or shown instead.
          Stage stage = (loadProgress != null && loadProgress.getScene() != null) ? (Stage)loadProgress.getScene().getWindow() : new Stage();

          if (newv) {
            // Closing is deferred by 1200 ms rather than done at once.
            PauseTransition delay = new PauseTransition(javafx.util.Duration.millis(1200));
            //set the proper action over here for hiding the notification.
            delay.setOnFinished( event ->  stage.close()  );
            delay.play();
          } else {
            stage.show();
          }

        }
    );

    // close the window shortly after the progress is complete
    loadProgress.progressProperty().addListener(
        (observable, oldValue, newValue) -> {
          // intValue truncates, so only a progress of 1.0 or more triggers the close; 0.99 gives
          // 0.
          if (newValue.intValue() >= 1) {
            Stage stage = (loadProgress != null && loadProgress.getScene() != null) ? (Stage)loadProgress.getScene().getWindow() : new Stage();
            PauseTransition delay = new PauseTransition(javafx.util.Duration.millis(1200));
            //set the proper action over here for hiding the notification.
            delay.setOnFinished( event ->  stage.close()  );
            delay.play();
          }
        });

  }

  public CompletionStage<String> getStatusAsync() {
    // Stamps the tick's end time on the calling thread, then hands the formatting to the common
    // pool through supplyAsync.
    setEndDate(new Date());
    setEndDateSec(new Date());
    return CompletableFuture.supplyAsync(this::getElapsedTime);
  }

  /**
   * Minutes and seconds both come from the whole run. After 125 s this gives "02:05", and before
   * the first full second it gives "".
   */
  public String getElapsedTime() {
    long duration = getEndDate().getTime() - getStartDate().getTime();
    long durationInSec = getEndDateSec().getTime() - getStartDateSec().getTime();
    long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationInSec);
    if (diffInSeconds >= 60) {
      setEndDateSec(new Date());
      setStartDateSec(new Date());

    }

    // Seconds within the current minute of the whole run, so they never lag the minutes.
    diffInSeconds =
        (   TimeUnit.MILLISECONDS.toSeconds(duration) % 60  );

    long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);

    // Both parts are zero-padded to two digits, so 9 minutes 7 seconds reads "09:07".
    return diffInSeconds <=0 && diffInMinutes <=0 ? "" :
        String.format("%02d", diffInMinutes) + ":" + String.format("%02d", diffInSeconds);
  }


  /**
   * This hook and the other AbstractController hooks below do nothing in this controller.
   */
  @Override
  public void actionSave() {

  }

  @Override
  public void selectPage(final PageRequest pageRequest) {

  }

  @Override
  public void selectSearchPage(final PageRequest pageRequest,
      final String text) {

  }

  @Override
  public void actionInsert() {

  }

  @Override
  public void deleteSelectedItem(final Object selectedItem) {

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
    // No table backs this view, so callers get null.
    return null;
  }

  /**
   * Read side of the message channel; a new subscriber first gets every earlier message.
   */
  public static Observable<String> observe(){
    return subject;
  }

  public static Observable<Integer> observeTotal(){
    return valueSubject;
  }

  /**
   * A total of 0 marks a new run: all four dates are reset to now, so elapsed time restarts from
   * zero. Any other value is only stored. A null total throws NullPointerException at equals.
   */
  public void setTotal(Integer total) {
    if  (total.equals(0) ){
      setStartDate(new Date());
      setEndDate(new Date());

      setStartDateSec(new Date());
      setEndDateSec(new Date());

    }
    this.total = total;

  }
}
