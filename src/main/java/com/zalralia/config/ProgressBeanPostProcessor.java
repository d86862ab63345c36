/*
 * Spring calls postProcessAfterInitialization once per bean after its initialization. Each call
 * pushes the bean name, then the incremented count, into static BehaviorSubjects that every
 * instance shares. Because they are BehaviorSubjects, a subscriber that arrives late still first
 * receives the latest name and count.
 */
package com.zalralia.config;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.config.BeanPostProcessor;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/**
 * Publishes the name of every bean Spring creates and the running count, for the splash screen.
 */
public class ProgressBeanPostProcessor implements BeanPostProcessor {

	private static final Subject<String, String> subject = BehaviorSubject.create();

	/**
	 * Seeded with 0, so a subscriber sees a count before any bean has been processed.
	 */
	private static final Subject<Integer, Integer> valueSubject = BehaviorSubject.create(0);

	private static final AtomicInteger total = new AtomicInteger();

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		subject.onNext(beanName);
		valueSubject.onNext(total.incrementAndGet());
		return bean;
	}

	public static Observable<String> observe() {
		return subject;
	}

	public static Observable<Integer> observeTotal() {
		return valueSubject;
	}
}
