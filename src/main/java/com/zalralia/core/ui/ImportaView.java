/*
 * Lazy Spring component for an FXML view, adding nothing to AbstractFxmlView.
 */
package com.zalralia.core.ui;

import com.zalralia.main.ui.AbstractFxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class ImportaView extends AbstractFxmlView{

}
