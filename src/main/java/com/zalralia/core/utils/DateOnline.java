/*
 * Holds one LocalDateTime, set through a constructor or the setter and read back through the
 * getter.
 */
package com.zalralia.core.utils;

import java.time.LocalDateTime;

public class DateOnline {

  private LocalDateTime dateString;

  private static final String URL = "http://www.timeapi.org/utc/now.json";

  public void setDateString(final LocalDateTime dateString) {
    this.dateString = dateString;
  }

  public LocalDateTime getDateString() {
    return this.dateString;
  }

  public DateOnline(final LocalDateTime dateString) {
    this.dateString = dateString;
  }

  /**
   * Leaves the value null until setDateString is called.
   */
  public DateOnline(){
  }

}
