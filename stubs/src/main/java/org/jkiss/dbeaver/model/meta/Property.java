// Stand-in for the host's mark of a property shown in views.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    boolean viewable() default false;

    Class<?> valueTransformer() default Object.class;

    int order() default 0;
}
