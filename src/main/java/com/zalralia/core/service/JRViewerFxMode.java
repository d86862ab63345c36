/*
 * Two modes a JRViewerFx hands to its controller: print or view.
 */
package com.zalralia.core.service;

public enum JRViewerFxMode {
	REPORT_PRINT, REPORT_VIEW
}
