/*
 * Annotation kept at run time for reflection and allowed only on types; each use must set
 * allowMultiple and prefixString, while name may be left out.
 */
package com.lanralin.instavoip.android.softphone.objects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Key scheme PersistenceManager uses to store a class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistable {
	boolean allowMultiple();

	String prefixString();

	String name() default "";
}
