package com.zalralia.config;

import org.springframework.context.annotation.Configuration;

/**
 * The program starts no web server and has no web endpoint, so there is nothing to secure here.
 */
@Configuration
public class MultiHttpSecurityConfig {

}
