/*
 * Gives code shared with Android the lint annotation it expects: an array of warning names,
 * allowed on types, fields, methods, parameters, constructors and local variables.
 */
package android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names lint warnings to leave unsaid; only read by the Android lint, so the desktop keeps it out of the classes. */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER,
        ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE})
public @interface SuppressLint {
    String[] value();
}
