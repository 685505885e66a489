/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a persisted field; the column is named after the field unless a name is given. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";
    int length() default 255;
    boolean nullable() default false;
    String defaultValue() default "";
}
