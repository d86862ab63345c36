/*
 * Lazy Spring view bean; serielookup.fxml, found beside this class, loads on first use.
 */
package com.zalralia.core.lookup;

import com.zalralia.main.ui.AbstractFxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class SerieLookupView extends AbstractFxmlView {

}
