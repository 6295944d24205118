package mg.sarobidy.generic.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to a column. An empty name means the field's own name; a foreign field holds the
 * referenced entity and is stored as its primary key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column{
    String name() default "";
    boolean isPrimaryKey() default false;
    boolean isUpdatable() default true;
    boolean foreign() default false;
}
