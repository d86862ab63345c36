/*
 * Starts the whole Spring context of App and checks that the view's controller is the
 * ImportaController bean and that the bean post processor published progress.
 */
package com.zalralia.main;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralia.TestData;
import com.zalralia.config.ProgressBeanPostProcessor;
import com.zalralia.core.ui.ImportaView;
import com.zalralia.core.ui.controller.ImportaController;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = App.class)
class AppTest {

	@Inject
	ImportaView importaView;

	@Inject
	ApplicationContext context;

	@Test
	void importaViewLoadsWithItsSpringControllerAndTheBeansAreCounted() throws Exception {
		// assertSame demands the very same instance, not an equal one.
		assertSame(TestData.fx(importaView::getController), context.getBean(ImportaController.class));
		// Blocks for the first emitted total, which must exceed 50 beans.
		assertTrue(ProgressBeanPostProcessor.observeTotal().toBlocking().first() > 50);
		assertTrue(ProgressBeanPostProcessor.observe().toBlocking().first().length() > 0);
	}
}
