/*
 * Stand-in for the annotation of the vendor's patched Simple XML library (not served): marks a
 * field written as an XML attribute. Only the member the project uses is declared.
 */
package org.simpleframework.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Attribute {

    boolean required() default true;

}
