/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A list of children whose field named by reference points back to the owner. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HasMany {
    String reference();
    boolean cascadeAll() default false;
}
