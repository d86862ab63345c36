/*
 * Holds the database schema name per thread, starting each thread at the configured default
 * (empresa1 when the property is absent); setSchema changes only the calling thread's value.
 */
package com.zalralia.importa.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SchemaHolder {

    @Value("${spring.datasource.defaultSchema:empresa1}")
    private String defaultSchema;

    private ThreadLocal<String> schema = ThreadLocal.withInitial(() -> getDefaultSchema());

    public String getSchema() {
        return schema.get();
    }

    public Boolean hasSchema() {
        return schema.get() != null;
    }

    public void setSchema(String schema) {
        this.schema.set(schema);
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }
}
