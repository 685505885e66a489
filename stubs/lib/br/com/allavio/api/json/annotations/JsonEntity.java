/* Stand-in for the maker's json library, written from the app's calls. */
package br.com.allavio.api.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class mapped to JSON by its JsonColumn fields. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonEntity {}
