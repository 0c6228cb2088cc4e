/*
 * Annotation for types, methods and constructors that carries three optional builder-related
 * names, each a string.
 */
package lombok.experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.SOURCE)
public @interface BuilderCall {
	public String builderMethodName() default "";
	public String builderClassName() default "";
	public String buildMethodName() default "";
}
