/*
 * A lazily created Spring component that adds nothing to AbstractFxmlView.
 */
package com.zalralia.main.ui;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class InstallBeanView extends AbstractFxmlView {

}
