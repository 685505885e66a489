/* Stand-in for the maker's json library, written from the app's calls. */
package br.com.allavio.api.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that travels in JSON; the key is the field name unless a name is given. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonColumn {
    String name() default "";
    boolean useJavaBean() default false;
    boolean isComplexType() default false;
    Class<?> genericListType() default Object.class;
    String patternToDateConverter() default "";
    JsonEnumType enumConverter() default JsonEnumType.ORDINAL;
    int enumOrdinalDiff() default 0;
    boolean enumUpperCase() default false;
}
