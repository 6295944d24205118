package mg.sarobidy.generic.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class and names its table. An empty sequence lets the database make the key;
 * otherwise the sequence is read with "select * from" and the key built from prefix and length.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table{
    String name();
    String sequence() default "";
    String prefix() default "";
    int length() default 0;
}
