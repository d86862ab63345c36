/*
 * Lazy Spring bean marked as an AspectJ aspect; its body declares no members.
 */
package com.zalralia.core.ui;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Lazy
public class LoggingAspect {

}
